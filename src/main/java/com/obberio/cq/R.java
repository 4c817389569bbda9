package com.obberio.cq;

public final class R {

    public static final class drawable {
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int roar_logo = 2130968598;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int ptt_off = 2131296256;
        public static int ptt_on = 2131296257;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131361795;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CQ = 2131427337;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int file_paths = 2131558402;

        private xml() {
        }
    }

    private R() {
    }
}
