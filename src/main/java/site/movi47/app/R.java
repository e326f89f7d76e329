package site.movi47.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131099741;
    public static int ic_launcher_foreground = 2131099742;
    public static int ic_social_discord = 2131099743;
    public static int ic_social_instagram = 2131099744;
    public static int ic_social_reddit = 2131099745;
    public static int ic_social_telegram = 2131099746;
    public static int ic_social_whatsapp = 2131099747;
    public static int ic_social_x = 2131099748;
    public static int ic_social_youtube = 2131099749;
    public static int ic_splash_mark = 2131099750;
    public static int tv_banner = 2131099840;
  }

  public static final class style {
    private style() {}

    public static int Theme_Movi47 = 2131623983;
    public static int Theme_Movi47_Player = 2131623984;
  }

  public static final class color {
    private color() {}

    public static int movi47_bg = 2130968587;
    public static int movi47_coral = 2130968588;
    public static int movi47_paper = 2130968589;
    public static int movi47_violet = 2130968590;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131427330;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558401;
    public static int tv_app_name = 2131558563;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131755008;
  }
}
