package com.amazon.connectivitycontroller;

public final class R {

    public static final class xml {
        public static final int timezones = 0x7f030000;
    }

    public static final class string {

        public static final int accessibility_display_daltonizer_preference_subtitle = 0x7f050112;
        public static final int accessibility_display_daltonizer_preference_title = 0x7f050111;

        public static final int accessibility_no_wifi = 0x7f05004d;
        public static final int accessibility_wifi_off = 0x7f05004c;
        public static final int accessibility_wifi_one_bar = 0x7f05004e;
        public static final int accessibility_wifi_signal_full = 0x7f050051;
        public static final int accessibility_wifi_three_bars = 0x7f050050;
        public static final int accessibility_wifi_two_bars = 0x7f05004f;

        public static final int adb_warning_title = 0x7f0500ae;
        public static final int adb_warning_message = 0x7f0500af;
        public static final int adb_keys_warning_message = 0x7f0500b0;

        public static final int allow_mock_location = 0x7f0500aa;
        public static final int allow_mock_location_summary = 0x7f0500ab;

        public static final int animator_duration_scale_title = 0x7f0500e6;

        public static final int apn_settings_not_available = 0x7f050086;

        public static final int app_process_limit_title = 0x7f0500eb;

        public static final int available_via_passpoint = 0x7f05001d;

        public static final int avrcp_intent = 0x7f050000;
        public static final int avrcp_package = 0x7f050001;
        public static final int avrcp_receiver = 0x7f050002;

        public static final int battery_info_status_charging = 0x7f050122;
        public static final int battery_info_status_charging_ac = 0x7f050123;
        public static final int battery_info_status_charging_ac_short = 0x7f050124;
        public static final int battery_info_status_charging_usb = 0x7f050125;
        public static final int battery_info_status_charging_usb_short = 0x7f050126;
        public static final int battery_info_status_charging_wireless = 0x7f050127;
        public static final int battery_info_status_charging_wireless_short = 0x7f050128;
        public static final int battery_info_status_discharging = 0x7f050129;
        public static final int battery_info_status_full = 0x7f05012b;
        public static final int battery_info_status_not_charging = 0x7f05012a;
        public static final int battery_info_status_unknown = 0x7f050121;

        public static final int bluetooth_a2dp_profile_summary_connected = 0x7f050034;
        public static final int bluetooth_a2dp_profile_summary_use_for = 0x7f050040;
        public static final int bluetooth_connected = 0x7f050024;
        public static final int bluetooth_connected_no_a2dp = 0x7f050027;
        public static final int bluetooth_connected_no_headset = 0x7f050026;
        public static final int bluetooth_connected_no_headset_no_a2dp = 0x7f050029;
        public static final int bluetooth_connected_no_map = 0x7f050028;
        public static final int bluetooth_connecting = 0x7f050023;
        public static final int bluetooth_disable_absolute_volume = 0x7f05009d;
        public static final int bluetooth_disable_absolute_volume_summary = 0x7f0500b5;
        public static final int bluetooth_disconnected = 0x7f050021;
        public static final int bluetooth_disconnecting = 0x7f050022;
        public static final int bluetooth_headset_profile_summary_connected = 0x7f050035;
        public static final int bluetooth_headset_profile_summary_use_for = 0x7f050041;
        public static final int bluetooth_hid_profile_summary_connected = 0x7f05003a;
        public static final int bluetooth_hid_profile_summary_use_for = 0x7f050043;
        public static final int bluetooth_map_profile_summary_connected = 0x7f050037;
        public static final int bluetooth_map_profile_summary_use_for = 0x7f05003e;
        public static final int bluetooth_opp_profile_summary_connected = 0x7f050036;
        public static final int bluetooth_opp_profile_summary_not_connected = 0x7f050039;
        public static final int bluetooth_opp_profile_summary_use_for = 0x7f050042;
        public static final int bluetooth_pairing = 0x7f050025;
        public static final int bluetooth_pairing_accept = 0x7f050044;
        public static final int bluetooth_pairing_accept_all_caps = 0x7f050045;
        public static final int bluetooth_pairing_decline = 0x7f050046;
        public static final int bluetooth_pairing_device_down_error_message = 0x7f05004a;
        public static final int bluetooth_pairing_error_message = 0x7f050048;
        public static final int bluetooth_pairing_pin_error_message = 0x7f050049;
        public static final int bluetooth_pairing_rejected_error_message = 0x7f05004b;
        public static final int bluetooth_pairing_will_share_phonebook = 0x7f050047;
        public static final int bluetooth_pan_nap_profile_summary_connected = 0x7f05003c;
        public static final int bluetooth_pan_profile_summary_use_for = 0x7f05003d;
        public static final int bluetooth_pan_user_profile_summary_connected = 0x7f05003b;
        public static final int bluetooth_profile_a2dp = 0x7f05002a;
        public static final int bluetooth_profile_headset = 0x7f05002b;
        public static final int bluetooth_profile_hid = 0x7f05002d;
        public static final int bluetooth_profile_map = 0x7f050032;
        public static final int bluetooth_profile_opp = 0x7f05002c;
        public static final int bluetooth_profile_pan = 0x7f05002e;
        public static final int bluetooth_profile_pan_nap = 0x7f050031;
        public static final int bluetooth_profile_pbap = 0x7f05002f;
        public static final int bluetooth_profile_pbap_summary = 0x7f050030;
        public static final int bluetooth_profile_sap = 0x7f050033;
        public static final int bluetooth_sap_profile_summary_connected = 0x7f050038;
        public static final int bluetooth_sap_profile_summary_use_for = 0x7f05003f;

        public static final int bt_hci_snoop_log = 0x7f05008e;
        public static final int bt_hci_snoop_log_summary = 0x7f05008f;

        public static final int bugreport_in_power = 0x7f05008a;
        public static final int bugreport_in_power_summary = 0x7f05008b;

        public static final int button_convert_fbe = 0x7f050109;

        public static final int category_personal = 0x7f05007d;
        public static final int category_work = 0x7f05007e;

        public static final int certinstaller_package = 0x7f05001f;
        public static final int charge_length_format = 0x7f050130;

        public static final int choose_profile = 0x7f05007c;
        public static final int clear_adb_keys = 0x7f050089;

        public static final int confirm_enable_oem_unlock_text = 0x7f050093;
        public static final int confirm_enable_oem_unlock_title = 0x7f050092;
        public static final int connected_via_passpoint = 0x7f05001c;
        public static final int connected_via_wfa = 0x7f05001b;
        public static final int content_description_menu_button = 0x7f050142;

        public static final int convert_to_fbe_warning = 0x7f050108;
        public static final int convert_to_file_encryption = 0x7f050104;
        public static final int convert_to_file_encryption_done = 0x7f050106;
        public static final int convert_to_file_encryption_enabled = 0x7f050105;

        public static final int daltonizer_mode_deuteranomaly = 0x7f05010e;
        public static final int daltonizer_mode_disabled = 0x7f05010c;
        public static final int daltonizer_mode_monochromacy = 0x7f05010d;
        public static final int daltonizer_mode_protanomaly = 0x7f05010f;
        public static final int daltonizer_mode_tritanomaly = 0x7f050110;
        public static final int daltonizer_type_overridden = 0x7f050113;

        public static final int data_usage_uninstalled_apps = 0x7f050053;
        public static final int data_usage_uninstalled_apps_users = 0x7f050054;

        public static final int debug_app = 0x7f0500bb;
        public static final int debug_app_not_set = 0x7f0500bc;
        public static final int debug_app_set = 0x7f0500bd;
        public static final int debug_applications_category = 0x7f0500e8;
        public static final int debug_debugging_category = 0x7f0500ba;
        public static final int debug_drawing_category = 0x7f0500c3;
        public static final int debug_hw_drawing_category = 0x7f0500c4;
        public static final int debug_hw_overdraw = 0x7f0500d3;
        public static final int debug_input_category = 0x7f0500c2;
        public static final int debug_layout = 0x7f0500da;
        public static final int debug_layout_summary = 0x7f0500db;
        public static final int debug_monitoring_category = 0x7f0500c6;
        public static final int debug_networking_category = 0x7f050097;
        public static final int debug_view_attributes = 0x7f0500ac;

        public static final int dev_logpersist_clear_warning_message = 0x7f0500a5;
        public static final int dev_logpersist_clear_warning_title = 0x7f0500a4;

        public static final int dev_settings_warning_message = 0x7f0500b2;
        public static final int dev_settings_warning_title = 0x7f0500b1;

        public static final int development_settings_enable = 0x7f050081;
        public static final int development_settings_not_available = 0x7f050083;
        public static final int development_settings_summary = 0x7f050082;
        public static final int development_settings_title = 0x7f050080;

        public static final int disable_overlays = 0x7f0500d4;
        public static final int disable_overlays_summary = 0x7f0500d5;

        public static final int disabled_by_admin = 0x7f05012e;
        public static final int disabled_by_admin_summary_text = 0x7f05012c;

        public static final int enable_adb = 0x7f050087;
        public static final int enable_adb_summary = 0x7f050088;

        public static final int enable_freeform_support = 0x7f0500f2;
        public static final int enable_freeform_support_summary = 0x7f0500f3;

        public static final int enable_opengl_traces_title = 0x7f0500d7;

        public static final int enable_terminal_summary = 0x7f0500b7;
        public static final int enable_terminal_title = 0x7f0500b6;

        public static final int enable_webview_multiprocess = 0x7f0500ff;
        public static final int enable_webview_multiprocess_desc = 0x7f050100;

        public static final int enabled_by_admin = 0x7f05012d;

        public static final int force_allow_on_external = 0x7f0500ee;
        public static final int force_allow_on_external_summary = 0x7f0500ef;

        public static final int force_hw_ui = 0x7f0500de;
        public static final int force_hw_ui_summary = 0x7f0500df;

        public static final int force_msaa = 0x7f0500e0;
        public static final int force_msaa_summary = 0x7f0500e1;

        public static final int force_resizable_activities = 0x7f0500f0;
        public static final int force_resizable_activities_summary = 0x7f0500f1;

        public static final int force_rtl_layout_all_locales = 0x7f0500dc;
        public static final int force_rtl_layout_all_locales_summary = 0x7f0500dd;

        public static final int hdcp_checking_dialog_title = 0x7f0500b9;
        public static final int hdcp_checking_title = 0x7f0500b8;

        public static final int help_feedback_label = 0x7f050141;

        public static final int home = 0x7f05012f;

        public static final int immediately_destroy_activities = 0x7f0500e9;
        public static final int immediately_destroy_activities_summary = 0x7f0500ea;

        public static final int inactive_app_active_summary = 0x7f0500fc;
        public static final int inactive_app_inactive_summary = 0x7f0500fb;
        public static final int inactive_apps_title = 0x7f0500fa;

        public static final int keep_screen_on = 0x7f05008c;
        public static final int keep_screen_on_summary = 0x7f05008d;

        public static final int launch_defaults_none = 0x7f05005f;
        public static final int launch_defaults_some = 0x7f05005e;

        public static final int local_backup_password_summary_change = 0x7f0500f6;
        public static final int local_backup_password_summary_none = 0x7f0500f5;
        public static final int local_backup_password_title = 0x7f0500f4;
        public static final int local_backup_password_toast_confirmation_mismatch = 0x7f0500f8;
        public static final int local_backup_password_toast_success = 0x7f0500f7;
        public static final int local_backup_password_toast_validation_failure = 0x7f0500f9;

        public static final int managed_user_title = 0x7f05005a;

        public static final int media_category = 0x7f0500c5;

        public static final int mobile_data_always_on = 0x7f05009c;
        public static final int mobile_data_always_on_summary = 0x7f0500ad;

        public static final int mock_location_app = 0x7f050094;
        public static final int mock_location_app_not_set = 0x7f050095;
        public static final int mock_location_app_set = 0x7f050096;

        public static final int no_application = 0x7f0500bf;

        public static final int oem_preferred_feedback_reporter = 0x7f05007f;
        public static final int oem_unlock_enable = 0x7f050090;
        public static final int oem_unlock_enable_summary = 0x7f050091;

        public static final int overlay_display_devices_title = 0x7f0500e7;

        public static final int picture_color_mode = 0x7f05010a;
        public static final int picture_color_mode_desc = 0x7f05010b;

        public static final int pointer_location = 0x7f0500c9;
        public static final int pointer_location_summary = 0x7f0500ca;

        public static final int power_charging = 0x7f050118;
        public static final int power_charging_duration = 0x7f050119;
        public static final int power_charging_duration_ac = 0x7f05011b;
        public static final int power_charging_duration_ac_short = 0x7f05011c;
        public static final int power_charging_duration_short = 0x7f05011a;
        public static final int power_charging_duration_usb = 0x7f05011d;
        public static final int power_charging_duration_usb_short = 0x7f05011e;
        public static final int power_charging_duration_wireless = 0x7f05011f;
        public static final int power_charging_duration_wireless_short = 0x7f050120;
        public static final int power_discharging_duration = 0x7f050116;
        public static final int power_discharging_duration_short = 0x7f050117;
        public static final int power_remaining_duration_only = 0x7f050114;
        public static final int power_remaining_duration_only_short = 0x7f050115;

        public static final int process_kernel_label = 0x7f050052;

        public static final int proxy_exclusionlist_hint = 0x7f050139;
        public static final int proxy_hostname_hint = 0x7f05013a;
        public static final int proxy_port_hint = 0x7f050137;
        public static final int proxy_url_hint = 0x7f050138;

        public static final int remaining_length_format = 0x7f050131;
        public static final int retail_demo_reset_message = 0x7f050143;
        public static final int retail_demo_reset_next = 0x7f050144;
        public static final int retail_demo_reset_title = 0x7f050145;
        public static final int running_process_item_user_label = 0x7f05005d;
        public static final int runningservices_settings_summary = 0x7f0500fe;
        public static final int runningservices_settings_title = 0x7f0500fd;

        public static final int saved_network = 0x7f05001a;
        public static final int screen_zoom_summary_custom = 0x7f050140;
        public static final int screen_zoom_summary_default = 0x7f05013c;
        public static final int screen_zoom_summary_extremely_large = 0x7f05013f;
        public static final int screen_zoom_summary_large = 0x7f05013d;
        public static final int screen_zoom_summary_small = 0x7f05013b;
        public static final int screen_zoom_summary_very_large = 0x7f05013e;
        public static final int select_application = 0x7f0500be;
        public static final int select_logd_size_dialog_title = 0x7f0500a3;
        public static final int select_logd_size_title = 0x7f0500a2;
        public static final int select_logpersist_dialog_title = 0x7f0500a7;
        public static final int select_logpersist_title = 0x7f0500a6;
        public static final int select_usb_configuration_dialog_title = 0x7f0500a9;
        public static final int select_usb_configuration_title = 0x7f0500a8;
        public static final int select_webview_provider_dialog_title = 0x7f050102;
        public static final int select_webview_provider_title = 0x7f050101;
        public static final int select_webview_provider_toast_text = 0x7f050103;

        public static final int settings_package = 0x7f05001e;

        public static final int show_all_anrs = 0x7f0500ec;
        public static final int show_all_anrs_summary = 0x7f0500ed;

        public static final int show_hw_layers_updates = 0x7f0500d1;
        public static final int show_hw_layers_updates_summary = 0x7f0500d2;

        public static final int show_hw_screen_updates = 0x7f0500cf;
        public static final int show_hw_screen_updates_summary = 0x7f0500d0;

        public static final int show_non_rect_clip = 0x7f0500e2;

        public static final int show_screen_updates = 0x7f0500cd;
        public static final int show_screen_updates_summary = 0x7f0500ce;

        public static final int show_touches = 0x7f0500cb;
        public static final int show_touches_summary = 0x7f0500cc;

        public static final int simulate_color_space = 0x7f0500d6;

        public static final int strict_mode = 0x7f0500c7;
        public static final int strict_mode_summary = 0x7f0500c8;

        public static final int tether_settings_title_all = 0x7f050059;
        public static final int tether_settings_title_bluetooth = 0x7f050057;
        public static final int tether_settings_title_usb = 0x7f050055;
        public static final int tether_settings_title_usb_bluetooth = 0x7f050058;
        public static final int tether_settings_title_wifi = 0x7f050056;
        public static final int tethering_settings_not_available = 0x7f050085;

        public static final int title_convert_fbe = 0x7f050107;

        public static final int track_frame_time = 0x7f0500e3;

        public static final int transition_animation_scale_title = 0x7f0500e5;

        public static final int tts_default_lang_summary = 0x7f050069;
        public static final int tts_default_lang_title = 0x7f050066;
        public static final int tts_default_pitch_summary = 0x7f050065;
        public static final int tts_default_pitch_title = 0x7f050064;
        public static final int tts_default_rate_summary = 0x7f050063;
        public static final int tts_default_rate_title = 0x7f050062;
        public static final int tts_default_sample_string = 0x7f050070;
        public static final int tts_engine_network_required = 0x7f05006f;
        public static final int tts_engine_preference_section_title = 0x7f050078;
        public static final int tts_engine_security_warning = 0x7f05006e;
        public static final int tts_engine_settings_button = 0x7f050077;
        public static final int tts_engine_settings_title = 0x7f050076;
        public static final int tts_general_section_title = 0x7f050079;
        public static final int tts_install_data_summary = 0x7f05006d;
        public static final int tts_install_data_title = 0x7f05006c;
        public static final int tts_lang_not_selected = 0x7f050068;
        public static final int tts_lang_use_system = 0x7f050067;
        public static final int tts_play_example_summary = 0x7f05006b;
        public static final int tts_play_example_title = 0x7f05006a;
        public static final int tts_reset_speech_pitch_summary = 0x7f05007b;
        public static final int tts_reset_speech_pitch_title = 0x7f05007a;
        public static final int tts_settings = 0x7f050060;
        public static final int tts_settings_title = 0x7f050061;
        public static final int tts_status_checking = 0x7f050075;
        public static final int tts_status_not_supported = 0x7f050074;
        public static final int tts_status_ok = 0x7f050072;
        public static final int tts_status_requires_network = 0x7f050073;
        public static final int tts_status_title = 0x7f050071;

        public static final int unknown = 0x7f05005c;
        public static final int usb_audio_disable_routing = 0x7f0500d8;
        public static final int usb_audio_disable_routing_summary = 0x7f0500d9;
        public static final int user_guest = 0x7f05005b;

        public static final int verify_apps_over_usb_summary = 0x7f0500b4;
        public static final int verify_apps_over_usb_title = 0x7f0500b3;

        public static final int vpn_settings_not_available = 0x7f050084;

        public static final int wait_for_debugger = 0x7f0500c0;
        public static final int wait_for_debugger_summary = 0x7f0500c1;

        public static final int wifi_aggressive_handover = 0x7f05009a;
        public static final int wifi_aggressive_handover_summary = 0x7f0500a0;

        public static final int wifi_allow_scan_with_traffic = 0x7f05009b;
        public static final int wifi_allow_scan_with_traffic_summary = 0x7f0500a1;

        public static final int wifi_connected_no_internet = 0x7f050020;

        public static final int wifi_disabled_generic = 0x7f050013;
        public static final int wifi_disabled_network_failure = 0x7f050014;
        public static final int wifi_disabled_password_failure = 0x7f050016;
        public static final int wifi_disabled_wifi_failure = 0x7f050015;

        public static final int wifi_display_certification = 0x7f050098;
        public static final int wifi_display_certification_summary = 0x7f05009e;

        public static final int wifi_dns1_hint = 0x7f050133;

        public static final int wifi_dns2_hint = 0x7f050134;

        public static final int wifi_fail_to_scan = 0x7f050003;

        public static final int wifi_gateway_hint = 0x7f050135;

        public static final int wifi_ip_address_hint = 0x7f050132;

        public static final int wifi_network_prefix_length_hint = 0x7f050136;

        public static final int wifi_no_internet = 0x7f050019;
        public static final int wifi_no_internet_no_reconnect = 0x7f050018;

        public static final int wifi_not_in_range = 0x7f050017;

        public static final int wifi_remembered = 0x7f050012;

        public static final int wifi_security_eap = 0x7f050010;
        public static final int wifi_security_none = 0x7f05000a;
        public static final int wifi_security_passpoint = 0x7f050011;
        public static final int wifi_security_psk_generic = 0x7f05000f;
        public static final int wifi_security_short_eap = 0x7f050009;
        public static final int wifi_security_short_psk_generic = 0x7f050008;
        public static final int wifi_security_short_wep = 0x7f050004;
        public static final int wifi_security_short_wpa = 0x7f050005;
        public static final int wifi_security_short_wpa2 = 0x7f050006;
        public static final int wifi_security_short_wpa_wpa2 = 0x7f050007;
        public static final int wifi_security_wep = 0x7f05000b;
        public static final int wifi_security_wpa = 0x7f05000c;
        public static final int wifi_security_wpa2 = 0x7f05000d;
        public static final int wifi_security_wpa_wpa2 = 0x7f05000e;
        public static final int wifi_verbose_logging = 0x7f050099;
        public static final int wifi_verbose_logging_summary = 0x7f05009f;

        public static final int window_animation_scale_title = 0x7f0500e4;

    }


    public static final class raw {

        public static final int remote_config = 0x7f040000;
    }

    public static final class drawable {

        public static final int dismisses = 0x7f020000;
        public static final int ic_bt_cellphone = 0x7f020001;
        public static final int ic_bt_headphones_a2dp = 0x7f020002;
        public static final int ic_bt_headset_hfp = 0x7f020003;
        public static final int ic_bt_misc_hid = 0x7f020004;
        public static final int ic_bt_network_pan = 0x7f020005;
        public static final int ic_bt_pointing_hid = 0x7f020006;
        public static final int ic_hurley = 0x7f020007;
        public static final int ic_lockscreen_ime = 0x7f020008;
        public static final int ic_thunder = 0x7f020009;
    }

    public static final class attr {
    }

    public static final class array {

        public static final int battery_labels = 0x7f060008;
        public static final int color_mode_descriptions = 0x7f060007;
        public static final int color_mode_names = 0x7f060006;
        public static final int config_battery_level_drop_key_codes = 0x7f060000;
        public static final int config_connectivitycontroller_remotepairingpackages = 0x7f060001;
        public static final int tts_demo_string_langs = 0x7f060005;
        public static final int tts_demo_strings = 0x7f060004;
        public static final int tts_rate_entries = 0x7f060002;
        public static final int tts_rate_values = 0x7f060003;

    }

}
