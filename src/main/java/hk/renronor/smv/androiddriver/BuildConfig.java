package hk.renronor.smv.androiddriver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hk.renronor.smv.androiddriver.call4van";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavor_call4van";
  public static final int VERSION_CODE = 63;
  public static final String VERSION_NAME = "1.2.17/CV";
}
