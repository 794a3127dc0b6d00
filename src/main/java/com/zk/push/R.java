package com.zk.push;

public final class R {
    private R() {}

    public static final class string {
        public static int EMUI_APP_ID = 2131951616;
        public static int HONOR_APP_ID = 2131951617;
        public static int MEIZU_APP_ID = 2131951618;
        public static int MEIZU_APP_KEY = 2131951619;
        public static int MI_APP_ID = 2131951620;
        public static int MI_APP_KEY = 2131951621;
        public static int OPPO_APP_KEY = 2131951622;
        public static int OPPO_APP_SECRET = 2131951623;
        public static int VIVO_API_KEY = 2131951624;
        public static int VIVO_APP_ID = 2131951625;
        public static int app_name = 2131951666;
        private string() {}
    }
}
