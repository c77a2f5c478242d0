package com.melvalor.android.internal.util;

import androidx.annotation.Nullable;

public class StringUtil {

    /**
     * True when the string is non-null and has at least one non-whitespace character.
     */
    public static boolean isValid(@Nullable String s) {
        return s != null && !s.trim().isEmpty();
    }
}
