package app.webview;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static app.webview.FileChooserHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class FileChooserHelperTest {

    @Test
    public void toMimeTypesSplitsMapsAndDropsEntries() {
        assertArrayEquals(new String[] {"image/png", "application/pdf", "text/plain"}, toMimeTypes(new String[] {
                "IMAGE/PNG, .PDF", "", "[]", ".nosuchext", null, "plain", "text/plain", "image/png"}));
        assertNull(toMimeTypes(new String[] {"", "[]", " , ", ".nosuchext"}));
        assertNull(toMimeTypes(null));
    }

    @Test
    public void isPictureMimeTypeNeedsAnImageType() {
        assertTrue(isPictureMimeType(new String[] {"text/plain", "image/*"}));
        assertFalse(isPictureMimeType(new String[] {null, "application/pdf", "*/*"}));
        assertFalse(isPictureMimeType(null));
    }

    @Test
    public void cameraNeedsAllGrantedLocationAnyGranted() {
        final int[] mixed = {PERMISSION_DENIED, PERMISSION_GRANTED};
        assertFalse(isGranted(mixed));
        assertTrue(isAnyGranted(mixed));
        assertTrue(isGranted(new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED}));
        assertFalse(isAnyGranted(new int[] {PERMISSION_DENIED}));
        assertFalse(isGranted(new int[0]));
        assertFalse(isGranted(null) || isAnyGranted(null));
    }

    @Test
    public void emptyAcceptTypesCountAsNone() throws Exception {
        App.resetStatics(FileChooserUtils.class);
        final Activity activity = Robolectric.setupActivity(Activity.class);
        for (String accept : new String[] {"", "[]"}) {
            FileChooserUtils.setFileChooserParams(App.fileInput(false, false, accept));
            FileChooserUtils.startFileChooser(activity, activity);
            final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES));
        }
        // With no accept types the camera is offered.
        App.installCameraApp(activity);
        FileChooserUtils.startFileChooser(activity, activity);
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        App.resetStatics(FileChooserUtils.class);
    }
}
