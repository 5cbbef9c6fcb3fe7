package com.selvizo.app;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2130903040;

    public static int bg = 2130903043;

    public static int icon_bg = 2130903048;

    public static int ink = 2130903049;

    public static int muted = 2130903050;

    private color() {}
  }

  public static final class drawable {
    public static int ic_stat_ska = 2131034112;

    public static int ska_art = 2131034201;

    public static int splash = 2131034202;

    public static int splash_logo = 2131034203;

    private drawable() {}
  }

  public static final class id {
    public static int error_panel = 2131099693;

    public static int error_retry = 2131099694;

    public static int fullscreen_container = 2131099696;

    public static int np_bar = 2131099709;

    public static int np_close = 2131099710;

    public static int np_next = 2131099711;

    public static int np_play = 2131099712;

    public static int np_title = 2131099713;

    public static int np_video = 2131099714;

    public static int root = 2131099717;

    public static int webview = 2131099739;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131230720;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;

    public static int ic_launcher_foreground = 2131296257;

    public static int ic_launcher_round = 2131296258;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131361792;

    public static int error_body = 2131361795;

    public static int error_title = 2131361813;

    public static int np_next = 2131361829;

    public static int np_playpause = 2131361830;

    public static int np_stop = 2131361831;

    public static int np_video = 2131361832;

    public static int retry = 2131361833;

    private string() {}
  }

  public static final class style {
    public static int Theme_SelviZo = 2131427338;

    private style() {}
  }

  public static final class xml {
    public static int automotive_app_desc = 2131558400;

    public static int network_security_config = 2131558401;

    private xml() {}
  }
}
