package org.talvevo.spielautomat.widget;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "org.talvevo.spielautomat.widget";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.6.1";
    public static final String STATIC_PASSWORD = "PLACEHOLDER_PASSWORD";
}
