package site.movi47.app;

public final class BuildConfig {
  public static final boolean IS_TV = true;

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "site.movi47.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_BASE = "https://streaming.example";
}
