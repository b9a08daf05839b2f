package jp.valdefen.share;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0d002c;
        public static final int valdefen_shara_title = 0x7f0d0040;
    }

    public static final class xml {
        public static final int share_paths = 0x7f100002;
    }
}
