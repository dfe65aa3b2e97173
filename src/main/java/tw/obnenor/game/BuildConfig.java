package tw.obnenor.game;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tw.obnenor.game";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.9";
  public static final int VERSION_CODE = 10;
  public static final String SERVER = "https://game.example";
  public static final boolean STAGING = false;
  public static final boolean PLAY_STORE = false;
  public static final String MANIFEST_PUBKEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEMtNJ0P5SaOSSl09MdIi0ocRZnZplrUXMJGcJn0naKCj8ow/s+xaMolZM6H0yL/an/II5Ia9Daw5SL/ybrVjbxQ==";
}
