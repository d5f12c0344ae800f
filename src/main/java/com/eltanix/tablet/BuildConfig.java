package com.eltanix.tablet;

/** Valores que aporta Gradle: versión y flavor. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.softexpress.ec";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "normal";
    public static final int VERSION_CODE = 11776;
    public static final String VERSION_NAME = "1.17.76";
    public static final String GIT_SHA = "";
}
