package com.melvalor.android.internal;

import static com.melvalor.android.internal.util.SafetyUtil.assertOnMain;

import androidx.annotation.Nullable;

import com.melvalor.android.internal.util.DeviceUtil;
import com.melvalor.android.internal.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues every tracked event and posts the queue with Sender.sendEvents while the network is up.
 * Events wait while offline; a failed send keeps them for the next try (the next event, the
 * network coming back or the SDK starting again). One request is in flight at a time. Main thread
 * only.
 */
class QueuedEventSender {
    private static final String TAG = "QueuedEventSender";

    private final List<JSONObject> queue = new ArrayList<>();
    private boolean sending;

    // The Sender keeps its callbacks weakly, so they are held here.
    private final Sender.SuccessJsonArrayCallback successCallback = new Sender.SuccessJsonArrayCallback() {
        @Override
        public void onSendSuccessJsonArray(Object sender, UUID uuid, Sender.Response response, JSONArray responses) {
            onSent(responses);
        }
    };
    private final Sender.FailureCallback failureCallback = new Sender.FailureCallback() {
        @Override
        public void onSendFailure(Object sender, UUID uuid, @Nullable Sender.Response response, Exception exception) {
            Logger.log(Logger.WARN, TAG, exception, "Sending ", String.valueOf(inFlight.size()), " events failed, keeping them");
            inFlight = new ArrayList<>();
            sending = false;
        }
    };
    private List<JSONObject> inFlight = new ArrayList<>();

    public void addEvent(JSONObject event) {
        assertOnMain();
        queue.add(event);
        final Integer max = DependencyManager.getConfig().intForKey(Config.KEY_MAX_EVENTS_IN_QUEUE);
        while (max != null && max > 0 && queue.size() > max) {
            Logger.log(Logger.WARN, TAG, null, "Queue full, dropping oldest event");
            queue.remove(0);
        }
        sendIfPossible();
    }

    public int size() {
        return queue.size();
    }

    /** Sends the queued events when the SDK runs, the network is up and no request is in flight. */
    public void sendIfPossible() {
        assertOnMain();
        if (sending || queue.isEmpty() || !DependencyManager.lazyGetMelvalor().get().isRunning()
                || !DependencyManager.getConnectivityManager().isConnected()) {
            return;
        }
        sending = true;
        inFlight = new ArrayList<>(queue);
        final JSONArray events = new JSONArray();
        for (JSONObject event : inFlight) {
            events.put(event);
        }
        Logger.log(Logger.INFO, TAG, null, "Sending ", String.valueOf(inFlight.size()), " events");
        DependencyManager.getSender().sendEvents(events, DeviceUtil.timeZoneString(),
                new WeakReference<>(successCallback), new WeakReference<>(failureCallback));
    }

    private void onSent(@Nullable JSONArray responses) {
        final List<JSONObject> sent = inFlight;
        inFlight = new ArrayList<>();
        // The cap may have dropped sent events from the queue meanwhile, so they are removed by
        // identity (JSONObject does not override equals) rather than by position.
        queue.removeAll(sent);
        sending = false;
        DependencyManager.lazyGetMelvalor().get().handleEventResponses(sent, responses);
        sendIfPossible();
    }
}
