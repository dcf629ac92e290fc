package com.pritafen.notificons;

public final class R {
    private R() {}
    public static final class drawable { public static final int ic_large_icon_default = 0x7f050016; public static final int ic_stat_default = 0x7f050018; private drawable() {} }
    public static final class color { public static final int notifcolor = 0x7f03000f; private color() {} }
}
