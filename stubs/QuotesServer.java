/*
 * Stand-in for the quotes server that the widget reads (the real server is another program that
 * these machines lack). It serves only what ApiClient calls, GET /api/auth/check and GET
 * /api/widget, on localhost. JDK only:
 *
 *     java stubs/QuotesServer.java <port> <password> <data file>
 *
 * The data file has one quote a line: label;bid;previous close[;quantity;buy price]. Lines that
 * start with # are comments. Every request reads the file anew.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public class QuotesServer {
    /** So viele Fehlversuche in FAILURE_WINDOW_MS sperren beide Pfade fuer BLOCK_MS. */
    private static final int MAX_FAILURES = 5;
    private static final long FAILURE_WINDOW_MS = 60_000;
    private static final long BLOCK_MS = 60_000;

    private final String password;
    private final Path dataFile;
    private final Deque<Long> failures = new ArrayDeque<>();
    private long blockedUntil;

    QuotesServer(String password, Path dataFile) {
        this.password = password;
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Aufruf: java stubs/QuotesServer.java <port> <password> <data file>");
            System.exit(2);
        }
        QuotesServer quotes = new QuotesServer(args[1], Path.of(args[2]));
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/api/auth/check", exchange -> quotes.answer(exchange, false));
        server.createContext("/api/widget", exchange -> quotes.answer(exchange, true));
        server.start();
        System.out.println("Kursserver-Stand-in auf http://localhost:" + server.getAddress().getPort());
    }

    private synchronized void answer(HttpExchange exchange, boolean widget) throws IOException {
        long now = System.currentTimeMillis();
        if (now < blockedUntil) {
            exchange.getResponseHeaders().add("Retry-After", String.valueOf((blockedUntil - now + 999) / 1000));
            send(exchange, 429, detail("Zu viele Fehlversuche"));
        } else if (!password.equals(exchange.getRequestHeaders().getFirst("X-App-Password"))) {
            failures.addLast(now);
            while (failures.peekFirst() < now - FAILURE_WINDOW_MS) failures.removeFirst();
            if (failures.size() >= MAX_FAILURES) {
                failures.clear();
                blockedUntil = now + BLOCK_MS;
            }
            send(exchange, 401, detail("Passwort falsch"));
        } else if (!widget) {
            send(exchange, 200, "{\"ok\": true}");
        } else {
            try {
                send(exchange, 200, widgetJson());
            } catch (IOException | RuntimeException e) {
                send(exchange, 503, detail("Kursdatei nicht lesbar: " + e.getMessage()));
            }
        }
    }

    /** Rechnet Veraenderung und Bestandszahlen bei jeder Anfrage aus der Datei. */
    private String widgetJson() throws IOException {
        StringBuilder quotes = new StringBuilder();
        boolean holdings = false;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(";");
            if (f.length != 3 && f.length != 5) throw new IllegalArgumentException("Zeile \"" + line + "\"");
            double bid = Double.parseDouble(f[1].trim());
            double previousClose = Double.parseDouble(f[2].trim());
            String value = "null", profitLoss = "null", profitLossPercent = "null";
            if (f.length == 5) {
                double quantity = Double.parseDouble(f[3].trim());
                double cost = quantity * Double.parseDouble(f[4].trim());
                double current = quantity * bid;
                value = number(current);
                profitLoss = number(current - cost);
                profitLossPercent = number((current - cost) / cost * 100);
                holdings = true;
            }
            if (quotes.length() > 0) quotes.append(", ");
            quotes.append(String.format(Locale.ROOT,
                "{\"shortLabel\": %s, \"bid\": %s, \"changePercent\": %s, \"currentValue\": %s, "
                    + "\"profitLossValue\": %s, \"profitLossPercent\": %s}",
                string(f[0].trim()), number(bid), number((bid - previousClose) / previousClose * 100),
                value, profitLoss, profitLossPercent));
        }
        return "{\"quotes\": [" + quotes + "], \"holdingsAvailable\": " + holdings
            + ", \"updatedAt\": \"" + Files.getLastModifiedTime(dataFile).toInstant() + "\"}";
    }

    private static String number(double value) {
        return Double.isFinite(value) ? String.valueOf(value) : "null";
    }

    private static String string(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String detail(String message) {
        return "{\"detail\": " + string(message) + "}";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
