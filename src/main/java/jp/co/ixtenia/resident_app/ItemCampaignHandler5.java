/*
 * Converts a campaign's "items" array into maps of url, imageUrl and externalBrowserFlg. It sends
 * those maps, with the campaign id, to Dart as "nativeCampaign5" on the channel MainActivity also
 * handles. Along the way it records an impression and appends the campaign to the activity's
 * shared list, which MainActivity searches by id for clickthrough and dismissal tracking.
 */
package jp.co.ixtenia.resident_app;

import com.melvalor.android.Campaign;
import com.melvalor.android.CampaignHandler;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public final class ItemCampaignHandler5 implements CampaignHandler {

    /**
     * May be null; then impressions are not tracked, but listing and sending still run.
     */
    public final com.melvalor.android.Context context;
    public final MainActivity activity;
    public ItemCampaignHandler5(com.melvalor.android.Context context, MainActivity activity){
       this.context = context;
       this.activity = activity;
    }

    @Override
    public void handleCampaign(Campaign campaign) {

        final boolean isCampaignNew;
        final String campaignId = campaign.getCampaignId();
        // A campaign with no "items" array makes the method return before tracking or sending.
        final JSONArray rawItems = campaign.getData().optJSONArray("items");
        List itemList = new ArrayList<Map>();

        if (rawItems != null) {
            for (int i = 0, count = rawItems.length(); i < count; i++) {
                JSONObject item = rawItems.optJSONObject(i);
                // Non-object entries and entries lacking "attributes" are dropped, so itemList can
                // be empty and is still sent.
                if (item == null) continue;
                JSONObject attributes = item.optJSONObject("attributes");
                if (attributes == null) continue;
                JSONObject externalBrowserFlgObject = attributes.optJSONObject("externalBrowserFlg");

                // externalBrowserFlg is taken from attributes.externalBrowserFlg.value, falling
                // back to "" when that object is missing.
                itemList.add( MapsKt.mapOf(
                        TuplesKt.to("url", item.optString("url")  == null ? "" : item.optString("url")),
                        TuplesKt.to("imageUrl", item.optString("imageUrl") == null ? "" : item.optString("imageUrl")),
                        TuplesKt.to("externalBrowserFlg", externalBrowserFlgObject == null ? "" : externalBrowserFlgObject.optString("value"))
                ));
            }
        }else{
            return;
        }

        if(context != null){
            // The impression is tracked before the duplicate check, so a repeated campaign is
            // tracked and sent again; only the append below is skipped.
            context.trackImpression(campaign);
        }

        isCampaignNew =  activity.getCampaigns().stream().noneMatch( candidate -> {
            return candidate.equals(campaign);
        });
        if (isCampaignNew) {
            activity.getCampaigns().add(campaign);
        }

        final FlutterEngine engine = MainActivity.getActivityEngine(activity);
        // If there is no engine, only the send is skipped; tracking and listing already happened.
        if (engine != null) {
            final MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "jp.co.ixtenia.resident_app/channel");

            channel.invokeMethod("nativeCampaign5", MapsKt.mapOf(
                    TuplesKt.to("campaignId", campaignId),
                    TuplesKt.to("itemList", itemList)
            ));
        }
    }
}
