// Stand-in for the Flutter engine's plugin registry: attaches added plugins to the engine and,
// for ActivityAware plugins, to the activity.
package io.flutter.embedding.engine.plugins;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final ActivityPluginBinding activityBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding, ActivityPluginBinding activityBinding) {
        this.pluginBinding = pluginBinding;
        this.activityBinding = activityBinding;
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }
}
