package com.norvitra.billing;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.norvitra.billing.debugbilzeebilling";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "102-debugbilzeebilling";
    public static final int VERSION_CODE = 102;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String API_BASE = "https://api.shop.example";
}
