package com.quanonia.lvl;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static final int error_dialog_title = 2131624013;
        public static final int exit = 2131624015;
        public static final int gamehelper_license_failed = 2131624021;
    }
}
