package cc.hk2026.glasswing;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f020002;
    public static int icon_bg = 0x7f020005;
    public static int nava_bg = 0x7f020006;
    public static int nava_deep1 = 0x7f020007;
    public static int nava_deep2 = 0x7f020008;
    public static int nava_deep3 = 0x7f020009;
    public static int nava_flagship = 0x7f02000a;
    public static int nava_flagship_light = 0x7f02000b;
    public static int nava_gold = 0x7f02000c;
    public static int nava_gold_deep = 0x7f02000d;
    public static int nava_gold_ink = 0x7f02000e;
    public static int nava_gold_light = 0x7f02000f;
    public static int nava_ink = 0x7f020010;
    public static int nava_ink2 = 0x7f020011;
    public static int nava_ink3 = 0x7f020012;
    public static int nava_sky = 0x7f020013;
    public static int nava_sky_text = 0x7f020014;
  }

  public static final class drawable {
    private drawable() {}

    public static int brand_about = 0x7f040001;
    public static int brand_header = 0x7f040002;
    public static int brand_lockup = 0x7f040003;
    public static int ic_launcher_bg = 0x7f04000b;
    public static int ic_launcher_fg = 0x7f04000c;
    public static int ic_launcher_monochrome = 0x7f04000d;
    public static int ic_stat_gate = 0x7f04000e;
    public static int splash_logo = 0x7f04001c;
  }

  public static final class font {
    private font() {}

    public static int cinzel_bold = 0x7f050000;
    public static int manrope_bold = 0x7f050001;
    public static int notoserifsc_bold = 0x7f050002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Glasswing = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0d0000;
  }
}
