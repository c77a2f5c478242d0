/*
 * Keeps the SDK configuration as five JSON layers indexed by ConfigurationLayer, and answers each
 * lookup from the highest layer that yields a value, falling back down to the built-in defaults.
 * The constructor loads the client, sdk and server layers from one persisted file, rebuilds
 * defaults in code, and starts user state empty. It then makes sure an anonymous id sits in the
 * SDK state layer, generating and saving one when absent. replaceConfiguration swaps a whole layer
 * and setConfiguration merges into one; both filter value types, stamp an update time and rewrite
 * the file. The server layer's stamp drives isExpired, and most accessors assert the main thread.
 */
package com.melvalor.android.internal;

import static com.melvalor.android.internal.Config.ConfigurationLayer.CLIENT;
import static com.melvalor.android.internal.Config.ConfigurationLayer.DEFAULTS;
import static com.melvalor.android.internal.Config.ConfigurationLayer.SDKSTATE;
import static com.melvalor.android.internal.Config.ConfigurationLayer.SERVER;
import static com.melvalor.android.internal.Config.ConfigurationLayer.USERSTATE;

import android.annotation.SuppressLint;

import com.melvalor.android.ClientConfiguration;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.Persistence;
import com.melvalor.android.internal.util.SafetyUtil;
import com.melvalor.android.internal.util.StringUtil;

import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layered configuration store; higher layers override lower ones.
 *
 * I/O operations happen only in the load, save and delete methods, all getters and
 * setters are only cache/memory operations.
 */
class Config {
    /**
     * Acceptable configuration which layer values. Watchpoint: ordering should be increasing
     * priority.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConfigurationLayer {
        // DEFAULTS gets no public override, reserved.
        int DEFAULTS = 0;
        // Provided by the client.
        int CLIENT = 1;
        // Stored state and accumulated keys of the SDK.
        int SDKSTATE = 2;
        // Provided by the server.
        int SERVER = 3;
        // Modified as state and updates for the current user are recorded.
        int USERSTATE = 4;
    }

    // Public keys
    public static final String KEY_USE_PUSH_NOTIFICATIONS    = "usePushNotifications";
    /**
     * Account and dataset are the two keys clientConfigValid requires as valid strings and
     * clientConfigRequiresReset compares against the stored client layer.
     */
    public static final String KEY_ACCOUNT                   = "account";
    public static final String KEY_DATASET                   = "dataset";
    public static final String KEY_DOMAIN                    = "domain";
    public static final String KEY_PORT                      = "port";
    public static final String KEY_PROTOCOL                  = "protocol";
    public static final String KEY_DISABLE                   = "disable";
    public static final String KEY_DELAY_ON_RESUME           = "delayOnResume";
    /**
     * Read by isExpired as seconds: the default 120 means the server layer counts as expired
     * 120,000 ms after its update stamp.
     */
    public static final String KEY_CONFIG_MAX_AGE            = "configMaxAge";
    public static final String KEY_LOG_LEVEL                 = "logLevel";
    public static final String KEY_TRACK_LAUNCH              = "trackLaunch";
    public static final String KEY_TRACK_ORIENTATION         = "trackOrientation";
    public static final String KEY_TRACK_FOREGROUND          = "trackForeground";
    public static final String KEY_TRACK_BACKGROUND          = "trackBackground";
    public static final String KEY_TRACK_INSTALL_UPGRADE     = "trackInstallUpgrade";
    public static final String KEY_CALL_HANDLERS_SAFELY      = "callHandlersSafely";
    public static final String KEY_IGNORABLE_CLASSES         = "ignorableClasses";
    public static final String KEY_USE_CDN                   = "useCDN";
    public static final String KEY_TEST_EXPERIENCE_TIMEOUT   = "testExperienceTimeout";
    public static final String KEY_TIME_ON_PAGE_TIMEOUT      = "timeOnPageTimeout";
    public static final String KEY_MAX_SCREENS               = "maxScreens";
    public static final String KEY_MAX_EVENTS_IN_QUEUE       = "maxEventsInQueue";
    public static final String KEY_CAMPAIGN_DISPATCH_TIMEOUT = "campaignDispatchTimeout";
    public static final String KEY_CAMPAIGN_TTL              = "campaignTTL";
    public static final String KEY_EVENT_THROTTLE_LIMIT      = "eventThrottleLimit";
    public static final String KEY_EVENT_THROTTLE_INTERVAL   = "eventThrottleInterval";
    public static final String KEY_CONTEXT_CHECKS_APP_STATE  = "contextChecksAppState";
    public static final String KEY_TAP_THRESHOLD             = "tapThreshold";
    public static final String KEY_APP_STATE_THRESHOLD       = "appStateThreshold";
    public static final String KEY_APP_STATE_USE_TRIM        = "appStateUseTrim";
    public static final String KEY_UI_ANIM_ACROSS_ACTIVITIES = "uiAnimAcrossActivities";
    public static final String KEY_UI_USE_DISPLAY_SIZE       = "uiUseDisplaySize";
    public static final String KEY_UI_USE_DISPLAY_FRAME      = "uiUseDisplayFrame";
    public static final String KEY_UI_USE_RAW_COORDS         = "uiUseRawCoords";
    public static final String KEY_VELOCITY_LOOKBACK_INTERVAL= "velLookbackInterval";
    public static final String KEY_VELOCITY_MAX_SAMPLES      = "velMaxSamples";
    public static final String KEY_CONNECT_TIMEOUT           = "connectTimeout";
    public static final String KEY_READ_TIMEOUT              = "readTimeout";
    public static final String KEY_DESIGNER_ALERT_TIME       = "designerAlertTime";
    public static final String KEY_ALLOW_PUSH_TOKEN_FETCH    = "allowPushTokenFetch";

    public static final String KEY_ENABLE_MANIFEST_COMPONENTS = "enableManifestComponents";

    // Internally tracked keys
    public static final  String KEY_ANON_ID               = "__anonId";
    public static final  String KEY_VISITOR_AFFINITY_ID   = "__visitorAffinityId";
    public static final  String KEY_URI_CONFIG            = "urlConfig";
    public static final  String KEY_URI_EVENTS            = "urlEvents";
    public static final  String KEY_LAST_APP_VERSION_CODE = "__lastAppVersionCode";
    /**
     * Read only from the SERVER layer by lastModified, and overwritten by setExpired.
     */
    public static final  String KEY_LAST_MODIFIED         = "__lastModified";

    /**
     * Holds epoch milliseconds stamped by replaceConfiguration and setConfiguration; defaults
     * carry 0L, and lastUpdatedForLayer exposes it per layer.
     */
    private static final String KEY_UPDATED               = "__updated";

    private static final String TAG       = "Config";
    /**
     * Single file shared by loadFromFile, saveToFile and deleteFile.
     */
    private static final String FILE_NAME = "Melvalor-config";

    /**
     * Only these three layers are written to disk; DEFAULTS is rebuilt from code on each load and
     * USERSTATE is never persisted, so it starts empty in every new instance.
     */
    private static final String FILE_KEY_CLIENT = "client";
    private static final String FILE_KEY_SDK    = "sdk";
    private static final String FILE_KEY_SERVER = "server";

    /**
     * Indexed by the ConfigurationLayer values 0 to 4, so array order is the priority order
     * objectForKey walks from the top; loadFromFile fills every slot before any lookup.
     */
    private final JSONObject[] configLayers = new JSONObject[5];
    /**
     * Fixed at construction; reset writes this same value back into the SDK state layer.
     */
    private final String       uniqueId;

    /**
     * A null config yields an empty object. The push flag is only added when set, so an unset flag
     * leaves the key absent and lookups fall through to lower layers.
     */
    public static JSONObject clientConfigurationToJson(ClientConfiguration config) {
        final JSONObject json = new JSONObject();

        if (config == null) {
            return json;
        }

        JSONUtil.put(json, KEY_ACCOUNT, config.getAccount());
        JSONUtil.put(json, KEY_DATASET, config.getDataset());
        if(config.usePushNotifications() != null){
            JSONUtil.put(json, KEY_USE_PUSH_NOTIFICATIONS, config.usePushNotifications());
        }
        return json;
    }

    /**
     * Lowest layer, rebuilt fresh on every load, so each key here is the final fallback. Integers
     * and doubles mix freely because the typed numeric getters convert through Number, e.g. port
     * 443 read by doubleForKey gives 443.0.
     */
    private JSONObject defaults() {
        final JSONObject json = new JSONObject();

        JSONUtil.put(json, KEY_UPDATED, 0L);
        JSONUtil.put(json, KEY_USE_PUSH_NOTIFICATIONS, false);
        JSONUtil.put(json, KEY_DISABLE, Boolean.FALSE);
        JSONUtil.put(json, KEY_TRACK_FOREGROUND, Boolean.TRUE);
        JSONUtil.put(json, KEY_TRACK_BACKGROUND, Boolean.TRUE);
        JSONUtil.put(json, KEY_TRACK_LAUNCH, Boolean.TRUE);
        JSONUtil.put(json, KEY_TRACK_INSTALL_UPGRADE, Boolean.TRUE);
        JSONUtil.put(json, KEY_TRACK_ORIENTATION, false);
        JSONUtil.put(json, KEY_CALL_HANDLERS_SAFELY, false);
        JSONUtil.put(json, KEY_PORT, 443);
        JSONUtil.put(json, KEY_PROTOCOL, "https");
        JSONUtil.put(json, KEY_CONFIG_MAX_AGE, 120);
        JSONUtil.put(json, KEY_TEST_EXPERIENCE_TIMEOUT, 1800);
        JSONUtil.put(json, KEY_DELAY_ON_RESUME, 0);
        JSONUtil.put(json, KEY_USE_CDN, true);
        JSONUtil.put(json, KEY_TIME_ON_PAGE_TIMEOUT, 120);
        JSONUtil.put(json, KEY_MAX_SCREENS, 50);
        JSONUtil.put(json, KEY_MAX_EVENTS_IN_QUEUE, 1000);
        JSONUtil.put(json, KEY_CAMPAIGN_DISPATCH_TIMEOUT, 5);
        JSONUtil.put(json, KEY_CAMPAIGN_TTL, 300);
        JSONUtil.put(json, KEY_EVENT_THROTTLE_LIMIT, 50);
        JSONUtil.put(json, KEY_EVENT_THROTTLE_INTERVAL, 10);
        JSONUtil.put(json, KEY_CONTEXT_CHECKS_APP_STATE, true);
        JSONUtil.put(json, KEY_APP_STATE_THRESHOLD, 0.3);
        JSONUtil.put(json, KEY_APP_STATE_USE_TRIM, true);
        JSONUtil.put(json, KEY_UI_ANIM_ACROSS_ACTIVITIES, true);
        JSONUtil.put(json, KEY_UI_USE_RAW_COORDS, true);
        JSONUtil.put(json, KEY_UI_USE_DISPLAY_FRAME, true);
        JSONUtil.put(json, KEY_UI_USE_DISPLAY_SIZE, true);
        JSONUtil.put(json, KEY_VELOCITY_MAX_SAMPLES, 20);
        JSONUtil.put(json, KEY_VELOCITY_LOOKBACK_INTERVAL, 0.1);
        JSONUtil.put(json, KEY_CONNECT_TIMEOUT, 15.0);
        JSONUtil.put(json, KEY_READ_TIMEOUT, 30.0);
        JSONUtil.put(json, KEY_ALLOW_PUSH_TOKEN_FETCH, true);
        JSONUtil.put(json, KEY_DESIGNER_ALERT_TIME, 3.0);
        return json;
    }

    /**
     * Filters higher configuration layers to avoid loading them unsafely. This is a shallow copy.
     */
    @Nullable
    private JSONObject filteredConfiguration(final JSONObject input, @ConfigurationLayer int layer) {
        // When the copy is null the caller returns early, leaving the layer untouched and nothing
        // saved.
        final JSONObject output = JSONUtil.shallowCopy(input);
        if (output == null) {
            return null;
        }
        // Iterates the input's keys while removing from the copy, so removals never disturb this
        // iterator.
        final Iterator<String> keys = input.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object actualValue = JSONUtil.get(output, key);
            // Keys that are not valid strings, or whose value is missing from the copy, drop
            // through to the removal below.
            if (!StringUtil.isValid(key) || actualValue == null) {
                // fall through
            } else if (actualValue == JSONObject.NULL) {
                // Explicit JSON nulls are kept
                continue;
            } else {
                // Exact class match, so other Number types are removed: a Float 1.5f is dropped
                // while a Double 1.5 is kept.
                final Class<?> cls = actualValue.getClass();
                if (cls.equals(String.class) || cls.equals(Long.class) ||
                        cls.equals(Double.class) || cls.equals(Integer.class) ||
                        cls.equals(Boolean.class) || cls.equals(JSONObject.class) ||
                        cls.equals(JSONArray.class)) {
                    continue;
                }
            }
            // Logs the layer number with the rejected key and value before removing it.
            Logger.log(Logger.WARN, TAG, null, "Filter rejecting entry: layer ",
                    Integer.toString(layer), " key ", key, " value ",
                    actualValue == null ? null : actualValue.toString());
            output.remove(key);
        }
        return output;
    }

    /**
     * Every layer is reset first, so a missing file or a missing sub-object leaves that layer
     * empty instead of holding stale data.
     */
    private void loadFromFile() {
        configLayers[DEFAULTS] = defaults();
        configLayers[CLIENT] = new JSONObject();
        configLayers[SDKSTATE] = new JSONObject();
        configLayers[SERVER] = new JSONObject();
        configLayers[USERSTATE] = new JSONObject();

        // A null result leaves the fresh layers assigned above.
        final JSONObject json = Persistence.loadJSONFromFile(FILE_NAME);
        if (json == null) {
            // Use the defaults
            return;
        }

        // Each persisted layer replaces its empty placeholder only when present as a JSON object.
        final JSONObject clientLayer = JSONUtil.getJSONObject(json, FILE_KEY_CLIENT);
        if (clientLayer != null) {
            configLayers[CLIENT] = clientLayer;
        }
        final JSONObject sdkState = JSONUtil.getJSONObject(json, FILE_KEY_SDK);
        if (sdkState != null) {
            configLayers[SDKSTATE] = sdkState;
        }
        final JSONObject serverLayer = JSONUtil.getJSONObject(json, FILE_KEY_SERVER);
        if (serverLayer != null) {
            configLayers[SERVER] = serverLayer;
        }
    }

    /**
     * Rewrites the whole file with the three persisted layers in one object; must run on the main
     * thread.
     */
    private void saveToFile() {
        SafetyUtil.assertOnMain();
        final JSONObject json = new JSONObject();
        JSONUtil.put(json, FILE_KEY_CLIENT, configLayers[CLIENT]);
        JSONUtil.put(json, FILE_KEY_SDK, configLayers[SDKSTATE]);
        JSONUtil.put(json, FILE_KEY_SERVER, configLayers[SERVER]);

        // The exact string written is also logged at debug level.
        final String jsonString = json.toString();
        Logger.log(Logger.DEBUG, TAG, null, "Saving: ", jsonString);

        Persistence.saveRawJSONToFile(FILE_NAME, jsonString);
    }

    //region Public Methods
    public Config() {
        // Layers must be loaded before the anon id lookup below, or it would always miss.
        loadFromFile();
        // Passes false, so this lookup skips the main-thread assertion; the save below is posted
        // through runOnMain instead.
        final String anonId = objectForKeyInLayer(String.class, KEY_ANON_ID, SDKSTATE, false);
        if (anonId != null) {
            uniqueId = anonId;
        } else {
            // If there's no ID, we need to generate a new one.
            uniqueId = UUID.randomUUID().toString();

            // Set it in the SDKSTATE layer
            JSONUtil.put(configLayers[SDKSTATE], KEY_ANON_ID, uniqueId);
            Logger.log(Logger.INFO, TAG, null, "Generated anon id: ", uniqueId);

            // Save to file
            SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
                @Override
                public void runImpl() {
                    // saveToFile asserts the main thread, which is why it is wrapped in runOnMain
                    // here.
                    saveToFile();
                }
            });
        }
    }

    @Nullable
    public Boolean boolForKey(final String key) {
        // Searches all layers top-down through objectForKey and asserts the main thread.
        return objectForKey(Boolean.class, key, true);
    }

    /**
     * Checks if the existing configuration needs a reset (e.g., due to conflicting accounts or datasets)
     *
     * @param json the new ClientConfiguration's json
     *
     * @return true when there will be a conflict between stored ClientConfig and given json
     */
    public boolean clientConfigRequiresReset(final JSONObject json) {
        // Compares against the in-memory client layer, not the file.
        final JSONObject savedClient = configLayers[CLIENT];
        String account = (String) JSONUtil.objectOfType(String.class, KEY_ACCOUNT, json);
        String dataset = (String) JSONUtil.objectOfType(String.class, KEY_DATASET, json);

        String storedAccount = (String) JSONUtil.objectOfType(String.class, KEY_ACCOUNT, savedClient);
        String storedDataset = (String) JSONUtil.objectOfType(String.class, KEY_DATASET, savedClient);
        // A reset is needed only when a stored value exists and differs. Example: stored account
        // "a" and new "b" gives true; no stored account gives false; stored dataset "d" with the
        // new json lacking a dataset compares against null and gives true.
        final boolean needsReset = (storedDataset != null && !storedDataset.equals(dataset)) || (storedAccount != null && !storedAccount.equals(account));
        if (needsReset) {
            // Logs the old client layer so the discarded values are visible.
            Logger.log(Logger.WARN, TAG, null, "Will require reset to update from old client configuration: ", savedClient.toString());
            return true;
        }
        return false;
    }

    /**
     * Collects every invalid key before logging them once. Account and dataset are required; the
     * other keys are only checked when present.
     */
    public boolean clientConfigValid(final JSONObject json) {
        final List<String> invalidKeys = new ArrayList<>();
        String account = (String) JSONUtil.objectOfType(String.class, KEY_ACCOUNT, json);
        if (!StringUtil.isValid(account)) {
            invalidKeys.add(KEY_ACCOUNT);
        }
        String dataset = (String) JSONUtil.objectOfType(String.class, KEY_DATASET, json);
        if (!StringUtil.isValid(dataset)) {
            invalidKeys.add(KEY_DATASET);
        }

        String protocol = (String) JSONUtil.objectOfType(String.class, KEY_PROTOCOL, json);
        // Presence is tested with a raw get, so a present value that objectOfType cannot return as
        // a String fails. The match is exact: "HTTPS" is rejected.
        if (JSONUtil.get(json, KEY_PROTOCOL) != null) {
            if (!("https".equals(protocol) || "http".equals(protocol))) {
                invalidKeys.add(KEY_PROTOCOL);
            }
        }

        String domain = (String) JSONUtil.objectOfType(String.class, KEY_DOMAIN, json);
        if (JSONUtil.get(json, KEY_DOMAIN) != null) {
            if (!StringUtil.isValid(domain)) {
                invalidKeys.add(KEY_DOMAIN);
            }
        }

        // A present port that objectOfType cannot return as Integer is invalid. There is no range
        // check.
        Integer port = (Integer) JSONUtil.objectOfType(Integer.class, KEY_PORT, json);
        if (JSONUtil.get(json, KEY_PORT) != null) {
            if (port == null) {
                invalidKeys.add(KEY_PORT);
            }
        }

        // Same presence-then-type rule as port, applied to the CDN flag.
        Boolean useCdn = (Boolean) JSONUtil.objectOfType(Boolean.class, KEY_USE_CDN, json);
        if (JSONUtil.get(json, KEY_USE_CDN) != null) {
            if (useCdn == null) {
                invalidKeys.add(KEY_USE_CDN);
            }
        }

        // Same presence-then-type rule for the push flag.
        Boolean usePush = (Boolean) JSONUtil.objectOfType(Boolean.class, KEY_USE_PUSH_NOTIFICATIONS, json);
        if(JSONUtil.get(json, KEY_USE_PUSH_NOTIFICATIONS) != null){
            if(usePush  == null){
                invalidKeys.add(KEY_USE_PUSH_NOTIFICATIONS);
            }
        }

        if (!invalidKeys.isEmpty()) {
            Logger.log(Logger.ERROR, TAG, null, "Invalid keys: ", invalidKeys.toString());
            return false;
        }
        return true;
    }

    /**
     * Removes only the file; in-memory layers keep their values.
     */
    public void deleteFile() {
        SafetyUtil.assertOnMain();
        Persistence.deleteFilename(FILE_NAME);
    }

    @Nullable
    public Double doubleForKey(final String key) {
        // Accepts any Number, so an int value such as 443 becomes 443.0.
        final Number number = objectForKey(Number.class, key, true);
        return number == null ? null : number.doubleValue();
    }

    public boolean hasEmptyLayer(@ConfigurationLayer int layer) {
        // An out-of-range layer index counts as empty rather than throwing.
        return !(layer >= 0 && layer < configLayers.length) || configLayers[layer].length() == 0;
    }

    @Nullable
    public Integer intForKey(final String key) {
        // Narrows through Number.intValue, so 0.3 becomes 0 and a long larger than int range
        // wraps.
        final Number number = objectForKey(Number.class, key, true);
        return number == null ? null : number.intValue();
    }

    public boolean isExpired() {
        // Missing, zero or negative ages fall back to 120 seconds.
        Integer age = intForKey(KEY_CONFIG_MAX_AGE);
        if (age == null || age <= 0) {
            age = 120;
        }
        long now = System.currentTimeMillis();
        // Without a server stamp the base is 0, so the config reads as expired. Example: age 120
        // and stamp 1000 expire once now reaches 121000.
        Long lastUpdated = lastUpdatedForLayer(SERVER);
        if (lastUpdated == null) {
            lastUpdated = 0L;
        }
        // age * 1000L is computed in long arithmetic, so large ages cannot overflow int.
        return now >= lastUpdated + (age * 1000L);
    }

    @Nullable
    public JSONArray jsonArrayForKey(final String key) {
        return objectForKey(JSONArray.class, key, true);
    }

    @Nullable
    public JSONObject jsonObjectForKey(final String key) {
        return objectForKey(JSONObject.class, key, true);
    }

    @Nullable
    public Long lastModified() {
        // Reads only the SERVER layer; other layers are never consulted.
        return objectForKeyInLayer(Long.class, KEY_LAST_MODIFIED, SERVER, true);
    }

    /**
     * Public api for Configuration updated values
     */
    public Long lastUpdatedForLayer(@ConfigurationLayer int layer) {
        // Asserts unconditionally, so isExpired and setExpired also require the main thread.
        SafetyUtil.assertOnMain();
        if (layer < 0 || layer >= configLayers.length) {
            return null;
        }

        return (Long) JSONUtil.objectOfType(Long.class, KEY_UPDATED, configLayers[layer]);
    }

    @Nullable
    public Long longForKey(final String key) {
        // Narrows through Number.longValue, so 2.9 becomes 2.
        final Number number = objectForKey(Number.class, key, true);
        return number == null ? null : number.longValue();
    }

    /**
     * Main accessor for configuration values.
     *
     * @param type        Disambiguate type for generics
     * @param key         key to search
     * @param requireMain whether to assert that the call is made on the main thread
     */
    @Nullable
    public <T> T objectForKey(final Class<T> type, final String key, final boolean requireMain) {
        // requireMain lets callers such as the constructor skip the thread assertion.
        if (requireMain) {
            SafetyUtil.assertOnMain();
        }
        if (!StringUtil.isValid(key)) {
            return null;
        }

        // Try to overlay keys from top down
        for (int i = configLayers.length - 1; i >= 0; i--) {
            // First non-null result wins, so a server port of 8443 hides the default 443; a layer
            // whose lookup returns null is skipped.
            T object = objectForKeyInLayer(type, key, i, requireMain);
            if (object != null) {
                return object;
            }
        }
        return null;
    }

    @Nullable
    public <T> T objectForKeyInLayer(final Class<T> type, final String key, @ConfigurationLayer int layer, final boolean requireMain) {
        if (requireMain) {
            SafetyUtil.assertOnMain();
        }
        // An invalid key or a layer outside 0 to 4 returns null instead of indexing the array.
        if (!StringUtil.isValid(key) || layer < 0 || layer >= configLayers.length) {
            return null;
        }

        // Unchecked cast; the caller's type argument must match the type passed to objectOfType.
        return (T) JSONUtil.objectOfType(type, key, configLayers[layer]);
    }

    @SuppressLint("SwitchIntDef")
    public void replaceConfiguration(JSONObject config, @ConfigurationLayer int layer) {
        // Note the asymmetry: replace accepts CLIENT but not SDKSTATE, while setConfiguration
        // accepts SDKSTATE but not CLIENT.
        SafetyUtil.assertOnMain();
        // Only the client, server and user state layers may be replaced externally
        if (layer != CLIENT && layer != SERVER && layer != USERSTATE) {
            Logger.log(Logger.WARN, TAG, null, "Ignoring attempt to replace layer ", Integer.toString(layer));
            return;
        }
        // Filter is not exhaustive; it should correct for accidental junk though
        final JSONObject filtered = filteredConfiguration(config, layer);
        // A failed filter leaves the current layer and the file unchanged.
        if (filtered == null){
            return;
        }
        // Always update the last updated time when saving the new configuration.
        JSONUtil.put(filtered, KEY_UPDATED, System.currentTimeMillis());

        // Full replace.
        configLayers[layer] = filtered;
        // Replacing USERSTATE still rewrites the file, though that layer is not among the ones
        // written.
        saveToFile();
    }

    /**
     * Keeps the unique id across resets. This knocks out all non-default keys in memory and on
     * disk, then stores the identifier again.
     */
    public void reset() {
        // DEFAULTS is kept; every other layer is emptied.
        SafetyUtil.assertOnMain();
        configLayers[CLIENT] = new JSONObject();
        configLayers[SDKSTATE] = new JSONObject();
        configLayers[SERVER] = new JSONObject();
        configLayers[USERSTATE] = new JSONObject();
        // The file is removed before the id is put back, so the save below writes only the id plus
        // empty client and server layers.
        deleteFile();
        JSONUtil.put(configLayers[SDKSTATE], KEY_ANON_ID, uniqueId);
        saveToFile();
    }

    @SuppressLint("SwitchIntDef")
    public void setConfiguration(JSONObject config, @ConfigurationLayer int layer) {
        // Same filter, stamp and save steps as replaceConfiguration, but merged instead of
        // swapped.
        SafetyUtil.assertOnMain();
        // Only the SDK state, server and user state layers may be set externally
        if (layer != SDKSTATE && layer != SERVER && layer != USERSTATE) {
            Logger.log(Logger.WARN, TAG, null, "Ignoring attempt to set layer ", Integer.toString(layer));
            return;
        }
        // Filter is not exhaustive; it should correct for accidental junk though
        final JSONObject filtered = filteredConfiguration(config, layer);
        if (filtered == null){
            return;
        }
        // Always update the last updated time when saving the new configuration.
        JSONUtil.put(filtered, KEY_UPDATED, System.currentTimeMillis());

        // JSONObject#put directly overwrites single keys, obviating need for deep merge.
        // Merges key by key. Existing keys not in the new config remain.
        JSONUtil.putAll(configLayers[layer], filtered);
        // The merged layer, including keys kept from before, is written out.
        saveToFile();
    }

    public void setExpired() {
        SafetyUtil.assertOnMain();
        // Only a layer that already has a stamp gets it zeroed; a zero stamp makes isExpired
        // return true on the next check.
        if (lastUpdatedForLayer(SERVER) != null) {
            JSONUtil.put(configLayers[SERVER], KEY_UPDATED, 0L);
        }
        if (configLayers[SERVER] != null) {
            // Nothing here calls saveToFile, so these changes stay in memory until the next save.
            JSONUtil.put(configLayers[SERVER], KEY_LAST_MODIFIED, null);
        }
    }

    @Nullable
    public String stringForKey(final String key) {
        // Top-down lookup of a String value, asserting the main thread.
        return objectForKey(String.class, key, true);
    }

    public String uniqueIdentifier() {
        // Same value as the SDK state layer's anon id at construction and after reset.
        return uniqueId;
    }
    //endregion Public Methods
}
