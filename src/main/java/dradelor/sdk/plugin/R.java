package dradelor.sdk.plugin;

public final class R {
    private R() {}

    public static final class color {
        public static final int audio_bg = 0x56010000;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_player_cast_logo = 0x56020000;
        public static final int ic_ixvatra = 0x56020001;

        private drawable() {}
    }

    public static final class mipmap {
        public static final int album_default_cover = 0x56030000;
        public static final int xy_cd_bg = 0x56030001;
        public static final int xy_cd_pointer = 0x56030002;
        public static final int xy_watermark = 0x56030003;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x56040000;

        private string() {}
    }

    public static final class style {
        public static final int DradeLorDarkTheme = 0x56050000;

        private style() {}
    }
}
