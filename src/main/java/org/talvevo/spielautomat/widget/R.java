package org.talvevo.spielautomat.widget;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int price_1 = 2131099731;
        public static int price_2 = 2131099732;
        public static int price_3 = 2131099733;
        public static int price_4 = 2131099734;
        public static int percent_1 = 2131099727;
        public static int percent_2 = 2131099728;
        public static int percent_3 = 2131099729;
        public static int percent_4 = 2131099730;
        public static int label_1 = 2131099717;
        public static int label_2 = 2131099718;
        public static int label_3 = 2131099719;
        public static int label_4 = 2131099720;
        public static int holding_value_1 = 2131099709;
        public static int holding_value_2 = 2131099710;
        public static int holding_value_3 = 2131099711;
        public static int holding_value_4 = 2131099712;
        public static int holding_pl_1 = 2131099705;
        public static int holding_pl_2 = 2131099706;
        public static int holding_pl_3 = 2131099707;
        public static int holding_pl_4 = 2131099708;
        public static int holding_percent_1 = 2131099701;
        public static int holding_percent_2 = 2131099702;
        public static int holding_percent_3 = 2131099703;
        public static int holding_percent_4 = 2131099704;
        public static int updated_text = 2131099758;
        public static int refresh_button = 2131099735;
        public static int status_bar = 2131099738;
        public static int widget_root = 2131099760;

        public static int edit_base_url = 2131099696;
        public static int edit_password = 2131099697;
        public static int button_save = 2131099693;
        public static int text_password_status = 2131099754;
        public static int text_version = 2131099755;
    }

    public static final class layout {
        private layout() {}

        public static int widget_layout = 2131230732;
        public static int widget_layout_extended = 2131230733;

        public static int activity_widget_config = 2131230720;
    }

    public static final class string {
        private string() {}

        public static int widget_description = 2131361814;
        public static int widget_error = 2131361815;
        public static int widget_loading = 2131361816;
        public static int widget_refresh_glyph = 2131361817;
        public static int widget_updated_at = 2131361818;

        public static int app_name = 2131361793;
        public static int config_title = 2131361808;
        public static int config_hint = 2131361802;
        public static int config_save = 2131361807;
        public static int config_checking = 2131361801;
        public static int config_password_hint = 2131361803;
        public static int config_password_wrong = 2131361806;
        public static int config_password_network_warning = 2131361804;
        public static int config_password_rate_limited = 2131361805;
    }

    public static final class xml {
        private xml() {}

        public static int widget_info = 2131558401;
    }

    public static final class drawable {
        private drawable() {}

        public static int widget_background = 2131034132;
        public static int ic_launcher_foreground = 2131034118;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }

    public static final class color {
        private color() {}

        public static int widget_bg = 2130903051;
        public static int widget_text = 2130903053;
        public static int widget_text_dim = 2130903054;
        public static int widget_up = 2130903055;
        public static int widget_down = 2130903052;
        public static int widget_updating_bg = 2130903056;
        public static int ic_launcher_background = 2130903048;
    }

    public static final class style {
        private style() {}

        public static int WidgetPrice = 2131427340;
        public static int WidgetPercent = 2131427339;
        public static int WidgetLabel = 2131427338;
        public static int WidgetHoldingValue = 2131427337;
        public static int WidgetHoldingPl = 2131427336;
        public static int WidgetHoldingPercent = 2131427335;
    }
}
