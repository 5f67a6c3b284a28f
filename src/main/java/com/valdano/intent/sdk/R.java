package com.valdano.intent.sdk;

public final class R {
    private R() {
    }

    public static final class id {
        public static int fragment_container_core_view = 2131362198;
        public static int progressBar = 2131362476;
        public static int webView = 2131362755;

        private id() {
        }
    }

    public static final class layout {
        public static int activty_web_payment = 2131558466;
        public static int fragment_web = 2131558516;

        private layout() {
        }
    }

    public static final class string {
        public static int no = 2131952270;
        public static int payment_cancel_confirmation = 2131952332;
        public static int yes = 2131953139;

        private string() {
        }
    }

    public static final class style {
        public static int CircularProgress = 2132017458;
        public static int phonepeThemeInvisibleCompat = 2132018417;

        private style() {
        }
    }
}
