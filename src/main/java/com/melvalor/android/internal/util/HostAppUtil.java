/*
 * Reads facts about the host app from the app context and PackageManager: install and update
 * times, version code and name, package name, and whether the app is a debug build or debuggable.
 * It also switches MelvalorActivity's manifest state. Each getter returns null or false when the
 * context is missing or the package lookup fails. Two results are cached in static fields: the
 * BuildConfig.DEBUG lookup, done by reflection, and the activity's default enabled state, so each
 * is worked out at most once per process.
 */
package com.melvalor.android.internal.util;

import static com.melvalor.android.internal.util.Logger.DEBUG;
import static com.melvalor.android.internal.util.Logger.ERROR;
import static com.melvalor.android.internal.util.Logger.WARN;
import static com.melvalor.android.internal.util.Logger.log;
import static com.melvalor.android.internal.util.StringUtil.isValid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melvalor.android.MelvalorActivity;
import com.melvalor.android.internal.DependencyManager;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;

public class HostAppUtil {

    private static final String TAG = "HostAppUtil";

    /**
     * Null until the first lookup; then false unless a boolean DEBUG field was read.
     */
    private static Boolean buildConfigDebug;
    /**
     * Holds the decimal string of an enabled-state constant, or "unknown", once computed.
     */
    private static String defaultActivityState;

    @Nullable
    public static Long appInstallDateInMillis() {
        Context ctx = DependencyManager.getAppContext();
        if (ctx == null) {
            log(DEBUG, TAG, null, "App Context null, unable to get app install date");
            return null;
        }
        PackageManager pm = ctx.getPackageManager();
        try {
            // Uses the package name from DependencyManager's context, the same source as the null
            // check above.
            PackageInfo packageInfo = pm.getPackageInfo(packageName(), 0);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            log(ERROR, TAG, null, "Unable to get app install date, package not found : ", packageName());
            return null;
        }
    }

    public static boolean appIsDebugBuildOrDebuggable() {
        Application app = DependencyManager.getApplication();
        if (app == null) {
            log(DEBUG, TAG, null, "Application null, unable to determine app debug/debuggable");
            return false;
        }
        // A true BuildConfig.DEBUG wins. Otherwise the manifest debuggable flag decides.
        if (getBuildConfigDebug(app)) { return true; }
        ApplicationInfo ai = app.getApplicationInfo();
        if (ai == null) {
            log(WARN, TAG, null, "Unable to get ApplicationInfo");
            return false;
        }
        return (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Nullable
    public static Long appUpgradedDateInMillis() {
        Context ctx = DependencyManager.getAppContext();
        if (ctx == null) {
            log(DEBUG, TAG, null, "App Context null, unable to get app upgraded date");
            return null;
        }
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName(), 0);
            return packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            log(ERROR, TAG, null, "Unable to get app upgraded date, package not found : ", packageName());
            return null;
        }
    }

    @Nullable
    public static Integer appVersionCode() {
        Context ctx = DependencyManager.getAppContext();
        if (ctx == null) {
            log(DEBUG, TAG, null, "App Context null, unable to get app version code");
            return null;
        }
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // noinspection deprecation
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            log(DEBUG, TAG, e, "Unable to get app version code");
            return null;
        }
    }

    @Nullable
    public static String appVersionName() {
        Context ctx = DependencyManager.getAppContext();
        if (ctx == null) {
            log(DEBUG, TAG, null, "App Context null, unable to get app version name");
            return null;
        }
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // prefer version name; fall back to code
            if (isValid(packageInfo.versionName)) { return packageInfo.versionName; }
            // noinspection deprecation
            return String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            log(DEBUG, TAG, e, "Unable to get app version");
            return null;
        }
    }

    @Nullable
    private static Class<?> getBuildConfigClassForPackage(String pkg) {
        // noinspection BroadCatchBlock
        try {
            // Any failure, including a missing class, yields null, so callers only test for null.
            return Class.forName(pkg + ".BuildConfig");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Synchronized so that concurrent first calls do not race on the cached field.
     */
    private static synchronized boolean getBuildConfigDebug(Application app) {
        if (buildConfigDebug != null) { return buildConfigDebug; }
        // Try expected package first.
        Class<?> cls = getBuildConfigClassForPackage(packageName());
        if (cls == null) {
            // If not found, try the Application class's package, skipping framework packages.
            String mainPkg = app.getClass().getPackage().getName();
            if ((mainPkg != null) && !mainPkg.startsWith("android.") && !mainPkg.startsWith("com.google.")) {
                cls = getBuildConfigClassForPackage(mainPkg);
            }
        }
        // Default to false.
        buildConfigDebug = false;
        if (cls == null) {
            log(DEBUG, TAG, null, "Unable to find BuildConfig");
        } else {
            try {
                Field debugField = cls.getField("DEBUG");
                Class<?> debugFieldType = debugField.getType();
                if ((debugFieldType == boolean.class) || (debugFieldType == Boolean.class)) {
                    // DEBUG is a static field, so null is passed as the instance.
                    buildConfigDebug = debugField.getBoolean(null);
                } else {
                    // The exception is caught below and logged, which leaves the cached value
                    // false.
                    throw new Exception("DEBUG unexpected type: " + debugFieldType);
                }
            } catch (Exception e) {
                log(DEBUG, TAG, e, "Unable to access BuildConfig/DEBUG");
            }
        }
        return buildConfigDebug;
    }

    private static String getDefaultActivityState(PackageManager manager) {

        if (defaultActivityState != null) { return defaultActivityState; }

        try {
            // Include disabled components so the activity is found in either state.
            int flags = PackageManager.GET_ACTIVITIES;
            // Disabled components are included so the activity is listed whatever its current
            // state.
            flags |= PackageManager.GET_DISABLED_COMPONENTS;
            PackageInfo packageInfo = manager.getPackageInfo(packageName(), flags);
            ActivityInfo activities[] = packageInfo.activities;
            for (ActivityInfo activityInfo : activities) {
                if (MelvalorActivity.class.getName().equals(activityInfo.name)) {
                    // This records the activity's manifest default, not its runtime setting.
                    // COMPONENT_ENABLED_STATE_ENABLED is 1 and DISABLED is 2, so the cache holds
                    // "1" or "2".
                    defaultActivityState = activityInfo.isEnabled() ?
                        String.valueOf(PackageManager.COMPONENT_ENABLED_STATE_ENABLED) :
                        String.valueOf(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            log(DEBUG, TAG, null, "Unable to get default MelvalorActivity state, package not found : ", packageName());
        }

        // "unknown" is cached too, so a failed lookup is not repeated.
        if (defaultActivityState == null) { defaultActivityState = "unknown"; }

        return defaultActivityState;
    }

    @Nullable
    public static String packageName() {
        Context ctx = DependencyManager.getAppContext();
        if (ctx == null) {
            log(DEBUG, TAG, null, "App Context null, unable to get app package name");
            return null;
        }
        return ctx.getPackageName();
    }

    /**
     * desiredState is passed straight to setComponentEnabledSetting, so it must be one of
     * PackageManager's COMPONENT_ENABLED_STATE_* values.
     */
    public static void updateManifestComponents(int desiredState) {

        Context ctx = DependencyManager.getAppContext();

        if (ctx == null) {
            log(DEBUG, TAG, null, "App Context null, unable to update manifest components");
            return;
        }

        try {
            PackageManager pm = ctx.getPackageManager();
            ComponentName melvalorActivity = new ComponentName(ctx, MelvalorActivity.class);

            // The current and default states are only logged and do not affect what is set.
            int currentState = pm.getComponentEnabledSetting(melvalorActivity);
            String defaultState = getDefaultActivityState(pm);

            // Log transitions.
            log(DEBUG, TAG, null, "Updating/refreshing MelvalorActivity state, desired: ",
                    String.valueOf(desiredState), ", current: ", String.valueOf(currentState), ", default: ", defaultState);

            // Always set state, on any transition.
            pm.setComponentEnabledSetting(melvalorActivity, desiredState, PackageManager.DONT_KILL_APP);

        } catch (IllegalArgumentException e) {
            // Probably due to our manifest entry having been optionally removed.
            log(DEBUG, TAG, null, "MelvalorActivity not found. May have been optionally removed by manifest merge.");
        } catch (Exception e) {
            // Any other failure is logged as a warning and swallowed, leaving the component state
            // unchanged.
            log(WARN, TAG, e, "Unable to update/refresh MelvalorActivity state.");
        }

    }

}
