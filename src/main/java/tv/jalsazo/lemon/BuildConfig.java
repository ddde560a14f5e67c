package tv.jalsazo.lemon;

public final class BuildConfig {

  public static final String APPLICATION_ID = "tv.jalsazo.lemon";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "1.0.16";
  public static final String OAK = "YOUR_OAK_PLACEHOLDER";
  public static final String UTSVersion = "38343630443142";
}
