package com.tormevan.tv;

public final class R {
    public static final class string {
        public static final int app_name = 2130968576;
    }

    public static final class raw {
        public static final int nevnapok = 2130903040;
    }

    public static final class drawable {
        public static final int banner = 2130837504;
        public static final int ikon = 2130837505;
    }

    public static final class attr {}
}
