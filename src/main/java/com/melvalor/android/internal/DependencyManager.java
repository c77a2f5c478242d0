/*
 * Holds one shared instance of each internal SDK component in static fields and builds each on the
 * first call to its getter, so every caller reaches the same Config, Sender, UIManager and so on.
 * The get and set methods are all static synchronized and share the class lock, so two threads
 * asking at once receive the same instance. initialize() must run before getApplication() and
 * getAppContext() return anything but null. LazyNonNull and LazyNullable let a caller defer a
 * lookup and cache its outcome per holder object.
 */
package com.melvalor.android.internal;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.melvalor.android.Melvalor;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.SafetyUtil;

import androidx.annotation.Nullable;

public class DependencyManager {
    /**
     * Sentinel for the lazy holders. It is a unique object that provideOnce() implementations
     * outside this class cannot return, so it marks "not computed yet" separately from a computed
     * null.
     */
    private static final Object LAZY_NOT_SET = new Object();

    /**
     * Written only by setApplication(). It stays null until initialize() runs, and getAppContext()
     * and getApplication() return null until then.
     */
    @SuppressLint("StaticFieldLeak")
    private static Application application;
    /**
     * Filled by getAppLifecycleManager() only on API 14 and above.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppLifecycleManager appLifecycleManager;
    /**
     * This field and the ones below start null. Each is filled on the first call to its getter,
     * which then returns that same object on every later call.
     */
    @SuppressLint("StaticFieldLeak")
    private static CampaignDispatcher campaignDispatcher;
    @SuppressLint("StaticFieldLeak")
    private static Config config;
    @SuppressLint("StaticFieldLeak")
    private static ConnectivityManager connectivityManager;
    @SuppressLint("StaticFieldLeak")
    private static MelvalorImpl melvalor;
    @SuppressLint("StaticFieldLeak")
    private static ContextImpl globalContext;
    @SuppressLint("StaticFieldLeak")
    private static PushTokenManager pushTokenManager;
    @SuppressLint("StaticFieldLeak")
    private static QueuedEventSender queuedEventSender;
    @SuppressLint("StaticFieldLeak")
    private static Sender sender;
    @SuppressLint("StaticFieldLeak")
    private static UIManager uiManager;


    /**
     * Adapts a SafeRunnable to a connectivity callback. The available flag is ignored, so the
     * runnable runs on every change, whether the network came up or went down.
     */
    public static ConnectivityManager.ConnectivityCallback generateConnectivityCallback(final SafetyUtil.SafeRunnable runnable) {
        return new ConnectivityManager.ConnectivityCallback() {
            @Override
            public void onConnectivityChange(boolean available) {
                runnable.run();
            }
        };
    }

    @Nullable
    public static synchronized Context getAppContext() {
        // Returns the application-wide context of the stored Application, or null before
        // initialize() or after it was given null.
        return application == null ? null : application.getApplicationContext();
    }

    @Nullable
    public static synchronized AppLifecycleManager getAppLifecycleManager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // ActivityLifecycleCallbacks are only available on API >= 14
            return null;
        }
        // Below API 14 the early return means nothing is ever stored here, so every call there
        // returns null.
        if (appLifecycleManager == null) {
            appLifecycleManager = new AppLifecycleManager();
        }
        return appLifecycleManager;
    }

    @Nullable
    public static synchronized Application getApplication() {
        return application;
    }

    public static synchronized CampaignDispatcher getCampaignDispatcher() {
        if (campaignDispatcher == null) {
            campaignDispatcher = new CampaignDispatcher();
        }
        return campaignDispatcher;
    }

    public static synchronized Config getConfig() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    public static synchronized ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = new ConnectivityManager();
        }
        return connectivityManager;
    }

    /**
     * Callers get the public Melvalor type, but the object stored and shared across all calls is a
     * MelvalorImpl.
     */
    public static synchronized Melvalor getMelvalor() {
        if (melvalor == null) {
            melvalor = new MelvalorImpl();
        }
        return melvalor;
    }

    public static synchronized ContextImpl getGlobalContext() {
        if (globalContext == null) {
            // The single shared ContextImpl is constructed with the string "Global".
            globalContext = new ContextImpl("Global");
        }
        return globalContext;
    }

    public static synchronized PushTokenManager getPushTokenManager() {
        if (pushTokenManager == null) {
            pushTokenManager = new PushTokenManager();
        }
        return pushTokenManager;
    }

    public static synchronized QueuedEventSender getQueuedEventSender() {
        if (queuedEventSender == null) {
            queuedEventSender = new QueuedEventSender();
        }
        return queuedEventSender;
    }

    public static synchronized Sender getSender() {
        if (sender == null) {
            sender = new Sender();
        }
        return sender;
    }

    public static synchronized UIManager getUiManager() {
        if (uiManager == null) {
            uiManager = new UIManager();
        }
        return uiManager;
    }

    /**
     * Runs entirely under the class lock. Getters called from other threads wait until the whole
     * sequence, including MelvalorImpl.initialize(), returns, while calls made on this thread from
     * inside it re-enter the lock.
     */
    public static synchronized void initialize(Application application) {
        // The Application is stored before MelvalorImpl.initialize(), so anything reached from
        // there can already get it from getApplication().
        setApplication(application);
        // Resetting the log threshold before MelvalorImpl.initialize() means logging during that
        // start-up already uses the default threshold.
        Logger.setLogThresholdToDefault(true);
        MelvalorImpl.initialize();
    }

    /**
     * Each call builds a new holder, so caching is per returned object. getMelvalor() only ever
     * creates an MelvalorImpl, which makes the cast hold.
     */
    public static LazyNonNull<MelvalorImpl> lazyGetMelvalor() {
        return new LazyNonNull<MelvalorImpl>() {
            @Override
            public MelvalorImpl provideOnce() {
                // getMelvalor() takes the class lock only on this holder's first get(). Later
                // get() calls return the cached reference without locking.
                return (MelvalorImpl) getMelvalor();
            }
        };
    }

    private static synchronized void setAppLifecycleManager(@Nullable AppLifecycleManager appLifecycleManager) {
        DependencyManager.appLifecycleManager = appLifecycleManager;
    }

    /**
     * A null argument fails the instanceof test, so it is logged at ALWAYS level and stored as
     * null. Any non-null Application passes unchanged.
     */
    private static synchronized void setApplication(Application application) {
        if (!(application instanceof Application)) {
            Logger.log(Logger.ALWAYS, "Melvalor", null, "Expected instance of Application but given: " + application);
            application = null;
        }
        DependencyManager.application = application;
    }

    private static synchronized void setCampaignDispatcher(@Nullable CampaignDispatcher campaignDispatcher) {
        DependencyManager.campaignDispatcher = campaignDispatcher;
    }

    private static synchronized void setConfig(@Nullable Config config) {
        DependencyManager.config = config;
    }

    private static synchronized void setConnectivityManager(@Nullable ConnectivityManager connectivityManager) {
        DependencyManager.connectivityManager = connectivityManager;
    }

    private static synchronized void setMelvalor(@Nullable MelvalorImpl melvalor) {
        DependencyManager.melvalor = melvalor;
    }

    private static synchronized void setGlobalContext(@Nullable ContextImpl globalContext) {
        DependencyManager.globalContext = globalContext;
    }

    private static synchronized void setPushTokenManager(@Nullable PushTokenManager pushTokenManager) {
        DependencyManager.pushTokenManager = pushTokenManager;
    }

    private static synchronized void setQueuedEventSender(@Nullable QueuedEventSender queuedEventSender) {
        DependencyManager.queuedEventSender = queuedEventSender;
    }

    private static synchronized void setSender(@Nullable Sender sender) {
        DependencyManager.sender = sender;
    }

    private static synchronized void setUiManager(@Nullable UIManager uiManager) {
        DependencyManager.uiManager = uiManager;
    }


    // Helper classes //

    public abstract static class LazyNonNull<T> {
        /**
         * Volatile, so a value written inside the synchronized block is seen by threads reading it
         * on the unlocked fast path.
         */
        private volatile Object cached = LAZY_NOT_SET;

        @SuppressWarnings("unchecked")
        public T get() {
            // Double-checked: the unlocked test skips the lock once a value exists. The second
            // test under the lock stops two threads that both saw the sentinel from calling
            // provideOnce() twice.
            if (cached == LAZY_NOT_SET) {
                synchronized (this) {
                    if (cached == LAZY_NOT_SET) {
                        // Whatever provideOnce() returns is cached, null included, and
                        // provideOnce() is not called again for this holder. If it throws, cached
                        // stays the sentinel and the next get() retries.
                        cached = provideOnce();
                    }
                }
            }
            // The unchecked cast holds because by this point cached contains a value from
            // provideOnce(), never the sentinel.
            return (T)cached;
        }

        public abstract T provideOnce();
    }

    /**
     * Same double-checked caching as LazyNonNull, but annotated so callers expect null. A null
     * result is cached, so a failed lookup is not repeated.
     */
    public abstract static class LazyNullable<T> {
        private volatile Object cached = LAZY_NOT_SET;

        @Nullable
        @SuppressWarnings("unchecked")
        public T get() {
            if (cached == LAZY_NOT_SET) {
                synchronized (this) {
                    if (cached == LAZY_NOT_SET) {
                        // Example: provideOnce() returns null, so cached becomes null. The next
                        // get() sees cached != LAZY_NOT_SET and returns null without calling
                        // provideOnce().
                        cached = provideOnce();
                    }
                }
            }
            return (T)cached;
        }

        @Nullable
        public abstract T provideOnce();
    }
}
