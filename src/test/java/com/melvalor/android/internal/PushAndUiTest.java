/*
 * Robolectric tests of the Melvalor SDK's push tokens, in-app messages, alerts and server-driven
 * component state inside the launched host app. Each test launches the app with a MelvalorServer
 * seeded with a config object and a campaign list. It then drives the SDK through the app
 * channel's sendAction call, the public singleton or internal managers from DependencyManager. It
 * reads back the server's recorded events and stats, or walks the activity's view tree for visible
 * text. Waiting is done by until, which idles the app in 20 ms steps until a condition holds or
 * the step limit runs out. Because of that limit, a read after await may return fewer items than
 * it asked for.
 */
package com.melvalor.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.melvalor.android.Melvalor;
import com.melvalor.android.MelvalorActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import melvalorserver.MelvalorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class PushAndUiTest {
    /**
     * Three campaigns: two ordinary ones triggered by the screens "Top" and "News", and one in the
     * control group triggered by "Ctl".
     */
    private static final String MESSAGES = "[" + message("Top", "m1", "Default") + "," + message("News", "m2", "Default")
            + "," + message("Ctl", "m3", "Control") + "]";
    /**
     * Used for channel calls whose replies the tests do not check.
     */
    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        public void success(Object result) { }
        public void error(String code, String message, Object details) { }
        public void notImplemented() { }
    };
    private App app;

    @After
    public void tearDown() {
        // app stays null when launch threw before the assignment.
        if (app != null) app.stop();
    }

    private static String message(String trigger, String id, String group) {
        // The id feeds the campaign id "c"+id, the experience id "e"+id, the title "T"+id and the
        // body "B"+id. So m1 renders as "Tm1" and "Bm1", and stats() shows its impression as the
        // type followed by "em1".
        return "{\"trigger\":\"" + trigger + "\",\"target\":\"evg_mn\",\"campaignId\":\"c" + id + "\",\"experienceId\":\"e"
                + id + "\",\"userGroup\":\"" + group + "\",\"data\":{\"title\":\"T" + id + "\",\"body\":\"B" + id
                + "\",\"messageId\":\"" + id + "\"}}";
    }

    private void launch(String config, String campaigns) throws Exception {
        // The server's data holds the config under "config" and the campaign list under
        // "campaigns".
        app = App.launch(new MelvalorServer(new JSONObject("{\"config\":" + config + ",\"campaigns\":" + campaigns + "}")));
    }

    private void action(String name) {
        // Fires the app's screen action exactly as Dart would; the reply is ignored.
        app.dart.callNative("jp.co.ixtenia.resident_app/channel", "sendAction", Map.of("screenName", name), IGNORED);
    }

    /** Idles until done holds, for at most five seconds. */
    private void until(BooleanSupplier done) {
        // 250 steps of 20 ms give 5 s of idled time; the loop ends early once done holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) app.idle(20);
    }

    private <T> List<T> await(int count, Supplier<List<T>> read) {
        // Returns whatever read yields after waiting, which can hold fewer than count items if
        // time ran out.
        until(() -> read.get().size() >= count);
        return read.get();
    }

    private List<String> tokenUpdates() {
        final List<String> updates = new ArrayList<>();
        // A copy is iterated, so events recorded while the loop runs cannot invalidate the
        // iterator.
        for (JSONObject event : new ArrayList<>(app.server.events)) {
            if (event.has("_ptu")) updates.add(event.optString("_ptu"));
        }
        return updates;
    }

    /** Stats as type + experience id, "!" marking a control-group one. */
    private List<String> stats() {
        final List<String> stats = new ArrayList<>();
        for (JSONObject stat : app.server.stats()) {
            stats.add(stat.optString("type") + stat.optString("experienceId")
                    + (stat.optBoolean("control") ? "!" : ""));
        }
        return stats;
    }

    private static String gcm(String token, String previous) {
        // Builds the expected push-token payload. For example, gcm("t2", "t1") yields
        // {"GCM":{"token":"t2","previous":"t1"}}, and a null previous omits that key.
        return "{\"GCM\":{\"token\":\"" + token + "\"" + (previous == null ? "" : ",\"previous\":\"" + previous + "\"") + "}}";
    }

    private static List<String> texts(Activity activity) {
        final List<String> texts = new ArrayList<>();
        // Depth-first from the content root, so texts follow view order, for example title before
        // body.
        collect(activity.findViewById(android.R.id.content), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        // The instanceof check in the loop condition makes non-group views end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void serverTurnsPushOnAndTokensReachTheServerOncePermitted() throws Exception {
        launch("{\"usePushNotifications\":true}", "[]");
        app.idle(300);
        assertEquals(List.of(), tokenUpdates()); // the fetched token is refused without POST_NOTIFICATIONS
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Pausing and resuming starts the SDK again, which fetches the token a second time now
        // that the permission is granted.
        app.controller.pause().resume(); // back in the app: started again, fetches the token again
        final String first = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(List.of(gcm(first, null)), await(1, this::tokenUpdates));
        Melvalor.getInstance().setFirebaseToken("t2");
        // A new token is sent with the one before it as previous.
        assertEquals(gcm("t2", first), await(2, this::tokenUpdates).get(1));
    }

    @Test
    public void withoutTheMessagingLibraryNoFetcherIsFound() throws Exception {
        // The SDK's classes loaded again, where the messaging library is missing.
        final ClassLoader parent = getClass().getClassLoader();
        // Messaging classes fail to load. SDK classes are defined again from the parent's class
        // bytes, so their static fields are initialised in this loader. Everything else is
        // delegated to the parent.
        final ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.google.firebase.messaging.")) throw new ClassNotFoundException(name);
                if (!name.startsWith("com.melvalor.android.")) return super.loadClass(name, resolve);
                // Under the loading lock, an already defined class is returned, because defining
                // the same name twice in one loader throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    final Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        final byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        final Field fetcher = loader.loadClass(PushTokenManager.class.getName()).getDeclaredField("firebaseTokenFetcher");
        fetcher.setAccessible(true);
        final Method get = loader.loadClass(DependencyManager.LazyNullable.class.getName()).getMethod("get");
        get.setAccessible(true);
        // Reads the static field from the reloaded class and calls get through the reloaded
        // LazyNullable; null means no token fetcher was built.
        assertNull(get.invoke(fetcher.get(null)));
    }

    @Test
    public void tokenChecksAndStartStopRules() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch("{\"usePushNotifications\":true}", "[]");
        final String first = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(List.of(gcm(first, null)), await(1, this::tokenUpdates));
        // Every one of these is ignored: the blank token, the two fixed strings and the token
        // already held. Only t2 below produces the second update.
        for (String token : new String[] {" ", "MESSENGER", "AP", first}) Melvalor.getInstance().setFirebaseToken(token);
        final PushTokenManager manager = DependencyManager.getPushTokenManager();
        manager.stopSystemsAsNecessary(); // still started: keeps running
        Melvalor.getInstance().setFirebaseToken("t2");
        assertEquals(List.of(gcm(first, null), gcm("t2", first)), await(2, this::tokenUpdates));
        // push turned off: stops (t3 is ignored) and forgets both tokens, so a restart fetches, not resends t2
        final Config config = DependencyManager.getConfig();
        // Turning push off in the server layer and notifying the manager stops it, so the
        // following t3 is never sent.
        config.replaceConfiguration(new JSONObject("{\"usePushNotifications\":false}"), Config.ConfigurationLayer.SERVER);
        manager.onConfigUpdate();
        Melvalor.getInstance().setFirebaseToken("t3");
        config.replaceConfiguration(new JSONObject("{\"usePushNotifications\":true}"), Config.ConfigurationLayer.SERVER);
        manager.startSystemsAsNecessary();
        // The third update is a fresh fetch without previous, because both the current token and
        // t2 were forgotten when push stopped.
        assertEquals(List.of(gcm(first, null), gcm("t2", first), gcm(first, null)), await(3, this::tokenUpdates));
    }

    @Test
    public void inAppMessagesShowReplaceAndFollowTheResumedActivity() throws Exception {
        launch("{}", MESSAGES);
        action("Top");
        await(1, this::stats); // tracked when shown
        assertEquals(List.of("Tm1", "Bm1"), texts(app.activity));
        action("News");
        await(2, this::stats);
        assertEquals(List.of("Tm2", "Bm2"), texts(app.activity));
        action("Ctl");
        // The control-group impression is tracked and marked "!", but the screen still shows m2.
        assertEquals(List.of("iem1", "iem2", "iem3!"), await(3, this::stats));
        assertEquals(List.of("Tm2", "Bm2"), texts(app.activity));
        app.controller.pause();
        // Once the app's activity is paused and another activity resumes, the message moves to the
        // new activity and disappears from the paused one.
        final ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("Tm2", "Bm2"), texts(second.get()));
        assertEquals(List.of(), texts(app.activity));
        second.pause().stop().destroy();
        // Destroying the second activity removes the message from it, and resuming the first shows
        // the message there again.
        assertEquals(List.of(), texts(second.get()));
        app.controller.resume();
        assertEquals(List.of("Tm2", "Bm2"), texts(app.activity));
    }

    @Test
    public void controlOrEqualMessageRendersNothingNew() throws Exception {
        launch("{}", MESSAGES);
        action("Ctl");
        await(1, this::stats);
        // A control-group campaign is tracked but renders nothing.
        assertEquals(List.of(), texts(app.activity));
        action("Top");
        await(2, this::stats);
        final View shown = app.activity.findViewById(android.R.id.content).findViewWithTag(InAppMessage.VIEW_TAG);
        action("Top");
        action("Ctl"); // its impression comes after the second "Top" has been handled
        await(3, this::stats);
        // The same view instance is still shown: neither the repeated "Top" message nor the
        // control one replaced it.
        assertSame(shown, app.activity.findViewById(android.R.id.content).findViewWithTag(InAppMessage.VIEW_TAG));
    }

    @Test
    public void alertShowsForDesignerAlertTimeAndIsReplaced() throws Exception {
        launch("{}", "[]");
        final UIManager ui = DependencyManager.getUiManager();
        ui.showOrReplaceAlert("S1", "B1");
        assertEquals(List.of("S1", "B1"), texts(app.activity));
        // The second alert arrives one second after the first and replaces it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ui.showOrReplaceAlert("S2", "B2");
        assertEquals(List.of("S2", "B2"), texts(app.activity));
        // The second alert is still visible 2999 ms later and gone at 3000 ms, so replacing an
        // alert restarts its timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(List.of("S2", "B2"), texts(app.activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(), texts(app.activity));
    }

    @Test
    public void eventsCarryHostAppFactsAndConfigDrivesMelvalorActivity() throws Exception {
        launch("{\"enableManifestComponents\":true}", "[]");
        final PackageManager pm = app.activity.getPackageManager();
        final ComponentName component = new ComponentName(app.activity, MelvalorActivity.class);
        // Waits until the SDK sets the component's enabled state from the fetched config.
        until(() -> pm.getComponentEnabledSetting(component) != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(component));
        action("Top");
        final JSONObject event = await(1, () -> app.server.eventsWithAction("Top")).get(0);
        // The event carries the host app's package name and version and the device and OS values
        // that Robolectric reports.
        assertEquals("jp.co.ixtenia.shamaison_life_club_app 1.0.0 robolectric robolectric 15", event.getString(".an")
                + " " + event.getString(".av") + " " + event.getString(".d") + " " + event.getString(".ov"));
        app.server.setData(new JSONObject("{\"config\":{\"enableManifestComponents\":false}}"));
        DependencyManager.getConfig().setExpired(); // fetched again, not answered 304, at the next start
        app.controller.pause().resume();
        // After the refetched config sets enableManifestComponents to false, the component is
        // disabled.
        until(() -> pm.getComponentEnabledSetting(component) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(component));
    }
}
