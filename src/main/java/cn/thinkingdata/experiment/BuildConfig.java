package cn.thinkingdata.experiment;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String LIBRARY_PACKAGE_NAME = "cn.thinkingdata.experiment";

    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "1.0.1";
}
