/*
 * Holds shared constants: the network timeout, the length of a day in milliseconds, the service
 * base URLs, and the key strings used for intent extras and shared preferences.
 */
package com.bravaro.dashboard;

public class Constants {

    public static final int DASHBOARD_SOCKET_TIMEOUT = 60000;

    /**
     * Equals 86,400,000, which fits in an int.
     */
    public static final int DAY_IN_MS = 24 * 3600 * 1000;

    /**
     * Not final, unlike bravaroApiUrl, so it can be reassigned at run time.
     */
    public static  String dashboardApiUrl = "http://apps-svcs.example/dashboard";

    public static final String bravaroApiUrl = "https://hst-api.example";

    public static final String BRAVARO_CLIENT_PACKAGE = "com.jalberix.bravaro_client";

    public static final String BRAVARO_AUTH_HASH_KEY = "bravaro_auth_hash_key";

    public static final String BRAVARO_AUTH_HASH_LOGIN_KEY = "bravaro_auth_hash_login_key";

    public static final String EXTERNAL_INTENT_EXTRA_QA_URL = "qa_url";

    public static final String EXTERNAL_INTENT_EXTRA_QA_DASHBOARD_SERVER_URL = "qa_dashboard_server_url";

    public static final String widgetIsShowing = "widgetIsShowing";

    public static final String chartTypeKey = "chartTypeKey";

    public static final String dashboardSharedPreferences = "dashboardSharedPreferences";

}
