package com.drataro.streaming;

public final class R {
    private R() {
    }

    public static final class color {
        public static int drataro_startup_background = 2131099792;

        private color() {
        }
    }

    public static final class dimen {
        public static int drataro_startup_logo_width = 2131165401;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_google_sign_in = 2131230982;
        public static int ic_offline_back = 2131231152;
        public static int ic_release_notification = 2131231156;
        public static int drataro_icon = 2131231214;
        public static int drataro_wordmark = 2131231215;
        public static int drataro_wordmark_original = 2131231216;

        private drawable() {
        }
    }

    public static final class font {
        public static int articulat_bold = 2131296256;
        public static int articulat_heavy = 2131296257;
        public static int articulat_regular = 2131296258;
        public static int drataro_sans_bold = 2131296259;
        public static int drataro_sans_regular = 2131296260;

        private font() {
        }
    }

    public static final class string {
        public static int app_name = 2131689502;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Drataro = 2131755385;
        public static int Theme_Drataro_Starting = 2131755386;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131886080;
        public static int update_paths = 2131886082;

        private xml() {
        }
    }
}
