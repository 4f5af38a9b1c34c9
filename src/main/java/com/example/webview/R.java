package com.example.webview;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int white = 2131034882;
        public static int black = 2131034145;
        public static int splash_bg = 2131034873;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash = 2131165401;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int config_url = 2131689501;
    }

    public static final class style {
        private style() {}
        public static int Theme_WebViewShell = 2131755633;
        public static int Theme_WebViewShell_Splash = 2131755634;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
