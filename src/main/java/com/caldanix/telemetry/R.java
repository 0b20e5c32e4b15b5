package com.caldanix.telemetry;

public final class R {
    private R() {
    }

    /**
     * String resources.
     */
    public static final class string {
        /**
         * Application name.
         */
        public static int app_name = 0x7f010000;

        /**
         * Host hint text.
         */
        public static int hint_host = 0x7f010001;

        private string() {
        }
    }

    /**
     * Style resources.
     */
    public static final class style {
        /**
         * Application theme.
         */
        public static int AppTheme = 0x7f020000;

        private style() {
        }
    }

    /**
     * XML resources.
     */
    public static final class xml {
        /**
         * Network security configuration resource.
         */
        public static int network_security_config = 0x7f030000;

        private xml() {
        }
    }
}
