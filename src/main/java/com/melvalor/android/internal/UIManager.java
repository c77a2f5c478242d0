/*
 * Shows and hides the SDK's on-screen alert and in-app message, with each public entry point
 * asserting the main thread. It holds at most one Alert and one InAppMessage.
 * startSystemsAsNecessary registers this object as campaign handler on the global context while
 * Melvalor is running, and stopSystemsAsNecessary unregisters it and tears the views down once it
 * is not. handleCampaign accepts only in-app message campaigns, skips one equal to the current
 * campaign, and otherwise replaces the current message; control-group campaigns only have an
 * impression tracked. Alerts stay up for a configured number of seconds, and a main-thread timer
 * removes them. Dependencies are fetched when the object is built and fetched again by reset.
 */
package com.melvalor.android.internal;

import static com.melvalor.android.internal.DependencyManager.getAppContext;
import static com.melvalor.android.internal.DependencyManager.getConfig;
import static com.melvalor.android.internal.DependencyManager.getGlobalContext;
import static com.melvalor.android.internal.DependencyManager.lazyGetMelvalor;
import static com.melvalor.android.internal.util.Logger.DEBUG;
import static com.melvalor.android.internal.util.Logger.INFO;
import static com.melvalor.android.internal.util.Logger.WARN;
import static com.melvalor.android.internal.util.Logger.log;
import static com.melvalor.android.internal.util.SafetyUtil.assertOnMain;
import static com.melvalor.android.internal.util.SafetyUtil.sMainHandler;

import android.app.Activity;
import android.content.Context;

import com.melvalor.android.Campaign;
import com.melvalor.android.CampaignHandler;
import com.melvalor.android.internal.CampaignImpl.InAppMessageCampaign;
import com.melvalor.android.internal.DependencyManager.LazyNonNull;
import com.melvalor.android.internal.util.SafetyUtil.SafeRunnable;
import com.melvalor.android.internal.util.SafetyUtil.Timer;

import androidx.annotation.Nullable;

// Responsible for UI.
class UIManager implements CampaignHandler {

    private static final String TAG = "UIManager";

    @Nullable
    private Alert alert;

    @Nullable
    private InAppMessage inAppMessage;

    // deps

    private LazyNonNull<MelvalorImpl> lazyMelvalor = lazyGetMelvalor();

    @Nullable
    private Context appContext = getAppContext();

    private Config config = getConfig();

    private ContextImpl globalContext = getGlobalContext();

    // fields

    private final Timer alertTimer = new Timer(sMainHandler, new SafeRunnable() {
        @Override
        public void runImpl() {
            // A pending run does nothing once the timer reports cancelled or not started, so an
            // earlier alert's timeout cannot hide a newer alert.
            if (alertTimer.isCancelledOrNotStarted()) { return; }
            hideAlert();
        }
    });

    private boolean started = false;

    // internal

    private void hideAlert() {
        // The timer is cancelled even when no alert is showing, so a pending timeout cannot fire
        // later.
        alertTimer.cancel();

        if (alert == null) { return; }

        alert.removeView();
        // Clearing the field makes repeated hideAlert calls harmless.
        alert = null;
    }

    private void removeInAppMessageView(boolean animate, boolean dismiss) {
        if (inAppMessage == null) { return; }
        inAppMessage.removeView(animate);
        // When dismiss is false, the message is kept, so onResumeEligibleActivity can show it
        // again.
        if (dismiss) { inAppMessage = null; }
    }

    private void showOrReplaceInAppMessage(InAppMessage message) {
        assertOnMain();

        // A message arriving before start, or without an app context, is dropped and not queued.
        if ((appContext == null) || !started) { return; }

        if (message.campaign.isControlGroup()) {
            log(INFO, TAG, null, "Tracking impression but not rendering, control group, InAppMessage [",
                message.campaign.getCampaignId(), ":", message.campaign.getExperienceId(), ":",
                message.campaign.getMessageId(), "]");

            // The control-group path leaves the current message and its view untouched.
            globalContext.trackImpression(message.campaign);

            return;
        }

        // The old view is removed with animation before the field is replaced, so two views are
        // never held at once.
        removeInAppMessageView(true, true);

        inAppMessage = message;

        inAppMessage.showOrUpdateView();
    }

    @Nullable
    public InAppMessage currentInAppMessage() {
        assertOnMain();
        return inAppMessage;
    }

    // interface CampaignHandler

    @Override
    public void handleCampaign(final Campaign campaign) {
        assertOnMain();

        // Campaigns that arrive before startSystemsAsNecessary or after stop are ignored.
        if (!started) { return; }

        // The SafeRunnable is run at once on this thread, not posted.
        new SafeRunnable() {
            @Override public void runImpl() {
                if (!(campaign instanceof InAppMessageCampaign)) {
                    log(WARN, TAG, null, "Ignoring unexpected campaign: ",
                        ((CampaignImpl) campaign).json.toString());
                    return;
                }

                InAppMessageCampaign inAppCampaign = (InAppMessageCampaign) campaign;

                InAppMessage current = currentInAppMessage();

                // When no message is current, the campaign is compared against null. A match means
                // the same campaign is already held, so no new view is built.
                if (inAppCampaign.equals(current == null ? null : current.campaign)) {
                    log(DEBUG, TAG, null, "Ignoring equivalent InAppMessage [",
                        inAppCampaign.getCampaignId(), ":", inAppCampaign.getExperienceId(), ":",
                            inAppCampaign.getMessageId(), "], already showing or will show");
                    return;
                }

                InAppMessage newMessage = new InAppMessage(inAppCampaign);

                showOrReplaceInAppMessage(newMessage);
            }
        }.run();
    }

    @SuppressWarnings("WeakerAccess")
    public void hideAll() {
        assertOnMain();
        hideAlert();
        hideInAppMessage();
    }

    @SuppressWarnings("WeakerAccess")
    public void hideInAppMessage() {
        assertOnMain();
        removeInAppMessageView(true, true);
    }

    public void onDestroyActivity(Activity activity) {
        // The static call acts on the activity's views whatever this manager's state is.
        InAppMessage.removeViewFromActivityIfFound(activity);
    }

    public void onResumeEligibleActivity() {
        // The held message view is rebuilt or refreshed each time an eligible activity resumes.
        if (inAppMessage != null) { inAppMessage.showOrUpdateView(); }
    }

    public void reset() {
        assertOnMain();
        // Teardown runs against the old dependencies before they are fetched again. It only acts
        // if Melvalor is no longer running.
        stopSystemsAsNecessary();
        // These fields are reassigned after teardown, so stop runs against the Melvalor instance
        // and global context it was started with.
        lazyMelvalor = lazyGetMelvalor();
        appContext = getAppContext();
        config = getConfig();
        globalContext = getGlobalContext();
    }

    public void showOrReplaceAlert(String subject, String body) {
        assertOnMain();

        if (appContext == null) { return; }

        // The "Melvalor " prefix is dropped from the log tag. The subject must be non-null.
        log(INFO,
            subject.startsWith("Melvalor ") ?
                subject.substring("Melvalor ".length()) : subject, null, body);

        // Any previous alert is removed before the new configuration is checked, so a missing or
        // non-positive time still clears it.
        hideAlert();

        // Seconds, taken from config. A value of 2.5 gives a delay of 2500 ms, and the cast to
        // long truncates, so 0.0004 s becomes 0 ms.
        Double alertTime = config.doubleForKey("designerAlertTime");
        if ((alertTime == null) || (alertTime <= 0)) { return; }

        alert = new Alert(subject, body);
        alert.showView();

        alertTimer.restartWithDelay((long) (1000 * alertTime));
    }

    public void startSystemsAsNecessary() {
        assertOnMain();

        // Starts only once, and only while Melvalor is running. Stop is the mirror: it acts only
        // when started and no longer running.
        if (started || !lazyMelvalor.get().isRunning()) { return; }

        // The flag is set before registering, so a campaign delivered during registration passes
        // the started check.
        started = true;

        globalContext.setCampaignHandler(this, "evg_mn", false);
    }

    public void stopSystemsAsNecessary() {
        assertOnMain();

        // Stopping happens only after Melvalor reports it is no longer running. While it is still
        // running, this call does nothing.
        if (!started || lazyMelvalor.get().isRunning()) { return; }

        started = false;

        hideAlert();

        // Views are removed without animation on stop.
        removeInAppMessageView(false, true);

        // Passing null with the same key unregisters the handler set in startSystemsAsNecessary.
        globalContext.setCampaignHandler(null, "evg_mn", false);
    }

}
