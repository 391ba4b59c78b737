package com.melritia.libcentric8;

public final class R {
    private R() {
    }

    public static final class string {
        public static int C8_WEBSERVICE_ERROR_AUTHENTICATION = 2131886080;
        public static int C8_WEBSERVICE_ERROR_EMPTY_INPUT = 2131886081;
        public static int C8_WEBSERVICE_ERROR_EMPTY_SESSION = 2131886082;
        public static int C8_WEBSERVICE_ERROR_GENERAL_ERROR = 2131886083;
        public static int C8_WEBSERVICE_ERROR_INVALID_NODE = 2131886084;
        public static int C8_WEBSERVICE_ERROR_INVALID_RESPONSE = 2131886085;
        public static int C8_WEBSERVICE_ERROR_INVALID_SESSION = 2131886086;
        public static int C8_WEBSERVICE_ERROR_JSON_LOGIN = 2131886087;
        public static int C8_WEBSERVICE_ERROR_NETWORK = 2131886088;
        public static int C8_WEBSERVICE_ERROR_NO_CONNECTION = 2131886089;
        public static int C8_WEBSERVICE_ERROR_NO_CONTENT = 2131886090;
        public static int C8_WEBSERVICE_ERROR_NO_CURRENT_USER = 2131886091;
        public static int C8_WEBSERVICE_ERROR_NO_INTERNET_CONNECTION = 2131886092;
        public static int C8_WEBSERVICE_ERROR_NO_OFFLINE_USER = 2131886093;
        public static int C8_WEBSERVICE_ERROR_NO_PERMISSIONS = 2131886094;
        public static int C8_WEBSERVICE_ERROR_SERVER = 2131886095;
        public static int C8_WEBSERVICE_ERROR_SERVER_DATA = 2131886096;
        public static int C8_WEBSERVICE_ERROR_SERVER_ERROR = 2131886097;
        public static int C8_WEBSERVICE_ERROR_SERVER_NO_RESPONSE = 2131886098;
        public static int C8_WEBSERVICE_ERROR_UNKNOWN = 2131886099;
        public static int C8_WEBSERVICE_ERRROR_VALIDATING = 2131886100;
        public static int C8_WEBSERVICE_REQUEST_CANCEL_FAIL = 2131886101;
        public static int alert_reconnect = 2131886140;
        public static int alert_title_connection_changed = 2131886141;
        public static int analytics_category_http_get = 2131886142;
        public static int analytics_category_http_get_error = 2131886143;
        public static int analytics_category_http_post = 2131886144;
        public static int analytics_category_http_post_error = 2131886145;
        public static int app_name = 2131886147;
        public static int error_msg = 2131886282;
        public static int serialization = 2131886774;
        public static int svr_error_admin = 2131886975;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131230971;
        public static int wheel_bg = 2131231169;
        public static int wheel_val = 2131231170;

        private drawable() {
        }
    }
}
