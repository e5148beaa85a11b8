package com.garsavik.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.garsavik.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.7.0";
    /** Default backend URL. */
    public static final String DEFAULT_SERVER_URL = "https://ledger-server.example/";
}
