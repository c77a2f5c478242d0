// Stand-in for the Flutter engine's FlutterActivity: creates the engine, lets the subclass
// configure it and forwards activity and permission results to the plugins.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * Empty in this stub; the real FlutterActivity registers the generated plugins here, so only
     * what a subclass adds gets registered.
     */
    public void configureFlutterEngine(FlutterEngine engine) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine != null) {
            flutterEngine.getActivityPluginBinding().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (flutterEngine != null) {
            flutterEngine.getActivityPluginBinding().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.detachFromActivity();
        }
        super.onDestroy();
    }
}
