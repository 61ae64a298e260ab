package com.velrerel.lite;

public final class R {

    public static final class mipmap {

        private mipmap() {
        }

        public static int app_icon = 2131492864; // 0x7f0c0000
        public static int app_icon_round = 2131492865; // 0x7f0c0001
        public static int ic_launcher_background = 2131492866; // 0x7f0c0002
        public static int ic_launcher_foreground = 2131492867; // 0x7f0c0003
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131689506; // 0x7f0f0022
    }

    private R() {
    }
}
