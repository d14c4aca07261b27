package com.landavio.vpn;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int blue_accent    = 0x7f020002;
        public static int cyan_accent    = 0x7f020005;
        public static int green_accent   = 0x7f020006;
        public static int ic_launcher_background = 0x7f020007;
        public static int navy_border    = 0x7f020008;
        public static int navy_card      = 0x7f020009;
        public static int navy_dark      = 0x7f02000a;
        public static int navy_divider   = 0x7f02000b;
        public static int navy_input     = 0x7f02000c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Material3_Dark_NoActionBar = 0x7f0a000a;
    }
}
