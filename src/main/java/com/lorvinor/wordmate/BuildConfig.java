package com.lorvinor.wordmate;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.lorvinor.wordmate";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 8;

  public static final String VERSION_NAME = "0.1.7";

  public static final String SUPABASE_URL = "https://api.sample-host.example";

  public static final String SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";

  public static final int SUPABASE_OTP_LENGTH = 8;
}
