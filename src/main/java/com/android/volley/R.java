package com.android.volley;

public final class R {
    public final static class dimen {
        public static final int photo_crop_stroke_width = 2131361944;
        public static final int photo_preview_size = 2131361946;
        public static final int photo_crop_width = 2131361945;
    }
    public final static class color {
        public static final int solid_black = 2131624023;
        public static final int photo_crop_dim_color = 2131624007;
        public static final int photo_crop_highlight_color = 2131624008;
    }
    public final static class string {
        public static final int auth_failed = 2131296326;
        public static final int generic_error = 2131296345;
        public static final int generic_server_down = 2131296346;
        public static final int generic_server_timeout = 2131296347;
        public static final int no_internet = 2131296369;
        public static final int no_network_connection = 2131296370;
        public static final int parsing_failed = 2131296375;
    }
}
