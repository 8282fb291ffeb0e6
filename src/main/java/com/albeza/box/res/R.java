package com.albeza.box.res;

public final class R {

    public static final class color {
        public static final int btn_huise_mormal = 2131034119;
        public static final int btn_lvse_hold = 2131034118;
        public static final int btn_lvse_mormal = 2131034117;
        public static final int edittext_bg_color = 2131034120;
        public static final int main_tab_bg_color = 2131034116;
        public static final int main_tab_hold_textColor = 2131034114;
        public static final int main_tab_normal_textColor = 2131034115;
        public static final int style_color = 2131034112;
        public static final int style_color_alf = 2131034113;
    }

    public static final class drawable {
        public static final int accountsuggest = 2130837506;
        public static final int dealfailed = 2130837514;
        public static final int dealsuccess = 2130837515;
        public static final int green_x = 2130837529;
        public static final int icon_app_bg = 2130837533;
        public static final int icon_device_connect_fail = 2130837542;
        public static final int icon_device_connect_suss = 2130837543;
        public static final int icon_empty_record = 2130837547;
        public static final int icon_lock_bg = 2130837549;
        public static final int icon_lock_bg_normal = 2130837550;
        public static final int icon_logo = 2130837551;
        public static final int icon_me_auto_hold = 2130837552;
        public static final int icon_me_auto_normal = 2130837553;
        public static final int icon_me_card_hold = 2130837554;
        public static final int icon_me_card_normal = 2130837555;
        public static final int icon_me_lxwm_bg = 2130837556;
        public static final int icon_me_msg_bg = 2130837557;
        public static final int icon_me_phone_bg = 2130837558;
        public static final int icon_me_phone_hold = 2130837559;
        public static final int icon_me_phone_normal = 2130837560;
        public static final int icon_me_setting_bg = 2130837561;
        public static final int icon_me_zhzl_bg = 2130837562;
        public static final int icon_note_card_bg = 2130837563;
        public static final int icon_note_up_bg = 2130837564;
        public static final int icon_note_zl_bg = 2130837565;
        public static final int icon_pay_item1 = 2130837568;
        public static final int icon_pay_item2 = 2130837569;
        public static final int icon_pay_item3 = 2130837570;
        public static final int icon_r_setp1_hold = 2130837571;
        public static final int icon_r_setp1_normal = 2130837572;
        public static final int icon_r_setp2_hold = 2130837573;
        public static final int icon_r_setp2_normal = 2130837574;
        public static final int icon_r_setp3_hold = 2130837575;
        public static final int icon_r_setp3_normal = 2130837576;
        public static final int icon_reg_pay_hold = 2130837577;
        public static final int icon_reg_pay_normal = 2130837578;
        public static final int icon_scsfz_bg = 2130837579;
        public static final int icon_show_pass_hold = 2130837583;
        public static final int icon_show_pass_normal = 2130837584;
        public static final int icon_tab_jl_hold = 2130837589;
        public static final int icon_tab_jl_normal = 2130837590;
        public static final int icon_tab_sk_hold = 2130837591;
        public static final int icon_tab_sk_normal = 2130837592;
        public static final int icon_tab_wo_hold = 2130837593;
        public static final int icon_tab_wo_normal = 2130837594;
        public static final int icon_weixin_gz_bg = 2130837595;
        public static final int icon_white_app_bg = 2130837597;
        public static final int sign_del = 2130837630;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int app_old_name = 2131099649;
        public static final int jiguang_msg_key = 2131099652;
        public static final int lib_telephone = 2131099651;
        public static final int talkingdata_key = 2131099650;
    }
}
