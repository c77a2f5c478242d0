/*
 * Reads device facts from android.os.Build and the default TimeZone: whether the device looks like
 * an emulator, a machine label, the OS release and the zone ID.
 */
package com.melvalor.android.internal.util;

import android.os.Build;

import androidx.annotation.Nullable;

import java.util.TimeZone;

public class DeviceUtil {

    public static boolean isEmulator() {
        // A case-sensitive substring match anywhere in the fingerprint. Any device whose
        // fingerprint contains either word is treated as an emulator, and machine() then reports
        // the fixed label.
        return Build.FINGERPRINT.contains("generic")
            || Build.FINGERPRINT.contains("vbox");
    }

    public static String machine() {
        return isEmulator() ? "Android emulator" : Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String osVersion() {
        return Build.VERSION.RELEASE;
    }

    @Nullable
    public static String timeZoneString() {
        TimeZone tz = TimeZone.getDefault();
        return tz != null ? tz.getID() : null;
    }

}
