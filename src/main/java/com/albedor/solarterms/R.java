package com.albedor.solarterms;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int widget_image = 0x7f020000;
        public static int widget_root = 0x7f020001;
    }

    public static final class drawable {
        private drawable() {}

        public static int launcher_foreground = 0x7f010000;
        public static int widget_background = 0x7f010001;
        public static int widget_preview = 0x7f010002;
    }

    public static final class layout {
        private layout() {}

        public static int season_widget = 0x7f030000;
        public static int widget_preview = 0x7f030001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_art = 0x7f040001;
    }

    public static final class xml {
        private xml() {}

        public static int season_widget = 0x7f070000;
    }

    public static final class string {
        private string() {}

        public static int widget_description = 0x7f050000;
        public static int widget_manual_steps = 0x7f050001;
        public static int widget_name = 0x7f050002;
        public static int widget_preview_description = 0x7f050003;
    }

    public static final class style {
        private style() {}

        public static int AppBaseTheme = 0x7f060000;
        public static int AppTheme = 0x7f060001;
    }
}
