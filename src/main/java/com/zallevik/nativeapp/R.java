package com.zallevik.nativeapp;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_ZalleVik = 0x7f0a000a;
    }
}
