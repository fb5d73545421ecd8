package fr.gardevex.caller;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int border = 2131034147;
        public static int border_light = 2131034148;
        public static int border_strong = 2131034149;
        public static int card_bg = 2131034160;
        public static int error = 2131034207;
        public static int error_border = 2131034208;
        public static int error_light = 2131034211;
        public static int primary = 2131034869;
        public static int primary_border = 2131034870;
        public static int primary_dark = 2131034871;
        public static int primary_light = 2131034874;
        public static int stroke_dark = 2131034887;
        public static int success = 2131034888;
        public static int success_border = 2131034889;
        public static int success_light = 2131034890;
        public static int surface = 2131034891;
        public static int surface_muted = 2131034892;
        public static int surface_subtle = 2131034893;
        public static int text_muted = 2131034900;
        public static int text_on_primary = 2131034901;
        public static int text_primary = 2131034902;
        public static int text_secondary = 2131034903;
        public static int warning = 2131034906;
        public static int warning_border = 2131034907;
        public static int warning_light = 2131034908;

        private color() {}
    }

    public static final class drawable {
        public static int bg_card_clean = 2131165305;
        public static int bg_pill_active = 2131165306;
        public static int bg_pill_clean = 2131165307;
        public static int bg_pill_inactive = 2131165308;
        public static int ic_add = 2131165322;
        public static int ic_arrow_forward = 2131165324;
        public static int ic_bell_off = 2131165325;
        public static int ic_call_end = 2131165332;
        public static int ic_check = 2131165333;
        public static int ic_clock = 2131165335;
        public static int ic_copy = 2131165337;
        public static int ic_delete = 2131165338;
        public static int ic_edit = 2131165339;
        public static int ic_launcher_background = 2131165341;
        public static int ic_launcher_fg = 2131165342;
        public static int ic_launcher_foreground = 2131165343;
        public static int ic_link = 2131165344;
        public static int ic_message = 2131165348;
        public static int ic_phone = 2131165353;
        public static int ic_play_arrow = 2131165354;
        public static int ic_refresh = 2131165355;
        public static int ic_settings = 2131165357;
        public static int ic_shield_check = 2131165358;
        public static int ic_stat_ping = 2131165359;
        public static int ic_stop_circle = 2131165360;
        public static int ic_gardevex_logo = 2131165361;
        public static int ic_user = 2131165362;
        public static int ic_volume_off = 2131165363;

        private drawable() {}
    }

    public static final class id {
        public static int btn_action = 2131230808;
        public static int btn_add_recipient = 2131230809;
        public static int btn_add_recipient_empty = 2131230810;
        public static int btn_check_update = 2131230811;
        public static int btn_clear_logs = 2131230812;
        public static int btn_close_settings = 2131230813;
        public static int btn_delete_recipient = 2131230814;
        public static int btn_dialog_cancel = 2131230815;
        public static int btn_dialog_save = 2131230816;
        public static int btn_edit_recipient = 2131230817;
        public static int btn_next = 2131230818;
        public static int btn_open_settings = 2131230819;
        public static int btn_prev = 2131230820;
        public static int btn_save_webhook = 2131230821;
        public static int btn_skip = 2131230822;
        public static int btn_test_call = 2131230823;
        public static int btn_test_sms = 2131230824;
        public static int card_action_container = 2131230827;
        public static int card_master_switch = 2131230828;
        public static int container_cron_freq = 2131230848;
        public static int container_empty_state = 2131230849;
        public static int container_ring_duration = 2131230850;
        public static int container_simple_freq = 2131230851;
        public static int container_sms_ping_msg = 2131230852;
        public static int et_cron_expression = 2131230900;
        public static int et_global_webhook = 2131230901;
        public static int et_interval_minutes = 2131230902;
        public static int et_recipient_name = 2131230903;
        public static int et_recipient_phone = 2131230904;
        public static int et_ring_duration = 2131230905;
        public static int et_sms_ping_message = 2131230906;
        public static int et_webhook_url = 2131230907;
        public static int iv_step_icon = 2131230953;
        public static int pb_update = 2131231066;
        public static int rb_ping_both = 2131231078;
        public static int rb_ping_call = 2131231079;
        public static int rb_ping_sms = 2131231080;
        public static int rg_ping_type = 2131231084;
        public static int rv_recipients = 2131231091;
        public static int switch_master = 2131231147;
        public static int switch_recipient_enabled = 2131231148;
        public static int switch_use_cron = 2131231149;
        public static int tv_action_info = 2131231196;
        public static int tv_badge_duration = 2131231197;
        public static int tv_badge_frequency = 2131231198;
        public static int tv_badge_mode = 2131231199;
        public static int tv_cron_description = 2131231200;
        public static int tv_cron_preview = 2131231201;
        public static int tv_dialog_title = 2131231202;
        public static int tv_logs_display = 2131231203;
        public static int tv_master_desc = 2131231204;
        public static int tv_master_status = 2131231205;
        public static int tv_recipient_name = 2131231206;
        public static int tv_recipient_phone = 2131231207;
        public static int tv_recipient_status = 2131231208;
        public static int tv_step_desc = 2131231209;
        public static int tv_step_indicator = 2131231210;
        public static int tv_step_title = 2131231211;
        public static int tv_update_status = 2131231212;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_onboarding = 2131427357;
        public static int dialog_edit_recipient = 2131427374;
        public static int dialog_settings = 2131427375;
        public static int item_recipient = 2131427378;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int app_subtitle = 2131689501;

        private string() {}
    }

    public static final class style {
        public static int Theme_GardeVex = 2131755633;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }
}
