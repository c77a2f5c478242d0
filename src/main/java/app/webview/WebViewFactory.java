package app.webview;

import android.content.Context;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import j5.BinaryMessenger;
import j5.q_2;

import java.util.Map;

import w4.d_2;

public final class WebViewFactory extends PlatformViewFactory {

    public final BinaryMessenger messenger;
    public final d_2 activity;

    public WebViewFactory(BinaryMessenger messenger, d_2 activity) {
        super(q_2.a);
        this.messenger = messenger;
        this.activity = activity;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Creation arguments must be a Map. Any other type throws ClassCastException.
        Map map = (Map) args;
        // A null argument reaches MyWebView as a null map.
        return new MyWebView(context, messenger, viewId, map, activity);
    }
}
