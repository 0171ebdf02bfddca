// Stand-in for Firebase Remote Config settings (obfuscated name as SplashActivity uses it): holds the
// minimum fetch interval; built with l_2.b_2.
package c5;

public class l_2 {
    private final long minimumFetchIntervalSeconds;

    private l_2(b_2 builder) {
        this.minimumFetchIntervalSeconds = builder.minimumFetchIntervalSeconds;
    }

    public static class b_2 {
        private long minimumFetchIntervalSeconds = 43200; // 12 hours

        public b_2 e(long minimumFetchIntervalSeconds) {
            this.minimumFetchIntervalSeconds = minimumFetchIntervalSeconds;
            return this;
        }

        public l_2 c() {
            return new l_2(this);
        }
    }
}
