package com.teltario.loguploader;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int Apps_n_color = 2131034114;
        public static final int Apps_p_color = 2131034115;
        public static final int Bluetooth_n_color = 2131034130;
        public static final int Bluetooth_p_color = 2131034131;
        public static final int Camera_n_color = 2131034128;
        public static final int Camera_p_color = 2131034129;
        public static final int GPS_n_color = 2131034120;
        public static final int GPS_p_color = 2131034121;
        public static final int Network_n_color = 2131034122;
        public static final int Network_p_color = 2131034123;
        public static final int Others_n_color = 2131034124;
        public static final int Others_p_color = 2131034125;
        public static final int Phone_n_color = 2131034126;
        public static final int Phone_p_color = 2131034127;
        public static final int Power_n_color = 2131034118;
        public static final int Power_p_color = 2131034119;
        public static final int System_n_color = 2131034116;
        public static final int System_p_color = 2131034117;
        public static final int theme_color = 2131034112;
        public static final int window_background_color = 2131034113;
    }
    public static final class dimen {
        public static final int action_bar_title_text_size = 2131099648;
        public static final int text_list_view_size = 2131099652;
        public static final int text_size_category_gridview = 2131099653;
        public static final int text_size_large = 2131099651;
        public static final int text_size_normal = 2131099649;
        public static final int text_size_small = 2131099650;
    }
    public static final class drawable {
        public static final int app = 2130837504;
        public static final int attact = 2130837505;
        public static final int big_frame = 2130837506;
        public static final int big_frame_highlight = 2130837507;
        public static final int blue_frame = 2130837508;
        public static final int bluetooth = 2130837509;
        public static final int camera = 2130837510;
        public static final int delete = 2130837511;
        public static final int delete_pressed = 2130837512;
        public static final int gps = 2130837513;
        public static final int imagebutton_state_change = 2130837514;
        public static final int launcher = 2130837515;
        public static final int line = 2130837516;
        public static final int line_highlight = 2130837517;
        public static final int linear_border = 2130837518;
        public static final int log_icon = 2130837519;
        public static final int network = 2130837520;
        public static final int notice_icon = 2130837521;
        public static final int others = 2130837522;
        public static final int phone = 2130837523;
        public static final int power = 2130837524;
        public static final int rounded_edittext = 2130837525;
        public static final int scrollbar_style = 2130837526;
        public static final int shadow = 2130837527;
        public static final int system = 2130837528;
    }
    public static final class id {
        public static final int attachment = 2131361798;
        public static final int button_add_pictures = 2131361810;
        public static final int cancel_button = 2131361807;
        public static final int cell_pic = 2131361814;
        public static final int delete_pic_button = 2131361815;
        public static final int description_pic = 2131361801;
        public static final int edit_reporter = 2131361804;
        public static final int gridView_add_pictures = 2131361812;
        public static final int gridview_pic = 2131361803;
        public static final int gridviewsample = 2131361819;
        public static final int image = 2131361817;
        public static final int issuetype = 2131361792;
        public static final int line = 2131361799;
        public static final int linear_parent = 2131361795;
        public static final int listview = 2131361822;
        public static final int log_content = 2131361821;
        public static final int log_scroll = 2131361820;
        public static final int menu_settings = 2131361824;
        public static final int other_field = 2131361802;
        public static final int pleasechoosepictitle = 2131361809;
        public static final int reason_title_second_edittext = 2131361797;
        public static final int reasonpicker = 2131361793;
        public static final int row_item = 2131361823;
        public static final int scrollview = 2131361800;
        public static final int send_button = 2131361808;
        public static final int shadow = 2131361813;
        public static final int skip = 2131361816;
        public static final int subject_parent = 2131361796;
        public static final int tableLayout = 2131361805;
        public static final int tableRow1 = 2131361806;
        public static final int text = 2131361818;
        public static final int textView_current_added_pictures = 2131361811;
        public static final int text_reporter = 2131361794;
    }
    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int add_pictures = 2130903041;
        public static final int customize_cell = 2130903042;
        public static final int dialog_checkbox = 2130903043;
        public static final int grid_item = 2130903044;
        public static final int gridview_sample = 2130903045;
        public static final int listview_text = 2130903046;
        public static final int log = 2130903047;
        public static final int reason_listview = 2130903048;
        public static final int row = 2130903049;
        public static final int select_dialog_checked = 2130903050;
        public static final int tab_host = 2130903051;
    }
    public static final class menu {
        public static final int main_menu = 2131296256;
    }
    public static final class string {
        public static final int Category_APP_Issue = 2131165225;
        public static final int Category_Camera = 2131165223;
        public static final int Category_GPS = 2131165222;
        public static final int Category_Internet_Issue = 2131165218;
        public static final int Category_Phone_Issue = 2131165224;
        public static final int Category_Suggestion_and_others_Issue = 2131165226;
        public static final int Category_System_Issue = 2131165220;
        public static final int Category_Type = 2131165217;
        public static final int Category_bluetooth = 2131165221;
        public static final int Category_power_battery = 2131165219;
        public static final int app_name = 2131165184;
        public static final int asdf_alert = 2131165247;
        public static final int asdf_alert_content = 2131165248;
        public static final int asdf_no = 2131165250;
        public static final int asdf_yes = 2131165249;
        public static final int button_add_pictures = 2131165251;
        public static final int cancel = 2131165256;
        public static final int cancel_button = 2131165229;
        public static final int choose_reason = 2131165215;
        public static final int click_button_add_pictures = 2131165252;
        public static final int comment_title = 2131165233;
        public static final int delete = 2131165255;
        public static final int delete_question = 2131165254;
        public static final int do_not_choose_reason = 2131165216;
        public static final int download_ticker = 2131165246;
        public static final int enduser_allow_feedback = 2131165270;
        public static final int enduser_dismiss = 2131165269;
        public static final int enduser_do_not_show_again = 2131165271;
        public static final int enduser_message = 2131165273;
        public static final int enduser_title = 2131165272;
        public static final int error_comment_empty_message = 2131165243;
        public static final int error_comment_empty_title = 2131165242;
        public static final int error_do_not_choose_reason_message = 2131165245;
        public static final int error_do_not_choose_reason_title = 2131165244;
        public static final int error_network_dialog_message = 2131165241;
        public static final int error_network_dialog_title = 2131165240;
        public static final int issuetype = 2131165232;
        public static final int manual_packlogs_fail = 2131165266;
        public static final int manual_packlogs_fail_description = 2131165267;
        public static final int manual_processing = 2131165264;
        public static final int manual_processing_description = 2131165265;
        public static final int manual_upload_fail = 2131165261;
        public static final int manual_upload_fail_description = 2131165262;
        public static final int manual_upload_success = 2131165260;
        public static final int manual_upload_success_description = 2131165263;
        public static final int menu_settings = 2131165186;
        public static final int pack_start_toast = 2131165268;
        public static final int processing_button = 2131165230;
        public static final int progress_dialog_content = 2131165259;
        public static final int reason_GPS_cannot_work = 2131165201;
        public static final int reason_GPS_inaccurate = 2131165200;
        public static final int reason_accessary = 2131165213;
        public static final int reason_battery_draining_quickly = 2131165191;
        public static final int reason_camera_does_not_work = 2131165203;
        public static final int reason_cannot_switch_rear = 2131165204;
        public static final int reason_device_overheat = 2131165192;
        public static final int reason_download_app = 2131165212;
        public static final int reason_drop_call = 2131165209;
        public static final int reason_fail_to_connect_bluetooth = 2131165198;
        public static final int reason_flash_not_working = 2131165205;
        public static final int reason_no_signal = 2131165208;
        public static final int reason_other_GPS_issue = 2131165202;
        public static final int reason_other_bluetooth_issue = 2131165199;
        public static final int reason_other_camera_issue = 2131165207;
        public static final int reason_other_network_issue = 2131165190;
        public static final int reason_other_power_issue = 2131165193;
        public static final int reason_other_system_issue = 2131165197;
        public static final int reason_photos_out_of_focus = 2131165206;
        public static final int reason_poor_audio_quality = 2131165210;
        public static final int reason_suggestions = 2131165214;
        public static final int reason_system_auto_reboot = 2131165194;
        public static final int reason_system_not_responding = 2131165196;
        public static final int reason_title_second = 2131165227;
        public static final int reason_touch_panel_fail = 2131165195;
        public static final int reason_weak_mobile_data_connection = 2131165189;
        public static final int reason_weak_wifi_connection = 2131165188;
        public static final int reason_zenui = 2131165211;
        public static final int reporter = 2131165231;
        public static final int service_name = 2131165185;
        public static final int string_add_screenshot_pref_summary = 2131165258;
        public static final int string_add_screenshot_pref_title = 2131165257;
        public static final int string_setting_pref_filter3rdapp_summaryoff = 2131165239;
        public static final int string_setting_pref_filter3rdapp_summaryon = 2131165238;
        public static final int string_setting_pref_filter3rdapp_title = 2131165237;
        public static final int string_setting_pref_wifionly_summaryoff = 2131165236;
        public static final int string_setting_pref_wifionly_summaryon = 2131165235;
        public static final int string_setting_pref_wifionly_title = 2131165234;
        public static final int text_current_added_pictures = 2131165253;
        public static final int title_activity_main = 2131165187;
        public static final int upload_button = 2131165228;
    }
    public static final class style {
        public static final int AppTheme = 2131230720;
        public static final int UpWithTitleActionBarStyle = 2131230722;
        public static final int UpWithTitleActionBarTitleTextStyle = 2131230723;
        public static final int UpWithTitleTheme = 2131230721;
    }
    public static final class xml {
        public static final int setting_pref = 2130968576;
    }
}
