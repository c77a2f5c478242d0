/*
 * Robolectric tests of the SDK core. They cover configuration layers and expiry, client
 * configuration checks, the sender's URLs and request bodies, event queuing with a size cap, and
 * campaign dispatch per context. setUp clears DependencyManager's statics so each test starts from
 * a fresh SDK. Tests that need the whole app call launch, which waits until the server layer is
 * filled; the others build Config, Sender or CampaignDispatcher directly. await idles the app in
 * 20 ms steps up to 250 times. advance moves the main looper's clock, which config expiry and the
 * campaign dispatch timeout are measured against.
 */
package com.melvalor.android.internal;

import static com.melvalor.android.internal.Config.ConfigurationLayer.CLIENT;
import static com.melvalor.android.internal.Config.ConfigurationLayer.SERVER;
import static com.melvalor.android.internal.Config.ConfigurationLayer.USERSTATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.melvalor.android.CampaignHandler;
import com.melvalor.android.ClientConfiguration;
import com.melvalor.android.Melvalor;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import melvalorserver.MelvalorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        // Without this, SDK singletons left over from an earlier test would carry their state into
        // this one.
        App.resetStatics(DependencyManager.class);
    }

    @After
    public void tearDown() {
        if (app != null) {
            app.stop();
        }
    }

    private static JSONObject json(String singleQuoted) throws Exception {
        // Swaps every single quote for a double quote, so test values cannot contain an
        // apostrophe.
        return new JSONObject(singleQuoted.replace('\'', '"'));
    }

    /** Launches the app; returns once the server's configuration is in place. */
    private void launch() throws Exception {
        // maxEventsInQueue 2 drives the queue-cap test, and custom is a marker that shows the
        // server layer arrived.
        app = App.launch(new MelvalorServer(json("{'config':{'configMaxAge':600,'maxEventsInQueue':2,'custom':'v'}}")));
        // The server layer stays empty until the first config response has been applied.
        await(() -> !DependencyManager.getConfig().hasEmptyLayer(SERVER));
    }

    private void await(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            app.idle(20);
        }
    }

    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<String> actions() {
        final List<String> out = new ArrayList<>();
        // A copy is iterated, so events recorded while the loop runs cannot invalidate the
        // iterator.
        for (JSONObject event : new ArrayList<>(app.server.events)) {
            out.add(event.optString("action"));
        }
        return out;
    }

    private static String gunzip(byte[] body) throws Exception {
        // ISO_8859_1 maps each byte to one char, so binary parts compare byte for byte.
        return new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void appStartFetchesServerConfiguration() throws Exception {
        launch();
        // Exactly one config request was made during app start.
        assertEquals(1, app.server.configRequests());
        assertEquals("v", DependencyManager.getConfig().objectForKeyInLayer(String.class, "custom", SERVER, true));
        assertEquals(Integer.valueOf(600), DependencyManager.getConfig().intForKey("configMaxAge"));
        assertNotNull(Melvalor.getInstance().getGlobalContext());
    }

    @Test
    public void invalidClientConfigurationDoesNotStart() throws Exception {
        launch();
        // The SDK afresh, as on the next app start, now with an invalid client configuration.
        App.resetStatics(DependencyManager.class);
        Melvalor.initialize(app.activity.getApplication());
        // A blank account makes the client configuration invalid, so the SDK does not start and
        // tracked actions never reach the server.
        Melvalor.getInstance().start(new ClientConfiguration.Builder().account(" ").dataset("ds").build());
        assertFalse(((MelvalorImpl) Melvalor.getInstance()).isStarted());
        Melvalor.getInstance().getGlobalContext().trackAction("Invalid");
        app.idle(200);
        assertTrue(app.server.events.isEmpty());
    }

    @Test
    public void eventsWaitForNetworkAndSurviveFailedSends() throws Exception {
        launch();
        final ContextImpl context = DependencyManager.getGlobalContext();
        app.setNetwork(false);
        context.trackAction("A");
        context.trackAction("B");
        context.trackAction("C");
        // While offline, all three actions are held locally and none reaches the server.
        app.idle(100);
        assertTrue(app.server.events.isEmpty());
        app.setNetwork(true);
        app.awaitEvents(2);
        assertEquals(List.of("B", "C"), actions()); // maxEventsInQueue 2 dropped the oldest
        final Sender sender = DependencyManager.getSender();
        // A fresh History starts the success and failure counts at zero for this phase.
        sender.eventHistory = new Sender.History<>();
        app.server.setFailing(true);
        context.trackAction("D");
        await(() -> sender.eventHistory.failCount == 1);
        // The failed D stays queued, is sent before E once sending works again, and so appears
        // before E at the server.
        assertEquals(1, DependencyManager.getQueuedEventSender().size());
        app.server.setFailing(false);
        context.trackAction("E");
        await(() -> sender.eventHistory.successCount == 1);
        assertEquals(List.of("B", "C", "D", "E"), actions());
        // F goes out at once but counts toward the cap of two: H and I push F and G out, so G is never sent.
        for (String action : List.of("F", "G", "H", "I")) {
            context.trackAction(action);
        }
        // Seven events in total at the server: B to E from before, then F, H and I.
        app.awaitEvents(7);
        assertEquals(List.of("B", "C", "D", "E", "F", "H", "I"), actions());
    }

    @Test
    public void configLayersFilterAndExpiry() throws Exception {
        final Config config = new Config();
        config.replaceConfiguration(json("{'k':'client','n':1,'configMaxAge':60}"), CLIENT);
        config.setConfiguration(json("{'k':'server'}"), SERVER);
        // The server layer wins over the client layer for k, while n exists only in the client
        // layer and falls through to it.
        assertEquals("server", config.stringForKey("k"));
        assertEquals("client", config.objectForKeyInLayer(String.class, "k", CLIENT, true));
        assertEquals(Integer.valueOf(1), config.intForKey("n"));
        config.setConfiguration(new JSONObject().put("f", (Object) 1.5f).put("o", json("{'x':1}")), SERVER);
        // A Float value is not returned by doubleForKey, which gives null here; a nested object is
        // returned by jsonObjectForKey.
        assertNull(config.doubleForKey("f"));
        assertNotNull(config.jsonObjectForKey("o"));
        config.setConfiguration(json("{'userId':'u'}"), USERSTATE);
        // Setting a key to JSONObject.NULL removes the value from that layer.
        config.setConfiguration(new JSONObject().put("userId", JSONObject.NULL), USERSTATE);
        assertNull(config.objectForKeyInLayer(String.class, "userId", USERSTATE, true));
        // The server layer was last updated now; configMaxAge is in seconds.
        advance(59);
        assertFalse(config.isExpired());
        advance(2);
        // 61 s after the update exceeds the 60 s configMaxAge.
        assertTrue(config.isExpired());
    }

    @Test
    public void clientConfigurationValidityResetAndAnonId() throws Exception {
        DependencyManager.initialize(RuntimeEnvironment.getApplication()); // for the config file
        final Config config = new Config();
        final String valid = "{'account':'a','dataset':'d','protocol':'http','port':80,'useCDN':false}";
        assertTrue(config.clientConfigValid(json(valid)));
        for (Object[] bad : new Object[][] {{"account", " "}, {"protocol", "ftp"}, {"port", "80"}, {"useCDN", "false"}}) {
            // In turn: a blank account, an unknown protocol, a port given as a string and a useCDN
            // given as a string each make the configuration invalid.
            assertFalse(bad[0].toString(), config.clientConfigValid(json(valid).put(bad[0].toString(), bad[1])));
        }
        // With an empty client layer nothing is compared, so no reset is needed.
        assertFalse(config.clientConfigRequiresReset(json("{'account':'b','dataset':'e'}")));
        config.replaceConfiguration(json(valid), CLIENT);
        assertFalse(config.clientConfigRequiresReset(json("{'account':'a','dataset':'d'}")));
        // Once a client layer exists, a different account or a different dataset requires a reset.
        assertTrue(config.clientConfigRequiresReset(json("{'account':'b','dataset':'d'}")));
        assertTrue(config.clientConfigRequiresReset(json("{'account':'a','dataset':'e'}")));
        final String anonId = config.uniqueIdentifier();
        config.reset();
        assertNull(config.stringForKey("account"));
        // reset clears the client values but keeps the anonymous id, which a new Config reads back
        // unchanged.
        assertEquals(anonId, new Config().uniqueIdentifier());
    }

    @Test
    public void senderBuildsRequests() throws Exception {
        final Config config = DependencyManager.getConfig();
        config.replaceConfiguration(json("{'account':'acc','dataset':'ds','domain':'h.example','port':8080,"
                + "'protocol':'http','useCDN':false}"), CLIENT);
        final Sender sender = new Sender();
        assertEquals("http://h.example:8080/api/dataset/ds/appConfig?_ak=acc", sender.uriConfig.toString());
        assertEquals("http://h.example:8080/mr/dataset/ds?_ak=acc", sender.uriEvents.toString());
        config.setConfiguration(json("{'useCDN':true}"), SERVER);
        sender.reset();
        // useCDN switches only the host and keeps the port, and the change shows only after reset
        // rebuilds the URIs.
        assertEquals("http://cdn.sdk-host.example:8080/api/dataset/ds/appConfig?_ak=acc", sender.uriConfig.toString());

        // The private constructor is opened reflectively; the arguments run from name and URL
        // through the meta object, image bytes, MIME type and failure callback.
        final Constructor<Sender.Request> create = Sender.Request.class.getDeclaredConstructor(String.class, Uri.class,
                List.class, Map.class, JSONArray.class, JSONObject.class, byte[].class, String.class, WeakReference.class);
        create.setAccessible(true);
        // Meta JSON plus image bytes with a MIME type give a gzipped multipart body. The boundary
        // is the request's uuid, and size=3 is the byte length of "PNG".
        final Sender.Request multipart = create.newInstance("events", sender.uriEvents, null, null, null,
                json("{'a':1}"), "PNG".getBytes(StandardCharsets.UTF_8), "image/png", null);
        final String b = multipart.uuid.toString();
        assertEquals("multipart/form-data; boundary=" + b, multipart.headers.get("Content-Type"));
        assertEquals("gzip", multipart.headers.get("Content-Encoding"));
        assertEquals("--" + b + "\r\nContent-Disposition: form-data; name=\"meta\"\r\nContent-Type: application/json\r\n\r\n"
                + "{\"a\":1}\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"image\"; size=3\r\n"
                + "Content-Type: image/png\r\n\r\nPNG\r\n--" + b + "--\r\n", gunzip(multipart.postBody));
        final Sender.Request unpaired = create.newInstance("events", sender.uriEvents, null, null, null,
                json("{'a':1}"), new byte[1], null, null);
        // Image bytes without a MIME type leave the request with an exception set and no body.
        assertNotNull(unpaired.exception);
        assertNull(unpaired.postBody);
    }

    @Test
    public void senderSendsAndReportsFailures() throws Exception {
        launch();
        final Sender sender = new Sender();
        sender.configHistory = new Sender.History<>();
        sender.eventHistory = new Sender.History<>();
        final List<Object> failures = new ArrayList<>();
        // Records the status code and exception class when a response exists, or the bare
        // exception otherwise.
        final Sender.FailureCallback failure = (s, uuid, response, e) ->
                failures.add(response == null ? e : response.code + " " + e.getClass().getSimpleName());
        // The weak reference stays usable because the local variable failure keeps the callback
        // strongly reachable.
        final WeakReference<Sender.FailureCallback> onFailure = new WeakReference<>(failure);

        sender.sendEvents(new JSONArray().put(json("{'action':'A'}")), "Asia/Tokyo", null, onFailure);
        await(() -> sender.eventHistory.successCount == 1);
        final Sender.Request events = sender.eventHistory.getLastResult().request;
        final Uri url = Uri.parse(events.url.toString());
        // The time zone and send timestamp are added to the events URL as query parameters.
        assertEquals("Asia/Tokyo", url.getQueryParameter("clientTimeZone"));
        assertNotNull(url.getQueryParameter("clientSendTimestamp"));
        assertEquals("[{\"action\":\"A\"}]", gunzip(events.postBody));
        assertEquals(List.of("A"), actions());

        sender.requestConfigWithParams(null, 0L, null, onFailure);
        await(() -> sender.configHistory.successCount == 1);
        // A timestamp of 0 becomes an If-Modified-Since at the epoch, so the server answers with
        // the full config.
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", sender.configHistory.getLastResult().request.headers.get("If-Modified-Since"));
        assertEquals("v", sender.configHistory.getLastResult().output.getString("custom"));

        sender.requestConfigWithParams(null, 4102444800000L, null, onFailure); // 2100: not modified since
        await(() -> failures.size() == 1);
        app.server.setFailing(true);
        // The failing server answers 503, which reaches the callback as the second failure.
        sender.sendEvents(new JSONArray(), null, null, onFailure);
        await(() -> failures.size() == 2);
        app.server.setFailing(false);
        // A GET to the config URL answers an object where the events' array is expected.
        sender.uriEvents = sender.uriConfig;
        sender.sendEvents(null, null, null, onFailure);
        await(() -> failures.size() == 3);
        // In order: 304 for the far-future date, 503 from the failing server, and 200 with an
        // object where an array was expected.
        assertEquals(List.of("304 RuntimeException", "503 RuntimeException", "200 InvalidObjectException"), failures);
    }

    @Test
    public void campaignDispatcherRules() throws Exception {
        final CampaignDispatcher dispatcher = new CampaignDispatcher();
        final List<String> handled = new ArrayList<>();
        final CampaignHandler handler = campaign -> handled.add(campaign.getCampaignId());
        dispatcher.setHandler(handler, "ctx", "T");
        // The campaign is held because dispatching is not yet allowed in "ctx"; four seconds
        // later, allowing it delivers c1.
        dispatcher.dispatch(campaign("c1", "T"), "ctx");
        assertTrue(handled.isEmpty());
        advance(4);
        dispatcher.setDispatchingAllowed(true, "ctx");
        assertEquals(List.of("c1"), handled);
        // Neither c2, whose target has no handler, nor c3, dispatched for "unknown", is handled,
        // even after a handler is set and dispatching is allowed there.
        dispatcher.dispatch(campaign("c2", "NoHandler"), "ctx");
        dispatcher.dispatch(campaign("c3", "T"), "unknown");
        dispatcher.setHandler(handler, "unknown", "T");
        dispatcher.setDispatchingAllowed(true, "unknown");
        dispatcher.setDispatchingAllowed(false, "ctx");
        // c4 waits six seconds while dispatching is disallowed, which exceeds the timeout, so
        // allowing dispatch again delivers nothing.
        dispatcher.dispatch(campaign("c4", "T"), "ctx");
        advance(6); // beyond campaignDispatchTimeout (5 s)
        dispatcher.setDispatchingAllowed(true, "ctx");
        assertEquals(List.of("c1"), handled);
    }

    private static CampaignImpl campaign(String id, String target) throws Exception {
        // Only the campaign id and the target are set, which is all that dispatch is tested
        // against here.
        return new CampaignImpl(json("{'campaignId':'" + id + "','target':'" + target + "'}"));
    }
}
