package srb.ctb.pulse.heartrate.camera.ecg4everybody;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "srb.ctb.pulse.heartrate.camera.ecg4everybody";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "e";
    public static final int VERSION_CODE = 60;
}
