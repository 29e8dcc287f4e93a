package com.utils.internal;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int Green = 2131099648;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int gdpr_big_padding = 2131165320;
        public static int gdpr_small_padding = 2131165321;
        public static int gdpr_text_size_big = 2131165322;
        public static int gdpr_text_size_huge = 2131165323;
        public static int gdpr_text_size_normal = 2131165324;
        public static int gdpr_text_size_small = 2131165325;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int gdpr_btn_borderless_material = 2131230971;
        public static int gdpr_btn_colored_material = 2131230972;
    }

    public static final class id {
        private id() {
        }

        public static int btAgree = 2131361964;
        public static int btAgreeNonPersonalised = 2131361965;
        public static int btBack = 2131361966;
        public static int btDisagree = 2131361967;
        public static int btNoConsentAtAll = 2131361968;
        public static int cbAge = 2131361978;
        public static int header = 2131362054;
        public static int llPage0 = 2131362091;
        public static int llPage1 = 2131362092;
        public static int llPage2 = 2131362093;
        public static int llPages = 2131362094;
        public static int tvNonPersonalisedInfo1 = 2131362234;
        public static int tvQuestion = 2131362235;
        public static int tvServiceInfo1 = 2131362236;
        public static int tvServiceInfo2 = 2131362237;
        public static int tvServiceInfo3 = 2131362238;
        public static int tvText1 = 2131362239;
        public static int tvText2 = 2131362240;
        public static int tvText3 = 2131362241;
    }


    public static final class layout {
        public static int gdpr_dialog_bottom = 2131558447;
        public static int gdpr_dialogus = 2131558448;

        private layout() {
        }
    }

    public static final class string {
        private string() {
        }

        public static int gdpr_age_not_confirmed = 2131820741;
        public static int gdpr_buy_app = 2131820742;
        public static int gdpr_cheap = 2131820743;
        public static int gdpr_check_country_by_ip = 2131820744;
        public static int gdpr_dialog_agree = 2131820745;
        public static int gdpr_dialog_back = 2131820746;
        public static int gdpr_dialog_close = 2131820747;
        public static int gdpr_dialog_confirm_age = 2131820748;
        public static int gdpr_dialog_disagree_buy_app = 2131820749;
        public static int gdpr_dialog_disagree_info = 2131820750;
        public static int gdpr_dialog_disagree_no_ads = 2131820751;
        public static int gdpr_dialog_disagree_no_thanks = 2131820752;
        public static int gdpr_dialog_question = 2131820753;
        public static int gdpr_dialog_question_ads_info = 2131820754;
        public static int gdpr_dialog_text1_part1 = 2131820755;
        public static int gdpr_dialog_text1_part2 = 2131820756;
        public static int gdpr_dialog_text2_plural = 2131820757;
        public static int gdpr_dialog_text2_singular = 2131820758;
        public static int gdpr_dialog_text3 = 2131820759;
        public static int gdpr_dialog_text_explicit_non_personalised_info1 = 2131820760;
        public static int gdpr_dialog_text_info1 = 2131820761;
        public static int gdpr_dialog_text_info3 = 2131820762;
        public static int gdpr_dialog_text_info3_privacy_policy_part = 2131820763;
        public static int gdpr_dialog_title = 2131820764;
        public static int gdpr_free = 2131820765;
        public static int gdpr_googles_check_is_eaa_request_url = 2131820766;
        public static int gdpr_googles_check_json_field_companies = 2131820767;
        public static int gdpr_googles_check_json_field_company_name = 2131820768;
        public static int gdpr_googles_check_json_field_is_request_in_eea_or_unknown = 2131820769;
        public static int gdpr_googles_check_json_field_policy_url = 2131820770;
        public static int gdpr_last_list_seperator = 2131820771;
        public static int gdpr_list_seperator = 2131820772;
        public static int gdpr_preference = 2131820773;
        public static int gdpr_preference_app_version = 2131820774;
        public static int gdpr_preference_date = 2131820775;
        public static int gdpr_preference_file = 2131820776;
        public static int gdpr_preference_is_in_eea_or_unknown = 2131820777;
        public static int gdpr_show_me_partners = 2131820778;
        public static int gdpr_type_ads = 2131820779;
        public static int gdpr_type_analytics = 2131820780;
        public static int gdpr_type_authorization = 2131820781;
        public static int gdpr_type_cloud_database = 2131820782;
        public static int gdpr_type_crash = 2131820783;
        public static int gdpr_type_notifications = 2131820784;
        public static int gdpr_withdraw_consent = 2131820785;
    }

    public static final class style {
        private style() {
        }

        public static int GDPR = 2131886277;
        public static int GDPR_Button = 2131886278;
        public static int GDPR_Button_BorderLess = 2131886279;
        public static int GDPR_Button_Colored = 2131886280;
        public static int gdpr_button_borderless_text = 2131886500;
        public static int gdpr_button_colored_text = 2131886501;
    }
}
