package click.animax.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "click.animax.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10022;
  public static final String VERSION_NAME = "2.3.15";
  public static final String ANIMAX_BASE_URL = "https://www.streaming.example";
}
