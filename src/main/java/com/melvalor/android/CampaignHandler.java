package com.melvalor.android;

/** Receives the campaigns for the target it is set for, on the main thread. */
public interface CampaignHandler {
    void handleCampaign(Campaign campaign);
}
