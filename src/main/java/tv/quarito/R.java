package tv.quarito;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f050000;
        public static final int ga_reportUncaughtExceptions=0x7f050001;
    }
    public static final class color {
        public static final int da_green=0x7f060001;
        public static final int white=0x7f060000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
    }
    public static final class drawable {
        public static final int appicon=0x7f020000;
        public static final int favorites_button=0x7f020001;
        public static final int feed_button=0x7f020002;
        public static final int gray_button=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int iphone_bg_header=0x7f020005;
        public static final int iphone_btn_favorites=0x7f020006;
        public static final int iphone_btn_favorites_down=0x7f020007;
        public static final int iphone_btn_feed=0x7f020008;
        public static final int iphone_btn_feed_down=0x7f020009;
        public static final int iphone_btn_gray=0x7f02000a;
        public static final int iphone_btn_gray_down=0x7f02000b;
        public static final int iphone_btn_next=0x7f02000c;
        public static final int iphone_btn_next_disabled=0x7f02000d;
        public static final int iphone_btn_next_down=0x7f02000e;
        public static final int iphone_btn_options=0x7f02000f;
        public static final int iphone_btn_options_down=0x7f020010;
        public static final int iphone_btn_prev=0x7f020011;
        public static final int iphone_btn_prev_disabled=0x7f020012;
        public static final int iphone_btn_prev_down=0x7f020013;
        public static final int iphone_btn_red=0x7f020014;
        public static final int iphone_btn_red_down=0x7f020015;
        public static final int iphone_header_logo=0x7f020016;
        public static final int iphone_index_bg=0x7f020017;
        public static final int iphone_log_in_bg=0x7f020018;
        public static final int iphone_log_in_bg_long=0x7f020019;
        public static final int iphone_sign_up_bg=0x7f02001a;
        public static final int next_button=0x7f02001b;
        public static final int options_button=0x7f02001c;
        public static final int prev_button=0x7f02001d;
        public static final int red_button=0x7f02001e;
    }
    public static final class id {
        public static final int action_back=0x7f0a0013;
        public static final int action_fav=0x7f0a0016;
        public static final int action_fwd=0x7f0a0014;
        public static final int action_home=0x7f0a0015;
        public static final int action_quit=0x7f0a0017;
        public static final int action_settings=0x7f0a0012;
        public static final int ageText=0x7f0a0011;
        public static final int button1Layout=0x7f0a0004;
        public static final int button2Layout=0x7f0a0001;
        public static final int imageButton1=0x7f0a0007;
        public static final int imageButton2=0x7f0a0008;
        public static final int imageButton3=0x7f0a0009;
        public static final int imageButton4=0x7f0a000a;
        public static final int imageButton5=0x7f0a000b;
        public static final int imageView1=0x7f0a0000;
        public static final int imageView2=0x7f0a0002;
        public static final int imageView3=0x7f0a0005;
        public static final int loginText=0x7f0a000e;
        public static final int nameText=0x7f0a0010;
        public static final int passwordText=0x7f0a000f;
        public static final int textView1=0x7f0a0003;
        public static final int topBarLayout=0x7f0a0006;
        public static final int webView1=0x7f0a000c;
        public static final int webView2=0x7f0a000d;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_web=0x7f030001;
        public static final int dialog_login=0x7f030002;
        public static final int dialog_register=0x7f030003;
    }
    public static final class menu {
        public static final int main=0x7f090000;
        public static final int web=0x7f090001;
    }
    public static final class string {
        public static final int action_back=0x7f040004;
        public static final int action_fav=0x7f040007;
        public static final int action_fwd=0x7f040005;
        public static final int action_home=0x7f040006;
        public static final int action_quit=0x7f040008;
        public static final int age=0x7f040010;
        public static final int app_name=0x7f040002;
        public static final int bad_email=0x7f04001a;
        public static final int baseURL=0x7f040003;
        public static final int cancel_str=0x7f040016;
        public static final int country=0x7f040011;
        public static final int email=0x7f04000d;
        public static final int error_str=0x7f040017;
        public static final int fill_all=0x7f040018;
        public static final int fill_both=0x7f040019;
        public static final int forgot=0x7f04001f;
        public static final int ga_logLevel=0x7f040001;
        public static final int ga_trackingId=0x7f040000;
        public static final int hello_world=0x7f040009;
        public static final int lang=0x7f040012;
        public static final int login=0x7f04000c;
        public static final int login_message=0x7f040013;
        public static final int logout=0x7f04001b;
        public static final int logout_message=0x7f04001c;
        public static final int name=0x7f04000f;
        public static final int no=0x7f04001e;
        public static final int ok_str=0x7f040015;
        public static final int password=0x7f04000e;
        public static final int sign_up=0x7f04000b;
        public static final int signup_message=0x7f040014;
        public static final int site_error=0x7f040020;
        public static final int title_activity_web=0x7f04000a;
        public static final int yes=0x7f04001d;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
