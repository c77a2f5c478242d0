package com.melvalor.android;

import android.app.Application;

import androidx.annotation.Nullable;

import com.melvalor.android.internal.DependencyManager;

/**
 * The SDK's entry point: initialize with the Application, then start with a client configuration.
 */
public abstract class Melvalor {

    public static void initialize(Application application) {
        DependencyManager.initialize(application);
    }

    public static Melvalor getInstance() {
        return DependencyManager.getMelvalor();
    }

    public abstract void start(ClientConfiguration configuration);

    /** The global context, or null while the SDK is not initialized. */
    @Nullable
    public abstract Context getGlobalContext();

    public abstract void setUserId(@Nullable String userId);

    public abstract void setUserAttribute(String name, @Nullable String value);

    public abstract void setFirebaseToken(String token);
}
