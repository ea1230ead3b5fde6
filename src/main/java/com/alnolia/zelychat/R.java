package com.alnolia.zelychat;

public final class R {
    private R() {}

    public static final class color {
        public static int zely_launcher_background = 0x7f050068;
        private color() {}
    }
    public static final class drawable {
        public static int launch_background = 0x7f070072;
        public static int zely_launcher_foreground = 0x7f070082;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }
    public static final class style {
        public static int LaunchTheme = 0x7f0f00a1;
        public static int NormalTheme = 0x7f0f00a2;
        private style() {}
    }
    public static final class xml {
        public static int native_document_paths = 0x7f110001;
        private xml() {}
    }
}
