package com.obtatec.navil;

public final class R {

    public static final class anim {
        public static final int app_to_launcher_exit = 2130968576;
        public static final int app_to_recentstask_exit = 2130968577;
        public static final int keep = 2130968578;
        public static final int launcher_to_app_enter = 2130968579;
        public static final int launcher_to_app_exit = 2130968580;
        public static final int push_bottom_in = 2130968581;
        public static final int push_bottom_out = 2130968582;
        public static final int zzzzz_gn_navil_push_up_in = 2130968583;
        public static final int zzzzz_gn_navil_push_up_out = 2130968584;
    }

    public static final class array {
        public static final int desktop_effects_entries = 2131165185;
        public static final int desktop_effects_icons = 2131165186;
        public static final int desktop_effects_values = 2131165184;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int app_title_color = 2131230720;
        public static final int appwidget_error_color = 2131230721;
        public static final int hint_text_color = 2131230725;
        public static final int light_blue = 2131230723;
        public static final int no_search_result_dark = 2131230724;
        public static final int title_bar_text_color = 2131230726;
        public static final int transparent = 2131230722;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296276;
        public static final int app_title_padding_bottom = 2131296267;
        public static final int app_title_padding_top = 2131296266;
        public static final int app_title_size = 2131296268;
        public static final int dock_area_height = 2131296264;
        public static final int info_zone_height = 2131296265;
        public static final int item_icon_height = 2131296272;
        public static final int item_icon_margin_right = 2131296274;
        public static final int item_icon_margin_top_bottom = 2131296273;
        public static final int item_icon_width = 2131296271;
        public static final int no_result_padding_top = 2131296275;
        public static final int recents_icon_height = 2131296261;
        public static final int recents_icon_width = 2131296260;
        public static final int recents_thumbnail_height = 2131296257;
        public static final int recents_thumbnail_pressed_height = 2131296259;
        public static final int recents_thumbnail_pressed_width = 2131296258;
        public static final int recents_thumbnail_width = 2131296256;
        public static final int scroll_view_left_and_right_padding = 2131296263;
        public static final int task_item_padding = 2131296262;
        public static final int workspace_cell_height = 2131296270;
        public static final int workspace_cell_width = 2131296269;
    }

    public static final class drawable {
        public static final int back_icon_black = 2130837504;
        public static final int bg_clear_text = 2130837505;
        public static final int effect_classic = 2130837506;
        public static final int effect_cylinder = 2130837507;
        public static final int effect_random = 2130837508;
        public static final int effect_shutter = 2130837509;
        public static final int effect_stack = 2130837510;
        public static final int effect_wave = 2130837511;
        public static final int effetc_cross_flip = 2130837512;
        public static final int gn_bg_search_textfield = 2130837513;
        public static final int gn_clearable_button = 2130837514;
        public static final int gn_default_app_icon = 2130837515;
        public static final int gn_default_icon = 2130837516;
        public static final int gn_del_normal_btn = 2130837517;
        public static final int gn_del_pressed_btn = 2130837518;
        public static final int gn_folder_layer_background = 2130837519;
        public static final int gn_folder_normal_mask = 2130837520;
        public static final int gn_hotseat_scrubber_holo = 2130837521;
        public static final int gn_hotseat_track_holo = 2130837522;
        public static final int gn_icon_bg = 2130837523;
        public static final int gn_launcher_miss_bg = 2130837524;
        public static final int gn_search_activity_bg_dark = 2130837525;
        public static final int gn_search_activity_bg_light = 2130837526;
        public static final int gn_search_magnify = 2130837527;
        public static final int gn_title_bar_bg_black = 2130837528;
        public static final int icon = 2130837529;
        public static final int icon_bg_light = 2130837530;
        public static final int icon_press_black_bg = 2130837531;
        public static final int icon_press_light_bg = 2130837532;
        public static final int navil_folder_bg = 2130837533;
        public static final int qapp_icon = 2130837534;
        public static final int recents_thumbnail_bg_press = 2130837535;
        public static final int recents_thumbnail_fg = 2130837536;
        public static final int recents_thumbnail_no_press = 2130837537;
        public static final int search_bg = 2130837538;
    }

    public static final class id {
        public static final int EffectList = 2131427339;
        public static final int EffectListContainer = 2131427338;
        public static final int app_card = 2131427342;
        public static final int app_icon = 2131427346;
        public static final int app_thumbnail = 2131427344;
        public static final int app_thumbnail_image = 2131427345;
        public static final int app_title = 2131427343;
        public static final int buttons = 2131427335;
        public static final int cancelBtn = 2131427336;
        public static final int clearable_button_clear = 2131427330;
        public static final int clearable_edit = 2131427329;
        public static final int confirmBtn = 2131427337;
        public static final int dummy_view = 2131427331;
        public static final int gn_no_search_result_view = 2131427351;
        public static final int gn_search_applist = 2131427350;
        public static final int itemImage = 2131427332;
        public static final int itemRadioBtn = 2131427334;
        public static final int itemTitle = 2131427333;
        public static final int option_menu_desktop_setting_id = 2131427367;
        public static final int option_menu_search_id = 2131427366;
        public static final int option_menu_system_setting_id = 2131427368;
        public static final int option_menu_theme_id = 2131427365;
        public static final int option_menu_wallpaper_id = 2131427364;
        public static final int page_dragging_observer = 2131427328;
        public static final int recents_bg_protect = 2131427347;
        public static final int recents_container = 2131427348;
        public static final int recents_linear_layout = 2131427349;
        public static final int search_result_list_item = 2131427352;
        public static final int search_rs_item_icon = 2131427353;
        public static final int search_rs_item_label = 2131427354;
        public static final int search_view = 2131427369;
        public static final int setting_preference_fragment = 2131427355;
        public static final int surface_canvas = 2131427340;
        public static final int zzzzz_gn_navil_fixed_panel = 2131427359;
        public static final int zzzzz_gn_navil_id_indicator = 2131427360;
        public static final int zzzzz_gn_navil_info_zone = 2131427341;
        public static final int zzzzz_gn_navil_missed_call = 2131427357;
        public static final int zzzzz_gn_navil_missed_info_icon = 2131427362;
        public static final int zzzzz_gn_navil_missed_info_num = 2131427363;
        public static final int zzzzz_gn_navil_missed_info_panel = 2131427356;
        public static final int zzzzz_gn_navil_missed_sms = 2131427358;
        public static final int zzzzz_gn_navil_new_msg_panel = 2131427361;
    }

    public static final class integer {
        public static final int exit_and_enter_anim_time = 2131361792;
        public static final int exit_translate_anim_time = 2131361793;
        public static final int keep_time = 2131361795;
        public static final int start_offset_time = 2131361794;
    }

    public static final class layout {
        public static final int clearable_edit_text = 2130903040;
        public static final int effects_item_list = 2130903041;
        public static final int effects_list_layout = 2130903042;
        public static final int main_layout = 2130903043;
        public static final int navil_info_zone = 2130903044;
        public static final int preference_customize_layout = 2130903045;
        public static final int recent_item = 2130903046;
        public static final int recent_panel = 2130903047;
        public static final int search = 2130903048;
        public static final int search_result_list_item = 2130903049;
        public static final int settings_preference = 2130903050;
        public static final int zzzzz_gn_navil_ly_info_zone = 2130903051;
        public static final int zzzzz_gn_navil_missed_info_item = 2130903052;
    }

    public static final class menu {
        public static final int main = 2131623936;
        public static final int search_menu = 2131623937;
    }

    public static final class raw {
        public static final int apps_hide_from_mainmenu = 2131099648;
        public static final int default_workspace = 2131099649;
        public static final int global_config = 2131099650;
        public static final int hotseat_position = 2131099651;
        public static final int need = 2131099652;
        public static final int patch_ratio_config = 2131099653;
        public static final int push_config_cmd = 2131099654;
        public static final int resolution_ratio_config = 2131099655;
    }

    public static final class string {
        public static final int add_fail = 2131492883;
        public static final int application_name = 2131492864;
        public static final int back2mainmenu = 2131492911;
        public static final int default_folder_title = 2131492882;
        public static final int default_loading_title = 2131492875;
        public static final int desktop_loading = 2131492876;
        public static final int folder_rename_cancel = 2131492891;
        public static final int folder_rename_empty_warnning = 2131492892;
        public static final int folder_rename_ok = 2131492890;
        public static final int folder_rename_title = 2131492889;
        public static final int gn_clear = 2131492913;
        public static final int gn_no_search_result = 2131492912;
        public static final int gn_txt_hint = 2131492914;
        public static final int need_cancel = 2131492886;
        public static final int need_continue = 2131492887;
        public static final int need_message = 2131492885;
        public static final int net_search_in_baidu = 2131492916;
        public static final int net_search_in_estore = 2131492917;
        public static final int not_find_app = 2131492884;
        public static final int option_menu_desktop_setting = 2131492894;
        public static final int option_menu_search = 2131492895;
        public static final int option_menu_system_setting = 2131492893;
        public static final int option_menu_theme = 2131492896;
        public static final int option_menu_wallpaper = 2131492897;
        public static final int permdesc_install_shortcut = 2131492869;
        public static final int permdesc_read_settings = 2131492871;
        public static final int permdesc_uninstall_shortcut = 2131492870;
        public static final int permdesc_write_settings = 2131492872;
        public static final int permlabel_install_shortcut = 2131492865;
        public static final int permlabel_read_settings = 2131492866;
        public static final int permlabel_uninstall_shortcut = 2131492868;
        public static final int permlabel_write_settings = 2131492867;
        public static final int preference_change_effect = 2131492900;
        public static final int preference_desktop_cur_effect = 2131492905;
        public static final int preference_desktop_loop = 2131492906;
        public static final int preference_desktop_loop_off = 2131492908;
        public static final int preference_desktop_loop_on = 2131492907;
        public static final int preference_desktop_screen_setting = 2131492899;
        public static final int preference_desktop_switch_effect = 2131492904;
        public static final int preference_off = 2131492910;
        public static final int preference_on = 2131492909;
        public static final int preference_title = 2131492898;
        public static final int preference_wallpaper_roll = 2131492901;
        public static final int preference_wallpaper_roll_off = 2131492903;
        public static final int preference_wallpaper_roll_on = 2131492902;
        public static final int process = 2131492873;
        public static final int screen_full = 2131492880;
        public static final int search_view_query_hint = 2131492915;
        public static final int shortcut_duplicate = 2131492877;
        public static final int shortcut_installed = 2131492878;
        public static final int shortcut_uninstalled = 2131492879;
        public static final int status_bar_no_recent_apps = 2131492888;
        public static final int theme_loading = 2131492874;
        public static final int wait_app = 2131492881;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558402;
        public static final int BlackActionBarStyle = 2131558409;
        public static final int BlackSearchActionBarStyle = 2131558411;
        public static final int LightActionBarStyle = 2131558410;
        public static final int LightSearchActionBarStyle = 2131558412;
        public static final int Theme = 2131558400;
        public static final int Theme_Black_ActionBar = 2131558407;
        public static final int Theme_Black_Wallpaper = 2131558404;
        public static final int Theme_Launcher = 2131558405;
        public static final int Theme_Launcher_Search = 2131558414;
        public static final int Theme_Launcher_Search_Light = 2131558413;
        public static final int Theme_Light_ActionBar = 2131558408;
        public static final int Theme_Light_Launcher = 2131558406;
        public static final int Theme_Light_Wallpaper = 2131558403;
        public static final int Theme_WallpaperPicker = 2131558401;
    }

    public static final class xml {
        public static final int navil_preference = 2131034112;
    }
}
