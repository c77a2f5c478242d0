package com.melvalor.android;

import org.json.JSONObject;

/**
 * A campaign delivered by the server to a handler. Two deliveries of the same campaign are equal.
 */
public interface Campaign {
    String getCampaignId();

    String getCampaignName();

    /** The campaign's data as the server sent it. */
    JSONObject getData();

    boolean isControlGroup();
}
