/*
 * Hosts the Flutter UI and bridges it to the Melvalor SDK through one method channel. onCreate
 * starts the SDK with the account and dataset from string resources. If a global context exists,
 * it registers five campaign handlers by target name; each pushes campaign data to Dart and stores
 * the campaign in the shared campaigns list. configureFlutterEngine installs handleMethodCall on
 * the same channel, so Dart can report actions, links, user ids, clickthroughs and dismissals
 * back. The clickthrough and dismissal calls look campaigns up by id in that list, and a further
 * call clears WebView cookies.
 */
package jp.co.ixtenia.resident_app;

import android.os.Bundle;
import android.webkit.CookieManager;

import com.melvalor.android.Campaign;
import com.melvalor.android.CampaignHandler;
import com.melvalor.android.ClientConfiguration;
import com.melvalor.android.Context;
import com.melvalor.android.Melvalor;
import com.melvalor.android.promote.Article;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugins.GeneratedPluginRegistrant;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.co.ixtenia.shamaison_life_club_app.R;

import app.webview.FileChooserPlugin;
import app.webview.Logger;

import io.flutter.embedding.android.FlutterActivity;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Actual Main Activity class
 */
public final class MainActivity extends FlutterActivity {

    /**
     * Melvalor account and dataset, read from string resources in onCreate before the SDK is
     * started.
     */
    public String accountId;
    public String dataset;
    /**
     * Shared by every campaign handler, which appends to it, and by sendClickthrough and
     * sendDismissal, which search it by id; nothing here removes entries.
     */
    public List<Campaign> campaigns = new ArrayList<Campaign>();

    @SuppressWarnings("SpellCheckingInspection")
    public static final FlutterEngine getActivityEngine(MainActivity activity) {
        // Returns whatever FlutterActivity currently holds, which can be null; every caller checks
        // for null before building a channel.
        return activity.getFlutterEngine();
    }

    /**
     * Replies with success to every call, including unknown methods (null) and calls where the SDK
     * context is absent; it never calls result.error or notImplemented.
     */
    public static final void handleMethodCall(final MainActivity activity, final MethodCall call, final MethodChannel.Result result) {
        if (call.method == null) {
            result.success(null);
            return;
        }
        switch (call.method) {
            case "sendAction":
                // String.valueOf turns a missing argument into the text "null", which is then
                // tracked as the action name.
                final String sendActionScreenName = String.valueOf(call.<String>argument("screenName"));
                // Each branch fetches the singleton afresh; getGlobalContext may return null, in
                // which case tracking is skipped but the reply still goes out.
                Melvalor melvalor = Melvalor.getInstance();
                Context context = melvalor.getGlobalContext();
                if (context != null) {
                    context.trackAction(sendActionScreenName);
                }
                result.success("From Kotlin! sendAction " + sendActionScreenName);
                break;
            case "sendUrlLink":
                // All four arguments go through String.valueOf, so missing ones become "null"; an
                // absent sfmcId therefore matches neither branch below.
                final String sendUrlLinkScreenName = String.valueOf(call.<String>argument("screenName"));
                final String url = String.valueOf(call.<String>argument("url")) ;
                final String sfmcId = String.valueOf(call.<String>argument("sfmcId")) ;
                final String sfmcType = String.valueOf(call.<String>argument("sfmcType")) ;
                Melvalor melvalorSfmc = Melvalor.getInstance();
                Context sfmcContext = melvalorSfmc.getGlobalContext();
                // sfmcId picks the SDK call and sfmcType is its argument: "trackAction" tracks
                // sfmcType as an action, and "viewItem" records an Article built from it. Any
                // other value only replies. url is echoed in the reply but not tracked.
                if ( sfmcId.equals("trackAction")  ) {
                    if (sfmcContext != null) {
                        sfmcContext.trackAction(sfmcType);
                    }
                } else if ( sfmcId.equals("viewItem")  ) {
                    if (sfmcContext != null) {
                        sfmcContext.viewItem(new Article(sfmcType));
                    }
                }
                result.success("From Kotlin! sendUrlLink " + url);
                break;
            case "sendClickthrough":
                final String sendClickthroughCampaignId = String.valueOf(call.<String>argument("campaignId"));
                Melvalor melvalorClickthrough = Melvalor.getInstance();
                Context clickthroughContext = melvalorClickthrough.getGlobalContext();
                Campaign sendClickthroughCampaign = null;
                // The loop has no break, so if several stored campaigns share the id, the last one
                // wins; with no match nothing is tracked, but the reply is still sent.
                for (Campaign campaign : activity.campaigns) {
                    if (Objects.equals(campaign.getCampaignId(), sendClickthroughCampaignId)) {
                        sendClickthroughCampaign = campaign;
                    }
                }
                if (sendClickthroughCampaign != null && clickthroughContext != null) {
                    clickthroughContext.trackClickthrough(sendClickthroughCampaign);
                }
                result.success("From Kotlin! sendClickthrough " + sendClickthroughCampaignId);
                break;
            case "sendDismissal":
                final String sendDismissalCampaignId = String.valueOf(call.<String>argument("campaignId"));
                Melvalor melvalorDismissal = Melvalor.getInstance();
                Context dismissalContext = melvalorDismissal.getGlobalContext();
                Campaign sendDismissalCampaign = null;
                // Same lookup as for clickthrough: the last match by id wins, and nothing is
                // tracked when there is no match.
                for (Campaign campaign : activity.campaigns) {
                    if (Objects.equals(campaign.getCampaignId(), sendDismissalCampaignId)) {
                        sendDismissalCampaign = campaign;
                    }
                }
                if (sendDismissalCampaign != null && dismissalContext != null) {
                    dismissalContext.trackDismissal(sendDismissalCampaign);
                }
                result.success("From Kotlin! sendDismissal " + sendDismissalCampaignId);
                break;
            case "sendUserId":
                // Unlike the other branches, these skip String.valueOf, so missing arguments stay
                // null and are passed on as they are.
                final String appId = call.<String>argument("userId");
                final String userIdHash = call.<String>argument("userIdHash");
                final String guestId = call.<String>argument("guestId");
                final String email = call.<String>argument("emailAddress");
                Melvalor melvalorBase = Melvalor.getInstance();

                // The hashed value, not userId, becomes the Melvalor user id; the raw id is kept
                // in the appId attribute.
                melvalorBase.setUserId(userIdHash);
                melvalorBase.setUserAttribute("appId", appId);
                melvalorBase.setUserAttribute("guestId", guestId);
                melvalorBase.setUserAttribute("email", email);

                result.success("From Kotlin! sendUserId " + appId);
                break;
            case "clearCookies":
                CookieManager cookieManager = CookieManager.getInstance();
                Logger.log("cookieManager.hasCookies() before : " + cookieManager.hasCookies());
                // The null callback means no completion is awaited; flush then persists the cookie
                // store, and the two logs bracket the removal for comparison.
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
                Logger.log("cookieManager.hasCookies() after : " + cookieManager.hasCookies());
                result.success("From Kotlin! clearCookies");
                break;
            default:
                result.success(null);
                break;
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // super runs first, so FlutterActivity's own engine setup is done before plugins and the
        // channel are added.
        super.configureFlutterEngine(flutterEngine);

        GeneratedPluginRegistrant.registerWith(flutterEngine);
        flutterEngine
                .getPlugins()
                .add(new FileChooserPlugin(this));

        // This channel name matches the one every campaign handler uses for invokeMethod, so both
        // directions share one channel; the lambda passes this activity so handleMethodCall can
        // reach campaigns.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "jp.co.ixtenia.resident_app/channel")
                .setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
    }

    public final List<Campaign> getCampaigns() {
        // Returns the live list, not a copy, so the handlers' add calls change the activity's
        // state.
        return this.campaigns;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are read before start, which passes them into the client configuration.
        this.accountId = getString(R.string.mcpAccount);
        this.dataset = getString(R.string.mcpDataset);

        // Initialize Melvalor SDK
        Melvalor.initialize(getApplication());

        // Start Melvalor
        Melvalor melvalor = Melvalor.getInstance();
        // Account and dataset come from the fields set just above; push notifications are turned
        // off.
        melvalor.start(
                new ClientConfiguration.Builder()
                        .account(this.accountId)
                        .dataset(this.dataset)
                        .usePushNotifications(false)
                        .build());
        // Register campaign handlers
        final Context context = melvalor.getGlobalContext();

        // If the SDK gives no global context, no handlers are registered and no campaigns reach
        // Dart.
        if (context != null) {
            // Handler for the "App Product" target
            CampaignHandler sampleCampaignHandler = new CampaignHandler() {
                @Override
                public void handleCampaign(Campaign campaign) {
                    final boolean isCampaignNew;
                    final String campaignId = campaign.getCampaignId();
                    // optString yields "" for missing keys, so every field is a string and unset
                    // image slots become empty strings.
                    final String totalPage = campaign.getData().optString("totalPage");
                    final String buttonText =campaign.getData().optString("buttonText");
                    final String url = campaign.getData().optString("url");
                    final String externalBrowserFlg = campaign.getData().optString("externalBrowserFlg");
                    final String disableCloseFlg = campaign.getData().optString("disableCloseFlg");

                    final String imageUrl1 = campaign.getData().optString("imageUrl1");
                    final String imageUrl2 = campaign.getData().optString("imageUrl2");
                    final String imageUrl3 = campaign.getData().optString("imageUrl3");
                    final String imageUrl4 = campaign.getData().optString("imageUrl4");
                    final String imageUrl5 = campaign.getData().optString("imageUrl5");
                    final String imageUrl6 = campaign.getData().optString("imageUrl6");
                    final String imageUrl7 = campaign.getData().optString("imageUrl7");
                    final String imageUrl8 = campaign.getData().optString("imageUrl8");
                    final String imageUrl9 = campaign.getData().optString("imageUrl9");
                    final String imageUrl10 = campaign.getData().optString("imageUrl10");

                    // A campaign lacking totalPage or buttonText is ignored entirely: no tracking,
                    // no listing, no send.
                    if (
                            totalPage.isEmpty()
                            || buttonText.isEmpty()
                    ) {
                        return;
                    }

                    // Duplicate detection compares with Campaign.equals against every stored
                    // campaign, a linear scan that grows with the list.
                    isCampaignNew =  getCampaigns().stream().noneMatch( candidate -> {
                        return candidate.equals(campaign);
                    });

                    // Unlike ItemCampaignHandler3 to 5, a campaign already stored is dropped here
                    // before tracking, so each equal campaign is tracked and sent at most once.
                    if (isCampaignNew == false) return;

                    if(context != null){
                        context.trackImpression(campaign);
                    }

                    // The campaign is added after tracking and before sending, so it is already in
                    // the list when Dart can report a clickthrough or dismissal for its id.
                    MainActivity.this.getCampaigns().add(campaign);

                    // With no engine there is no send, but the campaign is already tracked and
                    // listed.
                    final FlutterEngine engine = MainActivity.getActivityEngine(MainActivity.this);
                    if (engine != null) {
                        final MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "jp.co.ixtenia.resident_app/channel");
                        // imageUrlList always has ten entries, in order imageUrl1 to imageUrl10,
                        // with "" for missing keys; for example, if only imageUrl1 and imageUrl2
                        // are set, it holds two URLs followed by eight empty strings.
                        channel.invokeMethod("nativeCampaign", MapsKt.mapOf(
                                TuplesKt.to("campaignId", campaignId),
                                TuplesKt.to("buttonText", buttonText),
                                TuplesKt.to("url", url),
                                TuplesKt.to("externalBrowserFlg", externalBrowserFlg),
                                TuplesKt.to("disableCloseFlg", disableCloseFlg),
                                TuplesKt.to("totalPage", totalPage),
                                TuplesKt.to("imageUrlList", CollectionsKt.listOf(
                                        imageUrl1,
                                        imageUrl2,
                                        imageUrl3,
                                        imageUrl4,
                                        imageUrl5,
                                        imageUrl6,
                                        imageUrl7,
                                        imageUrl8,
                                        imageUrl9,
                                        imageUrl10
                                ))
                        ));
                    }
                }
            };
            // Handler for "App Product2", which carries a title, a description and a single image.
            CampaignHandler sampleCampaignHandler2 = new CampaignHandler() {
                @Override
                public void handleCampaign(Campaign campaign) {
                    final boolean isCampaignNew;
                    final String campaignId = campaign.getCampaignId();
                    final String title = campaign.getData().optString("title");
                    final String description = campaign.getData().optString("description");
                    final String buttonText =campaign.getData().optString("buttonText");
                    final String url = campaign.getData().optString("url");
                    final String externalBrowserFlg = campaign.getData().optString("externalBrowserFlg");
                    final String disableCloseFlg = campaign.getData().optString("disableCloseFlg");
                    final String imageUrl = campaign.getData().optString("imageUrl");

                    // Only buttonText is required here; title, description, url and imageUrl may
                    // be empty strings.
                    if (
                            buttonText.isEmpty()
                    ) {
                        return;
                    }

                    isCampaignNew =  getCampaigns().stream().noneMatch( candidate -> {
                        return candidate.equals(campaign);
                    });

                    // Same duplicate rule as the first handler: a stored campaign is skipped
                    // before tracking.
                    if (isCampaignNew == false) return;

                    if(context != null){
                        context.trackImpression(campaign);
                    }

                    MainActivity.this.getCampaigns().add(campaign);

                    final FlutterEngine engine = MainActivity.getActivityEngine(MainActivity.this);
                    if (engine != null) {
                        final MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "jp.co.ixtenia.resident_app/channel");
                        // Sends title, description and a single imageUrl instead of a page count
                        // and image list.
                        channel.invokeMethod("nativeCampaign2", MapsKt.mapOf(
                                TuplesKt.to("campaignId", campaignId),
                                TuplesKt.to("buttonText", buttonText),
                                TuplesKt.to("url", url),
                                TuplesKt.to("externalBrowserFlg", externalBrowserFlg),
                                TuplesKt.to("disableCloseFlg", disableCloseFlg),
                                TuplesKt.to("title", title),
                                TuplesKt.to("description", description),
                                TuplesKt.to("imageUrl", imageUrl)
                        ));
                    }
                }
            };
            // These handlers receive the same context and activity, so their campaigns land in the
            // same list and go out on the same channel.
            ItemCampaignHandler3 itemCampaignHandler3 = new ItemCampaignHandler3( context, this);
            ItemCampaignHandler4 itemCampaignHandler4 = new ItemCampaignHandler4( context, this);
            ItemCampaignHandler5 itemCampaignHandler5 = new ItemCampaignHandler5( context, this);
            // Register each handler for its target name
            context.setCampaignHandler(sampleCampaignHandler, "App Product");
            context.setCampaignHandler(sampleCampaignHandler2, "App Product2");
            context.setCampaignHandler(itemCampaignHandler3, "App Product3");
            context.setCampaignHandler(itemCampaignHandler4, "App Product4");
            // Each target name maps to one handler, and the method names they send differ,
            // nativeCampaign through nativeCampaign5, so the Dart side can tell the targets apart.
            context.setCampaignHandler(itemCampaignHandler5, "App Product5");
        }
    }
}
