package com.fenvitia.android.library_master;

public final class R {
    /** 进入退出动画*/
    public static final class anim {
        public static final int dialog_buttom_enter=0x7f040000;
        public static final int dialog_buttom_exit=0x7f040001;
        public static final int dialog_top_enter=0x7f040002;
        public static final int dialog_top_exit=0x7f040003;
        public static final int floating_action_button_hide=0x7f040004;
        public static final int floating_action_button_show=0x7f040005;
        public static final int pulltorefresh_slide_in_from_bottom=0x7f040006;
        public static final int pulltorefresh_slide_in_from_top=0x7f040007;
        public static final int pulltorefresh_slide_out_to_bottom=0x7f040008;
        public static final int pulltorefresh_slide_out_to_top=0x7f040009;
        /** 左推进入*/
        public static final int push_left_in=0x7f04000a;
        /** 左推退出*/
        public static final int push_left_out=0x7f04000b;
        /** 右推进入*/
        public static final int push_right_in=0x7f04000c;
        /** 右推退出*/
        public static final int push_right_out=0x7f04000d;
    }
    public static final class attr {
        public static final int border_color = 0x7f010001;
        public static final int border_width = 0x7f010000;
        public static final int centreTitle = 0x7f010006;
        public static final int leftDrawable = 0x7f010009;
        public static final int leftTitle = 0x7f010007;
        public static final int ptrAdapterViewBackground = 0x7f01001a;
        public static final int ptrAnimationStyle = 0x7f010016;
        public static final int ptrDrawable = 0x7f010010;
        public static final int ptrDrawableBottom = 0x7f01001c;
        public static final int ptrDrawableEnd = 0x7f010012;
        public static final int ptrDrawableStart = 0x7f010011;
        public static final int ptrDrawableTop = 0x7f01001b;
        public static final int ptrHeaderBackground = 0x7f01000c;
        public static final int ptrHeaderTextAppearance = 0x7f010014;
        public static final int ptrHeaderTextColor = 0x7f01000d;
        public static final int ptrListViewExtrasEnabled = 0x7f010018;
        public static final int ptrMode = 0x7f01000e;
        public static final int ptrOverScroll = 0x7f010013;
        public static final int ptrRefreshableViewBackground = 0x7f01000b;
        public static final int ptrRotateDrawableWhilePulling = 0x7f010019;
        public static final int ptrScrollingWhileRefreshingEnabled = 0x7f010017;
        public static final int ptrShowIndicator = 0x7f01000f;
        public static final int ptrSubHeaderTextAppearance = 0x7f010015;
        public static final int rightDrawable = 0x7f01000a;
        public static final int rightTitle = 0x7f010008;
        public static final int roundAngleHeight = 0x7f010003;
        public static final int roundAngleWidth = 0x7f010002;
        public static final int showLeft = 0x7f010005;
        public static final int showRight = 0x7f010004;
    }
    public static final class color {
        public static final int anhei=0x7f05000a;
        public static final int btn_huise_mormal=0x7f050007;
        public static final int btn_lvse_hold=0x7f050006;
        public static final int btn_lvse_mormal=0x7f050005;
        /** Dialog Btn 按下 背景*/
        public static final int dialog_btn_hold_bg=0x7f050014;
        /** Dialog Btn 点击按钮字体颜色*/
        public static final int dialog_btn_hold_textColor=0x7f050012;
        /** Dialog Btn 默认背景*/
        public static final int dialog_btn_normal_bg=0x7f050013;
        /** Dialog Btn 默认字体颜色*/
        public static final int dialog_btn_normal_textColor=0x7f050011;
        /** Dialog 分割背景线条*/
        public static final int dialog_line_bg_Color=0x7f05000f;
        /** Dialog ListView Item 字体颜色*/
        public static final int dialog_listview_item_textColor=0x7f050015;
        /** Dialog 中 TextView 提示文字(一般用于Loading对话框)*/
        public static final int dialog_loading_textColor=0x7f050010;
        /** Dialog 中 TextView 消息*/
        public static final int dialog_message_textColor=0x7f05000e;
        /** Dialog 中 TextView 标题*/
        public static final int dialog_title_textColor=0x7f05000d;
        public static final int edittext_bg_color=0x7f050008;
        public static final int heise=0x7f05000b;
        public static final int huise=0x7f05000c;
        /** 底部Tab 背景颜色*/
        public static final int main_tab_bg_color=0x7f050004;
        /** 底部Tab 焦点颜色*/
        public static final int main_tab_hold_textColor=0x7f050002;
        /** 底部Tab 默认颜色*/
        public static final int main_tab_normal_textColor=0x7f050003;
        public static final int style_color=0x7f050000;
        public static final int style_color_alf=0x7f050001;
        /** TitleBar 背景颜色*/
        public static final int titlebar_bg_color=0x7f050018;
        /** TitleBar 左边控件焦点颜色*/
        public static final int titlebar_left_hold_textColor=0x7f050017;
        /** TitleBar 左边控件默认颜色*/
        public static final int titlebar_left_normal_textColor=0x7f050016;
        /** TitleBar 分割线条*/
        public static final int titlebar_line_color=0x7f050019;
        public static final int white=0x7f050009;
    }
    /** 尺寸*/
    public static final class dimen {
        /** Dialog btn 字体大小*/
        public static final int dialog_btn_textSize=0x7f070008;
        /** Dialog loading 字体大小*/
        public static final int dialog_loading_textSize=0x7f070007;
        /** Dialog message 字体大小*/
        public static final int dialog_message_textSize=0x7f070006;
        /** Dialog title 字体大小*/
        public static final int dialog_title_textSize=0x7f070005;
        public static final int header_footer_left_right_padding=0x7f070003;
        public static final int header_footer_top_bottom_padding=0x7f070004;
        public static final int indicator_corner_radius=0x7f070001;
        public static final int indicator_internal_padding=0x7f070002;
        public static final int indicator_right_padding=0x7f070000;
    }
    /** 图片*/
    public static final class drawable {
        public static final int accountsuggest=0x7f020002;
        public static final int dealfailed=0x7f02000a;
        public static final int dealsuccess=0x7f02000b;
        /** Dialog 按钮 默认背景*/
        public static final int dialog_btn_select_bg=0x7f02000d;
        public static final int dialog_btn_select_left_bg=0x7f02000e;
        public static final int dialog_btn_select_right_bg=0x7f02000f;
        public static final int dialog_btn_text_selector_bg=0x7f020010;
        public static final int dialog_main_bg=0x7f020011;
        /** Dialog Progress 加载弹出框加载动画 背景*/
        public static final int dialog_progress_bg=0x7f020012;
        /** Dialog Progress 加载弹出框加载动画*/
        public static final int dialog_progress_loading_bg=0x7f020013;
        public static final int dialog_title_bg=0x7f020014;
        public static final int green_x=0x7f020019;
        public static final int icon_app_bg=0x7f020021;
        public static final int icon_device_connect_fail=0x7f020026;
        public static final int icon_device_connect_suss=0x7f020027;
        public static final int icon_empty_record=0x7f02002b;
        public static final int icon_lock_bg=0x7f02002d;
        public static final int icon_lock_bg_normal=0x7f02002e;
        public static final int icon_logo=0x7f02002f;
        public static final int icon_me_auto_hold=0x7f020030;
        public static final int icon_me_auto_normal=0x7f020031;
        public static final int icon_me_card_hold=0x7f020032;
        public static final int icon_me_card_normal=0x7f020033;
        public static final int icon_me_lxwm_bg=0x7f020034;
        public static final int icon_me_msg_bg=0x7f020035;
        public static final int icon_me_phone_bg=0x7f020036;
        public static final int icon_me_phone_hold=0x7f020037;
        public static final int icon_me_phone_normal=0x7f020038;
        public static final int icon_me_setting_bg=0x7f020039;
        public static final int icon_me_zhzl_bg=0x7f02003a;
        public static final int icon_note_card_bg=0x7f02003b;
        public static final int icon_note_up_bg=0x7f02003c;
        public static final int icon_note_zl_bg=0x7f02003d;
        public static final int icon_pay_item1=0x7f020040;
        public static final int icon_pay_item2=0x7f020041;
        public static final int icon_pay_item3=0x7f020042;
        public static final int icon_r_setp1_hold=0x7f020043;
        public static final int icon_r_setp1_normal=0x7f020044;
        public static final int icon_r_setp2_hold=0x7f020045;
        public static final int icon_r_setp2_normal=0x7f020046;
        public static final int icon_r_setp3_hold=0x7f020047;
        public static final int icon_r_setp3_normal=0x7f020048;
        public static final int icon_reg_pay_hold=0x7f020049;
        public static final int icon_reg_pay_normal=0x7f02004a;
        public static final int icon_scsfz_bg=0x7f02004b;
        public static final int icon_show_pass_hold=0x7f02004f;
        /** 密码显示 默认*/
        public static final int icon_show_pass_normal=0x7f020050;
        public static final int icon_tab_jl_hold=0x7f020055;
        public static final int icon_tab_jl_normal=0x7f020056;
        public static final int icon_tab_sk_hold=0x7f020057;
        public static final int icon_tab_sk_normal=0x7f020058;
        public static final int icon_tab_wo_hold=0x7f020059;
        public static final int icon_tab_wo_normal=0x7f02005a;
        public static final int icon_weixin_gz_bg=0x7f02005b;
        public static final int icon_white_app_bg=0x7f02005d;
        /** 搜索框 清除 默认状态*/
        public static final int lib_search_clear_normal=0x7f020065;
        /** 搜索框 清除 焦点状态*/
        public static final int lib_search_clear_pressed=0x7f020066;
        /** TitleBar 返回 按钮 点击带焦点*/
        public static final int lib_titlebar_back_hold=0x7f020067;
        /** TitleBar 返回 按钮 默认*/
        public static final int lib_titlebar_back_normal=0x7f020068;
        /** Title 标题栏 返回 按钮 背景*/
        public static final int lib_view_back_select_bg=0x7f020069;
        public static final int lib_view_search_clear=0x7f02006a;
        /** Title 标题栏 按钮 背景*/
        public static final int lib_view_titlebar_select_bg=0x7f02006b;
        public static final int pulltorefresh_arrow_down=0x7f02006f;
        public static final int pulltorefresh_default_ptr_rotate=0x7f020070;
        /** 分割线*/
        public static final int pulltorefresh_divder=0x7f020071;
        /** PullToRefresh 上拉更新 下拉刷新 View 背景*/
        public static final int pulltorefresh_header_footer_bg=0x7f020072;
        public static final int pulltorefresh_icon_loading=0x7f020073;
        public static final int pulltorefresh_progress_loading_bg=0x7f020074;
        public static final int sign_del=0x7f02007e;
    }
    public static final class id {
        public static final int Verticalloading=0x7f0800d2;
        public static final int bar=0x7f0800ce;
        public static final int both=0x7f080007;
        public static final int btnGroup=0x7f0800d4;
        public static final int disabled=0x7f080008;
        public static final int fl_inner=0x7f0800fb;
        public static final int flip=0x7f08000e;
        public static final int gridview=0x7f080000;
        public static final int horizontal_loadGroup=0x7f0800cd;
        public static final int line_b_view=0x7f0800d3;
        public static final int line_t_view=0x7f0800ca;
        public static final int line_view=0x7f0800d6;
        public static final int listview=0x7f080013;
        public static final int loading=0x7f0800cf;
        public static final int manualOnly=0x7f080009;
        public static final int message=0x7f0800cc;
        public static final int messageGroup=0x7f0800cb;
        public static final int pullDownFromTop=0x7f08000a;
        public static final int pullFromEnd=0x7f08000b;
        public static final int pullFromStart=0x7f08000c;
        public static final int pullUpFromBottom=0x7f08000d;
        public static final int pull_to_refresh_image=0x7f0800fc;
        public static final int pull_to_refresh_progress=0x7f0800fd;
        public static final int pull_to_refresh_text=0x7f0800fe;
        public static final int rotate=0x7f08000f;
        public static final int scrollview=0x7f080002;
        /** 标题*/
        public static final int title=0x7f080004;
        /** 标题栏*/
        public static final int titleBar=0x7f080003;
        public static final int tv_back=0x7f08005f;
        public static final int tv_cancel=0x7f0800d5;
        public static final int tv_ok=0x7f0800d7;
        public static final int tv_right=0x7f08010d;
        public static final int tv_title=0x7f08010e;
        public static final int vertical_loadGroup=0x7f0800d0;
        public static final int verticalbar=0x7f0800d1;
        public static final int webview=0x7f080001;
    }
    /** 布局*/
    public static final class layout {
        /** (自定义) Dialog Layout*/
        public static final int dialog_custom_layout=0x7f03002f;
        public static final int pulltorefresh_activity_listview=0x7f03003e;
        public static final int pulltorefresh_footer=0x7f03003f;
        public static final int pulltorefresh_fragment_listview=0x7f030040;
        public static final int pulltorefresh_header=0x7f030041;
        /** Title 标题*/
        public static final int view_titlebar=0x7f030048;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int app_old_name=0x7f060001;
        public static final int cancel=0x7f06000b;
        public static final int jiguang_msg_key=0x7f060004;
        public static final int lib_telephone=0x7f060003;
        public static final int loading=0x7f06000d;
        public static final int ok=0x7f06000c;
        public static final int pull_to_refresh_from_bottom_pull_label=0x7f060008;
        public static final int pull_to_refresh_from_bottom_refreshing_label=0x7f06000a;
        public static final int pull_to_refresh_from_bottom_release_label=0x7f060009;
        public static final int pull_to_refresh_pull_label=0x7f060005;
        public static final int pull_to_refresh_refreshing_label=0x7f060007;
        public static final int pull_to_refresh_release_label=0x7f060006;
        public static final int talkingdata_key=0x7f060002;
    }
    /** 样式*/
    public static final class style {
        public static final int AnimFade_Buttom=0x7f090003;
        public static final int AnimFade_Top=0x7f090004;
        public static final int dialog_custom_buttom_enter_style=0x7f090001;
        /**  Dialog 样式*/
        public static final int dialog_custom_style=0x7f090000;
        public static final int dialog_custom_top_enter_style=0x7f090002;
    }
    public static final class styleable {
        public static final int[] CircleImageView = {
            0x7f010000, 0x7f010001
        };
        public static final int CircleImageView_border_color = 1;
        public static final int CircleImageView_border_width = 0;
        public static final int[] PullToRefresh = {
            0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
            0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012,
            0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016,
            0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a,
            0x7f01001b, 0x7f01001c
        };
        public static final int PullToRefresh_ptrAdapterViewBackground = 15;
        public static final int PullToRefresh_ptrAnimationStyle = 11;
        public static final int PullToRefresh_ptrDrawable = 5;
        public static final int PullToRefresh_ptrDrawableBottom = 17;
        public static final int PullToRefresh_ptrDrawableEnd = 7;
        public static final int PullToRefresh_ptrDrawableStart = 6;
        public static final int PullToRefresh_ptrDrawableTop = 16;
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 9;
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 13;
        public static final int PullToRefresh_ptrMode = 3;
        public static final int PullToRefresh_ptrOverScroll = 8;
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 14;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 12;
        public static final int PullToRefresh_ptrShowIndicator = 4;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 10;
        public static final int[] RoundAngleImageView = {
            0x7f010002, 0x7f010003
        };
        public static final int RoundAngleImageView_roundAngleHeight = 1;
        public static final int RoundAngleImageView_roundAngleWidth = 0;
        public static final int[] TitleBar = {
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a
        };
        public static final int TitleBar_centreTitle = 2;
        public static final int TitleBar_leftDrawable = 5;
        public static final int TitleBar_leftTitle = 3;
        public static final int TitleBar_rightDrawable = 6;
        public static final int TitleBar_rightTitle = 4;
        public static final int TitleBar_showLeft = 1;
        public static final int TitleBar_showRight = 0;
    }
}
