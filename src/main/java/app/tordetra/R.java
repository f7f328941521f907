package app.tordetra;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_hook = 2131165277;

        private drawable() {
        }
    }

    public static final class color {
        public static int icon_bg = 2131034165;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_TordeTra = 2131624202;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }
}
