package androidx.viewpager;

public final class R {
  private R() {
  }
  
  public static final class attr {
    public static int alpha = 2130968626;

    public static int font = 2130968883;

    public static int fontProviderAuthority = 2130968885;

    public static int fontProviderCerts = 2130968886;

    public static int fontProviderFetchStrategy = 2130968888;

    public static int fontProviderFetchTimeout = 2130968889;

    public static int fontProviderPackage = 2130968890;

    public static int fontProviderQuery = 2130968891;

    public static int fontStyle = 2130968893;

    public static int fontVariationSettings = 2130968894;

    public static int fontWeight = 2130968895;

    public static int ttcIndex = 2130969319;

    private attr() {}
  }
  
  public static final class color {
    public static int notification_action_color_filter = 2131099780;

    public static int notification_icon_bg_color = 2131099781;

    public static int ripple_material_light = 2131099794;

    public static int secondary_text_default_material_light = 2131099796;

    private color() {}
  }
  
  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131165303;

    public static int compat_button_inset_vertical_material = 2131165304;

    public static int compat_button_padding_horizontal_material = 2131165305;

    public static int compat_button_padding_vertical_material = 2131165306;

    public static int compat_control_corner_material = 2131165307;

    public static int compat_notification_large_icon_max_height = 2131165308;

    public static int compat_notification_large_icon_max_width = 2131165309;

    public static int notification_action_icon_size = 2131165381;

    public static int notification_action_text_size = 2131165382;

    public static int notification_big_circle_margin = 2131165383;

    public static int notification_content_margin_start = 2131165384;

    public static int notification_large_icon_height = 2131165385;

    public static int notification_large_icon_width = 2131165386;

    public static int notification_main_column_padding_top = 2131165387;

    public static int notification_media_narrow_margin = 2131165388;

    public static int notification_right_icon_size = 2131165389;

    public static int notification_right_side_padding_top = 2131165390;

    public static int notification_small_icon_background_padding = 2131165391;

    public static int notification_small_icon_size_as_large = 2131165392;

    public static int notification_subtext_size = 2131165393;

    public static int notification_top_pad = 2131165394;

    public static int notification_top_pad_large_text = 2131165395;

    private dimen() {}
  }
  
  public static final class drawable {
    public static int notification_action_background = 2131231199;

    public static int notification_bg = 2131231200;

    public static int notification_bg_low = 2131231201;

    public static int notification_bg_low_normal = 2131231202;

    public static int notification_bg_low_pressed = 2131231203;

    public static int notification_bg_normal = 2131231204;

    public static int notification_bg_normal_pressed = 2131231205;

    public static int notification_icon_background = 2131231206;

    public static int notification_template_icon_bg = 2131231208;

    public static int notification_template_icon_low_bg = 2131231209;

    public static int notification_tile_bg = 2131231210;

    public static int notify_panel_notification_icon_bg = 2131231211;

    private drawable() {}
  }
  
  public static final class id {
    public static int action_container = 2131361847;

    public static int action_divider = 2131361849;

    public static int action_image = 2131361850;

    public static int action_text = 2131361856;

    public static int actions = 2131361857;

    public static int async = 2131361881;

    public static int blocking = 2131361894;

    public static int chronometer = 2131361938;

    public static int forever = 2131362055;

    public static int icon = 2131362072;

    public static int icon_group = 2131362074;

    public static int info = 2131362083;

    public static int italic = 2131362087;

    public static int line1 = 2131362095;

    public static int line3 = 2131362096;

    public static int normal = 2131362179;

    public static int notification_background = 2131362181;

    public static int notification_main_column = 2131362182;

    public static int notification_main_column_container = 2131362183;

    public static int right_icon = 2131362209;

    public static int right_side = 2131362210;

    public static int tag_transition_group = 2131362285;

    public static int tag_unhandled_key_event_manager = 2131362286;

    public static int tag_unhandled_key_listeners = 2131362287;

    public static int text = 2131362289;

    public static int text2 = 2131362290;

    public static int time = 2131362296;

    public static int title = 2131362297;

    private id() {}
  }
  
  public static final class integer {
    public static int status_bar_notification_info_maxnum = 2131427343;

    private integer() {}
  }
  
  public static final class layout {
    public static int notification_action = 2131558468;

    public static int notification_action_tombstone = 2131558469;

    public static int notification_template_custom_big = 2131558476;

    public static int notification_template_icon_group = 2131558477;

    public static int notification_template_part_chronometer = 2131558481;

    public static int notification_template_part_time = 2131558482;

    private layout() {}
  }
  
  public static final class string {
    public static int status_bar_notification_info_overflow = 2131689758;

    private string() {}
  }
  
  public static final class style {
    public static int TextAppearance_Compat_Notification = 2131755334;

    public static int TextAppearance_Compat_Notification_Info = 2131755335;

    public static int TextAppearance_Compat_Notification_Line2 = 2131755337;

    public static int TextAppearance_Compat_Notification_Time = 2131755340;

    public static int TextAppearance_Compat_Notification_Title = 2131755342;

    public static int Widget_Compat_NotificationActionContainer = 2131755474;

    public static int Widget_Compat_NotificationActionText = 2131755475;

    private style() {}
  }
  
  public static final class styleable {
    public static int[] ColorStateListItem;

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily;

    public static int[] FontFamilyFont;

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int[] GradientColor;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] GradientColorItem;

    static {
      int[] colorStateListItemAttrs = new int[5];
      colorStateListItemAttrs[0] = 16843173;
      colorStateListItemAttrs[1] = 16843551;
      colorStateListItemAttrs[2] = 16844359;
      colorStateListItemAttrs[3] = 2130968626;
      colorStateListItemAttrs[4] = 2130968934;
      ColorStateListItem = colorStateListItemAttrs;
      int[] fontFamilyAttrs = new int[8];
      fontFamilyAttrs[0] = 2130968885;
      fontFamilyAttrs[1] = 2130968886;
      fontFamilyAttrs[2] = 2130968887;
      fontFamilyAttrs[3] = 2130968888;
      fontFamilyAttrs[4] = 2130968889;
      fontFamilyAttrs[5] = 2130968890;
      fontFamilyAttrs[6] = 2130968891;
      fontFamilyAttrs[7] = 2130968892;
      FontFamily = fontFamilyAttrs;
      int[] fontFamilyFontAttrs = new int[10];
      fontFamilyFontAttrs[0] = 16844082;
      fontFamilyFontAttrs[1] = 16844083;
      fontFamilyFontAttrs[2] = 16844095;
      fontFamilyFontAttrs[3] = 16844143;
      fontFamilyFontAttrs[4] = 16844144;
      fontFamilyFontAttrs[5] = 2130968883;
      fontFamilyFontAttrs[6] = 2130968893;
      fontFamilyFontAttrs[7] = 2130968894;
      fontFamilyFontAttrs[8] = 2130968895;
      fontFamilyFontAttrs[9] = 2130969319;
      FontFamilyFont = fontFamilyFontAttrs;
      int[] gradientColorAttrs = new int[12];
      gradientColorAttrs[0] = 16843165;
      gradientColorAttrs[1] = 16843166;
      gradientColorAttrs[2] = 16843169;
      gradientColorAttrs[3] = 16843170;
      gradientColorAttrs[4] = 16843171;
      gradientColorAttrs[5] = 16843172;
      gradientColorAttrs[6] = 16843265;
      gradientColorAttrs[7] = 16843275;
      gradientColorAttrs[8] = 16844048;
      gradientColorAttrs[9] = 16844049;
      gradientColorAttrs[10] = 16844050;
      gradientColorAttrs[11] = 16844051;
      GradientColor = gradientColorAttrs;
      GradientColorItem = new int[] { 16843173, 16844052 };
    }

    private styleable() {}
  }
}
