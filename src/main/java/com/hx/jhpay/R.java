package com.hx.jhpay;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int loading_01=0x7f020001;
        public static final int loading_02=0x7f020002;
        public static final int loading_03=0x7f020003;
        public static final int loading_04=0x7f020004;
        public static final int loading_05=0x7f020005;
        public static final int loading_06=0x7f020006;
        public static final int loading_07=0x7f020007;
        public static final int loading_08=0x7f020008;
        public static final int loading_09=0x7f020009;
        public static final int upload_loading=0x7f02000a;
        public static final int upload_loading_bg=0x7f02000b;
    }
    public static final class color {
        public static final int colorAccent=0x7f040000;
        public static final int colorPrimary=0x7f040001;
        public static final int colorPrimaryDark=0x7f040002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class id {
        public static final int image_safety=0x7f080000;
    }
    public static final class layout {
        public static final int activity_wechat_pay=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int Translucent=0x7f070000;
    }
}
