package tw.obnenor.game;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 0x7f0e0004;
        private string() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }
}
