package ru.lansalia.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f030002;
        public static int purple_200 = 0x7f030007;
        public static int purple_500 = 0x7f030008;
        public static int purple_700 = 0x7f030009;
        public static int teal_200 = 0x7f03000a;
        public static int teal_700 = 0x7f03000b;
        public static int white = 0x7f03000e;

        private color() {
        }
    }

    public static final class drawable {
        public static int frazo1 = 0x7f050001;
        public static int frazo2 = 0x7f050002;
        public static int frazo3 = 0x7f050003;
        public static int frazo_about_block_01 = 0x7f050004;
        public static int frazo_about_block_02 = 0x7f050005;
        public static int frazo_about_block_03 = 0x7f050006;
        public static int frazo_about_block_04 = 0x7f050007;
        public static int frazo_about_screen = 0x7f050008;
        public static int frazo_adaptive_foreground = 0x7f050009;
        public static int frazo_intro_logo = 0x7f05000a;
        public static int frazo_intro_name = 0x7f05000b;
        public static int frazo_launcher_safe_foreground = 0x7f05000c;
        public static int frazo_logo = 0x7f05000d;
        public static int frazo_logo_original = 0x7f05000e;
        public static int ic_frazo_launcher_background = 0x7f050015;
        public static int ic_frazo_launcher_foreground = 0x7f050016;
        public static int ic_launcher_background = 0x7f050017;
        public static int ic_launcher_foreground = 0x7f050018;
        public static int k1 = 0x7f050019;
        public static int k2 = 0x7f05001a;
        public static int k3 = 0x7f05001b;
        public static int k4 = 0x7f05001c;
        public static int k5 = 0x7f05001d;
        public static int k6 = 0x7f05001e;
        public static int knopka = 0x7f05001f;
        public static int logo_frazo = 0x7f050020;
        public static int lupa = 0x7f050021;
        public static int otvet = 0x7f05002f;
        public static int podel = 0x7f050030;
        public static int slovo_frazo = 0x7f050031;
        public static int upload_file = 0x7f050032;
        public static int upload_link = 0x7f050033;
        public static int voice_ai_background = 0x7f050034;
        public static int voice_ai_home = 0x7f050035;

        private drawable() {
        }
    }

    public static final class font {
        public static int onest_variable = 0x7f060000;

        private font() {
        }
    }

    public static final class mipmap {
        public static int frazo_splash_original = 0x7f0a0000;
        public static int ic_launcher = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0b0003;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_LansaLia = 0x7f0c0009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int file_paths = 0x7f0e0002;

        private xml() {
        }
    }
}
