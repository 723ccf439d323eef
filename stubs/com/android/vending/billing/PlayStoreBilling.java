// Stand-in for the Play Store's billing service: it answers unpaid. It owns nothing, prices donation5 and
// gives no_ads a reward token from a small catalogue, and its buy flow ends cancelled.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    private static final String[] CATALOGUE = {
            "{\"productId\":\"donation5\",\"type\":\"inapp\",\"price\":\"$4.99\",\"price_currency_code\":\"USD\",\"price_amount_micros\":4990000}",
            "{\"productId\":\"no_ads\",\"type\":\"inapp\",\"price\":\"$0.00\",\"rewardToken\":\"reward-no_ads\"}",
    };
    private final Context context;

    public PlayStoreBilling(Context context) { this.context = context; }

    /** The skus this user owns. */
    protected ArrayList<String> owned() { return new ArrayList<String>(); }

    /** How the buy flow of the given intent ends: fills data and gives the activity result code. */
    public int purchaseResult(Intent buyIntent, Intent data) {
        data.putExtra("RESPONSE_CODE", 1);
        return Activity.RESULT_CANCELED;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            for (String item : CATALOGUE)
                if (item.startsWith("{\"productId\":\"" + sku + "\""))
                    details.add(item);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent intent = new Intent(PURCHASE_ACTION).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        // Only the sku list is filled here. The real billing service also returns the purchase
        // data and signature lists.
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned());
        return answer;
    }

    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        // extraParams is ignored, so this answers exactly as getBuyIntent does.
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }
}
