/*
 * Keeps the latest Firebase push token and the one it replaced, and hands them to
 * QueuedEventSender as a push token update event. Tokens enter through handlePushToken(), which
 * moves to the main thread and accepts a token only while running, when it is valid, new and
 * notifications are allowed; every change to running and the tokens happens on the main thread.
 * startSystemsAsNecessary() starts the manager when the "usePushNotifications" config flag is
 * true, sends pending tokens and, with no token yet, runs a Firebase fetcher. That fetcher is
 * chosen by reflection once and shared by all instances, and it passes results to
 * Melvalor.setFirebaseToken(). onConfigUpdate() and stopSystemsAsNecessary() stop it and may clear
 * both tokens.
 */
package com.melvalor.android.internal;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.melvalor.android.Melvalor;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.SafetyUtil;
import com.melvalor.android.internal.util.StringUtil;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.f_2;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

class PushTokenManager {
    public static final String TAG = "PushTokenManager";

    private static final String FETCH_MESSAGE = "Please see Melvalor.setFirebaseToken method doc on when to additionally call the method to ensure timely token updates.";
    private static final String KEY_FIREBASE_PLATFORM = "GCM";
    private static final String KEY_LATEST_TOKEN = "token";
    private static final String KEY_PREVIOUS_TOKEN = "previous";
    /**
     * Sent as the EventConstants.SIMULATED_ENDPOINT value of every push token update event.
     */
    private static final String SIMULATED_ENDPOINT = "ptu";

    /**
     * Static, so the reflective search runs at most once, on the first get(). Its result,
     * including a null for "no way to fetch", is reused by every instance.
     */
    private static final DependencyManager.LazyNullable<Runnable> firebaseTokenFetcher = createLazyFirebaseTokenFetcher();

    /**
     * Captured from DependencyManager in the constructor and again in reset().
     * usePushNotifications() reads this field, while tryFetchingFirebaseFCMToken() asks
     * DependencyManager directly.
     */
    private Config config;
    private QueuedEventSender queuedEventSender;

    /**
     * True from a startSystemsAsNecessary() call with push enabled until stop(). While false,
     * handlePushToken() drops tokens and no event is enqueued.
     */
    private boolean running;
    private String pushToken; // latest push token
    private String previousPushToken; // previous push token, not yet sent

    public PushTokenManager() {
        // When this object is built inside DependencyManager.getPushTokenManager(), these getters
        // re-enter the same class lock on the same thread.
        getDependencies();
    }

    private static DependencyManager.LazyNullable<Runnable> createLazyFirebaseTokenFetcher() {
        return new DependencyManager.LazyNullable<Runnable>() {
            @Nullable
            @SuppressWarnings("ConstantConditions")
            @Override
            public Runnable provideOnce() {
                // check if FirebaseMessaging class + key field "p" exists; otherwise abort
                try {
                    // Reading this static field forces FirebaseMessaging to load. If the library
                    // is absent at runtime this throws NoClassDefFoundError, a LinkageError, so
                    // the holder caches null and no other approach is tried.
                    f_2 ignored = FirebaseMessaging.p;
                } catch (Exception | LinkageError e) {
                    Logger.log(Logger.INFO, TAG, null,
                            "Class FirebaseMessaging not found. If you are using a newer/different version of Firebase: " +
                                    FETCH_MESSAGE);
                    return null;
                }

                // FirebaseMessaging.getInstance().getToken() with a success listener is tried
                // first. FirebaseInstanceId is used only when those methods cannot be found.
                Runnable fetcher = tryFetcherMessagingGetToken(FirebaseMessaging.class);
                if (fetcher != null) {
                    return fetcher;
                }

                // if FirebaseMessaging approach fails, try the FirebaseInstanceId approaches
                try {
                    // do not import com.google.firebase.iid.FirebaseInstanceId
                    Class<?> instanceIdClass = Class.forName("com.google.firebase.iid.FirebaseInstanceId");

                    // attempt: FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener()
                    fetcher = tryFetcherInstanceIdTask(instanceIdClass);
                    if (fetcher != null) {
                        return fetcher;
                    }

                    // attempt: FirebaseInstanceId.getInstance().getToken()
                    fetcher = tryFetcherInstanceIdGetToken(instanceIdClass);
                    if (fetcher != null) {
                        return fetcher;
                    }
                } catch (Exception e) {
                    // continue on
                }

                // warn how to manually add FCM token
                Logger.log(Logger.WARN, TAG, null, "Unable to automatically fetch Firebase token. " + FETCH_MESSAGE);

                // Reached when every approach failed, including when Class.forName cannot find
                // FirebaseInstanceId. LazyNullable caches this null, so
                // tryFetchingFirebaseFCMToken() never repeats the search.
                return null;
            }
        };
    }

    private void getDependencies() {
        config = DependencyManager.getConfig();
        queuedEventSender = DependencyManager.getQueuedEventSender();
    }

    // static helper methods //

    // FirebaseInstanceId.getInstance().getToken(), called in the background
    private static Runnable tryFetcherInstanceIdGetToken(Class<?> instanceIdClass) {
        // Methods are resolved now, not when the runnable runs. A NoSuchMethodException returns
        // null and lets the caller try the next approach.
        try {
            final Method getToken = instanceIdClass.getDeclaredMethod("getToken");
            final Method getInstance = instanceIdClass.getDeclaredMethod("getInstance");

            return new Runnable() {
                @Override
                public void run() {
                    // getToken() is called synchronously here, so the whole chain runs off the
                    // caller's thread. Any failure is only logged.
                    SafetyUtil.runInBackground(new SafetyUtil.SafeRunnable() {
                        @Override
                        public void runImpl() {
                            try {
                                Object instance = getInstance.invoke(null);
                                // getInstance is invoked with a null receiver, as a static call.
                                // The token, which may be null, goes to the same
                                // Melvalor.setFirebaseToken() entry point the other fetchers use.
                                String pushToken = (String)getToken.invoke(instance);
                                Melvalor.getInstance().setFirebaseToken(pushToken);
                            } catch (Exception e) {
                                Logger.log(Logger.WARN, TAG, null,
                                        "Unable to fetch Firebase token via FirebaseInstanceId.getInstance().getToken(). " + FETCH_MESSAGE);
                            }
                        }
                    });
                }
            };
        } catch (Exception e) {
            // continue on
        }

        return null;
    }

    private static Runnable tryFetcherInstanceIdTask(final Class<?> instanceIdClass) {
        try {
            // FirebaseInstanceId.getInstance()
            final Method getInstance = instanceIdClass.getDeclaredMethod("getInstance");

            // FirebaseInstanceId.getInstanceId()
            final Method getInstanceId = instanceIdClass.getDeclaredMethod("getInstanceId");

            // InstanceIdResult.getToken()
            final Method getToken = Class.forName("com.google.firebase.iid.InstanceIdResult").getDeclaredMethod("getToken");

            // the proxy listener returns the retained task
            final AtomicReference<Object> retainedTaskRef = new AtomicReference<Object>(null);
            // One proxy listener is built per fetcher and reused by every run(). The proxy
            // implements OnSuccessListener without naming the Firebase result type in code.
            Object onSuccessListener = Proxy.newProxyInstance(
                    OnSuccessListener.class.getClassLoader(),
                    new Class<?>[] { OnSuccessListener.class },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            try {
                                // Any other method called on the proxy, such as toString, lands in
                                // the catch and is logged as a failed fetch.
                                if (!"onSuccess".equals(method.getName())) {
                                    throw new RuntimeException("Unexpected method name: " + method.getName());
                                }

                                // args[0] is the task's success result. Its getToken() is looked
                                // up on InstanceIdResult by name and called reflectively.
                                String pushToken = (String)getToken.invoke(args[0]);
                                Melvalor.getInstance().setFirebaseToken(pushToken);
                            } catch (Exception e) {
                                Logger.log(Logger.WARN, TAG, null,
                                        "Unable to fetch Firebase token via FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(...)." + FETCH_MESSAGE);
                            }
                            // onSuccess is void, so the proxy discards this return value. The
                            // reference keeps the most recent task reachable from the listener.
                            return retainedTaskRef.get();
                        }
                    }
            );

            // Resolves the Task overload that takes only a listener.
            final Method addOnSuccessListener = Task.class.getDeclaredMethod("addOnSuccessListener", OnSuccessListener.class);

            return new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each run() starts a fresh getInstanceId() task, records it in
                        // retainedTaskRef, then attaches the shared listener. Reflection failures
                        // are logged, not thrown.
                        Object task = getInstanceId.invoke(getInstance.invoke(null));
                        retainedTaskRef.set(task);
                        addOnSuccessListener.invoke(task, onSuccessListener);
                    } catch (Exception e) {
                        Logger.log(Logger.WARN, TAG, null,
                                "Unable to fetch Firebase token via FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(...)." + FETCH_MESSAGE);
                    }
                }
            };

        } catch (Exception e) {
            // continue on
        }

        return null;
    }

    /**
     * Same shape as tryFetcherInstanceIdTask(), but here getToken() itself returns the Task and
     * its success value is the token, so no result class is looked up.
     */
    private static Runnable tryFetcherMessagingGetToken(final Class<?> messagingClass) {
        try {
            final Method getInstance = messagingClass.getDeclaredMethod("getInstance");
            final Method getToken = messagingClass.getDeclaredMethod("getToken");

            final AtomicReference<Object> retainedTaskRef = new AtomicReference<Object>(null);
            Object onSuccessListener = Proxy.newProxyInstance(
                    OnSuccessListener.class.getClassLoader(),
                    new Class<?>[] { OnSuccessListener.class },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            try {
                                if (!"onSuccess".equals(method.getName())) {
                                    throw new RuntimeException("Unexpected method name: " + method.getName());
                                }

                                // The success value is cast straight to String. A non-String
                                // result throws ClassCastException into the catch and is only
                                // logged.
                                String pushToken = (String)args[0];
                                Melvalor.getInstance().setFirebaseToken(pushToken);
                            } catch (Exception e) {
                                Logger.log(Logger.WARN, TAG, null,
                                        "Unable to fetch Firebase token via FirebaseMessaging.getInstance().getToken().addOnSuccessListener(...)." + FETCH_MESSAGE);
                            }
                            return retainedTaskRef.get();
                        }
                    }
            );

            final Method addOnSuccessListener = Task.class.getDeclaredMethod("addOnSuccessListener", OnSuccessListener.class);

            return new Runnable() {
                @Override
                public void run() {
                    try {
                        // getInstance is called statically, then getToken() is called on the
                        // instance it returns.
                        Object task = getToken.invoke(getInstance.invoke(null));
                        retainedTaskRef.set(task);
                        addOnSuccessListener.invoke(task, onSuccessListener);
                    } catch (Exception e) {
                        Logger.log(Logger.WARN, TAG, null,
                                "Unable to fetch Firebase token via FirebaseMessaging.getInstance().getToken().addOnSuccessListener(...)." + FETCH_MESSAGE);
                    }
                }
            };
        } catch (Exception e) {
            // continue on
        }
        // Returned when getInstance, getToken or Task.addOnSuccessListener cannot be resolved,
        // which sends the caller on to FirebaseInstanceId.
        return null;
    }

    // helper methods //

    private boolean isFirebaseTokenValid(String token) {
        // Besides what StringUtil.isValid() refuses, only the exact, case-sensitive strings
        // "MESSENGER" and "AP" are rejected. handlePushToken() has already applied
        // StringUtil.isValid(), so the first branch repeats that check there.
        if (!StringUtil.isValid(token)) {
            // ignore invalid pushToken
            return false;
        } else if (token.equals("MESSENGER")) {
            // ignore bogus pushToken
            return false;
        } else if (token.equals("AP")) {
            // ignore bogus pushToken
            return false;
        } else {
            // meets all criteria for an acceptable token
            return true;
        }
    }

    /**
     * Checks run in order and stop at the first failure. tokenTrimmed is only used in log
     * messages.
     */
    private boolean passesPermissionChecks(String tokenTrimmed) {
        // we need application to get notification manager
        Application application = DependencyManager.getApplication();
        if (application == null) {
            Logger.log(Logger.WARN, TAG, null,
                    "No Application (SDK not initialized appropriately), cannot accept token: " + tokenTrimmed);
            return false;
        }

        // on Android N and above, check if notifications are enabled
        NotificationManager notificationManager = (NotificationManager)application.getSystemService(Application.NOTIFICATION_SERVICE);
        // areNotificationsEnabled() is consulted only on API 24 (N) and above. An app whose
        // notifications are turned off fails here even if the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.areNotificationsEnabled()) {
            Logger.log(Logger.DEBUG, TAG, null,
                    "Notifications not enabled, cannot accept token: " + tokenTrimmed);
            return false;
        }

        // on Android 13 and above, the POST_NOTIFICATIONS permission must be granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                application.checkPermission(Manifest.permission.POST_NOTIFICATIONS, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            Logger.log(Logger.DEBUG, TAG, null,
                    "Permission not granted, cannot accept token: " + tokenTrimmed);
            return false;
        }

        // Example: on API 33 with notifications enabled but POST_NOTIFICATIONS denied, the third
        // check returns false and handlePushToken() leaves both tokens unchanged.
        return true;
    }

    /**
     * Clears only the flag and, when asked, the tokens. Example: stop(false) with pushToken "abcd"
     * keeps it, so the next startSystemsAsNecessary() finds running false and enqueues an event
     * carrying "abcd".
     */
    private void stop(boolean shouldClearTokens) {
        SafetyUtil.assertOnMain();

        running = false;

        if (shouldClearTokens) {
            pushToken = null;
            previousPushToken = null;
        }
    }

    private void tryFetchingFirebaseFCMToken() {
        // A missing key yields null and counts as false, so fetching needs an explicit true in the
        // config.
        Boolean allowed = DependencyManager.getConfig().boolForKey("allowPushTokenFetch");
        if (allowed != null && allowed) {
            // The first get() runs the reflective search. Later calls reuse its result, and a
            // cached null makes this call do nothing.
            Runnable fetcher = firebaseTokenFetcher.get();
            if (fetcher != null) {
                fetcher.run();
            }
        }
    }

    private boolean usePushNotifications() {
        SafetyUtil.assertOnMain();

        // An absent key gives null, which is treated as disabled.
        Boolean usePush = config.boolForKey("usePushNotifications");
        return usePush != null && usePush;
    }

    // public interface //

    public void enqueuePushTokenUpdateEvent() {
        SafetyUtil.assertOnMain();

        if (usePushNotifications() && running && (pushToken != null || previousPushToken != null)) {
            MelvalorImpl melvalor = DependencyManager.lazyGetMelvalor().get();
            JSONObject params = melvalor.buildBaseParams();
            // Returning here skips clearing previousPushToken, so a pending previous token is
            // still included by the next successful call.
            if (params == null) {
                return;
            }

            JSONObject platformPushTokens = new JSONObject();
            JSONObject tokens = new JSONObject();
            if (pushToken != null) {
                JSONUtil.put(tokens, KEY_LATEST_TOKEN, pushToken);
            }
            if (previousPushToken != null) {
                JSONUtil.put(tokens, KEY_PREVIOUS_TOKEN, previousPushToken);
            }
            JSONUtil.put(platformPushTokens, KEY_FIREBASE_PLATFORM, tokens);
            // The token object is stored as JSON text, not as a nested object. Example: pushToken
            // "abcd" and previousPushToken "wxyz" give the string
            // {"GCM":{"token":"abcd","previous":"wxyz"}}.
            JSONUtil.put(params, EventConstants.PUSH_TOKEN_UPDATES, platformPushTokens.toString());
            JSONUtil.put(params, EventConstants.SIMULATED_ENDPOINT, SIMULATED_ENDPOINT);

            Logger.log(Logger.INFO, TAG, null, "Firebase push token update event");

            queuedEventSender.addEvent(params);

            // Only the previous token is cleared. The latest stays, so every later event still
            // carries it, while each replaced token is sent once.
            previousPushToken = null;
        }
    }

    /**
     * May be called from any thread. The blank check and trimming run on the caller's thread, and
     * everything that reads or changes state runs on the main thread.
     */
    public void handlePushToken(final String token) {
        if (!StringUtil.isValid(token)) {
            // ignore invalid or blank pushToken
            return;
        }

        // just show first 4 characters to limit sensitive token disclosure
        final int shownLength = Math.min(token.length(), 4);
        // Example: "abcdefgh" is logged as "abcd...", and a two-character "ab" as "ab...".
        final String tokenTrimmed = token.substring(0, shownLength) + "...";

        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                SafetyUtil.assertOnMain();

                // A token arriving while not running is dropped, not kept for later. The equality
                // test stops a repeat of the held token from producing another event.
                if (!running) {
                    // not running, ignore
                    return;
                } else if (!isFirebaseTokenValid(token)) {
                    return;
                } else if (token.equals(pushToken)) {
                    // already have this token
                    return;
                } else if (!passesPermissionChecks(tokenTrimmed)) {
                    // permission checks failed, cannot accept token
                    return;
                }

                // accept pushToken
                previousPushToken = pushToken; // save the current pushToken if one exists (or is null)
                // Example: pushToken "A1" and a new "B2" leave previousPushToken "A1" and
                // pushToken "B2". The event then carries both and clears "A1".
                pushToken = token;
                Logger.log(Logger.INFO, TAG, null, "Accepting token: " + tokenTrimmed);

                enqueuePushTokenUpdateEvent();
            }
        });
    }

    /**
     * Only stops, never starts: a flag turned on takes effect at the next
     * startSystemsAsNecessary(). Turning push off while running drops both tokens.
     */
    public void onConfigUpdate() {
        SafetyUtil.assertOnMain();

        if (running && !usePushNotifications()) {
            stop(true);
        }
    }

    /**
     * Refreshes only the cached Config and QueuedEventSender. running and both tokens keep their
     * values.
     */
    public void reset() {
        SafetyUtil.assertOnMain();

        getDependencies();
    }

    /**
     * With push disabled this stops and clears both tokens, even when the manager was not running.
     */
    public void startSystemsAsNecessary() {
        SafetyUtil.assertOnMain();

        if (!usePushNotifications()) {
            stop(true);
            return;
        }

        boolean alreadyRunning = running;
        running = true;
        // An event is attempted on the switch to running, or while already running if a previous
        // token is still pending. enqueuePushTokenUpdateEvent() itself skips the send when no
        // token is held.
        if (!alreadyRunning || previousPushToken != null) {
            enqueuePushTokenUpdateEvent();
        }

        // A fetch starts only while no token is held, after the enqueue above. Its result reaches
        // Melvalor.setFirebaseToken() later, from a background thread or a task listener.
        if (pushToken == null) {
            tryFetchingFirebaseFCMToken();
        }
    }

    /**
     * A disabled SDK stops and clears tokens. A started one returns without any change. Any other
     * state stops but keeps the tokens so a restart can resend them.
     */
    public void stopSystemsAsNecessary() {
        SafetyUtil.assertOnMain();

        MelvalorImpl melvalor = DependencyManager.lazyGetMelvalor().get();

        boolean shouldClearTokens;
        if (melvalor.isDisabled()) {
            shouldClearTokens = true;
        } else if (melvalor.isStarted()) {
            return;
        } else {
            shouldClearTokens = false;
        }

        stop(shouldClearTokens);
    }
}
