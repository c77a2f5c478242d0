// Stand-in for the Flutter engine's PlatformViewFactory; creation arguments are passed as plain objects,
// so the codec is ignored.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    public PlatformViewFactory(StandardMessageCodec createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
