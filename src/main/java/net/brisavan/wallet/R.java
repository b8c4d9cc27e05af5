package net.brisavan.wallet;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int bundled_libs = 0x7f010000;
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;
        public static int qt_sources = 0x7f010003;
    }

    public static final class drawable {
        private drawable() {}

        public static int icon = 0x7f020000;
        public static int splash = 0x7f020001;
    }

    public static final class layout {
        private layout() {}

        public static int splash = 0x7f030000;
    }

    public static final class string {
        private string() {}

        public static int fatal_error_msg = 0x7f040000;
        public static int ministro_needed_msg = 0x7f040001;
        public static int ministro_not_found_msg = 0x7f040002;
        public static int unsupported_android_version = 0x7f040003;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f050000;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f060000;
    }
}
