package com.soldelio.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060036;

    public static int iconBackground = 0x7f060072;

    public static int notification_icon_color = 0x7f0603ae;

    public static int splashscreen_background = 0x7f0603bd;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800ac;

    public static int notification_icon = 0x7f08010a;

    public static int splashscreen_logo = 0x7f080117;

    public static int rn_edit_text_material = 0x7f080115;

    public static int node_modules_exporouter_assets_arrow_down = 0x7f0800f5;

    public static int node_modules_exporouter_assets_arrow_right = 0x7f0800f6;

    public static int node_modules_exporouter_assets_checkmark = 0x7f0800f7;

    public static int node_modules_exporouter_assets_error = 0x7f0800f8;

    public static int node_modules_exporouter_assets_file = 0x7f0800f9;

    public static int node_modules_exporouter_assets_forward = 0x7f0800fa;

    public static int node_modules_exporouter_assets_pkg = 0x7f0800fb;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f0800fc;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f0800fd;

    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f0800fe;

    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f0800ff;

    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f080100;

    public static int node_modules_exporouter_assets_sitemap = 0x7f080101;

    public static int node_modules_exporouter_assets_unmatched = 0x7f080102;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0047;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_background = 0x7f0e0001;

    public static int ic_launcher_foreground = 0x7f0e0002;

    public static int ic_launcher_monochrome = 0x7f0e0003;

    public static int ic_launcher_round = 0x7f0e0004;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f100001;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f100003;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f100004;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f100005;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f100006;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f100007;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f100008;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f100009;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f10000a;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f10000b;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f10000c;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f10000d;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f10000e;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f10000f;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f100010;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f100011;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f100012;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f100013;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f100014;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f100015;

    public static int node_modules_expogooglefonts_lexend_100thin_lexend_100thin = 0x7f100016;

    public static int node_modules_expogooglefonts_lexend_200extralight_lexend_200extralight = 0x7f100017;

    public static int node_modules_expogooglefonts_lexend_300light_lexend_300light = 0x7f100018;

    public static int node_modules_expogooglefonts_lexend_400regular_lexend_400regular = 0x7f100019;

    public static int node_modules_expogooglefonts_lexend_500medium_lexend_500medium = 0x7f10001a;

    public static int node_modules_expogooglefonts_lexend_600semibold_lexend_600semibold = 0x7f10001b;

    public static int node_modules_expogooglefonts_lexend_700bold_lexend_700bold = 0x7f10001c;

    public static int node_modules_expogooglefonts_lexend_800extrabold_lexend_800extrabold = 0x7f10001d;

    public static int node_modules_expogooglefonts_lexend_900black_lexend_900black = 0x7f10001e;

    public static int node_modules_expogooglefonts_outfit_100thin_outfit_100thin = 0x7f10001f;

    public static int node_modules_expogooglefonts_outfit_200extralight_outfit_200extralight = 0x7f100020;

    public static int node_modules_expogooglefonts_outfit_300light_outfit_300light = 0x7f100021;

    public static int node_modules_expogooglefonts_outfit_400regular_outfit_400regular = 0x7f100022;

    public static int node_modules_expogooglefonts_outfit_500medium_outfit_500medium = 0x7f100023;

    public static int node_modules_expogooglefonts_outfit_600semibold_outfit_600semibold = 0x7f100024;

    public static int node_modules_expogooglefonts_outfit_700bold_outfit_700bold = 0x7f100025;

    public static int node_modules_expogooglefonts_outfit_800extrabold_outfit_800extrabold = 0x7f100026;

    public static int node_modules_expogooglefonts_outfit_900black_outfit_900black = 0x7f100027;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f110020;

    public static int default_web_client_id = 0x7f11006d;

    public static int expo_splash_screen_resize_mode = 0x7f110071;

    public static int expo_system_ui_user_interface_style = 0x7f110072;

    public static int gcm_defaultSenderId = 0x7f110081;

    public static int google_api_key = 0x7f110085;

    public static int google_app_id = 0x7f110086;

    public static int google_crash_reporting_api_key = 0x7f110087;

    public static int google_storage_bucket = 0x7f110088;

    public static int project_id = 0x7f110104;

    public static int react_native_dev_server_ip = 0x7f110106;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;

    public static int Theme_App_SplashScreen = 0x7f120261;
  }
}
