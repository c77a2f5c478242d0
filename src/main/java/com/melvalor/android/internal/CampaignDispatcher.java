/*
 * Keeps three maps keyed by context id: the handlers per target, whether dispatching is allowed,
 * and the campaigns waiting. registerContextIdIfNecessary creates all three entries together, so
 * later lookups find each of them. dispatch either passes a campaign straight to deliver or queues
 * it, and setDispatchingAllowed(true) drains the queue, dropping entries that waited longer than
 * the configured timeout. deliver looks up the handler by the campaign's target and catches
 * handler runtime exceptions only when callHandlersSafely is set.
 */
package com.melvalor.android.internal;

import static com.melvalor.android.internal.util.SafetyUtil.assertOnMain;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.melvalor.android.CampaignHandler;
import com.melvalor.android.internal.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each campaign to the handler set for its target on the context that sent the event. A
 * campaign for a context that does not allow dispatching waits until it does, for at most
 * campaignDispatchTimeout seconds. Main thread only.
 */
class CampaignDispatcher {
    private static final String TAG = "CampaignDispatcher";

    /**
     * Context id to a map of target to handler.
     */
    private final Map<String, Map<String, CampaignHandler>> handlers = new HashMap<>();
    private final Map<String, Boolean> dispatchingAllowed = new HashMap<>();
    private final Map<String, List<Pending>> pending = new HashMap<>();

    private static final class Pending {
        final CampaignImpl campaign;
        /**
         * Measured on the uptime clock, so wall-clock changes do not affect the wait, although
         * time in deep sleep is not counted.
         */
        final long receivedAt = SystemClock.uptimeMillis();

        Pending(CampaignImpl campaign) {
            this.campaign = campaign;
        }
    }

    public void registerContextIdIfNecessary(String contextId) {
        assertOnMain();
        if (!handlers.containsKey(contextId)) {
            handlers.put(contextId, new HashMap<String, CampaignHandler>());
            // A new context starts closed, so campaigns that arrive before
            // setDispatchingAllowed(true) are held.
            dispatchingAllowed.put(contextId, false);
            pending.put(contextId, new ArrayList<Pending>());
        }
    }

    public void setHandler(@Nullable CampaignHandler handler, String contextId, String target) {
        registerContextIdIfNecessary(contextId);
        // A null handler removes the target's entry; deliver then logs and drops campaigns for
        // that target.
        if (handler == null) {
            handlers.get(contextId).remove(target);
        } else {
            handlers.get(contextId).put(target, handler);
        }
    }

    public void setDispatchingAllowed(boolean allowed, String contextId) {
        registerContextIdIfNecessary(contextId);
        dispatchingAllowed.put(contextId, allowed);
        // Closing only records the flag, and campaigns already waiting stay queued.
        if (!allowed) {
            return;
        }
        final Integer timeout = DependencyManager.getConfig().intForKey(Config.KEY_CAMPAIGN_DISPATCH_TIMEOUT);
        final long now = SystemClock.uptimeMillis();
        // The list is copied and cleared before delivery, so a handler that causes another
        // dispatch for this context during the loop gets direct delivery (the flag is already
        // true) instead of changing the list being iterated.
        final List<Pending> waiting = new ArrayList<>(pending.get(contextId));
        pending.get(contextId).clear();
        for (Pending p : waiting) {
            // The timeout is in seconds and the comparison is strict: with 30, a campaign waiting
            // 31000 ms is dropped and one waiting exactly 30000 ms is delivered. A missing key
            // means no limit, and the long multiplication cannot overflow int.
            if (timeout != null && now - p.receivedAt > timeout * 1000L) {
                Logger.log(Logger.WARN, TAG, null, "[", contextId, "] Dropping campaign that waited too long: ", p.campaign.getCampaignId());
            } else {
                deliver(p.campaign, contextId);
            }
        }
    }

    /** Delivers now, keeps the campaign until dispatching is allowed, or drops it with no handler. */
    public void dispatch(CampaignImpl campaign, String contextId) {
        assertOnMain();
        // Unlike setHandler, dispatch does not register an unknown context, so its campaign is
        // dropped.
        if (!handlers.containsKey(contextId)) {
            Logger.log(Logger.WARN, TAG, null, "Dropping campaign for unknown context [", contextId, "]");
            return;
        }
        // A missing entry counts as not allowed.
        if (Boolean.TRUE.equals(dispatchingAllowed.get(contextId))) {
            deliver(campaign, contextId);
        } else {
            pending.get(contextId).add(new Pending(campaign));
        }
    }

    private void deliver(CampaignImpl campaign, String contextId) {
        final CampaignHandler handler = handlers.get(contextId).get(campaign.target);
        if (handler == null) {
            Logger.log(Logger.INFO, TAG, null, "[", contextId, "] No handler for target [", campaign.target, "]");
            return;
        }
        Logger.log(Logger.INFO, TAG, null, "[", contextId, "] Dispatching campaign [", campaign.getCampaignId(), "] to target [", campaign.target, "]");
        final Boolean safely = DependencyManager.getConfig().boolForKey(Config.KEY_CALL_HANDLERS_SAFELY);
        // When callHandlersSafely is unset or false, a handler's RuntimeException propagates to
        // whoever called dispatch or setDispatchingAllowed. When it is true, the exception is
        // logged and the remaining queued campaigns are still delivered.
        if (safely != null && safely) {
            try {
                handler.handleCampaign(campaign);
            } catch (RuntimeException e) {
                Logger.log(Logger.ERROR, TAG, e, "Campaign handler failed");
            }
        } else {
            handler.handleCampaign(campaign);
        }
    }
}
