package com.google.android.gms.identity;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {
    }

    public static final int circleCrop = 0x7f030078;
    public static final int imageAspectRatio = 0x7f0300f9;
    public static final int imageAspectRatioAdjust = 0x7f0300fa;
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int common_full_open_on_phone = 0x7f07005c;
  }

  public static final class id {
    private id() {
    }

    public static final int adjust_height = 0x7f08001f;
    public static final int adjust_width = 0x7f080020;
    public static final int none = 0x7f080072;
    public static final int normal = 0x7f080073;
    public static final int wrap_content = 0x7f0800e8;
  }

  public static final class integer {
    private integer() {
    }

    public static final int google_play_services_version = 0x7f090008;
  }

  public static final class string {
    private string() {
    }

    public static final int common_google_play_services_enable_button = 0x7f0e0030;
    public static final int common_google_play_services_enable_text = 0x7f0e0031;
    public static final int common_google_play_services_enable_title = 0x7f0e0032;
    public static final int common_google_play_services_install_button = 0x7f0e0033;
    public static final int common_google_play_services_install_title = 0x7f0e0035;
    public static final int common_google_play_services_notification_ticker = 0x7f0e0037;
    public static final int common_google_play_services_unknown_issue = 0x7f0e0038;
    public static final int common_google_play_services_unsupported_text = 0x7f0e0039;
    public static final int common_google_play_services_update_button = 0x7f0e003a;
    public static final int common_google_play_services_update_text = 0x7f0e003b;
    public static final int common_google_play_services_update_title = 0x7f0e003c;
    public static final int common_google_play_services_updating_text = 0x7f0e003d;
    public static final int common_open_on_phone = 0x7f0e003f;
    public static final int common_signin_button_text = 0x7f0e0040;
    public static final int common_signin_button_text_long = 0x7f0e0041;
  }

  public static final class styleable {
    private styleable() {
    }

    public static final int[] LoadingImageView = {
        0x7f030078, 0x7f0300f9, 0x7f0300fa
    };
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
  }
}
