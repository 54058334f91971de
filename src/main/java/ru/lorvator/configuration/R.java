package ru.lorvator.configuration;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  public static final class attr {
    public static final int buttonSize = 0x7f010123;
    public static final int circleCrop = 0x7f0100f9;
    public static final int colorScheme = 0x7f010124;
    public static final int imageAspectRatio = 0x7f0100f8;
    public static final int imageAspectRatioAdjust = 0x7f0100f7;
    public static final int scopeUris = 0x7f010125;
  }
  public static final class color {
    public static final int common_google_signin_btn_text_dark = 0x7f0d009a;
    public static final int common_google_signin_btn_text_dark_default = 0x7f0d0032;
    public static final int common_google_signin_btn_text_dark_disabled = 0x7f0d0033;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f0d0034;
    public static final int common_google_signin_btn_text_dark_pressed = 0x7f0d0035;
    public static final int common_google_signin_btn_text_light = 0x7f0d009b;
    public static final int common_google_signin_btn_text_light_default = 0x7f0d0036;
    public static final int common_google_signin_btn_text_light_disabled = 0x7f0d0037;
    public static final int common_google_signin_btn_text_light_focused = 0x7f0d0038;
    public static final int common_google_signin_btn_text_light_pressed = 0x7f0d0039;
    public static final int common_plus_signin_btn_text_dark = 0x7f0d009c;
    public static final int common_plus_signin_btn_text_dark_default = 0x7f0d003a;
    public static final int common_plus_signin_btn_text_dark_disabled = 0x7f0d003b;
    public static final int common_plus_signin_btn_text_dark_focused = 0x7f0d003c;
    public static final int common_plus_signin_btn_text_dark_pressed = 0x7f0d003d;
    public static final int common_plus_signin_btn_text_light = 0x7f0d009d;
    public static final int common_plus_signin_btn_text_light_default = 0x7f0d003e;
    public static final int common_plus_signin_btn_text_light_disabled = 0x7f0d003f;
    public static final int common_plus_signin_btn_text_light_focused = 0x7f0d0040;
    public static final int common_plus_signin_btn_text_light_pressed = 0x7f0d0041;
  }
  public static final class drawable {
    public static final int common_full_open_on_phone = 0x7f020077;
    public static final int common_google_signin_btn_icon_dark = 0x7f020078;
    public static final int common_google_signin_btn_icon_dark_disabled = 0x7f020079;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f02007a;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f02007b;
    public static final int common_google_signin_btn_icon_dark_pressed = 0x7f02007c;
    public static final int common_google_signin_btn_icon_light = 0x7f02007d;
    public static final int common_google_signin_btn_icon_light_disabled = 0x7f02007e;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f02007f;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f020080;
    public static final int common_google_signin_btn_icon_light_pressed = 0x7f020081;
    public static final int common_google_signin_btn_text_dark = 0x7f020082;
    public static final int common_google_signin_btn_text_dark_disabled = 0x7f020083;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f020084;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f020085;
    public static final int common_google_signin_btn_text_dark_pressed = 0x7f020086;
    public static final int common_google_signin_btn_text_light = 0x7f020087;
    public static final int common_google_signin_btn_text_light_disabled = 0x7f020088;
    public static final int common_google_signin_btn_text_light_focused = 0x7f020089;
    public static final int common_google_signin_btn_text_light_normal = 0x7f02008a;
    public static final int common_google_signin_btn_text_light_pressed = 0x7f02008b;
    public static final int common_ic_googleplayservices = 0x7f02008c;
    public static final int common_plus_signin_btn_icon_dark = 0x7f02008d;
    public static final int common_plus_signin_btn_icon_dark_disabled = 0x7f02008e;
    public static final int common_plus_signin_btn_icon_dark_focused = 0x7f02008f;
    public static final int common_plus_signin_btn_icon_dark_normal = 0x7f020090;
    public static final int common_plus_signin_btn_icon_dark_pressed = 0x7f020091;
    public static final int common_plus_signin_btn_icon_light = 0x7f020092;
    public static final int common_plus_signin_btn_icon_light_disabled = 0x7f020093;
    public static final int common_plus_signin_btn_icon_light_focused = 0x7f020094;
    public static final int common_plus_signin_btn_icon_light_normal = 0x7f020095;
    public static final int common_plus_signin_btn_icon_light_pressed = 0x7f020096;
    public static final int common_plus_signin_btn_text_dark = 0x7f020097;
    public static final int common_plus_signin_btn_text_dark_disabled = 0x7f020098;
    public static final int common_plus_signin_btn_text_dark_focused = 0x7f020099;
    public static final int common_plus_signin_btn_text_dark_normal = 0x7f02009a;
    public static final int common_plus_signin_btn_text_dark_pressed = 0x7f02009b;
    public static final int common_plus_signin_btn_text_light = 0x7f02009c;
    public static final int common_plus_signin_btn_text_light_disabled = 0x7f02009d;
    public static final int common_plus_signin_btn_text_light_focused = 0x7f02009e;
    public static final int common_plus_signin_btn_text_light_normal = 0x7f02009f;
    public static final int common_plus_signin_btn_text_light_pressed = 0x7f0200a0;
  }
  public static final class id {
    public static final int adjust_height = 0x7f0e0045;
    public static final int adjust_width = 0x7f0e0046;
    public static final int auto = 0x7f0e002c;
    public static final int dark = 0x7f0e0055;
    public static final int icon_only = 0x7f0e0052;
    public static final int light = 0x7f0e0056;
    public static final int none = 0x7f0e001a;
    public static final int standard = 0x7f0e0053;
    public static final int wide = 0x7f0e0054;
  }
  public static final class integer {
    public static final int google_play_services_version = 0x7f0c0007;
  }
  public static final class raw {
    public static final int base = 0x7f070000;
    public static final int dev = 0x7f070001;
    public static final int home = 0x7f070003;
  }
  public static final class string {
    public static final int common_google_play_services_enable_button = 0x7f080028;
    public static final int common_google_play_services_enable_text = 0x7f080029;
    public static final int common_google_play_services_enable_title = 0x7f08002a;
    public static final int common_google_play_services_install_button = 0x7f08002b;
    public static final int common_google_play_services_install_text_phone = 0x7f08002c;
    public static final int common_google_play_services_install_text_tablet = 0x7f08002d;
    public static final int common_google_play_services_install_title = 0x7f08002e;
    public static final int common_google_play_services_notification_ticker = 0x7f08002f;
    public static final int common_google_play_services_unknown_issue = 0x7f080030;
    public static final int common_google_play_services_unsupported_text = 0x7f080031;
    public static final int common_google_play_services_unsupported_title = 0x7f080032;
    public static final int common_google_play_services_update_button = 0x7f080033;
    public static final int common_google_play_services_update_text = 0x7f080034;
    public static final int common_google_play_services_update_title = 0x7f080035;
    public static final int common_google_play_services_updating_text = 0x7f080036;
    public static final int common_google_play_services_updating_title = 0x7f080037;
    public static final int common_google_play_services_wear_update_text = 0x7f080038;
    public static final int common_open_on_phone = 0x7f080039;
    public static final int common_signin_button_text = 0x7f08003a;
    public static final int common_signin_button_text_long = 0x7f08003b;
    public static final int firebase_database_url = 0x7f080076;
    public static final int ga_trackingId = 0x7f080077;
    public static final int gcm_defaultSenderId = 0x7f080079;
    public static final int google_api_key = 0x7f08007d;
    public static final int google_app_id = 0x7f08007e;
    public static final int google_crash_reporting_api_key = 0x7f08007f;
    public static final int google_storage_bucket = 0x7f080080;
  }
  public static final class styleable {
    public static final int[] LoadingImageView = {
      0x7f0100f7, 0x7f0100f8, 0x7f0100f9
    };
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int[] SignInButton = {
      0x7f010123, 0x7f010124, 0x7f010125
    };
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
  }
  public static final class xml {
    public static final int global_tracker = 0x7f060000;
  }
}
