package com.commonsware.cwac.loaderex;

public final class R {
    public static final class array {
        public static int add_pager_titles=0x7f090002;
        public static int details_pager_titles=0x7f090003;
        public static int dialog_delete=0x7f090008;
        public static int list_pager_titles=0x7f090009;
        public static int pref_network_policy_item_values=0x7f090000;
        public static int pref_theme_item_values=0x7f090001;
        public static int pref_network_policy_items=0x7f090006;
        public static int pref_theme_items=0x7f090007;
        public static int torrent_state=0x7f090005;
        public static int torrent_status=0x7f090004;
    }
    public static final class attr {
        public static int collapsible=0x7f010000;
        public static int customButtonStyle=0x7f01000d;
        public static int customDialogTitleStyle=0x7f01000e;
        public static int divider=0x7f010008;
        public static int handle_trackball_press=0x7f010004;
        public static int indent_width=0x7f010003;
        public static int indicator_background=0x7f010006;
        public static int indicator_gravity=0x7f010005;
        public static int row_background=0x7f010007;
        public static int src_collapsed=0x7f010002;
        public static int src_expanded=0x7f010001;
        public static int tabLayout=0x7f01000c;
        public static int tabStripEnabled=0x7f010009;
        public static int tabStripLeft=0x7f01000a;
        public static int tabStripRight=0x7f01000b;
    }
    public static final class color {
        public static int actionmode_background_zth=0x7f0a0008;
        public static int dark_alert_dialog_title=0x7f0a0005;
        public static int list_progressbar_background=0x7f0a0002;
        public static int list_progressbar_progress=0x7f0a0003;
        public static int list_session_status_background=0x7f0a0006;
        public static int list_session_status_text=0x7f0a0007;
        public static int pressed_dark=0x7f0a0000;
        public static int pressed_zth=0x7f0a0001;
        public static int zth_alert_dialog_title=0x7f0a0004;
    }
    public static final class dimen {
        public static int tab_host_default_height=0x7f0b0000;
    }
    public static final class drawable {
        public static int ab_background_textured_dark=0x7f020000;
        public static int ab_background_textured_dark1=0x7f020001;
        public static int ab_bottom_solid_dark=0x7f020002;
        public static int ab_bottom_solid_zth=0x7f020003;
        public static int ab_solid_dark=0x7f020004;
        public static int ab_solid_zth=0x7f020005;
        public static int ab_stacked_solid_dark=0x7f020006;
        public static int ab_stacked_solid_zth=0x7f020007;
        public static int ab_texture_tile_dark=0x7f020008;
        public static int ab_texture_tile_dark1=0x7f020009;
        public static int ab_transparent_dark=0x7f02000a;
        public static int ab_transparent_zth=0x7f02000b;
        public static int activated_background_holo_dark=0x7f02000c;
        public static int btn_cab_done_dark=0x7f02000d;
        public static int btn_cab_done_default_dark=0x7f02000e;
        public static int btn_cab_done_focused_dark=0x7f02000f;
        public static int btn_cab_done_pressed_dark=0x7f020010;
        public static int btn_check_holo_dark=0x7f020011;
        public static int btn_check_holo_light=0x7f020012;
        public static int btn_check_off_disabled_focused_holo_dark=0x7f020013;
        public static int btn_check_off_disabled_focused_holo_light=0x7f020014;
        public static int btn_check_off_disabled_holo_dark=0x7f020015;
        public static int btn_check_off_disabled_holo_light=0x7f020016;
        public static int btn_check_off_focused_holo_dark=0x7f020017;
        public static int btn_check_off_focused_holo_light=0x7f020018;
        public static int btn_check_off_holo_dark=0x7f020019;
        public static int btn_check_off_holo_light=0x7f02001a;
        public static int btn_check_off_pressed_holo_dark=0x7f02001b;
        public static int btn_check_off_pressed_holo_light=0x7f02001c;
        public static int btn_check_on_disabled_focused_holo_dark=0x7f02001d;
        public static int btn_check_on_disabled_focused_holo_light=0x7f02001e;
        public static int btn_check_on_disabled_holo_dark=0x7f02001f;
        public static int btn_check_on_disabled_holo_light=0x7f020020;
        public static int btn_check_on_focused_holo_dark=0x7f020021;
        public static int btn_check_on_focused_holo_light=0x7f020022;
        public static int btn_check_on_holo_dark=0x7f020023;
        public static int btn_check_on_holo_light=0x7f020024;
        public static int btn_check_on_pressed_holo_dark=0x7f020025;
        public static int btn_check_on_pressed_holo_light=0x7f020026;
        public static int btn_default_disabled_focused_holo_dark=0x7f020027;
        public static int btn_default_disabled_focused_holo_light=0x7f020028;
        public static int btn_default_disabled_holo_dark=0x7f020029;
        public static int btn_default_disabled_holo_light=0x7f02002a;
        public static int btn_default_focused_holo_dark=0x7f02002b;
        public static int btn_default_focused_holo_light=0x7f02002c;
        public static int btn_default_holo_dark=0x7f02002d;
        public static int btn_default_holo_light=0x7f02002e;
        public static int btn_default_normal_holo_dark=0x7f02002f;
        public static int btn_default_normal_holo_light=0x7f020030;
        public static int btn_default_pressed_holo_dark=0x7f020031;
        public static int btn_default_pressed_holo_light=0x7f020032;
        public static int btn_radio_holo_dark=0x7f020033;
        public static int btn_radio_holo_light=0x7f020034;
        public static int btn_radio_off_disabled_focused_holo_dark=0x7f020035;
        public static int btn_radio_off_disabled_focused_holo_light=0x7f020036;
        public static int btn_radio_off_disabled_holo_dark=0x7f020037;
        public static int btn_radio_off_disabled_holo_light=0x7f020038;
        public static int btn_radio_off_focused_holo_dark=0x7f020039;
        public static int btn_radio_off_focused_holo_light=0x7f02003a;
        public static int btn_radio_off_holo_dark=0x7f02003b;
        public static int btn_radio_off_holo_light=0x7f02003c;
        public static int btn_radio_off_pressed_holo_dark=0x7f02003d;
        public static int btn_radio_off_pressed_holo_light=0x7f02003e;
        public static int btn_radio_on_disabled_focused_holo_dark=0x7f02003f;
        public static int btn_radio_on_disabled_focused_holo_light=0x7f020040;
        public static int btn_radio_on_disabled_holo_dark=0x7f020041;
        public static int btn_radio_on_disabled_holo_light=0x7f020042;
        public static int btn_radio_on_focused_holo_dark=0x7f020043;
        public static int btn_radio_on_focused_holo_light=0x7f020044;
        public static int btn_radio_on_holo_dark=0x7f020045;
        public static int btn_radio_on_holo_light=0x7f020046;
        public static int btn_radio_on_pressed_holo_dark=0x7f020047;
        public static int btn_radio_on_pressed_holo_light=0x7f020048;
        public static int btn_toggle_holo_light=0x7f020049;
        public static int btn_toggle_off_disabled_focused_holo_light=0x7f02004a;
        public static int btn_toggle_off_disabled_holo_light=0x7f02004b;
        public static int btn_toggle_off_focused_holo_light=0x7f02004c;
        public static int btn_toggle_off_normal_holo_light=0x7f02004d;
        public static int btn_toggle_off_pressed_holo_light=0x7f02004e;
        public static int btn_toggle_on_disabled_focused_holo_light=0x7f02004f;
        public static int btn_toggle_on_disabled_holo_light=0x7f020050;
        public static int btn_toggle_on_focused_holo_light=0x7f020051;
        public static int btn_toggle_on_normal_holo_light=0x7f020052;
        public static int btn_toggle_on_pressed_holo_light=0x7f020053;
        public static int cab_background_bottom_dark=0x7f020054;
        public static int cab_background_top_dark=0x7f020055;
        public static int collapsed=0x7f020056;
        public static int divider=0x7f020057;
        public static int edit_text_holo_dark=0x7f020058;
        public static int edit_text_holo_light=0x7f020059;
        public static int expanded=0x7f02005a;
        public static int fastscroll_thumb_default_holo_dark=0x7f02005b;
        public static int fastscroll_thumb_default_holo_zth=0x7f02005c;
        public static int fastscroll_thumb_holo_dark=0x7f02005d;
        public static int fastscroll_thumb_pressed_holo_dark=0x7f02005e;
        public static int fastscroll_thumb_pressed_holo_zth=0x7f02005f;
        public static int ic_action_add_dark=0x7f020060;
        public static int ic_action_add_zth=0x7f020061;
        public static int ic_action_delete_=0x7f020062;
        public static int ic_action_delete_files_=0x7f020063;
        public static int ic_action_gear_dark=0x7f020064;
        public static int ic_action_gear_zth=0x7f020065;
        public static int ic_action_info_dark=0x7f020066;
        public static int ic_action_info_zth=0x7f020067;
        public static int ic_action_magnet_dark=0x7f020068;
        public static int ic_action_magnet_zth=0x7f020069;
        public static int ic_action_overflow_dark=0x7f02006a;
        public static int ic_action_overflow_zth=0x7f02006b;
        public static int ic_action_paste_dark=0x7f02006c;
        public static int ic_action_paste_zth=0x7f02006d;
        public static int ic_action_playback_play_dark=0x7f02006e;
        public static int ic_action_playback_play_disabled_zth=0x7f02006f;
        public static int ic_action_playback_play_zth=0x7f020070;
        public static int ic_action_playback_stop_dark=0x7f020071;
        public static int ic_action_playback_stop_disabled_zth=0x7f020072;
        public static int ic_action_playback_stop_zth=0x7f020073;
        public static int ic_action_reload_dark=0x7f020074;
        public static int ic_action_reload_zth=0x7f020075;
        public static int ic_action_share_dark=0x7f020076;
        public static int ic_action_share_zth=0x7f020077;
        public static int ic_action_tick_dark=0x7f020078;
        public static int ic_action_tick_zth=0x7f020079;
        public static int ic_action_trash_dark=0x7f02007a;
        public static int ic_action_trash_zth=0x7f02007b;
        public static int ic_actionmode_cancel_dark=0x7f02007c;
        public static int ic_actionmode_cancel_zth=0x7f02007d;
        public static int ic_actionmode_overflow_dark=0x7f02007e;
        public static int ic_actionmode_overflow_zth=0x7f02007f;
        public static int ic_actionmode_playback_play_dark=0x7f020080;
        public static int ic_actionmode_playback_play_zth=0x7f020081;
        public static int ic_actionmode_playback_stop_dark=0x7f020082;
        public static int ic_actionmode_playback_stop_zth=0x7f020083;
        public static int ic_actionmode_reload_dark=0x7f020084;
        public static int ic_actionmode_reload_zth=0x7f020085;
        public static int ic_actionmode_trash_dark=0x7f020086;
        public static int ic_actionmode_trash_zth=0x7f020087;
        public static int ic_file_filepicker_dark=0x7f020088;
        public static int ic_file_filepicker_zth=0x7f020089;
        public static int ic_filelist_folder=0x7f02008a;
        public static int ic_folder_filepicker_dark=0x7f02008b;
        public static int ic_folder_filepicker_zth=0x7f02008c;
        public static int ic_folderlist_folder=0x7f02008d;
        public static int ic_launcher=0x7f02008e;
        public static int ic_stat_downloaded=0x7f02008f;
        public static int ic_stat_service=0x7f020090;
        public static int ic_status_download=0x7f020091;
        public static int ic_status_tick=0x7f020092;
        public static int icon=0x7f020093;
        public static int item_background_holo_dark=0x7f020094;
        public static int list_activated_holo_dark=0x7f020095;
        public static int list_focused_dark=0x7f020096;
        public static int list_focused_holo_dark=0x7f020097;
        public static int list_focused_holo_zth=0x7f020098;
        public static int list_focused_zth=0x7f020099;
        public static int list_longpressed_holo_dark=0x7f02009a;
        public static int list_longpressed_holo_zth=0x7f02009b;
        public static int list_pressed_holo_dark=0x7f02009c;
        public static int list_pressed_holo_light=0x7f02009d;
        public static int list_progress=0x7f02009e;
        public static int list_selector_background=0x7f02009f;
        public static int list_selector_background_disabled=0x7f0200a0;
        public static int list_selector_background_focus=0x7f0200a1;
        public static int list_selector_background_longpress=0x7f0200a2;
        public static int list_selector_background_pressed=0x7f0200a3;
        public static int list_selector_background_transition=0x7f0200a4;
        public static int list_selector_background_transition_holo_dark=0x7f0200a5;
        public static int list_selector_background_transition_holo_light=0x7f0200a6;
        public static int list_selector_disabled_holo_dark=0x7f0200a7;
        public static int list_selector_disabled_holo_light=0x7f0200a8;
        public static int list_selector_holo_dark=0x7f0200a9;
        public static int list_selector_holo_light=0x7f0200aa;
        public static int menu_dropdown_panel_dark=0x7f0200ab;
        public static int menu_dropdown_panel_zth=0x7f0200ac;
        public static int menu_hardkey_panel_zth=0x7f0200ad;
        public static int pressed_background_dark=0x7f0200ae;
        public static int pressed_background_zth=0x7f0200af;
        public static int progress_bg_dark=0x7f0200b0;
        public static int progress_bg_holo_dark=0x7f0200b1;
        public static int progress_bg_holo_light=0x7f0200b2;
        public static int progress_bg_zth=0x7f0200b3;
        public static int progress_horizontal_dark=0x7f0200b4;
        public static int progress_horizontal_holo_dark=0x7f0200b5;
        public static int progress_horizontal_holo_light=0x7f0200b6;
        public static int progress_horizontal_zth=0x7f0200b7;
        public static int progress_indeterminate_horizontal_holo_dark=0x7f0200b8;
        public static int progress_indeterminate_horizontal_holo_light=0x7f0200b9;
        public static int progress_primary_dark=0x7f0200ba;
        public static int progress_primary_holo=0x7f0200bb;
        public static int progress_primary_holo_dark=0x7f0200bc;
        public static int progress_primary_zth=0x7f0200bd;
        public static int progress_secondary_dark=0x7f0200be;
        public static int progress_secondary_holo=0x7f0200bf;
        public static int progress_secondary_holo_dark=0x7f0200c0;
        public static int progress_secondary_zth=0x7f0200c1;
        public static int progressbar_indeterminate_holo1_dark=0x7f0200c2;
        public static int progressbar_indeterminate_holo1_zth=0x7f0200c3;
        public static int progressbar_indeterminate_holo2_dark=0x7f0200c4;
        public static int progressbar_indeterminate_holo2_zth=0x7f0200c5;
        public static int progressbar_indeterminate_holo3_dark=0x7f0200c6;
        public static int progressbar_indeterminate_holo3_zth=0x7f0200c7;
        public static int progressbar_indeterminate_holo4_dark=0x7f0200c8;
        public static int progressbar_indeterminate_holo4_zth=0x7f0200c9;
        public static int progressbar_indeterminate_holo5_dark=0x7f0200ca;
        public static int progressbar_indeterminate_holo5_zth=0x7f0200cb;
        public static int progressbar_indeterminate_holo6_dark=0x7f0200cc;
        public static int progressbar_indeterminate_holo6_zth=0x7f0200cd;
        public static int progressbar_indeterminate_holo7_dark=0x7f0200ce;
        public static int progressbar_indeterminate_holo7_zth=0x7f0200cf;
        public static int progressbar_indeterminate_holo8_dark=0x7f0200d0;
        public static int progressbar_indeterminate_holo8_zth=0x7f0200d1;
        public static int scrubber_control_disabled_holo=0x7f0200d2;
        public static int scrubber_control_focused_holo=0x7f0200d3;
        public static int scrubber_control_normal_holo=0x7f0200d4;
        public static int scrubber_control_pressed_holo=0x7f0200d5;
        public static int scrubber_control_selector_holo_light=0x7f0200d6;
        public static int scrubber_primary_holo=0x7f0200d7;
        public static int scrubber_progress_horizontal_holo_light=0x7f0200d8;
        public static int scrubber_secondary_holo=0x7f0200d9;
        public static int scrubber_track_holo_light=0x7f0200da;
        public static int selectable_background_dark=0x7f0200db;
        public static int selectable_background_zth=0x7f0200dc;
        public static int spinner_ab_default_dark=0x7f0200dd;
        public static int spinner_ab_default_zth=0x7f0200de;
        public static int spinner_ab_disabled_dark=0x7f0200df;
        public static int spinner_ab_disabled_zth=0x7f0200e0;
        public static int spinner_ab_focused_dark=0x7f0200e1;
        public static int spinner_ab_focused_zth=0x7f0200e2;
        public static int spinner_ab_pressed_dark=0x7f0200e3;
        public static int spinner_ab_pressed_zth=0x7f0200e4;
        public static int spinner_background_ab_dark=0x7f0200e5;
        public static int spinner_background_ab_zth=0x7f0200e6;
        public static int spinner_background_holo_dark=0x7f0200e7;
        public static int spinner_background_holo_light=0x7f0200e8;
        public static int spinner_default_holo_dark=0x7f0200e9;
        public static int spinner_default_holo_light=0x7f0200ea;
        public static int spinner_disabled_holo_dark=0x7f0200eb;
        public static int spinner_disabled_holo_light=0x7f0200ec;
        public static int spinner_focused_holo_dark=0x7f0200ed;
        public static int spinner_focused_holo_light=0x7f0200ee;
        public static int spinner_pressed_holo_dark=0x7f0200ef;
        public static int spinner_pressed_holo_light=0x7f0200f0;
        public static int tab_indicator_ab_dark=0x7f0200f1;
        public static int tab_indicator_ab_zth=0x7f0200f2;
        public static int tab_indicator_holo_dark=0x7f0200f3;
        public static int tab_indicator_holo_zth=0x7f0200f4;
        public static int tab_selected_dark=0x7f0200f5;
        public static int tab_selected_focused_dark=0x7f0200f6;
        public static int tab_selected_focused_zth=0x7f0200f7;
        public static int tab_selected_pressed_dark=0x7f0200f8;
        public static int tab_selected_pressed_zth=0x7f0200f9;
        public static int tab_selected_zth=0x7f0200fa;
        public static int tab_unselected_dark=0x7f0200fb;
        public static int tab_unselected_focused_dark=0x7f0200fc;
        public static int tab_unselected_focused_zth=0x7f0200fd;
        public static int tab_unselected_pressed_dark=0x7f0200fe;
        public static int tab_unselected_pressed_zth=0x7f0200ff;
        public static int tab_unselected_zth=0x7f020100;
        public static int textfield_activated_holo_dark=0x7f020101;
        public static int textfield_activated_holo_light=0x7f020102;
        public static int textfield_default_holo_dark=0x7f020103;
        public static int textfield_default_holo_light=0x7f020104;
        public static int textfield_disabled_focused_holo_dark=0x7f020105;
        public static int textfield_disabled_focused_holo_light=0x7f020106;
        public static int textfield_disabled_holo_dark=0x7f020107;
        public static int textfield_disabled_holo_light=0x7f020108;
        public static int textfield_focused_holo_dark=0x7f020109;
        public static int textfield_focused_holo_light=0x7f02010a;
        public static int tree_checkbox_normal=0x7f02010b;
        public static int tree_checkbox_partial_select=0x7f02010c;
        public static int zbtn_check_on=0x7f02010d;
        public static int zbtn_check_on_disable=0x7f02010e;
        public static int zbtn_check_on_pressed=0x7f02010f;
    }
    public static final class id {
        public static int add_buttons=0x7f060022;
        public static int add_cancel_btn1=0x7f060023;
        public static int add_comment_label=0x7f06002c;
        public static int add_comment_value=0x7f06002d;
        public static int add_download_btn1=0x7f060024;
        public static int add_files_label=0x7f060042;
        public static int add_files_selected_label=0x7f06002f;
        public static int add_files_selected_value=0x7f060031;
        public static int add_fragment_id=0x7f060028;
        public static int add_free_space_label=0x7f060034;
        public static int add_free_space_value=0x7f060035;
        public static int add_magnet_cancel=0x7f060072;
        public static int add_magnet_name_label=0x7f060070;
        public static int add_magnet_name_value=0x7f060071;
        public static int add_magnet_ok=0x7f060073;
        public static int add_pager=0x7f060025;
        public static int add_save_to_label=0x7f060032;
        public static int add_save_to_value=0x7f060033;
        public static int add_size_label=0x7f06002e;
        public static int add_size_value=0x7f060030;
        public static int add_start_immediately_cbx=0x7f060036;
        public static int add_torrent_file_list_fragment=0x7f060027;
        public static int add_torrent_fragment=0x7f060026;
        public static int add_torrent_label=0x7f060037;
        public static int add_torrent_layout_container=0x7f06000f;
        public static int add_torrent_name_label=0x7f06002a;
        public static int add_torrent_name_value=0x7f06002b;
        public static int alertTitle=0x7f060015;
        public static int bottom=0x7f060001;
        public static int center=0x7f060008;
        public static int center_horizontal=0x7f060006;
        public static int center_vertical=0x7f060004;
        public static int clip_horizontal=0x7f06000b;
        public static int clip_vertical=0x7f06000a;
        public static int collapse_all_menu_item=0x7f06009a;
        public static int collapsible_menu_item=0x7f06009b;
        public static int contentPanel=0x7f060017;
        public static int context_menu_collapse=0x7f060095;
        public static int context_menu_delete=0x7f060096;
        public static int context_menu_expand_all=0x7f060093;
        public static int context_menu_expand_item=0x7f060094;
        public static int demo_list_checkbox=0x7f06001d;
        public static int demo_list_item_description=0x7f06001c;
        public static int demo_list_item_level=0x7f06001b;
        public static int details_pager=0x7f060056;
        public static int details_progress_bar=0x7f060055;
        public static int dialog_magnet_link_edit=0x7f06000d;
        public static int dialog_magnet_link_paste=0x7f06000c;
        public static int dialog_new_folder_edit=0x7f06001a;
        public static int expand_all_menu_item=0x7f060099;
        public static int fancy_menu_item=0x7f060098;
        public static int file_list=0x7f060043;
        public static int file_picker_image=0x7f060020;
        public static int file_picker_layout_container=0x7f06001e;
        public static int file_picker_no_files=0x7f06001f;
        public static int file_picker_text=0x7f060021;
        public static int fill=0x7f060009;
        public static int fill_horizontal=0x7f060007;
        public static int fill_vertical=0x7f060005;
        public static int general_comment_label=0x7f060046;
        public static int general_comment_value=0x7f060047;
        public static int general_creator_label=0x7f060052;
        public static int general_creator_value=0x7f060053;
        public static int general_files_selected_label=0x7f06004e;
        public static int general_files_selected_value=0x7f06004f;
        public static int general_hash_label=0x7f060048;
        public static int general_hash_value=0x7f060049;
        public static int general_pieces_label=0x7f06004a;
        public static int general_pieces_value=0x7f06004b;
        public static int general_save_to_label=0x7f060050;
        public static int general_save_to_value=0x7f060051;
        public static int general_size_label=0x7f06004c;
        public static int general_size_value=0x7f06004d;
        public static int general_torrent_label=0x7f060054;
        public static int general_torrent_name_label=0x7f060044;
        public static int general_torrent_name_value=0x7f060045;
        public static int icon=0x7f060014;
        public static int item_file_checked=0x7f06007d;
        public static int item_file_checked_frame=0x7f06007c;
        public static int item_file_checked_image=0x7f06007e;
        public static int item_file_layout=0x7f060074;
        public static int item_file_name=0x7f060080;
        public static int item_file_progressbar=0x7f06007b;
        public static int item_file_size=0x7f06007f;
        public static int item_magnet_file_checked=0x7f060075;
        public static int item_magnet_file_name=0x7f060077;
        public static int item_magnet_file_size=0x7f060076;
        public static int item_more_image=0x7f060082;
        public static int item_torrent_down_speed_title=0x7f060085;
        public static int item_torrent_down_speed_value=0x7f060087;
        public static int item_torrent_eta_title=0x7f06008a;
        public static int item_torrent_eta_value=0x7f06008b;
        public static int item_torrent_name=0x7f060083;
        public static int item_torrent_progress=0x7f06008c;
        public static int item_torrent_progressbar=0x7f060081;
        public static int item_torrent_state=0x7f060088;
        public static int item_torrent_status=0x7f060089;
        public static int item_torrent_up_speed_title=0x7f060084;
        public static int item_torrent_up_speed_value=0x7f060086;
        public static int left=0x7f060002;
        public static int list_button=0x7f06006b;
        public static int list_pager=0x7f06006f;
        public static int list_pager_indicator=0x7f06006e;
        public static int list_session_status=0x7f06006d;
        public static int list_status=0x7f06006a;
        public static int list_torrent=0x7f06006c;
        public static int mainTreeView=0x7f060079;
        public static int main_list_layout_container=0x7f060078;
        public static int message=0x7f060019;
        public static int parentPanel=0x7f060010;
        public static int relativeLayout1=0x7f060029;
        public static int right=0x7f060003;
        public static int scrollView=0x7f060018;
        public static int simple_menu_item=0x7f060097;
        public static int status_down_speed_label=0x7f06005d;
        public static int status_down_speed_value=0x7f06005e;
        public static int status_downloaded_size_label=0x7f060065;
        public static int status_downloaded_size_value=0x7f060066;
        public static int status_eta_label=0x7f060067;
        public static int status_eta_value=0x7f060068;
        public static int status_label=0x7f060069;
        public static int status_peers_label=0x7f060061;
        public static int status_peers_value=0x7f060062;
        public static int status_progress_label=0x7f060059;
        public static int status_progress_value=0x7f06005a;
        public static int status_seeds_label=0x7f06005f;
        public static int status_seeds_value=0x7f060060;
        public static int status_state_value=0x7f060057;
        public static int status_status_value=0x7f060058;
        public static int status_up_speed_label=0x7f06005b;
        public static int status_up_speed_value=0x7f06005c;
        public static int status_uploaded_size_label=0x7f060063;
        public static int status_uploaded_size_value=0x7f060064;
        public static int titleDivider=0x7f060016;
        public static int titleDividerTop=0x7f060012;
        public static int title_template=0x7f060013;
        public static int top=0x7f060000;
        public static int topPanel=0x7f060011;
        public static int torrent_details_layout_container=0x7f06007a;
        public static int txt_txt=0x7f06000e;
        public static int tree_file_list=0x7f060041;
        public static int tree_list_checkbox=0x7f06008d;
        public static int tree_list_item_description=0x7f06008f;
        public static int tree_list_item_size=0x7f06008e;
        public static int tree_selected_details_layout=0x7f060038;
        public static int tree_selected_files_label=0x7f06003b;
        public static int tree_selected_files_value=0x7f06003c;
        public static int tree_selected_size_label=0x7f06003f;
        public static int tree_selected_size_value=0x7f060040;
        public static int tree_total_files_label=0x7f060039;
        public static int tree_total_files_value=0x7f06003a;
        public static int tree_total_size_label=0x7f06003d;
        public static int tree_total_size_value=0x7f06003e;
        public static int treeview_list_item_frame=0x7f060092;
        public static int treeview_list_item_image=0x7f060091;
        public static int treeview_list_item_image_layout=0x7f060090;
    }
    public static final class layout {
        public static int add_magnet_dialog_dark=0x7f030000;
        public static int add_magnet_dialog_zth=0x7f030001;
        public static int add_torrent_container=0x7f030002;
        public static int alert_dialog_holo_dark=0x7f030003;
        public static int alert_dialog_holo_folder=0x7f030004;
        public static int alert_dialog_holo_magnet_dark=0x7f030005;
        public static int alert_dialog_holo_magnet_zth=0x7f030006;
        public static int alert_dialog_holo_zth=0x7f030007;
        public static int create_folder_dialog=0x7f030008;
        public static int demo_list_item=0x7f030009;
        public static int file_picker_container=0x7f03000a;
        public static int file_picker_empty_view=0x7f03000b;
        public static int file_picker_list_item=0x7f03000c;
        public static int fragment_add_pager=0x7f03000d;
        public static int fragment_add_torrent=0x7f03000e;
        public static int fragment_file_tree=0x7f03000f;
        public static int fragment_torrent_details=0x7f030010;
        public static int fragment_torrent_details_files=0x7f030011;
        public static int fragment_torrent_details_general=0x7f030012;
        public static int fragment_torrent_details_general_status=0x7f030013;
        public static int fragment_torrent_details_pager=0x7f030014;
        public static int fragment_torrent_details_status=0x7f030015;
        public static int fragment_torrent_list=0x7f030016;
        public static int fragment_torrent_list2=0x7f030017;
        public static int fragment_torrent_list_pager=0x7f030018;
        public static int horiz_separator=0x7f030019;
        public static int magnet_add_dialog=0x7f03001a;
        public static int magnet_add_dialog_title=0x7f03001b;
        public static int magnet_details_file_list_item=0x7f03001c;
        public static int main=0x7f03001d;
        public static int main_demo=0x7f03001e;
        public static int tab_indicator_holo_dark=0x7f03001f;
        public static int tab_indicator_holo_zth=0x7f030020;
        public static int torrent_details_container=0x7f030021;
        public static int torrent_details_file_list_item=0x7f030022;
        public static int torrent_list_item=0x7f030023;
        public static int tree_file_list_item=0x7f030024;
        public static int tree_list_item_wrapper=0x7f030025;
    }
    public static final class menu {
        public static int context_menu=0x7f0c0000;
        public static int main_menu=0x7f0c0001;
        public static int main_menu1=0x7f0c0002;
    }
    public static final class raw {
        public static int empty=0x7f050000;
        public static int libtorrent_license=0x7f050001;
    }
    public static final class string {
        public static int action_mode_item_delete=0x7f070071;
        public static int action_mode_item_force_recheck=0x7f070072;
        public static int action_mode_item_more=0x7f07006f;
        public static int action_mode_item_start=0x7f07006e;
        public static int action_mode_item_stop=0x7f070070;
        public static int add_cancel=0x7f070017;
        public static int add_comment=0x7f070015;
        public static int add_download=0x7f070016;
        public static int add_files_label=0x7f07001e;
        public static int add_files_selected=0x7f070014;
        public static int add_free_space=0x7f070018;
        public static int add_free_space_unknown=0x7f07001c;
        public static int add_of_selected=0x7f070019;
        public static int add_save_to=0x7f070012;
        public static int add_size=0x7f070013;
        public static int add_start_immediately=0x7f07001a;
        public static int add_toast_cant_download=0x7f07001b;
        public static int add_torrent_label=0x7f07001d;
        public static int add_torrent_name=0x7f070011;
        public static int app_name=0x7f070000;
        public static int bar_about=0x7f07005c;
        public static int bar_add=0x7f070051;
        public static int bar_add_magnet=0x7f070065;
        public static int bar_all=0x7f070061;
        public static int bar_delete=0x7f070059;
        public static int bar_delete_all=0x7f07005a;
        public static int bar_delete_with_files=0x7f07005b;
        public static int bar_force=0x7f07005d;
        public static int bar_new_folder=0x7f070060;
        public static int bar_none=0x7f070062;
        public static int bar_options=0x7f070052;
        public static int bar_pause=0x7f070055;
        public static int bar_pause_all=0x7f070056;
        public static int bar_select=0x7f07005f;
        public static int bar_select_all=0x7f070063;
        public static int bar_select_none=0x7f070064;
        public static int bar_share_as_magnet=0x7f070066;
        public static int bar_start=0x7f070053;
        public static int bar_start_all=0x7f070054;
        public static int bar_stop=0x7f070057;
        public static int bar_stop_all=0x7f070058;
        public static int bar_up=0x7f07005e;
        public static int collapse_all_condesed=0x7f07000c;
        public static int collapse_all_menu=0x7f07000b;
        public static int collapsible_condensed_disable=0x7f07000a;
        public static int collapsible_condensed_enable=0x7f070008;
        public static int collapsible_menu_disable=0x7f070009;
        public static int collapsible_menu_enable=0x7f070007;
        public static int crash_dialog_text=0x7f07009c;
        public static int crash_dialog_title=0x7f07009b;
        public static int delete_menu=0x7f07000f;
        public static int delete_menu_condensed=0x7f070010;
        public static int details_application_not_found=0x7f070036;
        public static int details_delete=0x7f070035;
        public static int details_pause=0x7f070032;
        public static int details_start=0x7f070034;
        public static int details_stop=0x7f070033;
        public static int dialog_add_magnet=0x7f070082;
        public static int dialog_add_magnet_edit_hint=0x7f070083;
        public static int dialog_btn_cancel=0x7f070074;
        public static int dialog_btn_delete=0x7f070075;
        public static int dialog_btn_delete_files=0x7f070076;
        public static int dialog_btn_ok=0x7f070073;
        public static int dialog_create_folder=0x7f07007c;
        public static int dialog_delete_question=0x7f070081;
        public static int dialog_folder_cant_create=0x7f070080;
        public static int dialog_folder_created=0x7f07007f;
        public static int dialog_folder_name=0x7f07007e;
        public static int dialog_folder_name_default=0x7f07007d;
        public static int dialog_invalid_magnet_link=0x7f07007b;
        public static int dialog_invalid_torrent_file=0x7f07007a;
        public static int dialog_not_enough_space_msg=0x7f070079;
        public static int dialog_rate_app_msg=0x7f070085;
        public static int dialog_rate_app_title=0x7f070084;
        public static int dialog_rate_no=0x7f070087;
        public static int dialog_rate_yes=0x7f070086;
        public static int dialog_torrent_exists_msg=0x7f070078;
        public static int dialog_torrent_not_added_title=0x7f070077;
        public static int expand_all_condensed=0x7f070006;
        public static int expand_all_menu=0x7f070005;
        public static int expand_menu=0x7f07000d;
        public static int expand_menu_condensed=0x7f07000e;
        public static int fancy_menu_condensed=0x7f070004;
        public static int fancy_menu_name=0x7f070003;
        public static int file_picker_no_files=0x7f07008e;
        public static int file_picker_no_folders=0x7f07008f;
        public static int general_comment=0x7f070020;
        public static int general_creator=0x7f070023;
        public static int general_files=0x7f070027;
        public static int general_hash=0x7f070021;
        public static int general_label=0x7f070028;
        public static int general_name=0x7f07001f;
        public static int general_of_selected=0x7f070026;
        public static int general_pieces=0x7f070022;
        public static int general_save_to=0x7f070024;
        public static int general_size=0x7f070025;
        public static int magnet_name=0x7f070090;
        public static int magnet_title=0x7f070091;
        public static int nofif_finished=0x7f07008b;
        public static int nofif_wifi_only=0x7f07008c;
        public static int nofif_wifi_only_list=0x7f07008d;
        public static int notif_active_torrents=0x7f070088;
        public static int notif_down=0x7f070089;
        public static int notif_up=0x7f07008a;
        public static int pref_DHT=0x7f07003e;
        public static int pref_NAT_PMP=0x7f070040;
        public static int pref_UPnP=0x7f07003f;
        public static int pref_about=0x7f07004e;
        public static int pref_down_speed_limit=0x7f07003b;
        public static int pref_download=0x7f07003a;
        public static int pref_download_folder=0x7f070042;
        public static int pref_download_limit_message=0x7f070046;
        public static int pref_kbs=0x7f070044;
        public static int pref_libtorrent_license=0x7f07004d;
        public static int pref_max_connections=0x7f070041;
        public static int pref_network=0x7f070039;
        public static int pref_network_policy=0x7f07004f;
        public static int pref_notifications=0x7f070048;
        public static int pref_notifications_enabled=0x7f070049;
        public static int pref_notifications_sound=0x7f07004c;
        public static int pref_notifications_summary_disabled=0x7f07004b;
        public static int pref_notifications_summary_enabled=0x7f07004a;
        public static int pref_options=0x7f070038;
        public static int pref_port=0x7f07003d;
        public static int pref_speed_unlimited=0x7f070047;
        public static int pref_stop_completed=0x7f070043;
        public static int pref_theme=0x7f070050;
        public static int pref_up_speed_limit=0x7f07003c;
        public static int pref_upload_limit_message=0x7f070045;
        public static int sharing_share_via=0x7f070037;
        public static int simple_menu_condensed=0x7f070002;
        public static int simple_menu_name=0x7f070001;
        public static int size_gb=0x7f070098;
        public static int size_kb=0x7f070096;
        public static int size_mb=0x7f070097;
        public static int speed_kbs=0x7f070099;
        public static int speed_mbs=0x7f07009a;
        public static int status_down_size=0x7f07002d;
        public static int status_down_speed=0x7f070030;
        public static int status_eta=0x7f070031;
        public static int status_label=0x7f070029;
        public static int status_peers=0x7f07002b;
        public static int status_progress=0x7f07002e;
        public static int status_seeds=0x7f07002a;
        public static int status_up_size=0x7f07002c;
        public static int status_up_speed=0x7f07002f;
        public static int time_day=0x7f070092;
        public static int time_hour=0x7f070093;
        public static int time_minute=0x7f070094;
        public static int time_second=0x7f070095;
        public static int tree_selected_files=0x7f07006b;
        public static int tree_selected_size=0x7f07006d;
        public static int tree_total_files=0x7f07006a;
        public static int tree_total_size=0x7f07006c;
        public static int item_down=0x7f070068;
        public static int item_eta=0x7f070069;
        public static int item_up=0x7f070067;
    }
    public static final class style {
        public static int ActionBar_Solid_dark=0x7f080001;
        public static int ActionBar_Transparent_dark=0x7f080002;
        public static int ActionBarTabStyle_dark=0x7f080005;
        public static int ActionButton_CloseMode_dark=0x7f080008;
        public static int ButtonDark=0x7f08000d;
        public static int Buttonzth=0x7f08002c;
        public static int CheckBoxDark=0x7f08000b;
        public static int CheckBoxzth=0x7f08002a;
        public static int DropDownListView_dark=0x7f080004;
        public static int DropDownNav_dark=0x7f080006;
        public static int EditTextDark=0x7f08000a;
        public static int EditTextzth=0x7f080029;
        public static int ImageButtonDark=0x7f08000e;
        public static int ImageButtonzth=0x7f08002d;
        public static int ListViewDark=0x7f080013;
        public static int ListViewDark_White=0x7f080014;
        public static int ListViewzth=0x7f080034;
        public static int ListViewzth_White=0x7f080035;
        public static int PopupMenu_dark=0x7f080003;
        public static int ProgressBar_dark=0x7f080007;
        public static int ProgressBarDark=0x7f080012;
        public static int ProgressBarzth=0x7f080031;
        public static int RadioButtonDark=0x7f08000c;
        public static int RadioButtonzth=0x7f08002b;
        public static int SeekBarzth=0x7f080032;
        public static int SpinnerDark=0x7f08000f;
        public static int SpinnerDark_DropDown=0x7f080010;
        public static int SpinnerDropDownItemDark=0x7f080011;
        public static int SpinnerDropDownItemzth=0x7f080030;
        public static int SpinnerItemDark=0x7f080015;
        public static int SpinnerItemzth=0x7f080036;
        public static int Spinnerzth=0x7f08002e;
        public static int Spinnerzth_DropDown=0x7f08002f;
        public static int TabTextdark=0x7f08001c;
        public static int TabTextzth=0x7f080039;
        public static int TabWidgetdark=0x7f08001a;
        public static int TabWidgetzth=0x7f080037;
        public static int Tabdark=0x7f08001b;
        public static int Tabzth=0x7f080038;
        public static int Theme_AlertDialog_dark=0x7f080017;
        public static int Theme_AlertDialog_zth=0x7f080025;
        public static int Theme_Dark_Widget=0x7f080009;
        public static int Theme_dark=0x7f08003a;
        public static int Theme_dark_AlertDialog_ButtonBar=0x7f080019;
        public static int Theme_dark_CloseButton=0x7f080016;
        public static int Theme_dark_Dialog=0x7f08003b;
        public static int Theme_zth=0x7f08003c;
        public static int Theme_zth_AlertDialog_ButtonBar=0x7f080027;
        public static int Theme_zth_CloseButton=0x7f080028;
        public static int Theme_zth_Dialog=0x7f08003d;
        public static int Theme_zth_widget=0x7f080024;
        public static int Togglezth=0x7f080033;
        public static int dark_AlertDialogWindowTitleStyle=0x7f080018;
        public static int treeViewListStyle=0x7f080000;
        public static int zth_ActionBarTabStyle=0x7f080021;
        public static int zth_AlertDialogWindowTitleStyle=0x7f080026;
        public static int zth_DropDownListView=0x7f080020;
        public static int zth_DropDownNav=0x7f080022;
        public static int zth_PopupMenu=0x7f08001f;
        public static int zth_ProgressBar=0x7f080023;
        public static int zth_solid_ActionBar=0x7f08001d;
        public static int zth_transparent_ActionBar=0x7f08001e;
    }
    public static final class styleable {
        /**  Attributes that can be used with a Button.
                       <p>Includes the following attributes:</p>
                       <table>
                       <colgroup align="left" />
                       <colgroup align="left" />
                       <tr><th>Attribute</th><th>Description</th></tr>
                       <tr><td><code>{@link #Button_customButtonStyle com.commonsware.cwac.loaderex:customButtonStyle}</code></td><td></td></tr>
                       <tr><td><code>{@link #Button_customDialogTitleStyle com.commonsware.cwac.loaderex:customDialogTitleStyle}</code></td><td></td></tr>
                       </table>
                       @see #Button_customButtonStyle
                       @see #Button_customDialogTitleStyle
         */
        public static final int[] Button={
            0x7f01000d, 0x7f01000e
        };
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#customButtonStyle}
                      attribute's value can be found in the {@link #Button} array.
                  @attr name com.commonsware.cwac.loaderex:customButtonStyle
         */
        public static int Button_customButtonStyle=0;
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#customDialogTitleStyle}
                      attribute's value can be found in the {@link #Button} array.
                  @attr name com.commonsware.cwac.loaderex:customDialogTitleStyle
         */
        public static int Button_customDialogTitleStyle=1;
        /**  Attributes that can be used with a TabWidget.
                       <p>Includes the following attributes:</p>
                       <table>
                       <colgroup align="left" />
                       <colgroup align="left" />
                       <tr><th>Attribute</th><th>Description</th></tr>
                       <tr><td><code>{@link #TabWidget_divider com.commonsware.cwac.loaderex:divider}</code></td><td></td></tr>
                       <tr><td><code>{@link #TabWidget_tabStripEnabled com.commonsware.cwac.loaderex:tabStripEnabled}</code></td><td></td></tr>
                       <tr><td><code>{@link #TabWidget_tabStripLeft com.commonsware.cwac.loaderex:tabStripLeft}</code></td><td></td></tr>
                       <tr><td><code>{@link #TabWidget_tabStripRight com.commonsware.cwac.loaderex:tabStripRight}</code></td><td></td></tr>
                       <tr><td><code>{@link #TabWidget_tabLayout com.commonsware.cwac.loaderex:tabLayout}</code></td><td></td></tr>
                       </table>
                       @see #TabWidget_divider
                       @see #TabWidget_tabStripEnabled
                       @see #TabWidget_tabStripLeft
                       @see #TabWidget_tabStripRight
                       @see #TabWidget_tabLayout
         */
        public static final int[] TabWidget={
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c
        };
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#divider}
                      attribute's value can be found in the {@link #TabWidget} array.
                  @attr name com.commonsware.cwac.loaderex:divider
         */
        public static int TabWidget_divider=0;
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#tabStripEnabled}
                      attribute's value can be found in the {@link #TabWidget} array.
                  @attr name com.commonsware.cwac.loaderex:tabStripEnabled
         */
        public static int TabWidget_tabStripEnabled=1;
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#tabStripLeft}
                      attribute's value can be found in the {@link #TabWidget} array.
                  @attr name com.commonsware.cwac.loaderex:tabStripLeft
         */
        public static int TabWidget_tabStripLeft=2;
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#tabStripRight}
                      attribute's value can be found in the {@link #TabWidget} array.
                  @attr name com.commonsware.cwac.loaderex:tabStripRight
         */
        public static int TabWidget_tabStripRight=3;
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#tabLayout}
                      attribute's value can be found in the {@link #TabWidget} array.
                  @attr name com.commonsware.cwac.loaderex:tabLayout
         */
        public static int TabWidget_tabLayout=4;
        /**  Attributes that can be used with a TreeViewList.
                       <p>Includes the following attributes:</p>
                       <table>
                       <colgroup align="left" />
                       <colgroup align="left" />
                       <tr><th>Attribute</th><th>Description</th></tr>
                       <tr><td><code>{@link #TreeViewList_collapsible com.commonsware.cwac.loaderex:collapsible}</code></td><td></td></tr>
                       <tr><td><code>{@link #TreeViewList_src_expanded com.commonsware.cwac.loaderex:src_expanded}</code></td><td></td></tr>
                       <tr><td><code>{@link #TreeViewList_src_collapsed com.commonsware.cwac.loaderex:src_collapsed}</code></td><td></td></tr>
                       <tr><td><code>{@link #TreeViewList_indent_width com.commonsware.cwac.loaderex:indent_width}</code></td><td></td></tr>
                       <tr><td><code>{@link #TreeViewList_handle_trackball_press com.commonsware.cwac.loaderex:handle_trackball_press}</code></td><td></td></tr>
                       <tr><td><code>{@link #TreeViewList_indicator_gravity com.commonsware.cwac.loaderex:indicator_gravity}</code></td><td></td></tr>
                       <tr><td><code>{@link #TreeViewList_indicator_background com.commonsware.cwac.loaderex:indicator_background}</code></td><td></td></tr>
                       <tr><td><code>{@link #TreeViewList_row_background com.commonsware.cwac.loaderex:row_background}</code></td><td></td></tr>
                       </table>
                       @see #TreeViewList_collapsible
                       @see #TreeViewList_src_expanded
                       @see #TreeViewList_src_collapsed
                       @see #TreeViewList_indent_width
                       @see #TreeViewList_handle_trackball_press
                       @see #TreeViewList_indicator_gravity
                       @see #TreeViewList_indicator_background
                       @see #TreeViewList_row_background
         */
        public static final int[] TreeViewList={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
        };
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#collapsible}
                      attribute's value can be found in the {@link #TreeViewList} array.
                  @attr name com.commonsware.cwac.loaderex:collapsible
         */
        public static int TreeViewList_collapsible=0;
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#indent_width}
                      attribute's value can be found in the {@link #TreeViewList} array.
                  @attr name com.commonsware.cwac.loaderex:indent_width
         */
        public static int TreeViewList_indent_width=3;
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#handle_trackball_press}
                      attribute's value can be found in the {@link #TreeViewList} array.
                  @attr name com.commonsware.cwac.loaderex:handle_trackball_press
         */
        public static int TreeViewList_handle_trackball_press=4;
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#indicator_background}
                      attribute's value can be found in the {@link #TreeViewList} array.
                  @attr name com.commonsware.cwac.loaderex:indicator_background
         */
        public static int TreeViewList_indicator_background=6;
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#indicator_gravity}
                      attribute's value can be found in the {@link #TreeViewList} array.
                  @attr name com.commonsware.cwac.loaderex:indicator_gravity
         */
        public static int TreeViewList_indicator_gravity=5;
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#row_background}
                      attribute's value can be found in the {@link #TreeViewList} array.
                  @attr name com.commonsware.cwac.loaderex:row_background
         */
        public static int TreeViewList_row_background=7;
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#src_collapsed}
                      attribute's value can be found in the {@link #TreeViewList} array.
                  @attr name com.commonsware.cwac.loaderex:src_collapsed
         */
        public static int TreeViewList_src_collapsed=2;
        /**
                      <p>This symbol is the offset where the {@link com.commonsware.cwac.loaderex.R.attr#src_expanded}
                      attribute's value can be found in the {@link #TreeViewList} array.
                  @attr name com.commonsware.cwac.loaderex:src_expanded
         */
        public static int TreeViewList_src_expanded=1;
    }
    public static final class xml {
        public static int preferences=0x7f040000;
    }
}
