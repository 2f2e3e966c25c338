package me.elrerex.app;

/**
 * Resource ids of the app package.
 */
public final class R {
    private R() {}
    public static final class color {
        public static int background_dark = 0x7f05001d;
        public static int background_light = 0x7f050020;
        public static int primary = 0x7f050045;
        public static int primary_dark = 0x7f050046;
        public static int secondary = 0x7f050051;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 0x7f07005d;
        public static int ic_launcher_foreground = 0x7f07005e;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }
    public static final class string {
        public static int admin_description = 0x7f0d001b;
        public static int app_name = 0x7f0d001d;
        private string() {}
    }
    public static final class style {
        public static int Theme_JimmySpace = 0x7f0e010f;
        private style() {}
    }
    public static final class xml {
        public static int device_admin = 0x7f100000;
        public static int file_paths = 0x7f100001;
        private xml() {}
    }
}
