package com.landaRen.HSoDv2.Google;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.landaRen.HSoDv2.Google";
    public static final String BUILD_TYPE = "debug";
}
