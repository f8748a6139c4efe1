package cn.rentalio.brain;

public final class R {
    public static final class string {
        public static final int alipay_standard_sdk_loading = 0x7f020000;
        public static final int alipay_standard_sdk_loading_go_auth = 0x7f020001;
        public static final int alipay_standard_sdk_loading_go_pay = 0x7f020002;
    }

    public static final class drawable {
        public static final int ic_brain_notification = 0x7f030000;
        public static final int icon = 0x7f030001;
    }
}
