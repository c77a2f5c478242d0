package com.melvalor.android.internal;

import androidx.annotation.Nullable;

import com.melvalor.android.Campaign;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.Logger;
import com.melvalor.android.internal.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A campaign as the server sends it in an event's campaignResponses:
 * {"target", "campaignId", "campaignName", "experienceId", "userGroup", "piks", "test", "data"}.
 * Equal by value: the same campaign delivered again equals the one delivered before.
 */
class CampaignImpl implements Campaign {
    /** Reserved target of in-app messages, rendered by UIManager. */
    public static final String TARGET_IN_APP_MESSAGE = "evg_mn";
    private static final String CONTROL_GROUP = "Control";

    public final JSONObject json;
    public final boolean test;
    public final String target;

    CampaignImpl(JSONObject json) {
        this.json = json;
        this.test = json.optBoolean("test", false);
        this.target = json.optString("target");
    }

    /** Null when the json lacks a target or a campaign id. */
    @Nullable
    public static CampaignImpl fromJson(@Nullable JSONObject json) {
        if (json == null || !StringUtil.isValid(json.optString("target"))
                || !StringUtil.isValid(json.optString("campaignId"))) {
            Logger.log(Logger.WARN, "Campaign", null, "Ignoring invalid campaign: ", String.valueOf(json));
            return null;
        }
        return TARGET_IN_APP_MESSAGE.equals(json.optString("target"))
                ? new InAppMessageCampaign(json) : new CampaignImpl(json);
    }

    /** One stat of the given type ("i" impression, "c" clickthrough, "d" dismissal). */
    public static JSONArray statsForCampaign(Campaign campaign, String type) {
        final CampaignImpl impl = (CampaignImpl) campaign;
        final JSONArray stats = new JSONArray();
        stats.put(statsFromDeconstructedCampaign(type, impl.getExperienceId(),
                impl.json.optString("piks", null), impl.isControlGroup()));
        return stats;
    }

    public static JSONObject statsFromDeconstructedCampaign(String type, String experienceId,
                                                            @Nullable String piks, boolean control) {
        final JSONObject stat = new JSONObject();
        JSONUtil.put(stat, "type", type);
        JSONUtil.put(stat, "experienceId", experienceId);
        if (StringUtil.isValid(piks)) {
            JSONUtil.put(stat, "piks", piks);
        }
        if (control) {
            JSONUtil.put(stat, "control", true);
        }
        return stat;
    }

    @Override
    public String getCampaignId() {
        return json.optString("campaignId");
    }

    @Override
    public String getCampaignName() {
        return json.optString("campaignName");
    }

    @Override
    public JSONObject getData() {
        final JSONObject data = json.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    public String getExperienceId() {
        return json.optString("experienceId");
    }

    @Override
    public boolean isControlGroup() {
        return CONTROL_GROUP.equals(json.optString("userGroup"));
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && json.toString().equals(((CampaignImpl) other).json.toString());
    }

    @Override
    public int hashCode() {
        return json.toString().hashCode();
    }

    /** A campaign for the reserved in-app message target; its data holds title, body, messageId. */
    public static class InAppMessageCampaign extends CampaignImpl {
        InAppMessageCampaign(JSONObject json) {
            super(json);
        }

        public String getMessageId() {
            return getData().optString("messageId");
        }
    }
}
