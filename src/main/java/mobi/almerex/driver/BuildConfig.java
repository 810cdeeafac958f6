package mobi.almerex.driver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mobi.almerex.driver";
  public static final String BUILD_TYPE = "release";
  public static final String HELP_PHONE_NUMBER = "555 01 00 00";
  public static final String BASE_URL = "http://prod.driver-service.example/";
  public static final String vehicle = "0000PLD";
  public static final String USER_ID = "3373";
  public static final int VERSION_CODE = 583;
  public static final String VERSION_NAME = "0.0.1-493d014c";
}
