// Stand-in for the Flutter tool's generated output; this app lists no generated plugin, so it
// registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine engine) {
    }
}
