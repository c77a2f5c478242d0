// Stand-in for the Flutter engine's ActivityPluginBinding: the activity plus its result and
// permission listeners, which FlutterActivity feeds.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<ActivityResultListener> resultListeners = new ArrayList<>();
    private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void removeActivityResultListener(ActivityResultListener listener) {
        resultListeners.remove(listener);
    }

    public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        permissionListeners.remove(listener);
    }

    /** Calls every listener; true if any returned true. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    /** Calls every listener; true if any returned true. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
            handled |= listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        return handled;
    }
}
