package ch.galmevel.windooble.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ch.galmevel.windooble.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "general";
  public static final int VERSION_CODE = 60;
  public static final String VERSION_NAME = "1.6.1";
}
