package shop.galaxen.app;

public final class R {
    private R() {}
    public static final class color {
        public static int comet = 2131034159;
        public static int ic_launcher_background = 2131034208;
        public static int ink = 2131034209;
        public static int mist = 2131034809;
        public static int nav_idle = 2131034865;
        public static int nav_item = 2131034866;
        public static int nebula = 2131034867;
        public static int nebula_dark = 2131034868;
        public static int void_navy = 2131034893;
        public static int white = 2131034894;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_foreground = 2131165328;
        public static int ic_nav_apps = 2131165336;
        public static int ic_nav_cart = 2131165337;
        public static int ic_nav_home = 2131165338;
        public static int ic_nav_person = 2131165339;
        public static int ic_nav_tag = 2131165340;
        public static int splash_bg = 2131165415;
        private drawable() {}
    }
    public static final class id {
        public static int bottom_nav = 2131230807;
        public static int nav_account = 2131230993;
        public static int nav_cart = 2131230994;
        public static int nav_deals = 2131230995;
        public static int nav_home = 2131230996;
        public static int nav_shop = 2131230997;
        public static int offline = 2131231013;
        public static int progress = 2131231046;
        public static int retry = 2131231053;
        public static int swipe = 2131231116;
        public static int webview = 2131231178;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }
    public static final class menu {
        public static int bottom_nav = 2131558400;
        private menu() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 2131755036;
        public static int nav_account = 2131755163;
        public static int nav_cart = 2131755164;
        public static int nav_deals = 2131755165;
        public static int nav_home = 2131755166;
        public static int nav_shop = 2131755167;
        public static int offline_body = 2131755168;
        public static int offline_retry = 2131755169;
        public static int offline_title = 2131755170;
        public static int store_host = 2131755183;
        public static int store_host_alt = 2131755184;
        public static int store_url = 2131755185;
        public static int update_body = 2131755186;
        public static int update_later = 2131755187;
        public static int update_now = 2131755188;
        public static int update_title = 2131755189;
        private string() {}
    }
    public static final class style {
        public static int Theme_Galaxen = 2131821095;
        public static int Theme_Galaxen_Splash = 2131821096;
        private style() {}
    }
}
