// Stand-in for the Flutter engine's ActivityPluginBinding: the activity plus its result and
// permission listeners, which FlutterActivity feeds.
package d5;

import android.app.Activity;
import android.content.Intent;

import j5.l_2;
import j5.o_2;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<l_2> resultListeners = new ArrayList<>();
    private final List<o_2> permissionListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Adds an activity-result listener. */
    public void e(l_2 listener) {
        resultListeners.add(listener);
    }

    /** Removes an activity-result listener. */
    public void h(l_2 listener) {
        resultListeners.remove(listener);
    }

    /** Adds a permission-result listener. */
    public void a(o_2 listener) {
        permissionListeners.add(listener);
    }

    /** Removes a permission-result listener. */
    public void f(o_2 listener) {
        permissionListeners.remove(listener);
    }

    /** Calls every listener; true if any returned true. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (l_2 listener : new ArrayList<>(resultListeners)) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    /** Calls every listener; true if any returned true. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (o_2 listener : new ArrayList<>(permissionListeners)) {
            handled |= listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        return handled;
    }
}
