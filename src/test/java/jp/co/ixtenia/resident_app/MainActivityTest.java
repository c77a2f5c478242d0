/*
 * Exercises the app's Flutter activity through the method channel it shares with Dart. Tests play
 * Dart's calls into the native side, then check the reply, the tracking events and stats the
 * in-process server received, and the calls the native side made back to Dart. Each test starts
 * the app with its own server campaigns. A campaign triggered by a screen action comes back from
 * the server and is forwarded to a Dart method chosen by its target. Replies echo the method name
 * and its main argument after From Kotlin!.
 */
package jp.co.ixtenia.resident_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.ixtenia.shamaison_life_club_app.R;

import melvalorserver.MelvalorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "jp.co.ixtenia.resident_app/channel";
    /**
     * Campaign data for the App Product target; totalPage and the flags are strings, and only
     * three image URLs are given.
     */
    private static final String PRODUCT = "{'totalPage':'3','buttonText':'Open','url':'u','externalBrowserFlg':'1',"
            + "'disableCloseFlg':'0','imageUrl1':'i1','imageUrl2':'i2','imageUrl3':'i3'}";
    /**
     * Stays null when a test fails before launch succeeds, which tearDown checks.
     */
    private App app;

    @After
    public void tearDown() {
        if (app != null) {
            app.stop();
        }
    }

    /** Starts the app with a server answering the given campaigns (JSON with single quotes). */
    private void launch(String... campaigns) throws Exception {
        final String data = "{'config':{'configMaxAge':600},'campaigns':[" + String.join(",", campaigns) + "]}";
        app = App.launch(new MelvalorServer(new JSONObject(data.replace('\'', '"'))));
    }

    private static String campaign(String trigger, String target, String id, String group, String data) {
        // The experience id is e plus the campaign id, so stats for campaign c1 read ec1.
        return "{'trigger':'" + trigger + "','target':'" + target + "','campaignId':'" + id + "','campaignName':'n',"
                + "'experienceId':'e" + id + "','userGroup':'" + group + "','test':false,'data':" + data + "}";
    }

    /** Dart calls method on the app's channel; returns what the app replied. */
    private Object call(String method, Map<String, ?> args) {
        // A one-slot array lets the anonymous callback write the reply. It is read right after
        // callNative returns, so only a reply given during the call is seen; otherwise the result
        // is no reply.
        final Object[] reply = {"no reply"};
        app.dart.callNative(CHANNEL, method, args, new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            // Errors and not-implemented replies come back as strings, so tests can compare them
            // like results.
            public void error(String code, String message, Object details) { reply[0] = "error " + code; }
            public void notImplemented() { reply[0] = "not implemented"; }
        });
        return reply[0];
    }

    private Object top() {
        return call("sendAction", Map.of("screenName", "Top"));
    }

    /** Arguments of the app's calls to Dart with this method name. */
    private List<Object> toDart(String method) {
        final List<Object> out = new ArrayList<>();
        // Keeps only this channel's calls with the given method, in the order the app sent them.
        for (DartExecutor.Received r : app.dart.received) {
            if (r.channel.equals(CHANNEL) && r.method.equals(method)) {
                out.add(r.arguments);
            }
        }
        return out;
    }

    private List<String> stats() {
        // Idles 100 ms so stats posted after the last event reach the server; each is then read as
        // type:experienceId, such as i:ec1.
        app.idle(100);
        final List<String> out = new ArrayList<>();
        for (JSONObject stat : app.server.stats()) {
            out.add(stat.optString("type") + ":" + stat.optString("experienceId"));
        }
        return out;
    }

    private JSONObject event(int index) {
        return app.server.events.get(index);
    }

    @Test
    public void clearCookiesAndUnknownMethod() throws Exception {
        launch();
        CookieManager.getInstance().setCookie("https://example.com", "a=b");
        assertEquals("From Kotlin! clearCookies", call("clearCookies", Map.of()));
        assertFalse(CookieManager.getInstance().hasCookies());
        // Only success can leave null here, so an unknown method is answered with a null result,
        // not with notImplemented.
        assertNull(call("noSuchMethod", Map.of()));
    }

    @Test
    public void sendActionTracksScreen() throws Exception {
        launch();
        assertEquals("From Kotlin! sendAction Top", top());
        app.awaitEvents(1);
        assertEquals("Top", event(0).getString("action"));
        // The account and dataset of each event come from the app's string resources.
        assertEquals(app.activity.getString(R.string.mcpAccount), event(0).getString("company"));
        assertEquals(app.activity.getString(R.string.mcpDataset), event(0).getString("_ds"));
        assertFalse(event(0).getString(".anonId").isEmpty());
    }

    @Test
    public void sendUrlLinkTracksBySfmcId() throws Exception {
        launch();
        assertEquals("From Kotlin! sendUrlLink https://x/a",
                call("sendUrlLink", Map.of("url", "https://x/a", "sfmcId", "other", "sfmcType", "Ignored")));
        // An sfmcId other than trackAction or viewItem sends no event, which is why Promo is the
        // first event. trackAction uses sfmcType as the action, and viewItem uses it as the item's
        // id.
        call("sendUrlLink", Map.of("url", "u", "sfmcId", "trackAction", "sfmcType", "Promo"));
        call("sendUrlLink", Map.of("url", "u", "sfmcId", "viewItem", "sfmcType", "a1"));
        app.awaitEvents(2);
        assertEquals("Promo", event(0).getString("action"));
        assertEquals("View Item", event(1).getString("action"));
        assertEquals("a1", new JSONObject(event(1).getString(".item")).getJSONObject("item").getString("_id"));
    }

    @Test
    public void sendUserIdIdentifiesLaterEvents() throws Exception {
        launch();
        assertEquals("From Kotlin! sendUserId u1", call("sendUserId",
                Map.of("userId", "u1", "userIdHash", "h1", "guestId", "g1", "emailAddress", "a@example.com")));
        top();
        app.awaitEvents(1);
        // The event's userId is the hash; the plain user id travels as the appId attribute, with
        // the guest id and email alongside.
        assertEquals("h1", event(0).getString("userId"));
        final JSONObject attributes = event(0).getJSONObject("userAttributes");
        assertEquals("u1", attributes.getString("appId"));
        assertEquals("g1", attributes.getString("guestId"));
        assertEquals("a@example.com", attributes.getString("email"));
    }

    @Test
    public void appProductCampaignReachesDartOnce() throws Exception {
        launch(campaign("Top", "App Product", "c1", "Default", PRODUCT),
                campaign("Top", "App Product", "c0", "Default", "{'buttonText':'Open'}"));
        // There are two Top actions and two App Product campaigns for Top, yet only c1 is
        // forwarded to Dart, once, and only it gets an impression stat.
        top();
        app.awaitEvents(2);
        top();
        app.awaitEvents(3);
        // Sent only after the answer to the second Top has been handled.
        call("sendAction", Map.of("screenName", "Later"));
        app.awaitEvents(4);
        // imageUrlList is padded with empty strings to ten entries, whatever totalPage says.
        assertEquals(List.of(Map.of("campaignId", "c1", "buttonText", "Open", "url", "u", "externalBrowserFlg", "1",
                "disableCloseFlg", "0", "totalPage", "3",
                "imageUrlList", List.of("i1", "i2", "i3", "", "", "", "", "", "", ""))), toDart("nativeCampaign"));
        assertEquals(List.of("i:ec1"), stats());
    }

    @Test
    public void otherTargetsReachTheirDartMethods() throws Exception {
        final String items = "{'items':[{'url':'u1','imageUrl':'i1','attributes':{'externalBrowserFlg':{'value':'1'}}},"
                + "{'url':'skipped'}]}";
        launch(campaign("More", "App Product2", "c2", "Default", "{'title':'T','description':'D','imageUrl':'i','buttonText':'B'}"),
                campaign("More", "App Product3", "c3", "Default", items),
                campaign("More", "App Product4", "c4", "Default", items),
                campaign("More", "App Product5", "c5", "Default", items));
        call("sendAction", Map.of("screenName", "More"));
        app.awaitEvents(5);
        // Fields absent from the campaign data reach Dart as empty strings.
        assertEquals(List.of(Map.of("campaignId", "c2", "buttonText", "B", "url", "", "externalBrowserFlg", "",
                "disableCloseFlg", "", "title", "T", "description", "D", "imageUrl", "i")), toDart("nativeCampaign2"));
        for (int n = 3; n <= 5; n++) {
            // Targets App Product3 to 5 all give the same item list: externalBrowserFlg is read
            // from attributes.externalBrowserFlg.value, and the second item, with only a url, is
            // left out.
            assertEquals(List.of(Map.of("campaignId", "c" + n, "itemList",
                    List.of(Map.of("url", "u1", "imageUrl", "i1", "externalBrowserFlg", "1")))), toDart("nativeCampaign" + n));
        }
    }

    @Test
    public void clickthroughAndDismissalOfStoredCampaigns() throws Exception {
        launch(campaign("Top", "App Product", "c1", "Default", PRODUCT),
                campaign("Top", "App Product", "c9", "Control", PRODUCT));
        top();
        app.awaitEvents(3);
        call("sendClickthrough", Map.of("campaignId", "c9"));
        call("sendDismissal", Map.of("campaignId", "c9"));
        // An unknown campaign id is still answered with the echo and sends nothing.
        assertEquals("From Kotlin! sendClickthrough nope", call("sendClickthrough", Map.of("campaignId", "nope")));
        assertEquals("From Kotlin! sendDismissal nope", call("sendDismissal", Map.of("campaignId", "nope")));
        call("sendClickthrough", Map.of("campaignId", "c1"));
        call("sendDismissal", Map.of("campaignId", "c1"));
        app.awaitEvents(5);
        // Stats arrive in call order: both impressions, then c1's clickthrough and dismissal.
        assertEquals(List.of("i:ec1", "i:ec9", "c:ec1", "d:ec1"), stats());
    }
}
