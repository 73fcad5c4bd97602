package de.dalremex.droid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.dalremex.droid";
  public static final String BUILD_TYPE = "release";
  public static final String APP_VARIANT = "dalremex";
  public static final int VERSION_CODE = 26102619;
  public static final String VERSION_NAME = "1.0.0";
  public static final String SERVER_URL = "https://app.retrolens.example";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
}
