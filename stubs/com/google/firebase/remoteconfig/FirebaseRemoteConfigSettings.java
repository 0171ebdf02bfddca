// Stand-in for Firebase Remote Config settings: holds the minimum fetch interval; built with
// FirebaseRemoteConfigSettings.Builder.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final long minimumFetchIntervalSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        this.minimumFetchIntervalSeconds = builder.minimumFetchIntervalSeconds;
    }

    public static class Builder {
        private long minimumFetchIntervalSeconds = 43200; // 12 hours

        /**
         * A negative interval is stored as given here, whereas Firebase's builder throws
         * IllegalArgumentException for it.
         */
        public Builder setMinimumFetchIntervalInSeconds(long minimumFetchIntervalSeconds) {
            this.minimumFetchIntervalSeconds = minimumFetchIntervalSeconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
