package com.brinomex.privates;

public final class R {
  private R() {
  }

  public static final class drawable {

    public static int jpush_btn_blue_bg = 0x7f08011e;

    public static int jpush_btn_grey_bg = 0x7f08011f;

    public static int jpush_cancel_btn_bg = 0x7f080120;

    public static int jpush_close = 0x7f080121;

    public static int jpush_interstitial_bg = 0x7f080122;

    private drawable() {
    }
  }

  public static final class id {

    public static int banner = 0x7f090148;

    public static int banner_content = 0x7f090149;

    public static int bg_view = 0x7f09014e;

    public static int btn_countdown = 0x7f090159;

    public static int btn_one = 0x7f09015a;

    public static int btn_parent_view = 0x7f09015b;

    public static int btn_two = 0x7f09015c;

    public static int container = 0x7f09017e;

    public static int content_view = 0x7f090181;

    public static int countdown_container = 0x7f090185;

    public static int frame = 0x7f0901ca;

    public static int image = 0x7f0901df;

    public static int image_close = 0x7f0901e0;

    public static int image_only = 0x7f0901e1;

    public static int image_small = 0x7f0901e2;

    public static int img_bottom_close = 0x7f0901e3;

    public static int img_top_close = 0x7f0901e4;

    public static int margeview = 0x7f0901fb;

    public static int parent = 0x7f09025d;

    public static int text_content = 0x7f0902c7;

    public static int text_title = 0x7f0902cb;

    public static int view1 = 0x7f0902ee;

    public static int view2 = 0x7f0902ef;

    private id() {
    }
  }

  public static final class layout {

    public static int jpush_banner = 0x7f0c00a8;

    public static int jpush_full = 0x7f0c00a9;

    public static int jpush_interstitial = 0x7f0c00aa;

    private layout() {
    }
  }

  public static final class string {

    public static int BRINOMEX_PRIVATES_CHANNEL_high = 0x7f120000;

    public static int BRINOMEX_PRIVATES_CHANNEL_low = 0x7f120001;

    public static int BRINOMEX_PRIVATES_CHANNEL_normal = 0x7f120002;

    public static int BRINOMEX_PRIVATES_CHANNEL_silence = 0x7f120003;

    private string() {
    }
  }
}
