package uni.app.UNI9E2D049;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.app.UNI9E2D049";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "39453244303439";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0.0";
}
