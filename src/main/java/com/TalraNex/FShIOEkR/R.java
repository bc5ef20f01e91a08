package com.TalraNex.FShIOEkR;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int spbj = 0x7f08016c;
        public static int splogo = 0x7f08016d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;
    }

    public static final class string {
        private string() {}

        public static int adjust_appid = 0x7f12001f;
        public static int app_name = 0x7f120099;
        public static int facebook_app_id = 0x7f1200e3;
        public static int facebook_client_token = 0x7f1200e4;
        public static int fb_login_protocol_scheme = 0x7f1200e5;
        public static int gcm_defaultSenderId = 0x7f1200ee;
        public static int google_api_key = 0x7f1200f3;
        public static int google_app_id = 0x7f1200f4;
        public static int google_crash_reporting_api_key = 0x7f1200f5;
        public static int google_storage_bucket = 0x7f1200f6;
        public static int project_id = 0x7f120168;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f150003;
        public static int provider_paths = 0x7f150004;
        public static int provider_paths_imagepicker = 0x7f150005;
    }
}
