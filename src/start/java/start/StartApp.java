package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvalor.android.MelvalorActivity;

import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melvalorserver.MelvalorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app with the replacement server and plays the Dart side, the page and the
 * system from the script named by -Dscript (README lists the commands). Run it with
 * mvn -q test -Dtest=StartApp -Dscript=FILE [-Ddata=FILE] [-Dlogs=true].
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private App app;
    private Intent lastStarted;
    private ShadowActivity.PermissionsRequest lastRequest;
    private String lastToast;

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("logs")) {
            ShadowLog.stream = System.out;
        }
        final MelvalorServer server = MelvalorServer.fromFile(Paths.get(System.getProperty("data", "stubs/server-data.json")));
        server.printer = System.out::println;
        app = App.launch(server);
        app.dart.listener = received -> System.out.println("dart <- " + received);
        System.out.println("app: MainActivity resumed, server on port " + server.port());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                execute(line.trim());
                app.idle(100);
            }
        }
        app.stop();
    }

    private void execute(String line) throws Exception {
        final String[] words = line.split("\\s+", 4);
        final String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "call":
                app.dart.callNative(words[1], words[2], words.length > 3 ? toJava(words[3]) : null, printingResult("reply"));
                break;
            case "view":
                app.activity.getFlutterEngine().getPlatformViewRegistry().createView(words[1], toJava(line.split("\\s+", 3)[2]));
                System.out.println("view: created, loaded " + shadowOf(webView()).getLastLoadedUrl()
                        + " headers " + shadowOf(webView()).getLastAdditionalHttpHeaders());
                break;
            case "answer":
                final String value = line.split("\\s+", 3)[2];
                if (value.equals("error")) {
                    app.dart.answerError(words[1], "dart-error");
                } else if (value.equals("notImplemented")) {
                    app.dart.answerNotImplemented(words[1]);
                } else {
                    app.dart.answer(words[1], toJava(value));
                }
                break;
            case "wait":
                app.idle(Long.parseLong(words[1]));
                break;
            case "network":
                app.setNetwork(words[1].equals("on"));
                break;
            case "js":
                final Object bridge = shadowOf(webView()).getJavascriptInterface(words[1]);
                bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, line.split("\\s+", 3)[2]);
                break;
            case "page-started":
                shadowOf(webView()).getWebViewClient().onPageStarted(webView(), words[1], null);
                break;
            case "page-finished":
                shadowOf(webView()).getWebViewClient().onPageFinished(webView(), words[1]);
                break;
            case "progress":
                shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), Integer.parseInt(words[1]));
                break;
            case "link":
                shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), App.request(words[1], true, new HashMap<>()));
                app.idle(50);
                System.out.println("page: loaded url " + shadowOf(webView()).getLastLoadedUrl());
                break;
            case "cookies":
                System.out.println("cookies: " + words[1] + " -> " + CookieManager.getInstance().getCookie(words[1]));
                break;
            case "geolocation":
                shadowOf(webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt(words[1],
                        (origin, allow, retain) -> System.out.println("page: geolocation " + origin + " allowed " + allow));
                printPermissionRequest();
                break;
            case "camera-app":
                App.installCameraApp(app.activity);
                break;
            case "file":
                final JSONObject input = new JSONObject(rest);
                shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(),
                        uris -> System.out.println("page: files " + Arrays.toString(uris)), params(input));
                printSystemUi();
                break;
            case "dialog":
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(words[1]));
                printSystemUi();
                break;
            case "dialog-cancel":
                ShadowAlertDialog.getLatestAlertDialog().cancel();
                break;
            case "result":
                shadowOf(app.activity).receiveResult(lastStarted, words[1].equals("ok") ? Activity.RESULT_OK
                        : Activity.RESULT_CANCELED, words.length > 2 ? resultData(new JSONArray(line.split("\\s+", 3)[2])) : null);
                break;
            case "permission":
                app.answerPermissions(Integer.parseInt(words[1]), words[2].equals("granted"));
                printSystemUi();
                break;
            case "lifecycle":
                if (words[1].equals("pause")) {
                    app.controller.pause();
                } else {
                    app.controller.resume();
                }
                break;
            case "grant":
                shadowOf(app.activity.getApplication()).grantPermissions(words[1]);
                break;
            case "screen":
                final List<String> texts = new ArrayList<>();
                collectTexts(app.activity.findViewById(android.R.id.content), texts);
                System.out.println("screen: " + texts);
                break;
            case "melvalor-activity":
                System.out.println("MelvalorActivity enabled setting: " + app.activity.getPackageManager()
                        .getComponentEnabledSetting(new ComponentName(app.activity, MelvalorActivity.class)));
                break;
            case "engine":
                System.out.println("engine: loader " + app.activity.getFlutterEngine().getFlutterLoader().getClass().getName()
                        + " initialized on " + app.activity.getFlutterEngine().getFlutterLoader().initializationThreadName());
                break;
            case "alert":
                // An alert has no caller in the app; this reaches UIManager as the SDK would.
                final Class<?> dependencies = Class.forName("com.melvalor.android.internal.DependencyManager");
                final Object ui = dependencies.getMethod("getUiManager").invoke(null);
                final Method show = ui.getClass().getMethod("showOrReplaceAlert", String.class, String.class);
                show.setAccessible(true);
                show.invoke(ui, words[1], line.split("\\s+", 3)[2]);
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    private WebView webView() {
        return (WebView) app.activity.getFlutterEngine().getPlatformViewRegistry().lastView().getView();
    }

    private static MethodChannel.Result printingResult(String what) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(what + ": success " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(what + ": error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(what + ": not implemented");
            }
        };
    }

    /** Prints the activity the app started last, a permission it asked for and a dialog it shows. */
    private void printSystemUi() {
        ShadowActivity.IntentForResult next = shadowOf(app.activity).getNextStartedActivityForResult();
        // Robolectric records a permission request as a started activity too; it is printed below.
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
            next = shadowOf(app.activity).getNextStartedActivityForResult();
        }
        final Intent started = next == null ? null : next.intent;
        if (started != null) {
            lastStarted = started;
            System.out.println("system: started " + started.getAction() + " type " + started.getType()
                    + " mimeTypes " + Arrays.toString(started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
                    + " multiple " + started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                    + " output " + started.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        }
        printPermissionRequest();
        if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(lastToast)) {
            lastToast = ShadowToast.getTextOfLatestToast();
            System.out.println("system: toast " + lastToast);
        }
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("system: dialog " + Arrays.toString(shadowOf(dialog).getItems()));
        }
    }

    private void printPermissionRequest() {
        if (shadowOf(app.activity).getLastRequestedPermission() != lastRequest) {
            lastRequest = shadowOf(app.activity).getLastRequestedPermission();
            System.out.println("system: permission request " + shadowOf(app.activity).getLastRequestedPermission().requestCode
                    + " " + Arrays.toString(shadowOf(app.activity).getLastRequestedPermission().requestedPermissions));
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** An activity result's data: no uri (the camera's), one uri, or several as ClipData. */
    private static Intent resultData(JSONArray uris) {
        final Intent data = new Intent();
        if (uris.length() == 1) {
            data.setData(Uri.parse(uris.optString(0)));
        } else if (uris.length() > 1) {
            final ClipData clip = ClipData.newRawUri("files", Uri.parse(uris.optString(0)));
            for (int i = 1; i < uris.length(); i++) {
                clip.addItem(new ClipData.Item(Uri.parse(uris.optString(i))));
            }
            data.setClipData(clip);
        }
        return data;
    }

    /** The page's file input: {"accept": [..], "capture": bool, "multiple": bool}. */
    static WebChromeClient.FileChooserParams params(JSONObject input) {
        final JSONArray accept = input.optJSONArray("accept");
        final String[] types = new String[accept == null ? 0 : accept.length()];
        for (int i = 0; i < types.length; i++) {
            types[i] = accept.optString(i);
        }
        return App.fileInput(input.optBoolean("capture"), input.optBoolean("multiple"), types);
    }

    /** JSON text as the plain values Flutter's codec hands over: maps, lists, strings, numbers. */
    static Object toJava(String json) throws Exception {
        return toJava(new JSONTokener(json).nextValue());
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            final Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                final String key = keys.next();
                map.put(key, toJava(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            final List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toJava(((JSONArray) value).opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
