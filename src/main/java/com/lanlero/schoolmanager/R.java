package com.lanlero.schoolmanager;

// Canonical Android resources structure
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131034122;
        public static int ic_launcher_background = 2131034121;
        public static int ic_launcher_monochrome = 2131034123;
        public static int ic_lanlero = 2131034120;
        public static int ic_menu = 2131034124;
        private drawable() {}
    }

    public static final class string {
        public static int app_kind = 2131361793;
        public static int server_url = 2131361801;
        private string() {}
    }
}
