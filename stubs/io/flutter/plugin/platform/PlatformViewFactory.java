// Stand-in for the Flutter engine's PlatformViewFactory; creation arguments are passed as plain objects,
// so the codec is ignored.
package io.flutter.plugin.platform;

import android.content.Context;

import j5.q_2;

public abstract class PlatformViewFactory {
    public PlatformViewFactory(q_2 createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
