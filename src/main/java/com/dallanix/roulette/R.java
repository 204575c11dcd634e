package com.dallanix.roulette;

public final class R {
    private R() {}
    public static final class layout { public static int activity_main = 0x7f070000; private layout() {} }
    public static final class id { public static int root = 0x7f05003a; public static int webview = 0x7f050050; private id() {} }
    public static final class drawable { public static int ic_launcher_background = 0x7f040006, ic_launcher_foreground = 0x7f040007; private drawable() {} }
    public static final class mipmap { public static int ic_launcher = 0x7f080000, ic_launcher_round = 0x7f080001; private mipmap() {} }
    public static final class color { public static int blue = 0x7f020002, ink = 0x7f020005, paper = 0x7f020008, white = 0x7f020009; private color() {} }
    public static final class style { public static int Theme_SHRoulette = 0x7f0a0005; private style() {} }
    public static final class string { public static int app_name = 0x7f090001; private string() {} }
}
