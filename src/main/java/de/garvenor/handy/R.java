package de.garvenor.handy;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_arrow = 2130771968;
    public static int ic_back = 2130771969;
    public static int ic_calibrate = 2130771970;
    public static int ic_profile = 2130771971;
    public static int ic_remote = 2130771972;
    public static int ic_reset = 2130771973;
    public static int ic_settings = 2130771974;
    public static int ic_start = 2130771975;
    public static int ic_stop = 2130771976;
    public static int ic_target = 2130771977;
    public static int logo_neon = 2130771978;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2130837504;
    public static int ic_launcher_foreground = 2130837505;

    private mipmap() {}
  }

  public static final class style {
    public static int Vision180 = 2130903040;

    private style() {}
  }
}
