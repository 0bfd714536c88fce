package com.dranolia.acode;


public final class R {
    public static final class drawable {
        public static final int ares_overscroll=0x7f020001;
        public static final int ares_overscroll2=0x7f020002;
        public static final int ares_overscroll_bottom=0x7f020003;
        public static final int ares_overscroll_left=0x7f020004;
        public static final int ares_overscroll_right=0x7f020005;
        public static final int ares_overscroll_top=0x7f020006;
        public static final int dialog_full_holo_dark=0x7f020021;
        public static final int list_focused_holo=0x7f020038;
        public static final int list_item_bg=0x7f020039;
        public static final int list_normal_holo=0x7f02003a;
        public static final int list_pressed_holo_light=0x7f02003b;
        public static final int loading=0x7f02003c;
        public static final int magnifying_glass=0x7f02003d;
        public static final int overscroll_bottom=0x7f020044;
        public static final int overscroll_left=0x7f020045;
        public static final int overscroll_right=0x7f020046;
        public static final int overscroll_top=0x7f020047;
        public static final int rate_off=0x7f02004a;
        public static final int rate_on=0x7f02004b;
        public static final int rate_wait=0x7f02004c;
        public static final int sb_bg=0x7f02004d;
        public static final int sb_btn_disabled=0x7f02004e;
        public static final int sb_btn_focused=0x7f02004f;
        public static final int sb_btn_normal=0x7f020050;
        public static final int sb_btn_pressed=0x7f020051;
        public static final int textview_background=0x7f020068;
        public static final int thumb=0x7f020069;
    }
    public static final class id {
        public static final int gifview=0x7f090035;
        public static final int log_form=0x7f090051;
        public static final int log_form_close=0x7f090054;
        public static final int log_form_content=0x7f090055;
        public static final int log_form_save=0x7f090053;
        public static final int log_form_title=0x7f090052;
    }
    public static final class layout {
        public static final int gifviewer=0x7f030011;
        public static final int log_form=0x7f03001a;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
