/*
 * Keeps one named tracking context that sends commerce, item-view, campaign and notification
 * events to the MelvalorImpl instance, and controls whether campaign dispatch is allowed for its
 * identifier. Most public calls move to the main thread through SafetyUtil.runOnMain and check
 * again that the instance is enabled and initialized. They then turn the model object into JSON,
 * slim it with PromoteUtil, wrap it under a dotted key and send it through trackItemFields. Item,
 * category and tag views also start a time-on-page timer on sMainHandler, and a ping is sent when
 * it fires, when the view changes or when the context goes inactive. startSystemsAsNecessary and
 * stopSystemsAsNecessary switch the active flag from the running state and the app lifecycle
 * state.
 */
package com.melvalor.android.internal;

import android.content.Intent;

import androidx.annotation.Nullable;

import com.melvalor.android.Campaign;
import com.melvalor.android.CampaignHandler;
import com.melvalor.android.Context;
import com.melvalor.android.internal.DependencyManager.LazyNonNull;
import com.melvalor.android.internal.util.JSONUtil;
import com.melvalor.android.internal.util.PromoteUtil;
import com.melvalor.android.internal.util.SafetyUtil;
import com.melvalor.android.internal.util.SafetyUtil.SafeRunnable;
import com.melvalor.android.internal.util.SafetyUtil.WeakSafeRunnable;
import com.melvalor.android.promote.Category;
import com.melvalor.android.promote.Item;
import com.melvalor.android.promote.LineItem;
import com.melvalor.android.promote.Order;
import com.melvalor.android.promote.Review;
import com.melvalor.android.promote.Tag;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.melvalor.android.internal.util.Logger.ERROR;
import static com.melvalor.android.internal.util.Logger.INFO;
import static com.melvalor.android.internal.util.Logger.log;
import static com.melvalor.android.internal.util.SafetyUtil.assertOnMain;
import static com.melvalor.android.internal.util.SafetyUtil.runAfterDelay;
import static com.melvalor.android.internal.util.SafetyUtil.sMainHandler;
import static com.melvalor.android.internal.util.StringUtil.isValid;

/**
 * Per-identifier Context. Every action, stat and dispatch toggle it sends carries its identifier,
 * so campaign handlers and tracking are kept separate per context.
 */
class ContextImpl implements Context {

    public static final String ID_GLOBAL = "Global";
    private static final String TAG = "Context";

    /**
     * Context id given to the campaign dispatcher and attached to every action sent through
     * sendAction.
     */
    public final String identifier;

    /**
     * Collaborators fetched from DependencyManager in reset(); they are replaced every time
     * reset() runs.
     */
    public Config config;
    public LazyNonNull<MelvalorImpl> lazyMelvalor;
    public CampaignDispatcher campaignDispatcher;
    /**
     * Null is treated as "not in the active app state", so the ping timer never starts and
     * app-state gated activation fails.
     */
    @Nullable
    private AppLifecycleManager appLifecycleManager;
    /**
     * Written only through setActive; isActive() reads it directly.
     */
    private volatile boolean active;
    /**
     * Timeout in milliseconds. It sets the timer delay and also caps the reported view time, so a
     * ping never reports more than one timeout period.
     */
    private long pingMaxDelay;
    /**
     * Wall-clock start of the current timed view; 0 means no timer period is running and
     * sendAndClearPing sends nothing.
     */
    private long pingViewTimeStart;
    /**
     * Slimmed JSON string of the item currently on screen; null means there is nothing to ping.
     */
    private String currentViewItemPingableSparseJson;

    /**
     * Fires when a full timeout period passes without the view changing. It sends a ping for that
     * period, then starts another period if the context is still eligible. With a 30 s timeout, a
     * view held for 75 s therefore sends pings of 30000 and 30000 ms, and the rest is sent when
     * the view ends.
     */
    private SafetyUtil.SafeRunnable pingTimerSafeRunnable = new SafetyUtil.SafeRunnable() {
        @Override
        public void runImpl() {
            assertOnMain();
            sendAndClearPing();
            restartOrClearPingTimer();
        }
    };
    /**
     * The same wrapper instance is both posted and passed to removeCallbacks, so the removal
     * matches what was posted.
     */
    private final WeakSafeRunnable weakSafePingTimerRunnable = new WeakSafeRunnable(pingTimerSafeRunnable);

    public ContextImpl(String identifier) {
        this.identifier = identifier;
        reset();
    }

    /**
     * Config flag "contextChecksAppState". A missing value counts as false, which means activation
     * ignores the app lifecycle state.
     */
    private boolean checkAppState() {
        Boolean checksAppState = config.boolForKey("contextChecksAppState");
        return checksAppState != null && checksAppState;
    }

    /**
     * Starts a new timer period only when all of these hold: the context is active, an item is
     * being viewed, the app state is "active", and a positive timeout is set. Otherwise it clears
     * the start time and removes any pending timer.
     */
    private void restartOrClearPingTimer() {
        Double timeoutSeconds = config.doubleForKey("timeOnPageTimeout");
        // Config holds seconds, for example 2.5 becomes 2500.0 ms. A missing value stays null and
        // falls into the clearing branch, as does zero or a negative value.
        Double timeoutMillis = timeoutSeconds != null ? timeoutSeconds * 1000 : null;
        if (isActive() &&
                currentViewItemPingableSparseJson != null &&
                appLifecycleManager != null && "active".equals(appLifecycleManager.getAppState()) &&
                timeoutMillis != null && !(timeoutMillis <= 0)) {
            // longValue truncates fractional milliseconds.
            pingMaxDelay = timeoutMillis.longValue();
            pingViewTimeStart = System.currentTimeMillis();
            runAfterDelay(pingMaxDelay, sMainHandler, weakSafePingTimerRunnable);
        } else {
            pingViewTimeStart = 0;
            sMainHandler.removeCallbacks(weakSafePingTimerRunnable);
        }
    }

    /**
     * Reports elapsed view time for the current item, capped at pingMaxDelay. Example: start at
     * 1000, now 46000, timeout 30000, so min(45000, 30000) sends 30000. The timer is always
     * cleared afterwards, so callers must restart it themselves if they want another period.
     */
    private void sendAndClearPing() {
        assertOnMain();
        // A zero start means no timer was running (app not active, context inactive, or no
        // timeout), so no duration can be reported.
        if (pingViewTimeStart != 0L && currentViewItemPingableSparseJson != null) {
            long pingViewTimeEnd = System.currentTimeMillis();
            long pingViewTime = Math.min(pingViewTimeEnd - pingViewTimeStart, pingMaxDelay);
            lazyMelvalor.get().sendPingForItem(currentViewItemPingableSparseJson, pingViewTime);
        }
        pingViewTimeStart = 0;
        sMainHandler.removeCallbacks(weakSafePingTimerRunnable);
    }

    /**
     * Does nothing when the state is unchanged. On the first reset() from the constructor, active
     * is already false, so this returns before touching the still-null campaignDispatcher.
     */
    private void setActive(boolean active) {
        if (active == this.active) {
            return;
        }
        if (active) {
            this.active = true;
            log(INFO, TAG, null, "[", identifier, "] ACTIVE");
            // The context id is registered before dispatching is allowed, so the dispatcher knows
            // the id when it starts dispatching for it.
            registerContextId();
            campaignDispatcher.setDispatchingAllowed(true, identifier);
        } else {
            this.active = false;
            log(INFO, TAG, null, "[", identifier, "] Not active");
            campaignDispatcher.setDispatchingAllowed(false, identifier);
            // Deactivation sends the pending ping so time already spent on the view is not lost.
            sendAndClearPing();
        }
    }

    // Sets given item's current view ping status to valid. Sends previous view ping if necessary.
    private void setCurrentViewItemPingable(@Nullable JSONObject pingableCandidate) {
        assertOnMain();
        // The previous item's ping goes out before the field is replaced; otherwise its view time
        // would be dropped.
        if (currentViewItemPingableSparseJson != null) {
            sendAndClearPing();
        }
        currentViewItemPingableSparseJson = null;
        if (pingableCandidate != null) {
            // The stored value is the slimmed form. If slimming returns null, the item is treated
            // as not pingable and no timer starts.
            JSONObject sparseItem = PromoteUtil.sparsifyItem(pingableCandidate);
            if (sparseItem != null) {
                currentViewItemPingableSparseJson = sparseItem.toString();
            }
        }
        // With no pingable item there is nothing to restart. The earlier sendAndClearPing, when
        // one ran, already removed the timer.
        if (currentViewItemPingableSparseJson != null) {
            restartOrClearPingTimer();
        }
    }

    /**
     * Uses the alternate name as the action when it is valid and differs from the standard name,
     * and records the standard name under ".itemAction". Example: "View Item" with alternate
     * "Product Page" sends "Product Page" with .itemAction "View Item". An alternate equal to
     * "View Item" sends the plain action.
     */
    private void trackItemFields(JSONObject wrapper, String actionName, @Nullable String alternateTrackingName) {
        registerContextId();
        if (isValid(alternateTrackingName) && !alternateTrackingName.equals(actionName)) {
            JSONUtil.put(wrapper, ".itemAction", actionName);
            lazyMelvalor.get().sendAction(alternateTrackingName, identifier, wrapper);
        } else {
            lazyMelvalor.get().sendAction(actionName, identifier, wrapper);
        }
    }

    /**
     * Shared path for comment, favorite and share. A null item, an item whose JSON lacks the
     * required "item" object, or an item that slims to null sends nothing.
     */
    private void trackItemInteraction(@Nullable final Item item, final String actionName) {
        SafetyUtil.runOnMain(new SafeRunnable() {
            @Override
            public void runImpl() {
                assertOnMain();
                if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
                    return;
                }
                if (item != null) {
                    JSONObject itemJson = item.toJSONObject();
                    if (itemJson == null || PromoteUtil.isRequiredObjectMissing(itemJson, "item")) {
                        return;
                    }
                    PromoteUtil.logUnknownItemFields(itemJson);
                    JSONObject sparseItem = PromoteUtil.sparsifyItem(itemJson);
                    if (sparseItem == null) {
                        return;
                    }
                    JSONObject wrapper = new JSONObject();
                    JSONUtil.put(wrapper, ".item", sparseItem.toString());
                    trackItemFields(wrapper, actionName, null);
                }
            }
        });
    }

    /**
     * Builds a single stat with the same "c" code that trackClickthrough(Campaign) uses. A missing
     * or invalid experience id means nothing is tracked.
     */
    private void trackNotificationClickthrough(@Nullable String eid, @Nullable String piks, boolean test) {
        assertOnMain();
        if (!isValid(eid)) {
            return;
        }
        JSONObject stat = CampaignImpl.statsFromDeconstructedCampaign("c", eid, piks, false);
        JSONArray stats = new JSONArray();
        stats.put(stat);
        log(INFO, "Notification", null, "Found ", test ? "test" : "", " experience [", eid, "], tracking click");
        trackStats(stats, test);
    }

    /**
     * Sends the stats array as one serialized string. The test flag is passed through so test
     * experiences are reported separately.
     */
    private void trackStats(JSONArray stats, boolean test) {
        String statsString = stats.toString();
        log(INFO, TAG, null, "[", identifier, "] Tracking ", test ? "test" : "", " stats: ", statsString);
        registerContextId();
        lazyMelvalor.get().sendCampaignStats(statsString, test);
    }

    /**
     * Shared path for item, category and tag views. When the JSON has the required string fields
     * under expectedJsonKey, that object becomes the pingable item and the unslimmed JSON is sent.
     * Any failure (null item, null JSON or missing fields) clears the current view, which also
     * sends the pending ping for the previous one.
     */
    private void viewItem(final String expectedJsonKey, @Nullable String alternateTrackingName,
                          final String actionName, @Nullable final Item item) {

        SafetyUtil.runOnMain(new SafeRunnable() {
            @Override
            public void runImpl() {
                assertOnMain();
                if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
                    return;
                }
                if (item != null) {
                    JSONObject itemJson = item.toJSONObject();
                    if (itemJson != null && PromoteUtil.itemHasRequiredStringFields(itemJson, expectedJsonKey)) {
                        PromoteUtil.logUnknownItemFields(itemJson);
                        setCurrentViewItemPingable(itemJson);
                        JSONObject wrapper = new JSONObject();
                        JSONUtil.put(wrapper, ".item", itemJson.toString());
                        trackItemFields(wrapper, actionName, alternateTrackingName);
                        return;
                    }
                }
                setCurrentViewItemPingable(null);
            }
        });
    }

    /**
     * The outer disabled check avoids posting work at all. The inner check is repeated because the
     * state can change before the runnable runs on the main thread.
     */
    @Override
    public void addToCart(final LineItem lineItem) {
        if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        SafetyUtil.runOnMain(new SafeRunnable() {
            @Override
            public void runImpl() {
                assertOnMain();
                if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
                    return;
                }
                if (lineItem != null) {
                    JSONObject lineItemJson = lineItem.toJSONObject();
                    if (lineItemJson == null || PromoteUtil.isRequiredObjectMissing(lineItemJson, "lineItem")) {
                        return;
                    }
                    PromoteUtil.logUnknownLineItemFields(lineItemJson);
                    JSONObject sparseLineItem = PromoteUtil.sparsifyLineItem(lineItemJson);
                    if (sparseLineItem == null) {
                        return;
                    }
                    JSONObject wrapper = new JSONObject();
                    JSONUtil.put(wrapper, ".lineItem", sparseLineItem.toString());
                    trackItemFields(wrapper, "Add To Cart", null);
                }
            }
        });
    }

    /**
     * Activation needs a running, non-design-mode instance and, when app-state checking is on, an
     * app state of exactly "active". Deactivation is allowed once the instance stops running, or,
     * with checking on, when the app state is "background" or the manager is null. With checking
     * off, a running instance is never deactivated here.
     */
    public boolean allowSetActive(boolean toActive) {
        if (toActive) {
            return lazyMelvalor.get().isRunningAndNotDesignMode() &&
                    (!checkAppState() || (appLifecycleManager != null && "active".equals(appLifecycleManager.getAppState())));
        }
        return !lazyMelvalor.get().isRunningAndNotDesignMode() ||
                (checkAppState() && (appLifecycleManager == null || "background".equals(appLifecycleManager.getAppState())));
    }

    /**
     * Ignored entirely when disabled or not initialized; otherwise handled by the shared
     * item-interaction path.
     */
    @Override
    public void comment(Item item) {
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        trackItemInteraction(item, "Comment");
    }

    @Override
    public void favorite(Item item) {
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        trackItemInteraction(item, "Favorite");
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    /**
     * Unlike the cart calls, it keeps the order JSON and slims only its line items before sending
     * the "Purchase" action.
     */
    @Override
    public void purchase(final Order order) {
        if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        SafetyUtil.runOnMain(new SafeRunnable() {
            @Override
            public void runImpl() {
                assertOnMain();
                if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
                    return;
                }
                if (order != null) {
                    JSONObject orderJson = order.toJSONObject();
                    if (orderJson == null || PromoteUtil.isRequiredObjectMissing(orderJson, "order")) {
                        return;
                    }
                    PromoteUtil.logUnknownOrderFields(orderJson);
                    JSONObject sparseOrder = PromoteUtil.sparsifyLineItemsInOrder(orderJson);
                    if (sparseOrder == null) {
                        return;
                    }
                    JSONObject wrapper = new JSONObject();
                    JSONUtil.put(wrapper, ".order", sparseOrder.toString());
                    trackItemFields(wrapper, "Purchase", null);
                }
            }
        });
    }

    /**
     * Must run on the main thread. The dispatcher itself decides whether the id still needs
     * registering, so repeated calls are expected and cheap from here.
     */
    public void registerContextId() {
        assertOnMain();
        if (this.lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        this.campaignDispatcher.registerContextIdIfNecessary(identifier);
    }

    /**
     * Mirrors addToCart except for the action name "Remove From Cart".
     */
    @Override
    public void removeFromCart(final LineItem lineItem) {
        if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        SafetyUtil.runOnMain(new SafeRunnable() {
            @Override
            public void runImpl() {
                assertOnMain();
                if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
                    return;
                }
                if (lineItem != null) {
                    JSONObject lineItemJson = lineItem.toJSONObject();
                    if (lineItemJson == null || PromoteUtil.isRequiredObjectMissing(lineItemJson, "lineItem")) {
                        return;
                    }
                    PromoteUtil.logUnknownLineItemFields(lineItemJson);
                    JSONObject sparseLineItem = PromoteUtil.sparsifyLineItem(lineItemJson);
                    if (sparseLineItem == null) {
                        return;
                    }
                    JSONObject wrapper = new JSONObject();
                    JSONUtil.put(wrapper, ".lineItem", sparseLineItem.toString());
                    trackItemFields(wrapper, "Remove From Cart", null);
                }
            }
        });
    }

    /**
     * Stops the timer and deactivates using the current collaborators before swapping in fresh
     * ones from DependencyManager. Doing it in the other order would send the final ping and the
     * dispatch toggle through the new instances.
     */
    public void reset() {
        pingViewTimeStart = 0;
        sMainHandler.removeCallbacks(weakSafePingTimerRunnable);
        setActive(false);
        this.config = DependencyManager.getConfig();
        this.lazyMelvalor = DependencyManager.lazyGetMelvalor();
        this.appLifecycleManager = DependencyManager.getAppLifecycleManager();
        this.campaignDispatcher = DependencyManager.getCampaignDispatcher();
    }

    /**
     * Same as review with no Review attached.
     */
    @Override
    public void review(Item item) {
        review(item, null);
    }

    /**
     * The review is optional and added only when its JSON is non-null. If the item fails to slim,
     * nothing is sent even though the review was already placed in the wrapper.
     */
    @Override
    public void review(final Item item, @Nullable final Review review) {
        if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        SafetyUtil.runOnMain(new SafeRunnable() {
            @Override
            public void runImpl() {
                assertOnMain();
                if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
                    return;
                }
                if (item != null) {
                    JSONObject itemJson = item.toJSONObject();
                    if (itemJson == null || PromoteUtil.isRequiredObjectMissing(itemJson, "item")) {
                        return;
                    }
                    JSONObject wrapper = new JSONObject();
                    if (review != null) {
                        JSONObject reviewJson = review.toJSONObject();
                        if (reviewJson != null) {
                            PromoteUtil.logUnknownReviewFields(reviewJson);
                            JSONUtil.put(wrapper, ".review", reviewJson.toString());
                        }
                    }
                    PromoteUtil.logUnknownItemFields(itemJson);
                    JSONObject sparseItem = PromoteUtil.sparsifyItem(itemJson);
                    if (sparseItem == null) {
                        return;
                    }
                    JSONUtil.put(wrapper, ".item", sparseItem.toString());
                    trackItemFields(wrapper, "Review", null);
                }
            }
        });
    }

    @Override
    public void setCampaignHandler(@Nullable final CampaignHandler handler, final String target) {
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                setCampaignHandler(handler, target, true);
            }
        });
    }

    /**
     * The context id is registered before the prefix check, so a rejected target still registers
     * the context. The lowercase comparison uses a fixed locale, so "EVG_banner" and "evg_banner"
     * are both rejected regardless of the device language.
     */
    public void setCampaignHandler(@Nullable CampaignHandler handler, String target, boolean blockReservedPrefixes) {
        assertOnMain();
        if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        registerContextId();
        if (blockReservedPrefixes && target.toLowerCase(Constants.LOCALE_POSIX).startsWith("evg")) {
            log(ERROR, TAG, null, "[", identifier, "] Ignoring setCampaignHandler for target [", target, "], prefix '", "evg", "' is reserved");
            return;
        }
        campaignDispatcher.setHandler(handler, identifier, target);
    }

    /**
     * Ignored entirely when disabled or not initialized; otherwise handled by the shared
     * item-interaction path.
     */
    @Override
    public void share(Item item) {
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        trackItemInteraction(item, "Share");
    }

    /**
     * Tries to activate first, then re-enables dispatching for an already active context when the
     * app state permits. A context that stays inactive does nothing more.
     */
    public void startSystemsAsNecessary() {
        assertOnMain();
        if (!isActive() && allowSetActive(true)) {
            setActive(true);
        }
        if (!isActive()) {
            return;
        }
        if (checkAppState()) {
            if (appLifecycleManager != null && "active".equals(appLifecycleManager.getAppState())) {
                registerContextId();
                campaignDispatcher.setDispatchingAllowed(true, identifier);
            }
        } else {
            registerContextId();
            campaignDispatcher.setDispatchingAllowed(true, identifier);
        }
        // Restarts the timer only when none is running. Restarting a running one would reset
        // pingViewTimeStart and lose the time already elapsed.
        if (pingViewTimeStart == 0) {
            restartOrClearPingTimer();
        }
    }

    /**
     * Deactivation through setActive already sends the ping. The later steps cover a context that
     * stays active while the app leaves the "active" state: the ping is sent, and dispatching is
     * paused only when app-state checking is on.
     */
    public void stopSystemsAsNecessary() {
        assertOnMain();
        if (isActive() && allowSetActive(false)) {
            setActive(false);
        }
        // A disabled instance also drops the current view item, after sending its ping, so no
        // timer can be restarted for it later.
        if (lazyMelvalor.get().isDisabled()) {
            setCurrentViewItemPingable(null);
        }
        if (!isActive()) {
            return;
        }
        if (checkAppState()) {
            if (appLifecycleManager == null || !"active".equals(appLifecycleManager.getAppState())) {
                campaignDispatcher.setDispatchingAllowed(false, identifier);
            }
        }
        if (appLifecycleManager == null || !"active".equals(appLifecycleManager.getAppState())) {
            sendAndClearPing();
        }
    }

    /**
     * Sends a plain action with no property wrapper, after making sure the context id is
     * registered.
     */
    @Override
    public void trackAction(final String action) {
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                assertOnMain();
                if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
                    return;
                }
                registerContextId();
                lazyMelvalor.get().sendAction(action, identifier, null);
            }
        });
    }

    @Override
    public void trackClickthrough(@Nullable final Intent notificationIntent) {
        if (notificationIntent == null || !notificationIntent.hasExtra("evg-eid")) {
            return;
        }
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                trackNotificationClickthrough(notificationIntent.getStringExtra("evg-eid"), notificationIntent.getStringExtra("evg-piks"), notificationIntent.hasExtra("evg-t"));
                notificationIntent.removeExtra("evg-eid");
            }
        });
    }

    @Override
    public void trackClickthrough(final Campaign campaign) {
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
                    return;
                }
                if (campaign.isControlGroup()) {
                    log(ERROR, TAG, null, "[", identifier, "] Ignoring invalid clickthrough for user in control group on campaign [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
                    return;
                }
                JSONArray stats = CampaignImpl.statsForCampaign(campaign, "c");
                log(INFO, TAG, null, "[", identifier, "] Tracking clickthrough for campaign [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
                registerContextId();
                trackStats(stats, ((CampaignImpl) campaign).test);
            }
        });
    }

    @Override
    public void trackClickthrough(@Nullable final Map<String, String> notificationData) {
        if (notificationData == null || !notificationData.containsKey("evg-eid")) {
            return;
        }
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                trackNotificationClickthrough(notificationData.get("evg-eid"), notificationData.get("evg-piks"), notificationData.containsKey("evg-t"));
                notificationData.remove("evg-eid");
            }
        });
    }

    @Override
    public void trackDismissal(final Campaign campaign) {
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
                    return;
                }
                if (campaign.isControlGroup()) {
                    log(ERROR, TAG, null, "[", identifier, "] Ignoring invalid dismissal for user in control group on campaign [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
                    return;
                }
                JSONArray stats = CampaignImpl.statsForCampaign(campaign, "d");
                log(INFO, TAG, null, "[", identifier, "] Tracking dismissal for campaign [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
                registerContextId();
                trackStats(stats, ((CampaignImpl) campaign).test);
            }
        });
    }

    @Override
    public void trackImpression(final Campaign campaign) {
        SafetyUtil.runOnMain(new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
                if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
                    return;
                }
                // Impressions are tracked for control group campaigns too
                JSONArray stats = CampaignImpl.statsForCampaign(campaign, "i");
                log(INFO, TAG, null, "[", identifier, "] Tracking impression for campaign [", campaign.getCampaignName(), ":", campaign.getCampaignId(), "]");
                registerContextId();
                trackStats(stats, ((CampaignImpl) campaign).test);
            }
        });
    }

    /**
     * Same order handling as purchase, sent as "View Cart".
     */
    @Override
    public void viewCart(final Order order) {
        if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        SafetyUtil.runOnMain(new SafeRunnable() {
            @Override
            public void runImpl() {
                assertOnMain();
                if(lazyMelvalor.get().isDisabledOrNotInitialized()) {
                    return;
                }
                if (order != null) {
                    JSONObject orderJson = order.toJSONObject();
                    if (orderJson == null || PromoteUtil.isRequiredObjectMissing(orderJson, "order")) {
                        return;
                    }
                    PromoteUtil.logUnknownOrderFields(orderJson);
                    JSONObject sparseOrder = PromoteUtil.sparsifyLineItemsInOrder(orderJson);
                    if (sparseOrder == null) {
                        return;
                    }
                    JSONObject wrapper = new JSONObject();
                    JSONUtil.put(wrapper, ".order", sparseOrder.toString());
                    trackItemFields(wrapper, "View Cart", null);
                }
            }
        });
    }

    /**
     * Same as the two-argument form with no alternate tracking name.
     */
    @Override
    public void viewCategory(@Nullable Category category) {
        viewCategory(category, null);
    }

    /**
     * Validates the category's required string fields under the "category" key, and makes the
     * category the pingable view.
     */
    @Override
    public void viewCategory(@Nullable Category category, @Nullable String alternateTrackingName) {
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        viewItem("category", alternateTrackingName, "View Category", category);
    }

    /**
     * Same as the two-argument form with no alternate tracking name.
     */
    @Override
    public void viewItem(@Nullable Item item) {
        viewItem(item, null);
    }

    /**
     * Validates under the "item" key and makes this item the timed view, which sends the ping for
     * any previous view first.
     */
    @Override
    public void viewItem(@Nullable Item item, @Nullable String alternateTrackingName) {
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        viewItem("item", alternateTrackingName, "View Item", item);
    }

    /**
     * Same as the two-argument form with no alternate tracking name.
     */
    @Override
    public void viewItemDetail(@Nullable Item item) {
        viewItemDetail(item, null);
    }

    /**
     * Uses the same "item" validation as viewItem; only the action name differs.
     */
    @Override
    public void viewItemDetail(@Nullable Item item, @Nullable String alternateTrackingName) {
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        viewItem("item", alternateTrackingName, "View Item Detail", item);
    }

    /**
     * Same as the two-argument form with no alternate tracking name.
     */
    @Override
    public void viewTag(@Nullable Tag tag) {
        viewTag(tag, null);
    }

    /**
     * Validates under the "tag" key. A tag that fails validation clears the current view instead
     * of keeping the old one timed.
     */
    @Override
    public void viewTag(@Nullable Tag tag, @Nullable String alternateTrackingName) {
        if (lazyMelvalor.get().isDisabledOrNotInitialized()) {
            return;
        }
        viewItem("tag", alternateTrackingName, "View Tag", tag);
    }
}
