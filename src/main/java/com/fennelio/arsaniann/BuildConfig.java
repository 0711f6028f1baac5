package com.fennelio.arsaniann;

public final class BuildConfig {
    public static final String ARS_BASE          = System.getProperty("ars.base", "https://downloads.example/files/");
    public static final String APPLICATION_ID    = "com.fennelio.arsaniann";
    public static final String BUILD_TYPE        = "release";
    public static final boolean DEBUG            = false;
    public static final boolean AIDES_TEST       = false;
    public static final String VERSION_NAME      = "0.7.237";
    public static final int VERSION_CODE         = 7237;
}
