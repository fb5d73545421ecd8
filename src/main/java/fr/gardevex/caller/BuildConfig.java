package fr.gardevex.caller;

public final class BuildConfig {
    public static final String APPLICATION_ID = "fr.gardevex.caller";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "2.1.0";
}
