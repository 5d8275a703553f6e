package cn.ixtezo.www;

public final class R {
    public static final class color {
        public static int colorAccent = 0x7f050029;
        public static int colorPrimary = 0x7f05002a;
        public static int colorPrimaryDark = 0x7f05002b;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher1 = 0x7f070058;
        public static int ic_launcher_background = 0x7f070059;
        public static int ic_launcher_foreground = 0x7f07005a;
        private drawable() {}
    }

    public static final class id {
        public static int webView = 0x7f0800b5;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        private style() {}
    }

    private R() {}
}
