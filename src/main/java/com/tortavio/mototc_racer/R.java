package com.tortavio.mototc_racer;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int splash_image=0x7f020002;
    }
    public static final class id {
        public static final int splashImage=0x7f060000;
        public static final int videoView=0x7f060001;
    }
    public static final class layout {
        public static final int splash_activity=0x7f030000;
    }
    public static final class raw {
        public static final int horn=0x7f040000;
        public static final int intro=0x7f040001;
        public static final int intro_low_quality=0x7f040002;
        public static final int rev=0x7f040003;
        public static final int squeal=0x7f040004;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
