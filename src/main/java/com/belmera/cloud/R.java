package com.belmera.cloud;

public abstract class R {
    public static abstract class color {
        public static int light_red = 2131099755;
        public static int wallet_green = 2131100416;
    }

    public static abstract class id {
        public static int tv_wallet_value = 2131362409;
        public static int tv_phone = 2131362394;
        public static int back_button = 2131361886;
        public static int tv_show_all_new_games = 2131362397;
        public static int tv_show_all_games = 2131362396;
        public static int category_action = 2131361915;
        public static int category_adventure = 2131361916;
        public static int category_rpg = 2131361920;
        public static int category_simulation = 2131361921;
        public static int category_sports = 2131361922;
        public static int category_racing = 2131361919;
        public static int category_horror = 2131361917;
        public static int category_open_world = 2131361918;
        public static int fragmentView = 2131362023;
        public static int ad_banner_home_1 = 2131361862;
        public static int ad_banner_home_1_container = 2131361863;
        public static int ad_banner_home_2 = 2131361864;
        public static int ad_banner_home_2_container = 2131361865;
        public static int toolbar_all_games = 2131362370;
        public static int recycler_view_all_games = 2131362225;
        public static int loading_container = 2131362089;
        public static int loading_progress = 2131362091;
        public static int login_container = 2131362094;
        public static int confirm_button = 2131361944;
        public static int back_to_login_button = 2131361887;
        public static int verification_text_preview = 2131362418;
        public static int register_container = 2131362228;
        public static int toolbar = 2131362369;

        public static int settingsButton = 2131362288;
        public static int notificationOverlay = 2131362179;
        public static int ll_button_container = 2131362086;
        public static int btn_settings = 2131361910;
        public static int btn_logout = 2131361909;
        public static int verification_text = 2131362417;

        public static int phoneInput = 2131362208;
        public static int sendCodeButton = 2131362281;
        public static int otpInputContainer = 2131362185;
        public static int otp_1 = 2131362186, otp_2 = 2131362187, otp_3 = 2131362188, otp_4 = 2131362189, otp_5 = 2131362190, otp_6 = 2131362191;
        public static int resendCodeButton = 2131362230, verifyButton = 2131362419, retry_button = 2131362232, btn_dialog_retry = 2131361906;

        public static int initial_loading_container = 2131362066;
        public static int timerText = 2131362364, addPcButton = 2131361867, backButton = 2131361885, confirmButton = 2131361943;
        public static int main_slider = 2131362102;
        public static int recycler_view_thumbnails = 2131362227, img_main_gallery_image = 2131362059;
        public static int tv_title_grid = 2131362403, tv_game_description = 2131362389, recycler_view_games = 2131362226;
        public static int img_game_poster = 2131362058, tv_game_title = 2131362390, tv_game_category = 2131362388, tv_age_rating_grid = 2131362382;
        public static int profileButton = 2131362217;

        public static int fragment_status_text = 2131362025, initial_status_text = 2131362067;
        public static int ad_banner_dashboard_container = 2131361860, ad_banner_dashboard = 2131361859;
        public static int loadingIndicator = 2131362088, appFragmentContainer = 2131361875, video_preview = 2131362425;

        public static int btn_back = 2131361900;
        public static int main_content_scrollview = 2131362101;
        public static int dashboard_action_recycler_view = 2131361956;
        public static int tv_coins_value = 2131362385;
        public static int tv_tag_subtitle_slider = 2131362402;
        public static int tv_tag_dubbing_slider = 2131362400;
        public static int grid_image = 2131362034;
        public static int btn_slider_action = 2131361911;
        public static int grid_overlay = 2131362036, grid_spinner = 2131362037, grid_text = 2131362038;
        public static int full_name_input = 2131362026, birth_date_text = 2131361895, name_text = 2131362164, birth_date_input = 2131361894, national_id_input = 2131362165, national_id_text = 2131362166, phone_display_text = 2131362209;
        public static int dayPicker = 2131361958, monthPicker = 2131362132, yearPicker = 2131362441;
        public static int form_container_step5 = 2131362022, video_preview_step5 = 2131362426;
        public static int video_placeholder_step5 = 2131362422, video_loading = 2131362421, video_play_button_step5 = 2131362424;
        public static int video_status_text = 2131362427, start_video_button = 2131362320, send_video_button = 2131362282;
        public static int upload_status_text = 2131362415, wallet_container = 2131362435;
        public static int lottie_animation_view = 2131362097;
        public static int btn_start_game = 2131361912, btn_end_game = 2131361908;
        public static int tv_dialog_title = 2131362387;
        public static int setting_title = 2131362287, setting_summary = 2131362286;

        public static int pb_download = 2131362203, tv_app_version = 2131362384;

        public static int splash_logo = 2131362306;

        public static int tv_header_title = 2131362391;
        public static int tv_subscription_days = 2131362398, btn_buy_subscription = 2131361901;

        public static int tv_dialog_super_title = 2131362386;
        public static int btn_dialog_exit_update = 2131361904, btn_dialog_update = 2131361907;

        public static int btn_dialog_logout = 2131361905;
        public static int btn_dialog_cancel = 2131361902;
        public static int btn_dialog_exit = 2131361903;

        public static int img_poster_grid = 2131362061, tv_vip_badge_grid = 2131362407, tv_age_rating_slider = 2131362383, tv_vip_badge_slider = 2131362408, img_poster_slider = 2131362062;

        public static int hostTextView = 2131362049;

        public static int tv_tag_subtitle = 2131362401;

        public static int ad_banner_dashboard_placeholder = 2131361861;
        public static int backgroundTouchView = 2131361888;
        public static int banner_error_container = 2131361889;
        public static int bottomImage = 2131361898;
        public static int featured_categories = 2131362000;
        public static int featured_game_card = 2131362001;
        public static int featured_icon = 2131362002;
        public static int featured_title = 2131362004;
        public static int finish_button = 2131362009;
        public static int helpButton = 2131362044;
        public static int img_avatar = 2131362057;
        public static int img_thumbnail = 2131362063;
        public static int item_dashboard_icon = 2131362071;
        public static int item_dashboard_text = 2131362072;
        public static int ll_progress_container = 2131362087;
        public static int manuallyAddPc = 2131362103;
        public static int next_step_button = 2131362175;
        public static int performanceOverlay = 2131362207;
        public static int setting_action_button = 2131362283;
        public static int setting_category_title = 2131362284;
        public static int setting_checkbox = 2131362285;
        public static int slider_image_view = 2131362297;
        public static int statusText = 2131362323;
        public static int statusTextView = 2131362324;
        public static int stream_settings_container = 2131362326;
        public static int surfaceView = 2131362331;
        public static int tv_loading_status = 2131362393;
        public static int tv_progress_percent = 2131362395;
        public static int tv_tag_dubbing = 2131362399;
        public static int tv_username = 2131362406;
        public static int upload_progress = 2131362414;
        public static int video_play_button = 2131362423;
    }

    public static abstract class layout {
        public static int activity_add_computer_manually = 2131558428;
        public static int activity_app_view = 2131558430;
        public static int app_grid_view = 2131558440;
        public static int app_grid_view_small = 2131558441;
        public static int item_game_thumbnail = 2131558475;

        public static int activity_pc_view = 2131558435;

        public static int dialog_no_internet = 2131558462;

        public static int activity_splash_new = 2131558436;
        public static int dialog_force_update = 2131558460;

        public static int item_setting_toggle = 2131558480;
        public static int item_setting_category = 2131558478;
        public static int item_setting_selection = 2131558479;

        public static int dialog_loading_animation = 2131558461;
        public static int activity_game_details = 2131558433;
        public static int activity_stream_settings = 2131558437;
        public static int list_item_dashboard = 2131558481;

        public static int activity_game = 2131558432;

        public static int activity_all_games = 2131558429;
        public static int activity_home_phone_login = 2131558434;
        public static int app_grid_item = 2131558438;
        public static int app_grid_item_small = 2131558439;
        public static int dashboard_activity = 2131558443;
        public static int dialog_confirm_logout = 2131558459;
        public static int fragment_register_step1 = 2131558464;
        public static int fragment_register_step2 = 2131558465;
        public static int fragment_register_step3 = 2131558466;
        public static int fragment_register_step4 = 2131558467;
        public static int fragment_register_step5 = 2131558468;
        public static int fragment_register_step6 = 2131558469;
        public static int item_game_grid = 2131558472;
        public static int item_game_slider = 2131558474;
        public static int item_main_slider = 2131558477;
        public static int pc_grid_item = 2131558539;
        public static int pc_grid_view = 2131558540;
    }

    public static abstract class drawable {
        public static int coins_icon = 2131230892;
        public static int ic_pc_offline = 2131230933;
        public static int ic_computer = 2131230912;
        public static int ic_lock = 2131230921;

        public static int ic_play = 2131230935;

        public static int no_app_image = 2131231003;

        public static int q_icon = 2131231030;
        public static int support_icon = 2131231036;
        public static int profile = 2131231028;

        public static int ic_media_pause = 2131230926;
        public static int ic_media_play = 2131230927;
        public static int bg_promo_blue_dark = 2131230866;
        public static int help_icon = 2131230900;
        public static int photo002 = 2131231021;

        public static int ic_settings = 2131230937;

        public static int ic_channel = 2131230908;
    }

    public static abstract class string {
        public static int title_unlock_fps = 2131820973;

        public static int title_enable_perf_overlay = 2131820953;
        public static int summary_enable_perf_overlay = 2131820901;

        public static int applist_menu_resume = 2131820599;

        public static int message_decoding_error = 2131820723;
        public static int message_decoding_reset = 2131820724;

        public static int title_show_guide_button = 2131820970;
        public static int summary_show_guide_button = 2131820916;

        public static int delete_pc_msg = 2131820649;

        public static int help = 2131820676;
        public static int help_loading_msg = 2131820678;
        public static int help_loading_title = 2131820679;

        public static int summary_disable_frame_drop = 2131820899;

        public static int app_version_text = 2131820590;

        public static int action_faq = 2131820572;
        public static int action_increase_balance = 2131820573;
        public static int action_logout = 2131820574;
        public static int action_support_chat = 2131820575;
        public static int activity_title_game_list = 2131820576;
        public static int addpc_enter_ip = 2131820577;
        public static int addpc_fail = 2131820579;
        public static int addpc_success = 2131820580;
        public static int addpc_unknown_host = 2131820581;
        public static int addpc_wrong_sitelocal = 2131820582;
        public static int analogscroll_left = 2131820583;
        public static int analogscroll_none = 2131820584;
        public static int analogscroll_right = 2131820585;
        public static int applist_connect_msg = 2131820592;
        public static int applist_menu_details = 2131820595;
        public static int applist_menu_hide_app = 2131820596;
        public static int applist_menu_quit = 2131820597;
        public static int applist_menu_quit_and_start = 2131820598;
        public static int applist_menu_scut = 2131820600;
        public static int applist_quit_app = 2131820602;
        public static int applist_quit_confirmation = 2131820603;
        public static int applist_quit_fail = 2131820604;
        public static int applist_quit_success = 2131820605;
        public static int applist_refresh_msg = 2131820608;
        public static int applist_refresh_title = 2131820609;
        public static int audioconf_51surround = 2131820610;
        public static int audioconf_71surround = 2131820611;
        public static int audioconf_stereo = 2131820612;
        public static int category_advanced_settings = 2131820621;
        public static int category_audio_settings = 2131820622;
        public static int category_basic_settings = 2131820623;
        public static int category_gamepad_settings = 2131820624;
        public static int category_host_settings = 2131820626;
        public static int category_input_settings = 2131820627;
        public static int category_on_screen_controls_settings = 2131820628;
        public static int category_ui_settings = 2131820629;
        public static int check_ports_msg = 2131820633;
        public static int conn_client_latency = 2131820636;
        public static int conn_client_latency_hw = 2131820637;
        public static int conn_error_msg = 2131820638;
        public static int conn_error_title = 2131820639;
        public static int conn_establishing_title = 2131820641;
        public static int conn_hardware_latency = 2131820642;
        public static int conn_metered = 2131820643;
        public static int conn_terminated_msg = 2131820645;
        public static int conn_terminated_title = 2131820646;
        public static int dialog_back = 2131820650;
        public static int dialog_confirm = 2131820651;
        public static int dialog_reset_osc_button = 2131820652;
        public static int dialog_text_reset_osc = 2131820653;
        public static int dialog_title_reset_osc = 2131820655;
        public static int early_termination_error = 2131820656;
        public static int error_404 = 2131820657;
        public static int error_code_prefix = 2131820659;
        public static int error_no_internet = 2131820662;
        public static int error_pc_offline = 2131820663;
        public static int error_unknown_host = 2131820664;
        public static int error_usb_prohibited = 2131820665;
        public static int fps_120 = 2131820670;
        public static int fps_30 = 2131820671;
        public static int fps_60 = 2131820672;
        public static int fps_90 = 2131820673;
        public static int fps_suffix_fps = 2131820674;
        public static int frame_conversion_error = 2131820675;
        public static int insufficient_funds = 2131820682;
        public static int lost_connection = 2131820685;
        public static int msg_add_pc = 2131820725;
        public static int nettest_text_blocked = 2131820790;
        public static int nettest_text_failure = 2131820791;
        public static int nettest_text_inconclusive = 2131820792;
        public static int nettest_text_success = 2131820793;
        public static int nettest_text_waiting = 2131820794;
        public static int nettest_title_done = 2131820795;
        public static int nettest_title_waiting = 2131820796;
        public static int no = 2131820797;
        public static int no_frame_received_error = 2131820798;
        public static int no_video_received_error = 2131820799;
        public static int pacing_balanced = 2131820801;
        public static int pacing_balanced_alt = 2131820802;
        public static int pacing_latency = 2131820803;
        public static int pacing_smoothness = 2131820804;
        public static int pair_already_in_progress = 2131820805;
        public static int pair_fail = 2131820806;
        public static int pair_incorrect_pin = 2131820807;
        public static int pair_pc_ingame = 2131820811;
        public static int pair_pc_offline = 2131820812;
        public static int pcview_menu_app_list = 2131820819;
        public static int pcview_menu_delete_pc = 2131820820;
        public static int pcview_menu_details = 2131820821;
        public static int pcview_menu_header_offline = 2131820823;
        public static int pcview_menu_header_online = 2131820824;
        public static int pcview_menu_header_unknown = 2131820825;
        public static int pcview_menu_pair_pc = 2131820826;
        public static int pcview_menu_send_wol = 2131820827;
        public static int pcview_menu_test_network = 2131820828;
        public static int pcview_menu_unpair = 2131820829;
        public static int perf_overlay_decoder = 2131820831;
        public static int perf_overlay_dectime = 2131820832;
        public static int perf_overlay_hostprocessinglatency = 2131820833;
        public static int perf_overlay_incomingfps = 2131820834;
        public static int perf_overlay_netdrops = 2131820835;
        public static int perf_overlay_netlatency = 2131820836;
        public static int perf_overlay_renderingfps = 2131820837;
        public static int perf_overlay_streamdetails = 2131820838;
        public static int poor_connection_msg = 2131820839;
        public static int resolution_1080p = 2131820842;
        public static int resolution_1440p = 2131820843;
        public static int resolution_360p = 2131820844;
        public static int resolution_480p = 2131820845;
        public static int resolution_4k = 2131820846;
        public static int resolution_720p = 2131820847;
        public static int resolution_prefix_native = 2131820848;
        public static int resolution_prefix_native_fullscreen = 2131820849;
        public static int resolution_prefix_native_landscape = 2131820850;
        public static int resolution_prefix_native_portrait = 2131820851;
        public static int scut_deleted_pc = 2131820853;
        public static int scut_invalid_app_id = 2131820854;
        public static int scut_invalid_uuid = 2131820855;
        public static int scut_not_paired = 2131820856;
        public static int scut_pc_not_found = 2131820857;
        public static int slow_connection_msg = 2131820867;
        public static int summary_analog_scrolling = 2131820873;
        public static int summary_audio_config_list = 2131820874;
        public static int summary_checkbox_absolute_mouse_mode = 2131820875;
        public static int summary_checkbox_disable_warnings = 2131820876;
        public static int summary_checkbox_enable_audiofx = 2131820877;
        public static int summary_checkbox_enable_pip = 2131820878;
        public static int summary_checkbox_enable_sops = 2131820880;
        public static int summary_checkbox_flip_face_buttons = 2131820881;
        public static int summary_checkbox_gamepad_motion_fallback = 2131820883;
        public static int summary_checkbox_gamepad_motion_sensors = 2131820884;
        public static int summary_checkbox_gamepad_touchpad_as_mouse = 2131820885;
        public static int summary_checkbox_host_audio = 2131820886;
        public static int summary_checkbox_mouse_emulation = 2131820887;
        public static int summary_checkbox_mouse_nav_buttons = 2131820888;
        public static int summary_checkbox_multi_controller = 2131820889;
        public static int summary_checkbox_reduce_refresh_rate = 2131820890;
        public static int summary_checkbox_show_onscreen_controls = 2131820891;
        public static int summary_checkbox_small_icon_mode = 2131820892;
        public static int summary_checkbox_touchscreen_trackpad = 2131820893;
        public static int summary_checkbox_usb_bind_all = 2131820894;
        public static int summary_checkbox_vibrate_fallback = 2131820895;
        public static int summary_checkbox_vibrate_osc = 2131820896;
        public static int summary_checkbox_xb1_driver = 2131820897;
        public static int summary_enable_hdr = 2131820900;
        public static int summary_enable_post_stream_toast = 2131820902;
        public static int summary_fps_list = 2131820903;
        public static int summary_frame_pacing = 2131820904;
        public static int summary_full_range = 2131820905;
        public static int summary_language_list = 2131820906;
        public static int summary_only_l3r3 = 2131820907;
        public static int summary_osc_opacity = 2131820908;
        public static int summary_reset_osc = 2131820910;
        public static int summary_resolution_list = 2131820911;
        public static int summary_seekbar_bitrate = 2131820912;
        public static int summary_seekbar_deadzone = 2131820913;
        public static int summary_seekbar_vibrate_fallback_strength = 2131820914;
        public static int summary_unlock_fps = 2131820918;
        public static int summary_video_format = 2131820919;
        public static int text_native_res_dialog = 2131820920;
        public static int title_add_pc = 2131820921;
        public static int title_analog_scrolling = 2131820922;
        public static int title_audio_config_list = 2131820923;
        public static int title_checkbox_absolute_mouse_mode = 2131820924;
        public static int title_checkbox_disable_warnings = 2131820925;
        public static int title_checkbox_enable_audiofx = 2131820926;
        public static int title_checkbox_enable_pip = 2131820927;
        public static int title_checkbox_enable_sops = 2131820929;
        public static int title_checkbox_flip_face_buttons = 2131820930;
        public static int title_checkbox_gamepad_motion_fallback = 2131820932;
        public static int title_checkbox_gamepad_motion_sensors = 2131820933;
        public static int title_checkbox_gamepad_touchpad_as_mouse = 2131820934;
        public static int title_checkbox_host_audio = 2131820935;
        public static int title_checkbox_mouse_emulation = 2131820936;
        public static int title_checkbox_mouse_nav_buttons = 2131820937;
        public static int title_checkbox_multi_controller = 2131820938;
        public static int title_checkbox_reduce_refresh_rate = 2131820939;
        public static int title_checkbox_show_onscreen_controls = 2131820940;
        public static int title_checkbox_small_icon_mode = 2131820941;
        public static int title_checkbox_stretch_video = 2131820942;
        public static int title_checkbox_touchscreen_trackpad = 2131820943;
        public static int title_checkbox_usb_bind_all = 2131820944;
        public static int title_checkbox_vibrate_fallback = 2131820945;
        public static int title_checkbox_vibrate_osc = 2131820946;
        public static int title_checkbox_xb1_driver = 2131820947;
        public static int title_decoding_error = 2131820948;
        public static int title_decoding_reset = 2131820949;
        public static int title_details = 2131820950;
        public static int title_disable_frame_drop = 2131820951;
        public static int title_enable_hdr = 2131820952;
        public static int title_enable_post_stream_toast = 2131820954;
        public static int title_fps_list = 2131820955;
        public static int title_frame_pacing = 2131820956;
        public static int title_full_range = 2131820957;
        public static int title_language_list = 2131820958;
        public static int title_native_fps_dialog = 2131820959;
        public static int title_native_res_dialog = 2131820960;
        public static int title_only_l3r3 = 2131820961;
        public static int title_osc_opacity = 2131820962;
        public static int title_reset_osc = 2131820964;
        public static int title_resolution_list = 2131820965;
        public static int title_seekbar_bitrate = 2131820966;
        public static int title_seekbar_deadzone = 2131820967;
        public static int title_seekbar_vibrate_fallback_strength = 2131820968;
        public static int title_video_format = 2131820974;
        public static int toast_controller_type_changed = 2131820975;
        public static int toast_reset_osc_success = 2131820976;
        public static int unable_to_pin_shortcut = 2131820977;
        public static int unpair_error = 2131820978;
        public static int unpair_fail = 2131820979;
        public static int unpair_success = 2131820980;
        public static int unpairing = 2131820981;
        public static int video_decoder_init_failed = 2131820984;
        public static int videoformat_auto = 2131820985;
        public static int videoformat_av1always = 2131820986;
        public static int videoformat_h264always = 2131820987;
        public static int videoformat_hevcalways = 2131820988;
        public static int wallet_deduction_failed = 2131820990;
        public static int wol_fail = 2131820991;
        public static int wol_waking_msg = 2131820994;
        public static int yes = 2131820996;
    }

    public static abstract class style {
        public static int AppDialogTheme_NewDesign = 2131886101;
    }
}
