package com.melvalor.android.internal;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melvalor.android.internal.CampaignImpl.InAppMessageCampaign;

import org.json.JSONObject;

/**
 * An in-app message in its plainest form: the title and body of the campaign data, shown at the
 * top of the resumed activity. Its impression is tracked when it is first shown.
 */
class InAppMessage {
    static final String VIEW_TAG = "melvalor_in_app_message";

    public final InAppMessageCampaign campaign;
    @Nullable
    private View view;
    private boolean impressionTracked;

    InAppMessage(InAppMessageCampaign campaign) {
        this.campaign = campaign;
    }

    /** Adds a tagged view to the activity's content, or returns null when there is no activity. */
    @Nullable
    static View addTaggedView(@Nullable Activity activity, String tag, String... lines) {
        if (activity == null) {
            return null;
        }
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(0x20, 0x30, 0x50));
        layout.setPadding(32, 24, 32, 24);
        layout.setTag(tag);
        for (String line : lines) {
            final TextView text = new TextView(activity);
            text.setTextColor(Color.WHITE);
            text.setText(line);
            layout.addView(text);
        }
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layout, params);
        return layout;
    }

    static void removeFromParent(@Nullable View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Shows the message on the resumed activity, moving it there from an earlier one. */
    public void showOrUpdateView() {
        final AppLifecycleManager lifecycle = DependencyManager.getAppLifecycleManager();
        final Activity activity = lifecycle == null ? null : lifecycle.getResumedActivity();
        if (activity == null || (view != null && view.getContext() == activity && view.getParent() != null)) {
            return;
        }
        removeFromParent(view);
        final JSONObject data = campaign.getData();
        view = addTaggedView(activity, VIEW_TAG, data.optString(UIConstants.UI_TITLE), data.optString(UIConstants.UI_BODY));
        if (!impressionTracked) {
            impressionTracked = true;
            DependencyManager.getGlobalContext().trackImpression(campaign);
        }
    }

    /** The plain view has no animation, so it is removed at once either way. */
    public void removeView(boolean animate) {
        removeFromParent(view);
        view = null;
    }

    public static void removeViewFromActivityIfFound(Activity activity) {
        final View content = activity.findViewById(android.R.id.content);
        removeFromParent(content == null ? null : content.findViewWithTag(VIEW_TAG));
    }
}
