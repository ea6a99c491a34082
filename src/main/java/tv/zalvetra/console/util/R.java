package tv.zalvetra.console.util;

public final class R {
    public static final class attr {
        public static final int hollow=0x7f010001;
        public static final int typeface=0x7f010000;
    }
    public static final class color {
        public static final int active_orange=0x7f050000;
        public static final int active_orange_85_opaque=0x7f050001;
        public static final int active_orange_85_percent=0x7f050002;
        public static final int active_orange_95_percent=0x7f050003;
        public static final int active_orange_transparent=0x7f050004;
        public static final int black=0x7f050005;
        public static final int black_40=0x7f050006;
        public static final int button_inactive=0x7f050007;
        public static final int disabled_grey=0x7f050009;
        public static final int disabled_orange=0x7f05000a;
        public static final int inactive_grey=0x7f05000b;
        public static final int light_grey=0x7f05000c;
        public static final int near_white_20_percent=0x7f05000d;
        public static final int selected_white=0x7f050010;
        public static final int tile_gray=0x7f050011;
        public static final int title_text_color=0x7f050012;
        public static final int transparent=0x7f050013;
        public static final int transparent_medium_grey=0x7f050014;
        public static final int transparent_white=0x7f050015;
        public static final int white=0x7f050016;
        public static final int button_link_text_color=0x7f050017;
        public static final int button_text_color=0x7f050018;
        public static final int list_text_color=0x7f050019;
        public static final int menu_text_color=0x7f05001a;
        public static final int notification_read_color=0x7f05001b;
        public static final int overlay_menu_text_color=0x7f05001c;
    }
    public static final class dimen {
        public static final int app_details_button_height=0x7f060002;
        public static final int app_details_space_between_buttons=0x7f060003;
        public static final int button_legend_button_spacing=0x7f060004;
        public static final int button_med_text_size=0x7f060005;
        public static final int button_small_text_size=0x7f060006;
        public static final int content_marginTop=0x7f060007;
        public static final int dialog_wifi_password_padding=0x7f060008;
        public static final int list_outline_stroke=0x7f060009;
        public static final int menu_counter_size=0x7f06000a;
        public static final int menu_text_size=0x7f06000b;
        public static final int oobe_screen_marginleft=0x7f06000c;
        public static final int oobe_screen_margintop=0x7f06000d;
        public static final int safe_zone_margin_horizontal=0x7f06000e;
        public static final int safe_zone_margin_vertical=0x7f06000f;
        public static final int store_category_small=0x7f060010;
    }
    public static final class drawable {
        public static final int btn_check_off_disable_focused_ouya=0x7f020001;
        public static final int btn_check_off_disable_ouya=0x7f020002;
        public static final int btn_check_off_disabled_focused_ouya=0x7f020003;
        public static final int btn_check_off_disabled_ouya=0x7f020004;
        public static final int btn_check_off_focused_ouya=0x7f020005;
        public static final int btn_check_off_normal_ouya=0x7f020006;
        public static final int btn_check_off_ouya=0x7f020007;
        public static final int btn_check_off_pressed_ouya=0x7f020008;
        public static final int btn_check_on_disabled_focused_ouya=0x7f020009;
        public static final int btn_check_on_disabled_ouya=0x7f02000a;
        public static final int btn_check_on_focused_ouya=0x7f02000b;
        public static final int btn_check_on_ouya=0x7f02000c;
        public static final int btn_check_on_pressed_ouya=0x7f02000d;
        public static final int btn_check_ouya=0x7f02000e;
        public static final int btn_radio_off_disabled_focused_ouya=0x7f02000f;
        public static final int btn_radio_off_disabled_ouya=0x7f020010;
        public static final int btn_radio_off_focused_ouya=0x7f020011;
        public static final int btn_radio_off_ouya=0x7f020012;
        public static final int btn_radio_off_pressed_ouya=0x7f020013;
        public static final int btn_radio_on_disabled_focused_ouya=0x7f020014;
        public static final int btn_radio_on_disabled_ouya=0x7f020015;
        public static final int btn_radio_on_focused_ouya=0x7f020016;
        public static final int btn_radio_on_ouya=0x7f020017;
        public static final int btn_radio_on_pressed_ouya=0x7f020018;
        public static final int btn_radio_ouya=0x7f020019;
        public static final int button_a=0x7f02001a;
        public static final int button_disabled=0x7f02001b;
        public static final int button_disabled_light=0x7f02001c;
        public static final int button_l3=0x7f02001d;
        public static final int button_legend=0x7f02001e;
        public static final int button_o=0x7f02001f;
        public static final int button_orange=0x7f020020;
        public static final int button_r3=0x7f020021;
        public static final int button_u=0x7f020022;
        public static final int button_y=0x7f020023;
        public static final int glyphicons_078_warning_sign_red=0x7f020024;
        public static final int glyphicons_203_lock_white=0x7f020025;
        public static final int ic_dialog_ouya=0x7f020026;
        public static final int inset_list_divider=0x7f020028;
        public static final int trigger_left=0x7f02002c;
        public static final int trigger_right=0x7f02002d;
        public static final int wifi_excellent=0x7f02002e;
        public static final int wifi_good=0x7f02002f;
        public static final int wifi_none=0x7f020030;
        public static final int wifi_poor=0x7f020031;
    }
    public static final class id {
        public static final int attributes=0x7f0b001e;
        public static final int best_performance=0x7f0b0029;
        public static final int buttons_layout=0x7f0b0001;
        public static final int cancel_button=0x7f0b0014;
        public static final int checking_progress=0x7f0b0018;
        public static final int checkmark=0x7f0b0033;
        public static final int connection_type=0x7f0b001d;
        public static final int continue_button=0x7f0b000f;
        public static final int content_layout=0x7f0b0016;
        public static final int display_mac_address=0x7f0b0025;
        public static final int display_network_name=0x7f0b001f;
        public static final int display_signal_strength=0x7f0b0027;
        public static final int dns=0x7f0b0024;
        public static final int error=0x7f0b002a;
        public static final int ip_address=0x7f0b0021;
        public static final int mac_address=0x7f0b0026;
        public static final int mac_address_header=0x7f0b0030;
        public static final int need_help_goto_web=0x7f0b002f;
        public static final int network_list=0x7f0b002b;
        public static final int network_name=0x7f0b0020;
        public static final int ok_button=0x7f0b0011;
        public static final int password_edit=0x7f0b0015;
        public static final int progress=0x7f0b0012;
        public static final int router=0x7f0b0023;
        public static final int security=0x7f0b0032;
        public static final int signal_image=0x7f0b0031;
        public static final int signal_strength=0x7f0b0028;
        public static final int ssid=0x7f0b0034;
        public static final int status_text=0x7f0b0017;
        public static final int subnet_mask=0x7f0b0022;
        public static final int web_view=0x7f0b0013;
        public static final int wifi_list=0x7f0b002d;
        public static final int wifi_none_found=0x7f0b002e;
        public static final int wifi_progress=0x7f0b002c;
        public static final int wrapper=0x7f0b001c;
        public static final int button_a=0x7f0b0006;
        public static final int button_l3=0x7f0b0007;
        public static final int button_o=0x7f0b0003;
        public static final int button_r3=0x7f0b0008;
        public static final int button_u=0x7f0b0004;
        public static final int button_y=0x7f0b0005;
        public static final int message=0x7f0b000e;
        public static final int title=0x7f0b0010;
        public static final int trigger_left=0x7f0b0002;
        public static final int trigger_right=0x7f0b0009;
        public static final int titleDivider=0x7f0b000d;
    }
    public static final class integer {
        public static final int button_legend_fade_time_ms=0x7f070000;
    }
    public static final class layout {
        public static final int controller_buttons=0x7f030001;
        public static final int dialog_storage_notification=0x7f030003;
        public static final int dialog_web_view=0x7f030004;
        public static final int dialog_wifi_password=0x7f030005;
        public static final int fragment_connection_test=0x7f030006;
        public static final int fragment_network_settings=0x7f030008;
        public static final int fragment_wifi_setup=0x7f030009;
        public static final int list_item_wifi=0x7f03000a;
        public static final int view_controller_button_legend_button=0x7f03000b;
    }
    public static final class raw {
        public static final int button_click_surround=0x7f040000;
        public static final int button_focus_stereo=0x7f040001;
        public static final int game_click_surround=0x7f040002;
        public static final int keyboard_click_stereo=0x7f040003;
        public static final int keyboard_focus_stereo=0x7f040004;
        public static final int keyboard_in_surround=0x7f040005;
        public static final int keyboard_out_surround=0x7f040006;
        public static final int ouyamenu_click_surround=0x7f040007;
        public static final int ouyamenu_focus_stereo=0x7f040008;
        public static final int ouyamenu_in_stereo=0x7f040009;
        public static final int pairing_success_surround=0x7f04000a;
        public static final int tile_focus_stereo=0x7f04000b;
        public static final int tile_scroll_medium_lefttoright_stereo=0x7f04000c;
        public static final int tile_scroll_medium_righttoleft_stereo=0x7f04000d;
    }
    public static final class string {
        public static final int accept_allcaps=0x7f080000;
        public static final int account_creation_failed=0x7f080001;
        public static final int back_allcaps=0x7f080004;
        public static final int cancel=0x7f080005;
        public static final int cancel_allcaps=0x7f080006;
        public static final int checking_for_active_connection=0x7f080009;
        public static final int checkmark=0x7f08000a;
        public static final int choose_a_network_allcaps=0x7f08000b;
        public static final int connect=0x7f08000c;
        public static final int connect_allcaps=0x7f08000d;
        public static final int connect_to_network_allcaps=0x7f08000e;
        public static final int connecting=0x7f08000f;
        public static final int console_register_cancelled=0x7f080010;
        public static final int console_register_failure_with_error=0x7f080011;
        public static final int continue_allcaps=0x7f080014;
        public static final int create_account_no_network_message=0x7f080015;
        public static final int decline_allcaps=0x7f080016;
        public static final int dns=0x7f080017;
        public static final int ethernet=0x7f080020;
        public static final int ethernet_allcaps=0x7f080021;
        public static final int ethernet_device_detected=0x7f080022;
        public static final int ethernet_is_best_performance=0x7f080023;
        public static final int excellent_signal=0x7f080024;
        public static final int forgot_password_allcaps_underline=0x7f080025;
        public static final int forgot_password_message=0x7f080026;
        public static final int forgot_password_title=0x7f080027;
        public static final int good_signal=0x7f080028;
        public static final int invalid_login_with_error=0x7f08002c;
        public static final int ip_address=0x7f08002d;
        public static final int mac_address=0x7f08002e;
        public static final int mac_address_header=0x7f08002f;
        public static final int marketplace_title=0x7f080030;
        public static final int menu_allcaps=0x7f080031;
        public static final int need_help_goto_web_message=0x7f080032;
        public static final int network_allcaps=0x7f080033;
        public static final int network_name=0x7f080034;
        public static final int network_settings_allcaps=0x7f080035;
        public static final int next_game_allcaps=0x7f080036;
        public static final int no_signal=0x7f080037;
        public static final int ouya_servers_unreachable_body=0x7f080039;
        public static final int password=0x7f08003a;
        public static final int poor_signal=0x7f08003b;
        public static final int prev_game_allcaps=0x7f08003c;
        public static final int privacy_title=0x7f08003d;
        public static final int retry_connection_allcaps=0x7f08003f;
        public static final int router=0x7f080040;
        public static final int select_allcaps=0x7f080043;
        public static final int signal_strength=0x7f080044;
        public static final int subnet_mask=0x7f080045;
        public static final int turn_off_console_allcaps=0x7f080046;
        public static final int turn_off_controller_allcaps=0x7f080047;
        public static final int unable_to_resolve_host_user_facing=0x7f080048;
        public static final int unplug_ethernet_cable=0x7f080049;
        public static final int update_download_description=0x7f08004a;
        public static final int update_download_title=0x7f08004b;
        public static final int update_no_network_message=0x7f08004c;
        public static final int update_no_network_title=0x7f08004d;
        public static final int wifi_allcaps=0x7f08004e;
        public static final int wifi_connect_failure=0x7f08004f;
        public static final int wifi_connect_in_progress=0x7f080050;
        public static final int wifi_connect_success=0x7f080051;
        public static final int wifi_going_to_advanced_settings=0x7f080052;
        public static final int wifi_none_found=0x7f080053;
        public static final int wifi_rescan_allcaps=0x7f080054;
        public static final int ok=0x7f080038;
    }
    public static final class style {
        public static final int Effra_Std_Rg=0x7f090001;
        public static final int Ouya_Button=0x7f090002;
        public static final int Ouya_Button_Light=0x7f090003;
        public static final int Ouya_Button_Link=0x7f090004;
        public static final int Ouya_CheckBox=0x7f090005;
        public static final int Ouya_Dialog_Button=0x7f090006;
        public static final int Ouya_RadioButton=0x7f090007;
        public static final int Ouya_TextView=0x7f090008;
        public static final int Ouya_TextView_Bold=0x7f090009;
        public static final int OuyaAlertDialogStyle=0x7f09000a;
        public static final int OuyaDialogTextAppearance=0x7f09000c;
        public static final int OuyaDialogTextAppearanceInverse=0x7f09000d;
        public static final int OuyaDialogWindowTitle=0x7f09000e;
        public static final int button_legend_style=0x7f090010;
        public static final int clever_text=0x7f090011;
        public static final int controller_button_label=0x7f090012;
        public static final int divider_bar=0x7f090013;
        public static final int fill=0x7f090014;
        public static final int large_bold_text=0x7f090015;
        public static final int menu_ribbon_text=0x7f090016;
        public static final int menu_text=0x7f090017;
        public static final int network_text=0x7f090018;
        public static final int notification_read_text=0x7f090019;
        public static final int notification_text=0x7f09001a;
        public static final int overlay_menu_text=0x7f09001b;
        public static final int overlay_username=0x7f09001c;
        public static final int title_text=0x7f09001d;
        public static final int wide=0x7f09001e;
        public static final int wrap=0x7f09001f;
    }
    public static final class styleable {
        public static final int[] OuyaTextView = {
            0x7f010000, 0x7f010001
        };
        /** Index of {@link tv.zalvetra.console.util.R.attr#hollow} in {@link #OuyaTextView}. */
        public static final int OuyaTextView_hollow = 1;
        /** Index of {@link tv.zalvetra.console.util.R.attr#typeface} in {@link #OuyaTextView}. */
        public static final int OuyaTextView_typeface = 0;
    }
}
