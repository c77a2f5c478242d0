/*
 * Builds one MyWebView for each platform view the Flutter side creates. Each view gets the
 * messenger and activity given to the factory.
 */
package app.webview;

import android.content.Context;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.Map;

import android.app.Activity;

public final class WebViewFactory extends PlatformViewFactory {

    public final BinaryMessenger messenger;
    public final Activity activity;

    public WebViewFactory(BinaryMessenger messenger, Activity activity) {
        // StandardMessageCodec decodes the creation arguments, so a map sent from Dart arrives as
        // a Map.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.activity = activity;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Unchecked cast: arguments that are not a Map throw ClassCastException, and null
        // arguments give null params.
        Map params = (Map) args;
        return new MyWebView(context, messenger, viewId, params, activity);
    }
}
