package gr.cytaza.lockers;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "gr.cytaza.lockers";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.2.8";
  public static final int VERSION_CODE = 40;
}
