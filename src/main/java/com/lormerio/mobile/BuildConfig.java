package com.lormerio.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "app.nexiptv.player.beta";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0-beta";
    public static final boolean TEST_ADS_ENABLED = true;
    public static final boolean PRODUCTION_ADS_ENABLED = false;
    public static final boolean SANDBOX_PAYMENTS_ENABLED = true;
    public static final boolean PRODUCTION_PAYMENTS_ENABLED = false;
}
