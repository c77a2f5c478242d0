/*
 * Converts a campaign's "items" array into maps of url, imageUrl and externalBrowserFlg. It sends
 * those maps, with the campaign id, to Dart as "nativeCampaign3" on the channel that MainActivity
 * also listens on. It also records an impression and adds the campaign to the activity's shared
 * list, where MainActivity finds it by id for clickthrough and dismissal tracking.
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

public final class ItemCampaignHandler3 implements CampaignHandler {

    /**
     * May be null; then impressions are simply not tracked, while listing and sending still run.
     */
    public final com.melvalor.android.Context context;
    public final MainActivity activity;
    public ItemCampaignHandler3(com.melvalor.android.Context context, MainActivity activity){
       this.context = context;
       this.activity = activity;
    }

    @Override
    public void handleCampaign(Campaign campaign) {

        final boolean isCampaignNew;
        final String campaignId = campaign.getCampaignId();
        // Without an "items" array, the method returns before tracking or sending anything.
        final JSONArray rawItems = campaign.getData().optJSONArray("items");
        List itemList = new ArrayList<Map>();

        if (rawItems != null) {
            for (int i = 0, count = rawItems.length(); i < count; i++) {
                JSONObject item = rawItems.optJSONObject(i);
                // Entries that are not objects, or that lack "attributes", are dropped, so
                // itemList may end up empty, yet it is still sent.
                if (item == null) continue;
                JSONObject attributes = item.optJSONObject("attributes");
                if (attributes == null) continue;
                JSONObject externalBrowserFlgObject = attributes.optJSONObject("externalBrowserFlg");

                // externalBrowserFlg comes from attributes.externalBrowserFlg.value, or "" when
                // that object is absent; for example {"externalBrowserFlg":{"value":"1"}} under
                // attributes gives "1".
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
            // The impression is tracked on every call, before the duplicate check below, so a
            // repeated campaign is tracked and sent again; only the append is skipped.
            context.trackImpression(campaign);
        }

        isCampaignNew =  activity.getCampaigns().stream().noneMatch( candidate -> {
            return candidate.equals(campaign);
        });
        if (isCampaignNew) {
            activity.getCampaigns().add(campaign);
        }

        final FlutterEngine engine = MainActivity.getActivityEngine(activity);
        // A null engine skips only the send; tracking and listing have already happened.
        if (engine != null) {
            final MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "jp.co.ixtenia.resident_app/channel");

            channel.invokeMethod("nativeCampaign3", MapsKt.mapOf(
                    TuplesKt.to("campaignId", campaignId),
                    TuplesKt.to("itemList", itemList)
            ));
        }
    }
}
