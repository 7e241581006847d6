package com.nordedex.mightyraju3dhero.resources;

public final class R {
    private R() {
    }

    public static final class style {
        public static final int ButtonText = 2131558564;

        private style() {
        }
    }

    public static final class string {
        public static final int adgyde_appKey = 2131492904;
        public static final int adgyde_channel = 2131492905;
        public static final int adgyde_debug = 2131492906;
        public static final int adgyde_enable = 2131492907;
        public static final int admob_application_id = 2131492908;
        public static final int app_name = 2131492919;
        public static final int app_secret = 2131492920;
        public static final int common_google_play_services_unknown_issue = 2131492959;
        public static final int default_notification_channel_des = 2131492969;
        public static final int default_notification_channel_id = 2131492970;
        public static final int enable_crashlytics = 2131492990;
        public static final int facebook_app_id = 2131493023;
        public static final int firebase_name = 2131493026;
        public static final int flurry_app_key = 2131493027;
        public static final int flurry_enable = 2131493028;
        public static final int game_events = 2131493029;
        public static final int house_ads_img_name = 2131493037;
        public static final int house_ads_package_name = 2131493038;
        public static final int interstitial_ad_unit_id = 2131493040;
        public static final int nsdk_events = 2131493048;
        public static final int permission_dialog = 2131493051;
        public static final int rewarded_video_ad_unit_id = 2131493053;
        public static final int td_db_name = 2131493064;
        public static final int td_enable = 2131493065;
        public static final int td_key = 2131493066;
        public static final int td_table_name = 2131493067;

        private string() {
        }
    }

    public static final class raw {
        public static final int beep = 2131427328;

        private raw() {
        }
    }

    public static final class id {
        public static final int id_pokkt_branding_text = 2131165331;
        public static final int id_pokkt_cancel_button = 2131165332;
        public static final int id_pokkt_card_progress = 2131165333;
        public static final int id_pokkt_close_button = 2131165334;
        public static final int id_pokkt_duration_text = 2131165335;
        public static final int id_pokkt_idle_text = 2131165336;
        public static final int id_pokkt_imageview = 2131165337;
        public static final int id_pokkt_incent_text = 2131165338;
        public static final int id_pokkt_indeterminate_progress = 2131165339;
        public static final int id_pokkt_mute_button = 2131165340;
        public static final int id_pokkt_playerContainer = 2131165341;
        public static final int id_pokkt_progress = 2131165342;
        public static final int id_pokkt_progress_bar = 2131165343;
        public static final int id_pokkt_skip_button = 2131165344;
        public static final int id_pokkt_skip_text = 2131165345;
        public static final int id_pokkt_video_action = 2131165346;
        public static final int id_pokkt_video_progress = 2131165347;
        public static final int id_pokkt_videoview = 2131165348;
        public static final int id_pokkt_web = 2131165349;
        public static final int id_pokkt_web_redirect = 2131165350;

        private id() {
        }
    }

    public static final class drawable {
        public static final int app_banner = 2131099751;
        public static final int app_icon = 2131099752;
        public static final int cp_cbjr = 2131099815;
        public static final int cp_cbrace = 2131099816;
        public static final int cp_cbsr = 2131099817;
        public static final int cp_mparrow = 2131099818;
        public static final int cp_mpcanon = 2131099819;
        public static final int cp_mpkohr = 2131099820;
        public static final int cp_mprun = 2131099821;
        public static final int cp_mpsr = 2131099822;
        public static final int cp_mr3dhero = 2131099823;
        public static final int cp_oggygo = 2131099824;
        public static final int cp_ossr = 2131099825;
        public static final int cp_superbheem = 2131099826;
        public static final int ic_launcher = 2131099864;
        public static final int ic_launcher_icon = 2131099865;
        public static final int ic_launcher_push = 2131099866;
        public static final int small_notification_icon = 2131099976;

        private drawable() {
        }
    }

    public static final class color {
        public static final int push_color = 2130968708;

        private color() {
        }
    }
}
