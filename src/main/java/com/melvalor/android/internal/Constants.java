package com.melvalor.android.internal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

class Constants {
    /** A fixed locale, so that case changes do not depend on the device locale. */
    public static final Locale LOCALE_POSIX = Locale.ROOT;
    public static final Charset CHARSET_UTF_8 = StandardCharsets.UTF_8;
    /** Sent with every event as the beacon version. */
    public static final String SDK_VERSION = "1.0.0";
}
