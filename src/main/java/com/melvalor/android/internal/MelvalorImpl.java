/*
 * Implements the public entry point and does its work on the main thread. initialize registers the
 * lifecycle callbacks once per Application. start validates the client configuration, stores it in
 * the CLIENT config layer and, through onConfigUpdate, starts connectivity monitoring, the
 * context, push and UI systems and a fetch of the server configuration. The server configuration
 * comes back in configSuccessCallback, lands in the SERVER layer and runs onConfigUpdate again.
 * Events are built from buildBaseParams plus per-event fields and queued; handleEventResponses
 * pairs each answer with its sent event and passes parsed campaigns to the CampaignDispatcher. The
 * user id and attributes live in the USERSTATE layer.
 */
package com.melvalor.android.internal;

import static com.melvalor.android.internal.util.Logger.ERROR;
import static com.melvalor.android.internal.util.Logger.INFO;
import static com.melvalor.android.internal.util.Logger.WARN;
import static com.melvalor.android.internal.util.Logger.log;
import static com.melvalor.android.internal.util.SafetyUtil.assertOnMain;

import android.app.Application;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

import com.melvalor.android.ClientConfiguration;
import com.melvalor.android.Context;
import com.melvalor.android.Melvalor;
import com.melvalor.android.internal.Config.ConfigurationLayer;
import com.melvalor.android.internal.util.DeviceUtil;
import com.melvalor.android.internal.util.HostAppUtil;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.SafetyUtil;
import com.melvalor.android.internal.util.SafetyUtil.SafeRunnable;
import com.melvalor.android.internal.util.StringUtil;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Joins the SDK's parts: the layered Config, the Sender with its server configuration and event
 * requests, connectivity monitoring, the event queue, the campaign dispatcher, the app lifecycle,
 * the push token manager, the UI manager and the global context.
 */
public class MelvalorImpl extends Melvalor {
    private static final String TAG = "Melvalor";
    /** USERSTATE keys. */
    static final String KEY_USER_ID = "userId";
    static final String KEY_USER_ATTRIBUTES = "userAttributes";

    /**
     * Static and compared by identity, so calling initialize repeatedly with the same Application
     * registers the callbacks once, while a different Application gets them registered as well.
     */
    @Nullable
    private static Application lifecycleRegisteredWith;

    /**
     * Set once start accepts a client configuration; isRunning also needs an initialized SDK and a
     * config that does not disable it.
     */
    private boolean started;
    /**
     * Keeps requestConfigIfExpired from starting a second fetch until one of the two callbacks
     * clears the flag.
     */
    private boolean configRequestInFlight;

    // Sender and ConnectivityManager hold their callbacks weakly, so they are held here.
    private final Sender.SuccessJsonCallback configSuccessCallback = new Sender.SuccessJsonCallback() {
        @Override
        public void onSendSuccessJson(Object sender, UUID uuid, Sender.Response response, JSONObject json) {
            // Cleared before onConfigUpdate, because its startSystemsAsNecessary reaches
            // requestConfigIfExpired, which would otherwise still see a fetch in flight.
            configRequestInFlight = false;
            JSONUtil.put(json, Config.KEY_LAST_MODIFIED, System.currentTimeMillis());
            DependencyManager.getConfig().replaceConfiguration(json, ConfigurationLayer.SERVER);
            log(INFO, TAG, null, "Server configuration updated");
            onConfigUpdate();
        }
    };
    private final Sender.FailureCallback configFailureCallback = new Sender.FailureCallback() {
        @Override
        public void onSendFailure(Object sender, UUID uuid, @Nullable Sender.Response response, Exception exception) {
            configRequestInFlight = false;
            if (response != null && response.code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Not modified: the stored server layer is current again.
                DependencyManager.getConfig().setConfiguration(new JSONObject(), ConfigurationLayer.SERVER);
                return;
            }
            // Other failures leave the SERVER layer untouched, and the next connectivity callback
            // or startSystemsAsNecessary retries while the config is expired.
            log(WARN, TAG, exception, "Could not fetch server configuration");
        }
    };
    /**
     * Reached through ConnectivityManager's weak callback; it retries an expired config fetch and
     * then flushes the event queue.
     */
    private final ConnectivityManager.ConnectivityCallback connectivityCallback =
            DependencyManager.generateConnectivityCallback(new SafeRunnable() {
                @Override
                public void runImpl() {
                    requestConfigIfExpired();
                    DependencyManager.getQueuedEventSender().sendIfPossible();
                }
            });

    /** Called by DependencyManager.initialize once the Application is stored. */
    static void initialize() {
        final Application application = DependencyManager.getApplication();
        // Does nothing until DependencyManager holds an Application.
        if (application == null) {
            return;
        }
        SafetyUtil.runOnMain(new SafeRunnable() {
            @Override
            public void runImpl() {
                DependencyManager.getMelvalor();
                final AppLifecycleManager lifecycle = DependencyManager.getAppLifecycleManager();
                if (lifecycle != null && lifecycleRegisteredWith != application) {
                    application.registerActivityLifecycleCallbacks(lifecycle);
                    lifecycleRegisteredWith = application;
                }
            }
        });
    }

    private boolean isInitialized() {
        return DependencyManager.getApplication() != null;
    }

    public boolean isDisabled() {
        // An absent key defaults to false, and the null check covers a null result.
        final Boolean disabled = DependencyManager.getConfig().objectForKey(Boolean.class, Config.KEY_DISABLE, false);
        return disabled != null && disabled;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * All three conditions must hold. For example, a started SDK whose config sets the disable key
     * is not running, and buildBaseParams then drops every event.
     */
    public boolean isRunning() {
        return started && isInitialized() && !isDisabled();
    }

    /** There is no design mode in this SDK build, so this is isRunning. */
    public boolean isRunningAndNotDesignMode() {
        return isRunning();
    }

    public boolean isDisabledOrNotInitialized() {
        return !isInitialized() || isDisabled();
    }

    @Override
    public void start(final ClientConfiguration configuration) {
        // Runs on the main thread, so an uninitialized SDK or an invalid configuration is only
        // logged and the SDK stays unstarted; nothing is thrown to the caller.
        SafetyUtil.runOnMain(new SafeRunnable() {
            @Override
            public void runImpl() {
                if (!isInitialized()) {
                    log(ERROR, TAG, null, "Melvalor.initialize must be called before start");
                    return;
                }
                final Config config = DependencyManager.getConfig();
                final JSONObject json = Config.clientConfigurationToJson(configuration);
                if (!config.clientConfigValid(json)) {
                    log(ERROR, TAG, null, "Invalid client configuration, not starting: ", json.toString());
                    return;
                }
                // Checked before the new CLIENT layer is stored, so the comparison sees the
                // configuration as it stood before this start.
                if (config.clientConfigRequiresReset(json)) {
                    reset();
                }
                config.replaceConfiguration(json, ConfigurationLayer.CLIENT);
                DependencyManager.getSender().reset();
                // Set before onConfigUpdate, so isRunning can be true there and
                // startSystemsAsNecessary starts the systems instead of stopping them.
                started = true;
                log(INFO, TAG, null, "Started with ", json.toString());
                onConfigUpdate();
            }
        });
    }

    /** Stored state of another account or dataset is dropped, the anonymous id is kept. */
    private void reset() {
        DependencyManager.getConfig().reset();
        DependencyManager.getPushTokenManager().reset();
        DependencyManager.getUiManager().reset();
        DependencyManager.getGlobalContext().reset();
    }

    private void onConfigUpdate() {
        // An unset key restores the components' default state; true enables them and false
        // disables them.
        final Boolean enable = DependencyManager.getConfig().boolForKey(Config.KEY_ENABLE_MANIFEST_COMPONENTS);
        HostAppUtil.updateManifestComponents(enable == null ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                : enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        DependencyManager.getPushTokenManager().onConfigUpdate();
        startSystemsAsNecessary();
    }

    private void requestConfigIfExpired() {
        final Config config = DependencyManager.getConfig();
        if (configRequestInFlight || !isRunning() || !config.isExpired()) {
            return;
        }
        configRequestInFlight = true;
        DependencyManager.getSender().requestConfigWithParams(null, config.lastModified(),
                new WeakReference<>(configSuccessCallback), new WeakReference<>(configFailureCallback));
    }

    private void startSystemsAsNecessary() {
        assertOnMain();
        // When not running it tears down instead, so a config that sets the disable key stops the
        // systems at the next onConfigUpdate.
        if (!isRunning()) {
            stopSystemsAsNecessary();
            return;
        }
        final ConnectivityManager connectivity = DependencyManager.getConnectivityManager();
        connectivity.weakCallback = new WeakReference<>(connectivityCallback);
        connectivity.startMonitoring();
        DependencyManager.getGlobalContext().startSystemsAsNecessary();
        DependencyManager.getPushTokenManager().startSystemsAsNecessary();
        DependencyManager.getUiManager().startSystemsAsNecessary();
        requestConfigIfExpired();
        DependencyManager.getQueuedEventSender().sendIfPossible();
    }

    private void stopSystemsAsNecessary() {
        // startSystemsAsNecessary calls this only when not running, so monitoring stops there;
        // from any caller the global context, push and UI systems are stopped regardless.
        if (!isRunning()) {
            DependencyManager.getConnectivityManager().stopMonitoring();
        }
        DependencyManager.getGlobalContext().stopSystemsAsNecessary();
        DependencyManager.getPushTokenManager().stopSystemsAsNecessary();
        DependencyManager.getUiManager().stopSystemsAsNecessary();
    }

    /** From AppLifecycleManager: the app became "active", "inactive" or "background". */
    void onAppStateChange(String state) {
        // Only the active state restarts systems. Inactive and background stop just the global
        // context's systems, leaving connectivity monitoring, push and UI as they were.
        if (AppLifecycleManager.STATE_ACTIVE.equals(state)) {
            startSystemsAsNecessary();
        } else {
            DependencyManager.getGlobalContext().stopSystemsAsNecessary();
        }
    }

    @Nullable
    @Override
    public Context getGlobalContext() {
        // Null until initialize has stored an Application.
        return isInitialized() ? DependencyManager.getGlobalContext() : null;
    }

    @Override
    public void setUserId(@Nullable final String userId) {
        SafetyUtil.runOnMain(new SafeRunnable() {
            @Override
            public void runImpl() {
                final JSONObject user = new JSONObject();
                // A null id is stored as JSONObject.NULL, so the USERSTATE layer explicitly
                // carries the key with no value.
                JSONUtil.put(user, KEY_USER_ID, userId == null ? JSONObject.NULL : userId);
                DependencyManager.getConfig().setConfiguration(user, ConfigurationLayer.USERSTATE);
            }
        });
    }

    @Override
    public void setUserAttribute(final String name, @Nullable final String value) {
        SafetyUtil.runOnMain(new SafeRunnable() {
            @Override
            public void runImpl() {
                final Config config = DependencyManager.getConfig();
                // The current attributes are read, the one name is set on the result, and the
                // whole attributes object is written back, so earlier attributes are carried over.
                JSONObject attributes = JSONUtil.shallowCopy(config.objectForKeyInLayer(JSONObject.class,
                        KEY_USER_ATTRIBUTES, ConfigurationLayer.USERSTATE, true));
                if (attributes == null) {
                    attributes = new JSONObject();
                }
                JSONUtil.put(attributes, name, value);
                final JSONObject user = new JSONObject();
                JSONUtil.put(user, KEY_USER_ATTRIBUTES, attributes);
                config.setConfiguration(user, ConfigurationLayer.USERSTATE);
            }
        });
    }

    @Override
    public void setFirebaseToken(String token) {
        DependencyManager.getPushTokenManager().handlePushToken(token);
    }

    /** The keys every event carries, or null while the SDK is not running with an account. */
    @Nullable
    public JSONObject buildBaseParams() {
        assertOnMain();
        final Config config = DependencyManager.getConfig();
        final String account = config.stringForKey(Config.KEY_ACCOUNT);
        final String dataset = config.stringForKey(Config.KEY_DATASET);
        // Every event needs a running SDK plus a valid account and dataset; a null return tells
        // each send method to drop its event.
        if (!isRunning() || !StringUtil.isValid(account) || !StringUtil.isValid(dataset)) {
            log(WARN, TAG, null, "Not running, event dropped");
            return null;
        }
        final JSONObject params = new JSONObject();
        JSONUtil.put(params, EventConstants.ACCOUNT_ID, account);
        JSONUtil.put(params, EventConstants.DATASET, dataset);
        JSONUtil.put(params, EventConstants.ANON_ID, config.uniqueIdentifier());
        final String userId = config.objectForKeyInLayer(String.class, KEY_USER_ID, ConfigurationLayer.USERSTATE, true);
        JSONUtil.put(params, EventConstants.USER_ID, userId);
        // anon is true when no user id is found in USERSTATE, for example after setUserId(null).
        JSONUtil.put(params, EventConstants.ANON, userId == null);
        final JSONObject attributes = config.objectForKeyInLayer(JSONObject.class, KEY_USER_ATTRIBUTES, ConfigurationLayer.USERSTATE, true);
        if (attributes != null && attributes.length() > 0) {
            JSONUtil.put(params, EventConstants.USER_ATTRIBUTES, attributes);
        }
        JSONUtil.put(params, EventConstants.DEVICE, DeviceUtil.machine());
        JSONUtil.put(params, EventConstants.OS_NAME, "Android");
        JSONUtil.put(params, EventConstants.OS_VERSION, DeviceUtil.osVersion());
        JSONUtil.put(params, EventConstants.APP_NAME, HostAppUtil.packageName());
        JSONUtil.put(params, EventConstants.APP_VERSION, HostAppUtil.appVersionName());
        JSONUtil.put(params, EventConstants.MOBILE_BEACON_VERSION, Constants.SDK_VERSION);
        // Taken in epoch milliseconds when the event is built, not when the queue sends it.
        JSONUtil.put(params, EventConstants.TIMESTAMP, System.currentTimeMillis());
        return params;
    }

    public void sendAction(String action, String contextId, @Nullable JSONObject fields) {
        final JSONObject params = buildBaseParams();
        if (params == null) {
            return;
        }
        JSONUtil.put(params, EventConstants.ACTION, action);
        // handleEventResponses later reads this context id back from the sent event to route the
        // campaigns in its answer.
        JSONUtil.put(params, EventConstants.CONTEXT_ID, contextId);
        if (fields != null) {
            JSONUtil.putAll(params, fields);
        }
        DependencyManager.getQueuedEventSender().addEvent(params);
    }

    /** The time on page goes out in seconds. */
    public void sendPingForItem(String sparseItemJson, long millis) {
        final JSONObject params = buildBaseParams();
        if (params == null) {
            return;
        }
        JSONUtil.put(params, EventConstants.ITEM, sparseItemJson);
        // Floating division keeps the fraction, for example 2500 ms becomes 2.5.
        JSONUtil.put(params, EventConstants.TIME_ON_PAGE, millis / 1000.0);
        DependencyManager.getQueuedEventSender().addEvent(params);
    }

    public void sendCampaignStats(String statsJson, boolean test) {
        final JSONObject params = buildBaseParams();
        if (params == null) {
            return;
        }
        JSONUtil.put(params, EventConstants.CAMPAIGN_STATS, statsJson);
        // Added only when true, so stats for non-test campaigns omit the key.
        if (test) {
            JSONUtil.put(params, EventConstants.TEST, true);
        }
        DependencyManager.getQueuedEventSender().addEvent(params);
    }

    /** Each answer belongs to the event at the same index; its campaigns go to that event's context. */
    void handleEventResponses(List<JSONObject> sent, @Nullable JSONArray responses) {
        if (responses == null) {
            return;
        }
        // Pairs answers and events by index up to the shorter length; with 3 sent events and 2
        // answers, only indices 0 and 1 are handled.
        for (int i = 0; i < Math.min(sent.size(), responses.length()); i++) {
            final JSONObject response = responses.optJSONObject(i);
            if (response == null) {
                continue;
            }
            // The error is only logged, and any campaigns in the same answer are still dispatched.
            if (response.has(EventConstants.RESPONSE_ERROR_CODE)) {
                log(WARN, TAG, null, "Event rejected: ", response.toString());
            }
            final JSONArray campaigns = response.optJSONArray(EventConstants.RESPONSE_CAMPAIGN_RESPONSES);
            if (campaigns == null) {
                continue;
            }
            // An event without a context id falls back to the global context's id.
            final String contextId = sent.get(i).optString(EventConstants.CONTEXT_ID, ContextImpl.ID_GLOBAL);
            for (int j = 0; j < campaigns.length(); j++) {
                final CampaignImpl campaign = CampaignImpl.fromJson(campaigns.optJSONObject(j));
                if (campaign != null) {
                    // The dispatcher drops campaigns for any context id it has not registered.
                    DependencyManager.getCampaignDispatcher().dispatch(campaign, contextId);
                }
            }
        }
    }
}
