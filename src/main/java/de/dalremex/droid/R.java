package de.dalremex.droid;

public final class R {

  private R() {}

  public static final class color {
    public static int vc_accent = 0x7f050064;
    public static int vc_bg = 0x7f050065;
    public static int vc_card = 0x7f050066;
    public static int vc_fg = 0x7f050067;
    public static int vc_icon_bg = 0x7f050068;
    public static int vc_muted = 0x7f050069;

    private color() {}
  }

  public static final class drawable {
    public static int cami = 0x7f070057;
    public static int ic_launcher_foreground = 0x7f070073;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001e;

    private string() {}
  }

  public static final class style {
    public static int Theme_DalreMex = 0x7f0e010b;

    private style() {}
  }
}
