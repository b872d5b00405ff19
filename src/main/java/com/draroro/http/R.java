package com.draroro.http;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200e3;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a00f6;
        /** Application theme. */
        public static final int AppTheme=0x7f0a00f7;
    }
    public static final class string {
        public static final int app_name=0x7f090041;
    }
}
