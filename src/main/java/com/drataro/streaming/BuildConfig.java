package com.drataro.streaming;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.drataro.streaming.preview.paralelo";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "parallel";
    public static final String SITE_URL = "https://site.example/";
    public static final int VERSION_CODE = 59;
    public static final String VERSION_NAME = "2.1.55";
}
