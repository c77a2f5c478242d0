// Stand-in for the Flutter engine's PlatformView interface.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
