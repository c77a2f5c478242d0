package com.melvalor.android;

import android.app.Activity;

/**
 * The SDK's manifest activity. Its enabled state follows the enableManifestComponents
 * configuration key (HostAppUtil.updateManifestComponents).
 */
public class MelvalorActivity extends Activity {
}
