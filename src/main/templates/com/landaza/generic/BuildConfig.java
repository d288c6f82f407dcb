package com.landaza.generic;

/**
 * Build settings, written by Maven from the properties of pom.xml (the Android build would
 * generate this class).
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.landaza.generic";
    public static final int VERSION_CODE = ${app.versionCode};
    public static final String VERSION_NAME = "${app.versionName}";
    public static final boolean SUPPORT_MEY_CLUB = true;
    public static final boolean SUPPORT_MY_ORDER = true;
    /** Address of the URL directory (JSON: key to URL). */
    public static final String DNS_URL = "${app.dnsUrl}";
}
