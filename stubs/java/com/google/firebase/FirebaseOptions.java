// Stand-in for the Firebase client options: a plain value holder with a builder.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;
    private final String apiKey;
    private final String databaseUrl;

    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId;
        apiKey = b.apiKey;
        databaseUrl = b.databaseUrl;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String databaseUrl;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        /**
         * Nothing is checked in this stub, so options with no application id build fine; the
         * Firebase builder throws when the application id is empty.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
