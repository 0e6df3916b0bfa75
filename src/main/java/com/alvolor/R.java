package com.alvolor;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130903044;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131034118;

        private drawable() {
        }
    }

    public static final class font {
        public static int cairo_bold = 2131099648;
        public static int cairo_regular = 2131099649;
        public static int cairo_semibold = 2131099650;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_background = 2131361793;
        public static int ic_launcher_foreground = 2131361794;
        public static int ic_launcher_monochrome = 2131361795;
        public static int ic_launcher_round = 2131361796;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131427329;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MyProperties = 2131492872;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131623936;

        private xml() {
        }
    }
}
