package eu.quamedex.emusevgui;

public final class BuildConfig {
  /** True for debug builds. */
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  /** Application identifier. */
  public static final String APPLICATION_ID = "eu.quamedex.emusbms.evgui.blue";

  /** Current build type. */
  public static final String BUILD_TYPE = "release";

  /** Current version code. */
  public static final int VERSION_CODE = 24;

  /** Current version name. */
  public static final String VERSION_NAME = "1.6.8";
}
