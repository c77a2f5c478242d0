package com.melvalor.android.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Parameter names for events sent to and read from the server. Changing a string changes what the
 * server receives or looks up.
 */
class EventConstants {
    public EventConstants() {}

    // SHARED //
    public static final String TIMESTAMP = "timestamp"; //	Date	current date	Unix timestamp of when the event occurred.
    public static final String DEVICE = ".d"; //	String	Name of mobile type/OS.
    public static final String OS_NAME = ".on"; //	String	OS name.
    public static final String OS_VERSION = ".ov"; //	String	OS version.
    public static final String APP_NAME = ".an"; //	String	App package name.
    public static final String APP_VERSION = ".av"; //	String	App version name.
    public static final String MOBILE_BEACON_VERSION = ".mbv"; //	String	Beacon version.
    public static final String SOURCE_INDEX = ".s"; //	Number	Event source.
    public static final String USER_ID = "userId"; // String	user id	Will appear here when the user ID has been identified.
    public static final String USER_ATTRIBUTES = "userAttributes"; // Object	Attributes the app set for the user.
    public static final String ACCOUNT_ID = "company"; // String	The tracking ID for the site.

    // IN OUT //
    public static final String ACTION = "action"; // String	Event action.
    public static final String CONTEXT_ID = ".ri"; // String	Page context path.
    public static final String ANON = "_anon"; // Boolean	Whether the event is likely for an anonymous user.

    // OUT //
    public static final String ANON_ID = ".anonId"; // String	Anonymous ID.

    public static final String ANON_AFFINITY_ID = ".aaId"; // String	Anonymous affinity ID.
    public static final String TEST = ".test"; // Boolean
    public static final String TIME_ON_PAGE = ".top"; // Number	measured in seconds
    public static final String ACCOUNT_KEY = "_ak"; //   	String	A key to enable previewing in live mode.
    public static final String DATASET = "_ds"; // String	Partitions the system by site configuration and data.
    public static final String SIMULATED_ENDPOINT = ".se"; //	String	Simulated beacon endpoint
    public static final String TEST_MESSAGES = ".testMessages";
    public static final String CAMPAIGN_STATS = ".cStat";
    public static final String PAGE_VIEW = ".pv";
    /**
     * PushTokenManager puts this value as a serialized JSON string, not as a nested object.
     */
    public static final String PUSH_TOKEN_UPDATES = "_ptu";
        /*
        value: {"GCM": {"token": "{TOKEN}", "previous": "{PREVIOUS_TOKEN}"}}
        "token" and "previous" are each omitted when not set
        */
    public static final String ITEM = ".item";
    public static final String ITEM_ACTION = ".itemAction";
    public static final String LINE_ITEM = ".lineItem";
    public static final String ORDER = ".order";
    public static final String REVIEW = ".review";

    // RESPONSES //
    public static final String RESPONSE_ANON_AFFINITY_ID = "anonAffinityId";
    public static final String RESPONSE_ERROR_CODE = "errorCode";
    public static final String RESPONSE_VALIDATION_ERRORS = "validationErrors";
    public static final String RESPONSE_CAMPAIGN_RESPONSES = "campaignResponses";

    /**
     * Keys the SDK itself sets on outgoing events; the response keys above are read from replies
     * and are not included. The set is built once at class load and is unmodifiable, so callers
     * can test membership but not add to it.
     */
    public static final Set<String> ALL_OUTGOING;

    static {
        // keep in sync with list above
        Set<String> all = new HashSet<>(Arrays.asList(
            TIMESTAMP, DEVICE, OS_NAME, OS_VERSION, APP_NAME, APP_VERSION, MOBILE_BEACON_VERSION, SOURCE_INDEX, USER_ID, USER_ATTRIBUTES, ACCOUNT_ID, ACTION, CONTEXT_ID, TIME_ON_PAGE,
            ACCOUNT_KEY, DATASET, SIMULATED_ENDPOINT, ANON, ANON_ID, ANON_AFFINITY_ID, TEST, TEST_MESSAGES, CAMPAIGN_STATS, PAGE_VIEW, PUSH_TOKEN_UPDATES, ITEM, ITEM_ACTION, LINE_ITEM, ORDER, REVIEW));
        ALL_OUTGOING = Collections.unmodifiableSet(all);
    }
}
