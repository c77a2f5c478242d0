/*
 * Immutable set of the account, dataset and optional push-notification flag the app hands to
 * start; the private constructor copies each field from a Builder whose setters return the builder
 * for chaining. Each build call takes a new snapshot, so a builder can be changed and built again
 * without affecting configurations built earlier.
 */
package com.melvalor.android;

import androidx.annotation.Nullable;

/** What the app starts the SDK with. Built with {@link Builder}. */
public final class ClientConfiguration {
    private final String account;
    private final String dataset;
    /**
     * Boxed, so a flag the app never set stays null instead of becoming false.
     */
    @Nullable
    private final Boolean usePushNotifications;

    private ClientConfiguration(Builder builder) {
        this.account = builder.account;
        this.dataset = builder.dataset;
        this.usePushNotifications = builder.usePushNotifications;
    }

    public String getAccount() {
        return account;
    }

    public String getDataset() {
        return dataset;
    }

    /** Null when the app did not set it, so the configuration's lower layers decide. */
    @Nullable
    public Boolean usePushNotifications() {
        return usePushNotifications;
    }

    public static final class Builder {
        private String account;
        private String dataset;
        @Nullable
        private Boolean usePushNotifications;

        public Builder account(String account) {
            this.account = account;
            return this;
        }

        public Builder dataset(String dataset) {
            this.dataset = dataset;
            return this;
        }

        /**
         * The primitive is autoboxed, so once this is called the flag can no longer go back to
         * null on this builder.
         */
        public Builder usePushNotifications(boolean usePushNotifications) {
            this.usePushNotifications = usePushNotifications;
            return this;
        }

        public ClientConfiguration build() {
            return new ClientConfiguration(this);
        }
    }
}
