/*
 * Robolectric tests of a Flutter platform view that wraps an Android WebView. The view is created
 * through the engine's registry with an initial URL, a view id and a headers map. setUp swaps the
 * shared cookie manager for one that records each setCookie call, launches the app with a
 * MelvalorServer built from empty data, creates the view and keeps its WebView. Each test then
 * drives the view's WebViewClient and WebChromeClient callbacks directly. It checks what reaches
 * Dart over the view's channel, what the WebView loaded, and which permission requests or
 * activities were started. Helpers call native methods as Dart would, list messages sent to Dart,
 * simulate a link click and open a file chooser whose answers are collected in page.
 */
package app.webview;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.*;

import melvalorserver.MelvalorServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * The channel name ends in the view id "7" that setUp passes as webviewId; sent() filters on
     * it, so the two must change together.
     */
    private static final String CH = "jp.co.ixtenia.resident_app/webview_7";
    private static final String TOP = "https://shamaison.example.jp/top";
    /**
     * One "url value" entry per setCookie call, appended by the recording cookie manager installed
     * in setUp.
     */
    private final List<String> cookiesSet = new ArrayList<>();
    /**
     * Each file-chooser answer as Arrays.toString of the URI array: a null answer is stored as
     * "null" and two files as "[a, b]".
     */
    private final List<String> page = new ArrayList<>();
    private App app;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // Replaces the static instance that Robolectric's shadow hands out from
        // CookieManager.getInstance. This must happen before the view is created, or the cookie
        // set during creation would not be recorded.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void setCookie(String url, String value) {
                cookiesSet.add(url + " " + value);
                super.setCookie(url, value);
            }
        });
        app = App.launch(new MelvalorServer(new JSONObject()));
        // The headers map is passed as a mutable HashMap rather than Map.of; the first test shows
        // that "aut" ends up as a cookie while only X-App is sent as a request header.
        app.activity.getFlutterEngine().getPlatformViewRegistry().createView("my_web_view", Map.of("initialUrl", TOP,
                "webviewId", "7", "headers", new HashMap<>(Map.of("aut", "t1", "X-App", "resident"))));
        // lastView returns the platform view just created, and getView gives the WebView whose
        // shadow every test inspects.
        web = (WebView) app.activity.getFlutterEngine().getPlatformViewRegistry().lastView().getView();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void createsViewWithCookieHeadersAndChannel() {
        assertEquals(TOP, shadowOf(web).getLastLoadedUrl());
        assertEquals(Map.of("X-App", "resident"), shadowOf(web).getLastAdditionalHttpHeaders());
        // The aut header becomes the cookie aut=t1, scoped to the initial URL's host with path
        // "/".
        assertEquals(List.of(TOP + " aut=t1; domain=shamaison.example.jp; path=/"), cookiesSet);
        // Two history entries make going back and forward possible, so each channel call reaches
        // the WebView exactly once, as the invocation counts check.
        shadowOf(web).pushEntryToHistory(TOP);
        shadowOf(web).pushEntryToHistory(TOP + "2");
        assertEquals("success null", call(CH, "goBack"));
        assertEquals("success null", call(CH, "goForward"));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        // The view's channel does not handle reload, so the reply is notImplemented.
        assertEquals("notImplemented", call(CH, "reload"));
    }

    @Test
    public void pageEventsReachDartAndDartDecidesLinks() {
        final WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // At page start the history is empty, so both flags are false. By the finish, two entries
        // with the last one current give canGoBack=true and canGoForward=false.
        shadowOf(web).getWebViewClient().onPageStarted(web, TOP, null);
        chrome.onProgressChanged(web, 40);
        shadowOf(web).pushEntryToHistory(TOP);
        shadowOf(web).pushEntryToHistory(TOP + "2");
        shadowOf(web).getWebViewClient().onPageFinished(web, TOP);
        assertEquals(List.of("webviewPageStarted {canGoBack=false, canGoForward=false}",
                "webviewOnProgressChanged {loadingPercentage=40}",
                "webviewPageFinished {canGoBack=true, canGoForward=false}"), sent());

        final String m = "webviewShouldOverrideUrlLoading";
        // Primes the fake Dart side's reply to the next webviewShouldOverrideUrlLoading call; each
        // later answer call replaces it.
        app.dart.answer(m, false);
        // When Dart answers false, the view loads the URL itself and passes the request's Referer
        // as an extra header; link also asserts that the main-frame request was intercepted.
        assertEquals(TOP + "/a", link(TOP + "/a"));
        assertEquals(Map.of("Referer", TOP), shadowOf(web).getLastAdditionalHttpHeaders());
        // Index 3 because the three page events above come first in sent().
        assertEquals(m + " {url=" + TOP + "/a}", sent().get(3));
        // An error reply from Dart, and notImplemented below, both let the link load the same way
        // false does.
        app.dart.answerError(m, "e");
        assertEquals(TOP + "/b", link(TOP + "/b"));
        app.dart.answerNotImplemented(m);
        assertEquals(TOP + "/c", link(TOP + "/c"));
        // When Dart answers true the load is blocked, so the last loaded URL stays at /c.
        app.dart.answer(m, true);
        assertEquals(TOP + "/c", link(TOP + "/d"));
        // A frame's navigation goes ahead in the frame, without Dart.
        app.dart.answer(m, false);
        // Counting messages first shows that the subframe request sends nothing to Dart, and
        // shouldOverrideUrlLoading returns false for it.
        final int asked = sent().size();
        assertEquals(TOP + "/c", link("https://maps.example.com/embed", false));
        assertEquals(asked, sent().size());
    }

    @Test
    public void javascriptBridgesPostToDart() throws Exception {
        // Each JavaScript interface name is paired with the Dart method its postMessage is
        // forwarded as.
        for (String[] b : new String[][] {{"ra_closeview", "nativeRaCloseview"}, {"ra_externalview", "nativeRaExternalview"},
                {"ra_logoutview", "nativeRaLogoutview"}, {"ra_pageview", "nativeRaPageview"}}) {
            final Object bridge = shadowOf(web).getJavascriptInterface(b[0]);
            // The bridge is invoked reflectively because its class is only reachable as Object
            // here; the posted string arrives in Dart as the body argument.
            bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, b[0] + "!");
            // Forwarding happens through the main looper, so it has to idle before sent() shows
            // the message.
            idle();
            assertEquals(b[1] + " {body=" + b[0] + "!}", sent().get(sent().size() - 1));
        }
    }

    @Test
    public void clearCookiesRemovesTheViewsCookie() {
        // The cookie comes from the aut header given at view creation in setUp.
        assertEquals("aut=t1", CookieManager.getInstance().getCookie(TOP));
        // clearCookies goes over the app-wide channel, not the view's channel, and replies with a
        // fixed text.
        assertEquals("success From Kotlin! clearCookies", call("jp.co.ixtenia.resident_app/channel", "clearCookies"));
        assertNull(CookieManager.getInstance().getCookie(TOP));
    }

    @Test
    public void geolocationAsksForLocationAndGrantedAnswerReloads() {
        final List<String> grants = new ArrayList<>();
        // Another site is refused without asking the system.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://shamaison.example.jp.other.example",
                (o, a, r) -> grants.add(a + "" + r));
        // No permission request was made for the foreign origin, which only differs by a longer
        // host name.
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://shamaison.example.jp", (o, a, r) -> grants.add(a + "" + r));
        final ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // Code 1003 identifies the location request; both fine and coarse location are asked for
        // together.
        assertEquals(1003, request.requestCode);
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // A denial through the normal permission answer leaves the page without a reload.
        app.answerPermissions(1003, false);
        assertEquals(0, shadowOf(web).getReloadInvocations());
        // The user allows approximate location only.
        final Intent approximate = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Delivers the permission result through the activity-result path, with fine location
        // denied and coarse granted; one granted permission is enough for a single reload.
        shadowOf(app.activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1003, Activity.RESULT_OK, approximate);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // Once coarse location is already granted, a prompt from a subdomain asks the system
        // nothing new, so the last request is still the earlier one.
        shadowOf(app.activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.shamaison.example.jp", (o, a, r) -> grants.add(a + "" + r));
        assertSame(request, shadowOf(app.activity).getLastRequestedPermission());
        // The foreign origin was answered allow=false, retain=false; both prompts from the site's
        // own host were answered allow=true without retaining.
        assertEquals(List.of("falsefalse", "truefalse", "truefalse"), grants);
    }

    @Test
    public void chooserOpensPickerWithoutImageTypesOrCamera() {
        // No camera app is installed yet, so even image types go straight to the picker, and the
        // second flag appears as EXTRA_ALLOW_MULTIPLE.
        choose(App.fileInput(false, true, "image/*"));
        Intent picker = started();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertArrayEquals(new String[] {"image/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        App.installCameraApp(app.activity);
        // Opening a second chooser answers the still-open first one with null, which is the "null"
        // in page. The ".pdf" extension is mapped to application/pdf, and no camera dialog appears
        // because no image type is accepted.
        choose(App.fileInput(true, false, ".pdf", "text/plain"));
        assertEquals(List.of("null"), page);
        picker = started();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertArrayEquals(new String[] {"application/pdf", "text/plain"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A single result arrives as the intent's data URI; the several-file result below arrives
        // as ClipData items.
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
        final ClipData clip = ClipData.newRawUri("", Uri.parse("content://f/2"));
        clip.addItem(new ClipData.Item(Uri.parse("content://f/3")));
        final Intent several = new Intent();
        several.setClipData(clip);
        choose(App.fileInput(false, true, "*/*"));
        shadowOf(app.activity).receiveResult(started(), Activity.RESULT_OK, several);
        assertEquals(List.of("null", "[content://f/1]", "[content://f/2, content://f/3]"), page);
    }

    @Test
    public void chooserOffersCameraForImageTypes() {
        // With a camera app present and an image type accepted, a two-item dialog is shown: item 0
        // is the camera and item 1 is the file picker.
        App.installCameraApp(app.activity);
        choose(App.fileInput(false, false, "image/png"));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new String[] {"写真を撮る", "ファイルを選択"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        // Choosing the camera first requests CAMERA with code 1002, and no activity starts until
        // that request is answered.
        assertEquals(1002, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {CAMERA}, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions);
        assertNull(started());
        app.answerPermissions(1002, true);
        Intent capture = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        final Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("jp.co.ixtenia.shamaison_life_club_app.fileprovider", photo.getAuthority());
        // A capture result carries no data, so the callback receives the EXTRA_OUTPUT URI itself.
        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(List.of("[" + photo + "]"), page);

        // With the capture flag set and an image type accepted, the camera starts directly: no new
        // dialog is shown, and the permission is already granted.
        choose(App.fileInput(true, false, "image/*"));
        capture = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        final Uri photo2 = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file exists in the external files directory before capture; a cancelled
        // capture answers null and deletes it.
        final File file = new File(app.activity.getExternalFilesDir(null), photo2.getLastPathSegment());
        assertTrue(file.exists());
        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals("null", page.get(1));
        assertFalse(file.exists());
    }

    @Test
    public void chooserDialogOtherPathsAnswerThePage() {
        App.installCameraApp(app.activity);
        choose(App.fileInput(false, false, "image/*"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        final Intent picker = started();
        assertArrayEquals(new String[] {"image/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));

        choose(App.fileInput(false, false, "image/*"));
        // Cancelling the dialog answers the page with null; the idle lets the posted cancel
        // handling run.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(List.of("[content://f/1]", "null"), page);
        choose(App.fileInput(false, false, "image/*"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A camera denial shows a toast, starts nothing and answers the page with null.
        app.answerPermissions(1002, false);
        assertEquals("カメラの権限を許可してください。", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        assertEquals(List.of("[content://f/1]", "null", "null"), page);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String call(String channel, String method) {
        // The reply is captured into an array slot; it stays null if the native side does not
        // reply before callNative returns.
        final String[] out = new String[1];
        app.dart.callNative(channel, method, Map.of(), new MethodChannel.Result() {
            public void success(Object r) { out[0] = "success " + r; }
            public void error(String c, String m, Object d) { out[0] = "error " + c; }
            public void notImplemented() { out[0] = "notImplemented"; }
        });
        return out[0];
    }

    /** The view channel's native-to-Dart calls as "method arguments". */
    private List<String> sent() {
        final List<String> out = new ArrayList<>();
        // Builds a fresh list on each call, so indices refer to all messages sent to CH so far in
        // order.
        app.dart.received.stream().filter(r -> r.channel.equals(CH)).forEach(r -> out.add(r.method + " " + r.arguments));
        return out;
    }

    private String link(String url) {
        return link(url, true);
    }

    private String link(String url, boolean mainFrame) {
        // Asserts that shouldOverrideUrlLoading returns true exactly for main-frame requests. It
        // then idles so Dart's reply can trigger a load, and returns the last loaded URL, which is
        // unchanged when nothing loaded.
        assertEquals(mainFrame, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                App.request(url, mainFrame, Map.of("Referer", TOP))));
        idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    private void choose(WebChromeClient.FileChooserParams params) {
        // The callback stores the answered URIs, or "null" when the chooser is answered with null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> page.add(Arrays.toString(uris)), params);
    }

    /** The next activity started for result (skipping permission requests); its code must be 1001. */
    private Intent started() {
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(app.activity).getNextStartedActivityForResult();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()));
        if (next != null) {
            assertEquals(1001, next.requestCode);
        }
        return next == null ? null : next.intent;
    }

}
