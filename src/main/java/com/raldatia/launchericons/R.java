package com.raldatia.launchericons;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher_christmas = 2131492867;
        public static int ic_launcher_christmas_background = 2131492868;
        public static int ic_launcher_christmas_foreground = 2131492869;
        public static int ic_launcher_christmas_round = 2131492870;
    }
}
