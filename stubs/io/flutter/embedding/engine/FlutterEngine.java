// Stand-in for the Flutter engine: holds the loader, an in-memory DartExecutor, the plugin and
// platform-view registries and the activity binding. No Dart code runs.
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.loader.FlutterLoader;
import app.engine.EngineConfig;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private final FlutterLoader flutterLoader;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry;
    private final ActivityPluginBinding activityPluginBinding;
    private final PluginRegistry plugins;

    /**
     * Takes an Activity and starts no native code in this stub; the real engine is built from a
     * Context and attaches to the native Flutter engine.
     */
    public FlutterEngine(Activity activity) {
        flutterLoader = EngineConfig.getInstance().getFlutterLoader();
        flutterLoader.startInitialization(activity.getApplicationContext());
        platformViewRegistry = new PlatformViewRegistry(activity);
        activityPluginBinding = new ActivityPluginBinding(activity);
        FlutterPlugin.FlutterPluginBinding pluginBinding = new FlutterPlugin.FlutterPluginBinding(
                activity.getApplicationContext(), dartExecutor, platformViewRegistry);
        plugins = new PluginRegistry(pluginBinding, activityPluginBinding);
    }

    public FlutterLoader getFlutterLoader() {
        return flutterLoader;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public ActivityPluginBinding getActivityPluginBinding() {
        return activityPluginBinding;
    }

    /** Calls onDetachedFromActivity on every ActivityAware plugin. */
    public void detachFromActivity() {
        plugins.detachFromActivity();
    }
}
