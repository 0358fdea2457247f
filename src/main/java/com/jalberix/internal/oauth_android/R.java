package com.jalberix.internal.oauth_android;

public final class R {
    public static final class layout {
        public static final int activity_authenticator = 0x7f03001c;
    }

    public static final class drawable {
        public static final int ic_small = 0x7f02006d,
        ic_normal = 0x7f020068,

        oauth = 0x7f02007c;
    }

    public static final class string {

        public static final int continue_ = 0x7f06001e,
        notification_error_ssl_cert_invalid = 0x7f06001f,
        error_open_page = 0x7f060029,
        retry = 0x7f060037,
        app_name = 0x7f06004e,
        enter_server_address = 0x7f060050,
        label = 0x7f060054,
        bravaro_account_type = 0x7f060056,

        invalid_server_address = 0x7f060053,
        invalid_user_name_or_password = 0x7f06002a;

    }

    public static final class id {
        public static final int progress = 0x7f0c007c,
        server_url_container = 0x7f0c007d,

        server_url = 0x7f0c007e;
    }

    public static final class xml {

        public static final int authenticator = 0x7f050000;

    }

}
