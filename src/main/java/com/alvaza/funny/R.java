package com.alvaza.funny;

public final class R {

    public static final class string {
        public static final int app_name = 2130968576;
        public static final int game_view_content_description = 2130968577;
        public static final int webViewId = 2130968578;
    }

    public static final class style {
        public static final int BaseUnityTheme = 2131034112;
        public static final int UnityThemeSelector = 2131034113;
        public static final int UnityThemeSelector_Translucent = 2131034114;
    }

    public static final class id {
        public static final int webview = 2130771968;
        public static final int webview_layout = 2130771969;
    }

    public static final class layout {
        public static final int webviewactivity_layout = 2130837504;
    }

    public static final class mipmap {
        public static final int app_icon = 2130903040;
        public static final int app_icon_round = 2130903041;
    }
}
