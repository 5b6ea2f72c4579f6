package com.evsaren.luofu;

public final class BuildConfig {
    // Gradle 生成的标准字段
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.evsaren.luofu";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "2.0";
    public static final long VERSION_CODE = 1L;
}
