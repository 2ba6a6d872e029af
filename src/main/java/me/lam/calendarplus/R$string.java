/*
 * Gives every string resource name of the app's build a fixed int ID, so code can name a string by
 * a compile-time constant that Android's resource lookup, such as Context.getString, turns back
 * into text. Each value has 0x7f in its top byte and 0x11 in the next, and the low 16 bits run
 * without a gap from 0x0000 to 0x019e, 415 entries in all. The entry numbers follow the names in
 * character-code order, so numbered names land in text order, not numeric order. The class holds
 * no state and needs no call order.
 */
package me.lam.calendarplus;

/**
 * Each field is a static final int set from a literal, which Java treats as a constant variable:
 * javac copies the number into every class that reads it, so a changed value here reaches callers
 * only after they are recompiled, and switch statements can use these fields as constant case
 * labels.
 */
public final class R$string {
  /**
   * An ID splits by bytes: 0x7f110000 is 0x7f, which Android uses for an app's own package, then
   * 0x11, the type byte every field here shares, then the 16-bit entry index 0x0000, marking the
   * first name in sort order.
   */
  public static final int abc_action_bar_home_description = 0x7f110000;

  public static final int abc_action_bar_up_description = 0x7f110001;

  public static final int abc_action_menu_overflow_description = 0x7f110002;

  public static final int abc_action_mode_done = 0x7f110003;

  public static final int abc_activity_chooser_view_see_all = 0x7f110004;

  public static final int abc_activitychooserview_choose_application = 0x7f110005;

  public static final int abc_capital_off = 0x7f110006;

  public static final int abc_capital_on = 0x7f110007;

  public static final int abc_menu_alt_shortcut_label = 0x7f110008;

  public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;

  public static final int abc_menu_delete_shortcut_label = 0x7f11000a;

  public static final int abc_menu_enter_shortcut_label = 0x7f11000b;

  public static final int abc_menu_function_shortcut_label = 0x7f11000c;

  public static final int abc_menu_meta_shortcut_label = 0x7f11000d;

  public static final int abc_menu_shift_shortcut_label = 0x7f11000e;

  public static final int abc_menu_space_shortcut_label = 0x7f11000f;

  public static final int abc_menu_sym_shortcut_label = 0x7f110010;

  public static final int abc_prepend_shortcut_label = 0x7f110011;

  public static final int abc_search_hint = 0x7f110012;

  public static final int abc_searchview_description_clear = 0x7f110013;

  public static final int abc_searchview_description_query = 0x7f110014;

  public static final int abc_searchview_description_search = 0x7f110015;

  public static final int abc_searchview_description_submit = 0x7f110016;

  public static final int abc_searchview_description_voice = 0x7f110017;

  public static final int abc_shareactionprovider_share_with = 0x7f110018;

  public static final int abc_shareactionprovider_share_with_application = 0x7f110019;

  public static final int abc_toolbar_collapse_description = 0x7f11001a;

  /**
   * access_denied takes 0x1b right after the abc_ block because 'abc' sorts ahead of 'acc'; the 27
   * abc_ names fill indexes 0x00 through 0x1a.
   */
  public static final int access_denied = 0x7f11001b;

  public static final int action_delete = 0x7f11001c;

  public static final int action_edit = 0x7f11001d;

  public static final int action_edit_event = 0x7f11001e;

  public static final int action_jump_to_today = 0x7f11001f;

  public static final int action_new_event = 0x7f110020;

  public static final int action_privacy_policy = 0x7f110021;

  public static final int action_settings = 0x7f110022;

  public static final int action_share = 0x7f110023;

  public static final int androidx_startup = 0x7f110024;

  public static final int animals0 = 0x7f110025;

  public static final int animals1 = 0x7f110026;

  /**
   * Digits sort as characters, so animals1 gets 0x26, animals10 0x27 and animals11 0x28 before
   * animals2 appears at 0x29; adding n to the animals0 ID reaches animalsN only for n of 0 or 1,
   * e.g. 0x7f110025 plus 2 is animals10, not animals2.
   */
  public static final int animals10 = 0x7f110027;

  public static final int animals11 = 0x7f110028;

  public static final int animals2 = 0x7f110029;

  public static final int animals3 = 0x7f11002a;

  public static final int animals4 = 0x7f11002b;

  public static final int animals5 = 0x7f11002c;

  public static final int animals6 = 0x7f11002d;

  public static final int animals7 = 0x7f11002e;

  public static final int animals8 = 0x7f11002f;

  public static final int animals9 = 0x7f110030;

  /**
   * The low 16 bits of every field equal its zero-based position in this list, since the entries
   * have no gaps: app_name is 0x31 = 49, the fiftieth name.
   */
  public static final int app_name = 0x7f110031;

  public static final int appbar_scrolling_view_behavior = 0x7f110032;

  public static final int arbor_day = 0x7f110033;

  public static final int army_day = 0x7f110034;

  public static final int bottom_sheet_behavior = 0x7f110035;

  public static final int bottomsheet_action_collapse = 0x7f110036;

  public static final int bottomsheet_action_expand = 0x7f110037;

  public static final int bottomsheet_action_expand_halfway = 0x7f110038;

  public static final int bottomsheet_drag_handle_clicked = 0x7f110039;

  public static final int bottomsheet_drag_handle_content_description = 0x7f11003a;

  public static final int bs_more = 0x7f11003b;

  public static final int call_notification_answer_action = 0x7f11003c;

  public static final int call_notification_answer_video_action = 0x7f11003d;

  public static final int call_notification_decline_action = 0x7f11003e;

  public static final int call_notification_hang_up_action = 0x7f11003f;

  public static final int call_notification_incoming_text = 0x7f110040;

  public static final int call_notification_ongoing_text = 0x7f110041;

  public static final int call_notification_screening_text = 0x7f110042;

  /**
   * cancel (0x43) is a separate entry from mdtp_cancel (0xd5), mtrl_picker_cancel (0x10a) and
   * mtrl_timepicker_cancel (0x132); each name gets its own ID even where the suffix repeats, and
   * passing one in place of another looks up a different string.
   */
  public static final int cancel = 0x7f110043;

  public static final int character_counter_content_description = 0x7f110044;

  public static final int character_counter_overflowed_content_description = 0x7f110045;

  public static final int character_counter_pattern = 0x7f110046;

  public static final int children_day = 0x7f110047;

  public static final int chineseNumber1 = 0x7f110048;

  /**
   * Same text ordering as the animals names: chineseNumber1 is 0x48, chineseNumber10 through
   * chineseNumber12 follow at 0x49 to 0x4b, and chineseNumber2 only comes at 0x4c, so
   * chineseNumber1 plus one gives chineseNumber10. The twelve names still form one unbroken run
   * from 0x48 to 0x53.
   */
  public static final int chineseNumber10 = 0x7f110049;

  public static final int chineseNumber11 = 0x7f11004a;

  public static final int chineseNumber12 = 0x7f11004b;

  public static final int chineseNumber2 = 0x7f11004c;

  public static final int chineseNumber3 = 0x7f11004d;

  public static final int chineseNumber4 = 0x7f11004e;

  public static final int chineseNumber5 = 0x7f11004f;

  public static final int chineseNumber6 = 0x7f110050;

  public static final int chineseNumber7 = 0x7f110051;

  public static final int chineseNumber8 = 0x7f110052;

  public static final int chineseNumber9 = 0x7f110053;

  /**
   * With single digits only, chineseTen0 to chineseTen4 sort in numeric order and sit at 0x54 to
   * 0x58, so here the ID for chineseTenN does equal 0x7f110054 plus N, e.g. N = 3 gives
   * 0x7f110057, chineseTen3.
   */
  public static final int chineseTen0 = 0x7f110054;

  public static final int chineseTen1 = 0x7f110055;

  public static final int chineseTen2 = 0x7f110056;

  public static final int chineseTen3 = 0x7f110057;

  public static final int chineseTen4 = 0x7f110058;

  public static final int chongyang = 0x7f110059;

  public static final int christmas_day = 0x7f11005a;

  public static final int chunjie = 0x7f11005b;

  public static final int chuxi = 0x7f11005c;

  public static final int clear_text_end_icon_content_description = 0x7f11005d;

  /**
   * The fifteen common_google_play_services_ names form one run, 0x5e to 0x6c;
   * common_open_on_phone and common_signin_button_text follow at 0x6d and 0x6e because 'o' and 's'
   * sort after 'g'.
   */
  public static final int common_google_play_services_enable_button = 0x7f11005e;

  public static final int common_google_play_services_enable_text = 0x7f11005f;

  public static final int common_google_play_services_enable_title = 0x7f110060;

  public static final int common_google_play_services_install_button = 0x7f110061;

  public static final int common_google_play_services_install_text = 0x7f110062;

  public static final int common_google_play_services_install_title = 0x7f110063;

  public static final int common_google_play_services_notification_channel_name = 0x7f110064;

  public static final int common_google_play_services_notification_ticker = 0x7f110065;

  public static final int common_google_play_services_unknown_issue = 0x7f110066;

  public static final int common_google_play_services_unsupported_text = 0x7f110067;

  public static final int common_google_play_services_update_button = 0x7f110068;

  public static final int common_google_play_services_update_text = 0x7f110069;

  public static final int common_google_play_services_update_title = 0x7f11006a;

  public static final int common_google_play_services_updating_text = 0x7f11006b;

  public static final int common_google_play_services_wear_update_text = 0x7f11006c;

  public static final int common_open_on_phone = 0x7f11006d;

  public static final int common_signin_button_text = 0x7f11006e;

  public static final int common_signin_button_text_long = 0x7f11006f;

  public static final int copy_toast_msg = 0x7f110070;

  public static final int create = 0x7f110071;

  public static final int day_ri = 0x7f110072;

  public static final int dialog_export_title = 0x7f110073;

  public static final int dialog_import_title = 0x7f110074;

  public static final int duanwu = 0x7f110075;

  public static final int error_a11y_label = 0x7f110076;

  public static final int error_icon_content_description = 0x7f110077;

  public static final int event_all_day = 0x7f110078;

  /**
   * The twelve event_color_name_ entries run 0x79 to 0x84 in the spelling order of their suffixes,
   * so event_color_name_default sits at 0x7c between blueberry (0x7b) and flamingo (0x7d), not
   * first.
   */
  public static final int event_color_name_banana = 0x7f110079;

  public static final int event_color_name_basil = 0x7f11007a;

  public static final int event_color_name_blueberry = 0x7f11007b;

  public static final int event_color_name_default = 0x7f11007c;

  public static final int event_color_name_flamingo = 0x7f11007d;

  public static final int event_color_name_grape = 0x7f11007e;

  public static final int event_color_name_graphite = 0x7f11007f;

  public static final int event_color_name_lavender = 0x7f110080;

  public static final int event_color_name_peacock = 0x7f110081;

  public static final int event_color_name_sage = 0x7f110082;

  public static final int event_color_name_tangerine = 0x7f110083;

  public static final int event_color_name_tomato = 0x7f110084;

  public static final int event_delete_prompt = 0x7f110085;

  public static final int event_discard = 0x7f110086;

  public static final int event_discard_prompt = 0x7f110087;

  public static final int event_does_not_repeat = 0x7f110088;

  public static final int event_ends = 0x7f110089;

  public static final int event_every_day = 0x7f11008a;

  public static final int event_every_month = 0x7f11008b;

  public static final int event_every_week = 0x7f11008c;

  public static final int event_every_year = 0x7f11008d;

  public static final int event_keep_editing = 0x7f11008e;

  public static final int event_location = 0x7f11008f;

  public static final int event_no_title = 0x7f110090;

  public static final int event_note = 0x7f110091;

  /**
   * Character-code order ranks '5' (0x35) below '_' (0x5f), so the name with 15_minutes gets 0x92
   * ahead of 1_day at 0x93, and 5_minutes comes last among the numbered ones at 0x98; ID order
   * does not match the span of time in the name.
   */
  public static final int event_notification_15_minutes_before = 0x7f110092;

  public static final int event_notification_1_day_before = 0x7f110093;

  public static final int event_notification_1_hour_before = 0x7f110094;

  public static final int event_notification_1_week_before = 0x7f110095;

  public static final int event_notification_2_days_before = 0x7f110096;

  public static final int event_notification_30_minutes_before = 0x7f110097;

  public static final int event_notification_5_minutes_before = 0x7f110098;

  public static final int event_notification_at_time = 0x7f110099;

  public static final int event_notification_no = 0x7f11009a;

  public static final int event_repeat_forever = 0x7f11009b;

  public static final int event_starts = 0x7f11009c;

  public static final int event_title = 0x7f11009d;

  public static final int event_url = 0x7f11009e;

  public static final int exposed_dropdown_menu_content_description = 0x7f11009f;

  public static final int fab_transformation_scrim_behavior = 0x7f1100a0;

  public static final int fab_transformation_sheet_behavior = 0x7f1100a1;

  public static final int fallback_menu_item_copy_link = 0x7f1100a2;

  public static final int fallback_menu_item_open_in_browser = 0x7f1100a3;

  public static final int fallback_menu_item_share_link = 0x7f1100a4;

  public static final int file_name = 0x7f1100a5;

  public static final int hide_bottom_view_on_scroll_behavior = 0x7f1100a6;

  public static final int icon_content_description = 0x7f1100a7;

  public static final int invalid_date = 0x7f1100a8;

  public static final int item_view_role_description = 0x7f1100a9;

  public static final int laba = 0x7f1100aa;

  public static final int labol_day = 0x7f1100ab;

  public static final int leap_month = 0x7f1100ac;

  public static final int location = 0x7f1100ad;

  /**
   * The m3_ block, 0xae to 0xbd, and the material_ block after it, 0xbe to 0xd3, are separate runs
   * because 'm3' sorts ahead of 'ma' ('3' is 0x33, 'a' is 0x61).
   */
  public static final int m3_exceed_max_badge_text_suffix = 0x7f1100ae;

  public static final int m3_ref_typeface_brand_medium = 0x7f1100af;

  public static final int m3_ref_typeface_brand_regular = 0x7f1100b0;

  public static final int m3_ref_typeface_plain_medium = 0x7f1100b1;

  public static final int m3_ref_typeface_plain_regular = 0x7f1100b2;

  public static final int m3_sys_motion_easing_emphasized = 0x7f1100b3;

  public static final int m3_sys_motion_easing_emphasized_accelerate = 0x7f1100b4;

  public static final int m3_sys_motion_easing_emphasized_decelerate = 0x7f1100b5;

  public static final int m3_sys_motion_easing_emphasized_path_data = 0x7f1100b6;

  public static final int m3_sys_motion_easing_legacy = 0x7f1100b7;

  public static final int m3_sys_motion_easing_legacy_accelerate = 0x7f1100b8;

  public static final int m3_sys_motion_easing_legacy_decelerate = 0x7f1100b9;

  public static final int m3_sys_motion_easing_linear = 0x7f1100ba;

  public static final int m3_sys_motion_easing_standard = 0x7f1100bb;

  public static final int m3_sys_motion_easing_standard_accelerate = 0x7f1100bc;

  public static final int m3_sys_motion_easing_standard_decelerate = 0x7f1100bd;

  public static final int material_clock_display_divider = 0x7f1100be;

  public static final int material_clock_toggle_content_description = 0x7f1100bf;

  public static final int material_hour_24h_suffix = 0x7f1100c0;

  public static final int material_hour_selection = 0x7f1100c1;

  public static final int material_hour_suffix = 0x7f1100c2;

  public static final int material_minute_selection = 0x7f1100c3;

  public static final int material_minute_suffix = 0x7f1100c4;

  public static final int material_motion_easing_accelerated = 0x7f1100c5;

  public static final int material_motion_easing_decelerated = 0x7f1100c6;

  public static final int material_motion_easing_emphasized = 0x7f1100c7;

  public static final int material_motion_easing_linear = 0x7f1100c8;

  public static final int material_motion_easing_standard = 0x7f1100c9;

  public static final int material_slider_range_end = 0x7f1100ca;

  public static final int material_slider_range_start = 0x7f1100cb;

  public static final int material_slider_value = 0x7f1100cc;

  public static final int material_timepicker_am = 0x7f1100cd;

  public static final int material_timepicker_clock_mode_description = 0x7f1100ce;

  public static final int material_timepicker_hour = 0x7f1100cf;

  public static final int material_timepicker_minute = 0x7f1100d0;

  public static final int material_timepicker_pm = 0x7f1100d1;

  public static final int material_timepicker_select_time = 0x7f1100d2;

  public static final int material_timepicker_text_input_mode_description = 0x7f1100d3;

  /**
   * The 33 mdtp_ names take 0xd4 through 0xf4 without a break, then month fills 0xf5 because 'mo'
   * sorts after 'md' and before 'mt'.
   */
  public static final int mdtp_ampm_circle_radius_multiplier = 0x7f1100d4;

  public static final int mdtp_cancel = 0x7f1100d5;

  public static final int mdtp_circle_radius_multiplier = 0x7f1100d6;

  public static final int mdtp_circle_radius_multiplier_24HourMode = 0x7f1100d7;

  public static final int mdtp_date_v1_monthyear = 0x7f1100d8;

  public static final int mdtp_day_of_week_label_typeface = 0x7f1100d9;

  public static final int mdtp_day_picker_description = 0x7f1100da;

  public static final int mdtp_deleted_key = 0x7f1100db;

  public static final int mdtp_done_label = 0x7f1100dc;

  public static final int mdtp_from = 0x7f1100dd;

  public static final int mdtp_hour_picker_description = 0x7f1100de;

  public static final int mdtp_item_is_selected = 0x7f1100df;

  public static final int mdtp_minute_picker_description = 0x7f1100e0;

  public static final int mdtp_numbers_radius_multiplier_inner = 0x7f1100e1;

  public static final int mdtp_numbers_radius_multiplier_normal = 0x7f1100e2;

  public static final int mdtp_numbers_radius_multiplier_outer = 0x7f1100e3;

  public static final int mdtp_ok = 0x7f1100e4;

  public static final int mdtp_radial_numbers_typeface = 0x7f1100e5;

  public static final int mdtp_sans_serif = 0x7f1100e6;

  public static final int mdtp_second_picker_description = 0x7f1100e7;

  public static final int mdtp_select_day = 0x7f1100e8;

  public static final int mdtp_select_hours = 0x7f1100e9;

  public static final int mdtp_select_minutes = 0x7f1100ea;

  public static final int mdtp_select_seconds = 0x7f1100eb;

  public static final int mdtp_select_year = 0x7f1100ec;

  public static final int mdtp_selection_radius_multiplier = 0x7f1100ed;

  public static final int mdtp_text_size_multiplier_inner = 0x7f1100ee;

  public static final int mdtp_text_size_multiplier_normal = 0x7f1100ef;

  public static final int mdtp_text_size_multiplier_outer = 0x7f1100f0;

  public static final int mdtp_time_placeholder = 0x7f1100f1;

  public static final int mdtp_time_separator = 0x7f1100f2;

  public static final int mdtp_to = 0x7f1100f3;

  public static final int mdtp_year_picker_description = 0x7f1100f4;

  public static final int month = 0x7f1100f5;

  public static final int mtrl_badge_numberless_content_description = 0x7f1100f6;

  public static final int mtrl_checkbox_button_icon_path_checked = 0x7f1100f7;

  public static final int mtrl_checkbox_button_icon_path_group_name = 0x7f1100f8;

  public static final int mtrl_checkbox_button_icon_path_indeterminate = 0x7f1100f9;

  public static final int mtrl_checkbox_button_icon_path_name = 0x7f1100fa;

  public static final int mtrl_checkbox_button_path_checked = 0x7f1100fb;

  public static final int mtrl_checkbox_button_path_group_name = 0x7f1100fc;

  public static final int mtrl_checkbox_button_path_name = 0x7f1100fd;

  public static final int mtrl_checkbox_button_path_unchecked = 0x7f1100fe;

  public static final int mtrl_checkbox_state_description_checked = 0x7f1100ff;

  /**
   * The entry index steps from 0xff to 0x100 here, so the ID goes from 0x7f1100ff to 0x7f110100;
   * the carry stays inside the 16-bit entry field, leaving the 0x11 type byte intact, and 0x100 =
   * 256 is this field's zero-based position.
   */
  public static final int mtrl_checkbox_state_description_indeterminate = 0x7f110100;

  public static final int mtrl_checkbox_state_description_unchecked = 0x7f110101;

  public static final int mtrl_chip_close_icon_content_description = 0x7f110102;

  public static final int mtrl_exceed_max_badge_number_content_description = 0x7f110103;

  public static final int mtrl_exceed_max_badge_number_suffix = 0x7f110104;

  public static final int mtrl_picker_a11y_next_month = 0x7f110105;

  public static final int mtrl_picker_a11y_prev_month = 0x7f110106;

  public static final int mtrl_picker_announce_current_range_selection = 0x7f110107;

  public static final int mtrl_picker_announce_current_selection = 0x7f110108;

  public static final int mtrl_picker_announce_current_selection_none = 0x7f110109;

  public static final int mtrl_picker_cancel = 0x7f11010a;

  public static final int mtrl_picker_confirm = 0x7f11010b;

  public static final int mtrl_picker_date_header_selected = 0x7f11010c;

  public static final int mtrl_picker_date_header_title = 0x7f11010d;

  public static final int mtrl_picker_date_header_unselected = 0x7f11010e;

  public static final int mtrl_picker_day_of_week_column_header = 0x7f11010f;

  public static final int mtrl_picker_end_date_description = 0x7f110110;

  public static final int mtrl_picker_invalid_format = 0x7f110111;

  public static final int mtrl_picker_invalid_format_example = 0x7f110112;

  public static final int mtrl_picker_invalid_format_use = 0x7f110113;

  public static final int mtrl_picker_invalid_range = 0x7f110114;

  public static final int mtrl_picker_navigate_to_current_year_description = 0x7f110115;

  public static final int mtrl_picker_navigate_to_year_description = 0x7f110116;

  public static final int mtrl_picker_out_of_range = 0x7f110117;

  public static final int mtrl_picker_range_header_only_end_selected = 0x7f110118;

  public static final int mtrl_picker_range_header_only_start_selected = 0x7f110119;

  public static final int mtrl_picker_range_header_selected = 0x7f11011a;

  public static final int mtrl_picker_range_header_title = 0x7f11011b;

  public static final int mtrl_picker_range_header_unselected = 0x7f11011c;

  public static final int mtrl_picker_save = 0x7f11011d;

  public static final int mtrl_picker_start_date_description = 0x7f11011e;

  public static final int mtrl_picker_text_input_date_hint = 0x7f11011f;

  public static final int mtrl_picker_text_input_date_range_end_hint = 0x7f110120;

  public static final int mtrl_picker_text_input_date_range_start_hint = 0x7f110121;

  public static final int mtrl_picker_text_input_day_abbr = 0x7f110122;

  public static final int mtrl_picker_text_input_month_abbr = 0x7f110123;

  public static final int mtrl_picker_text_input_year_abbr = 0x7f110124;

  public static final int mtrl_picker_today_description = 0x7f110125;

  public static final int mtrl_picker_toggle_to_calendar_input_mode = 0x7f110126;

  public static final int mtrl_picker_toggle_to_day_selection = 0x7f110127;

  public static final int mtrl_picker_toggle_to_text_input_mode = 0x7f110128;

  public static final int mtrl_picker_toggle_to_year_selection = 0x7f110129;

  /**
   * mtrl_switch_ names hold 0x12a to 0x131, and the two mtrl_timepicker_ names after them close
   * the 62-entry mtrl_ run at 0x133.
   */
  public static final int mtrl_switch_thumb_group_name = 0x7f11012a;

  public static final int mtrl_switch_thumb_path_checked = 0x7f11012b;

  public static final int mtrl_switch_thumb_path_morphing = 0x7f11012c;

  public static final int mtrl_switch_thumb_path_name = 0x7f11012d;

  public static final int mtrl_switch_thumb_path_pressed = 0x7f11012e;

  public static final int mtrl_switch_thumb_path_unchecked = 0x7f11012f;

  public static final int mtrl_switch_track_decoration_path = 0x7f110130;

  public static final int mtrl_switch_track_path = 0x7f110131;

  public static final int mtrl_timepicker_cancel = 0x7f110132;

  public static final int mtrl_timepicker_confirm = 0x7f110133;

  public static final int national_day = 0x7f110134;

  public static final int native_body = 0x7f110135;

  public static final int native_headline = 0x7f110136;

  public static final int native_media_view = 0x7f110137;

  /**
   * Uppercase letters have lower codes than lowercase, so new_Year_day ('Y' = 0x59) takes 0x138
   * ahead of new_text ('t' = 0x74) at 0x139; the sort is case-sensitive, not dictionary order.
   */
  public static final int new_Year_day = 0x7f110138;

  public static final int new_text = 0x7f110139;

  public static final int no_data = 0x7f11013a;

  public static final int no_event = 0x7f11013b;

  public static final int notification_channel_description = 0x7f11013c;

  public static final int notification_channel_id = 0x7f11013d;

  public static final int notification_channel_name = 0x7f11013e;

  public static final int notifications_permission_confirm = 0x7f11013f;

  public static final int notifications_permission_decline = 0x7f110140;

  public static final int notifications_permission_title = 0x7f110141;

  public static final int offline_dialog_image_description = 0x7f110142;

  public static final int offline_dialog_text = 0x7f110143;

  public static final int offline_notification_title = 0x7f110144;

  public static final int offline_notification_title_with_advertiser = 0x7f110145;

  public static final int offline_opt_in_confirm = 0x7f110146;

  public static final int offline_opt_in_decline = 0x7f110147;

  public static final int offline_opt_in_message = 0x7f110148;

  public static final int offline_opt_in_title = 0x7f110149;

  public static final int password_toggle_content_description = 0x7f11014a;

  public static final int path_password_eye = 0x7f11014b;

  public static final int path_password_eye_mask_strike_through = 0x7f11014c;

  public static final int path_password_eye_mask_visible = 0x7f11014d;

  public static final int path_password_strike_through = 0x7f11014e;

  /**
   * Each pref_key_ name is a separate entry from the pref_ name spelled with the same suffix:
   * pref_chinese_lunar is 0x14f while pref_key_chinese_lunar is 0x154, and the pref_key_ run
   * (0x154 to 0x157) sits between pref_import_storage and pref_language.
   */
  public static final int pref_chinese_lunar = 0x7f11014f;

  public static final int pref_export_storage = 0x7f110150;

  public static final int pref_general = 0x7f110151;

  public static final int pref_import_export = 0x7f110152;

  public static final int pref_import_storage = 0x7f110153;

  public static final int pref_key_chinese_lunar = 0x7f110154;

  public static final int pref_key_export_storage = 0x7f110155;

  public static final int pref_key_import_storage = 0x7f110156;

  public static final int pref_key_language = 0x7f110157;

  public static final int pref_language = 0x7f110158;

  public static final int pref_language_chinese_simplified = 0x7f110159;

  public static final int pref_language_chinese_traditional = 0x7f11015a;

  public static final int pref_language_default = 0x7f11015b;

  public static final int pref_language_english = 0x7f11015c;

  public static final int qixi = 0x7f11015d;

  public static final int s1 = 0x7f11015e;

  public static final int s2 = 0x7f11015f;

  public static final int s3 = 0x7f110160;

  public static final int s4 = 0x7f110161;

  public static final int s5 = 0x7f110162;

  public static final int s6 = 0x7f110163;

  public static final int s7 = 0x7f110164;

  public static final int search_menu_title = 0x7f110165;

  public static final int searchbar_scrolling_view_behavior = 0x7f110166;

  public static final int searchview_clear_text_content_description = 0x7f110167;

  public static final int searchview_navigation_content_description = 0x7f110168;

  public static final int select = 0x7f110169;

  public static final int share_text_format = 0x7f11016a;

  public static final int share_via = 0x7f11016b;

  public static final int side_sheet_accessibility_pane_title = 0x7f11016c;

  public static final int side_sheet_behavior = 0x7f11016d;

  public static final int status_bar_notification_info_overflow = 0x7f11016e;

  public static final int string_default = 0x7f11016f;

  public static final int teacher_day = 0x7f110170;

  public static final int terms0 = 0x7f110171;

  public static final int terms1 = 0x7f110172;

  /**
   * terms0 to terms23 fill 0x171 to 0x188, 24 entries, in text order: terms1 at 0x172 is followed
   * by terms10 to terms19 (0x173 to 0x17c), terms2 at 0x17d, terms20 to terms23 (0x17e to 0x181),
   * then terms3 to terms9 (0x182 to 0x188). Going from N to an ID therefore needs the named field,
   * not 0x7f110171 plus N.
   */
  public static final int terms10 = 0x7f110173;

  public static final int terms11 = 0x7f110174;

  public static final int terms12 = 0x7f110175;

  public static final int terms13 = 0x7f110176;

  public static final int terms14 = 0x7f110177;

  public static final int terms15 = 0x7f110178;

  public static final int terms16 = 0x7f110179;

  public static final int terms17 = 0x7f11017a;

  public static final int terms18 = 0x7f11017b;

  public static final int terms19 = 0x7f11017c;

  public static final int terms2 = 0x7f11017d;

  public static final int terms20 = 0x7f11017e;

  public static final int terms21 = 0x7f11017f;

  public static final int terms22 = 0x7f110180;

  public static final int terms23 = 0x7f110181;

  public static final int terms3 = 0x7f110182;

  public static final int terms4 = 0x7f110183;

  public static final int terms5 = 0x7f110184;

  public static final int terms6 = 0x7f110185;

  public static final int terms7 = 0x7f110186;

  public static final int terms8 = 0x7f110187;

  public static final int terms9 = 0x7f110188;

  public static final int title_calendar_monthly = 0x7f110189;

  public static final int title_calendar_summary = 0x7f11018a;

  public static final int title_calendar_weekly = 0x7f11018b;

  public static final int title_order_by_date = 0x7f11018c;

  public static final int title_order_by_updated = 0x7f11018d;

  public static final int title_settings = 0x7f11018e;

  /**
   * The six toast_ names sort export before import and, within each, failed, later, success,
   * giving 0x18f to 0x191 and 0x192 to 0x194.
   */
  public static final int toast_export_failed = 0x7f11018f;

  public static final int toast_export_later = 0x7f110190;

  public static final int toast_export_success = 0x7f110191;

  public static final int toast_import_failed = 0x7f110192;

  public static final int toast_import_later = 0x7f110193;

  public static final int toast_import_success = 0x7f110194;

  public static final int valentin_day = 0x7f110195;

  public static final int watermark_label_prefix = 0x7f110196;

  public static final int women_day = 0x7f110197;

  public static final int xiaonian = 0x7f110198;

  public static final int year = 0x7f110199;

  public static final int youth_day = 0x7f11019a;

  public static final int yuanxiao = 0x7f11019b;

  public static final int zheng = 0x7f11019c;

  public static final int zhongqiu = 0x7f11019d;

  /**
   * zhou holds the highest index, 0x19e = 414, so counting entry 0 the class has 415 IDs, matching
   * its 415 fields; because each value is the name's position in sort order, code should refer to
   * these fields, never to the literal numbers.
   */
  public static final int zhou = 0x7f11019e;

  /**
   * A private no-argument constructor stops any instance being made from outside, and the final
   * class stops subclassing, so the type only serves as a namespace for the constants.
   */
  private R$string() {}
}
