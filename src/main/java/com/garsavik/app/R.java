package com.garsavik.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int background        = 0x7f06001d;
        public static int brand             = 0x7f060023;
        public static int launcher_background = 0x7f060038;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f080066;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001e;
    }
    public static final class style {
        private style() {}
        public static int Theme_GarsaVik = 0x7f0f010e;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f110000;
    }
}
