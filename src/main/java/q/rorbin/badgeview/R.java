package q.rorbin.badgeview;

public final class R {
    private R() {
    }

    public static final class string {

        private string() {
        }// suppresses default constructor, ensuring non-instantiability.

        public static final int app_name = 0x7f0d0050;

    }
}
