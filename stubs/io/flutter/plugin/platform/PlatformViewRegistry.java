// Stand-in for the Flutter engine's platform-view registry. createView plays the Dart side asking
// for a view; the view is added straight to the activity's content.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatformViewRegistry {
    private final Activity activity;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final List<PlatformView> views = new ArrayList<>();
    private int nextId = 0;

    public PlatformViewRegistry(Activity activity) {
        this.activity = activity;
    }

    /** Returns false if the view type is already registered. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    /** Dart side: creates a view of a registered type with the next id and shows it full size. */
    public PlatformView createView(String viewType, Object creationParams) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
        PlatformView view = factory.create(activity, nextId++, creationParams);
        activity.addContentView(view.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        views.add(view);
        return view;
    }

    /** The most recently created view, or null. */
    public PlatformView lastView() {
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }
}
