package com.beldetix.unity;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = 2130968576;
        public static final int webViewId = 2130968578;

        private string() {
        }
    }

    public static final class layout {
        public static final int webviewactivity_layout = 2130837504;

        private layout() {
        }
    }

    public static final class id {
        public static final int webview = 2130771968;
        public static final int webview_layout = 2130771969;

        private id() {
        }
    }
}
