/*
 * Wraps the Google Play in-app billing AIDL service for this app. Init binds the service, and once
 * onServiceConnected stores the interface it notifies the given IPurchaseHandler; every query
 * method depends on that connection and on the stored context. IsPurchased reads the owned-item
 * list, GetPrice and GetSkuDetails read item details as JSON, and Purchase and
 * GetRewardedProductIntent request buy intents. Close unbinds and sets a flag that Purchase
 * reports when it finds no service.
 */
package ru.evlalia.ContactsSyncFix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.evlalia.ContactsSyncFix.Interfaces.IPurchaseHandler;

public class Purchases
{
    private static final String LOG_TAG = "ContactsSyncFix";
    /**
     * Donation product IDs; LoadingActivity treats owning any of these six as having donated.
     */
    public final String Donate = "ru.evlalia.contactssyncfix.donation";
    public final String Donate2 = "ru.evlalia.contactssyncfix.donation2";
    public final String Donate3 = "ru.evlalia.contactssyncfix.donation3";
    public final String Donate4 = "ru.evlalia.contactssyncfix.donation4";
    public final String Donate5 = "donation5";
    public final String Donate10 = "ru.evlalia.contactssyncfix.donation10";
    /**
     * Request code passed to startIntentSenderForResult in Purchase, so the result reaches that
     * Activity's onActivityResult with this value.
     */
    public int code = 9106;
    public String no_ads = "no_ads";
    IPurchaseHandler handler;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    Context context;
    SecureRandom random = new SecureRandom();
    /**
     * Result of bindService, true when the bind request was accepted; Close requires it true
     * before it unbinds.
     */
    Boolean isBound = false;
    /**
     * True after Close and false once Init finishes; read only as a label in Purchase's error
     * event.
     */
    boolean activelyclosed = false;

    /**
     * Owned-items bundle cached by IsPurchased on its first successful fetch; nothing in this
     * class clears it, so Init and Close leave it in place.
     */
    Bundle ownedItems = null;
    /**
     * Random developer payload sent with the most recent buy request.
     */
    String lastPayload;


    public void Init(Context _con, IPurchaseHandler _handler)
    {
        Log.d(LOG_TAG, "Initializing purchase service");
        // Close runs first because it needs the previous connection object to unbind, and
        // mServiceConn is replaced right after.
        Close();
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.d(LOG_TAG, "Purchase service disconnected");
                // Only the interface is cleared; isBound and mServiceConn stay, and Close will not
                // unbind while mService is null.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                Log.d(LOG_TAG, "Purchase service connected");
                mService = IInAppBillingService.Stub.asInterface(service);
                // The handler is assigned below before bindService, so it is set by the time this
                // callback runs on the main thread.
                handler.OnConnectionComplete();
            }
        };
        context = _con;
        handler = _handler;
        Intent inAppBillingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        inAppBillingIntent.setPackage("com.android.vending");
        // The connection is asynchronous: mService stays null until onServiceConnected fires, so
        // queries made before then find no service.
        isBound = _con.bindService(inAppBillingIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        Log.d(LOG_TAG, "Initializing purchase service - done " + isBound);
        // Reset here because the Close call above sets it true.
        activelyclosed = false;
    }

    public void Close()
    {
        Log.d(LOG_TAG, "Closing purchases service");
        // Unbinds only when the service is both connected and bound; if Close runs before
        // onServiceConnected, nothing is unbound, though the flag below is still set.
        if (mServiceConn != null && mService != null && isBound)
        {
            Log.d(LOG_TAG, "Unbinding purchases service");
            context.unbindService(mServiceConn);
            isBound = false;
            mServiceConn = null;
            mService = null;
        }
        activelyclosed = true;
    }

    private Bundle GetSkuDetails(String skuName) throws RemoteException, Exception
    {
        if (mService == null)
        {
            Log.d(LOG_TAG, "Payment service is null");
            throw new Exception("Error, payment service is null");
        }
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(skuName);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        // Billing API version 3 query for a single inapp item; a RemoteException passes to the
        // caller.
        Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
        if (skuDetails == null)
            throw new Exception("Unable to load sku details for " + skuName);
        return skuDetails;
    }

    /**
     * Fetches the item's details, takes its rewardToken, and asks billing API version 9 for a buy
     * intent carrying that token; a missing token, non-zero response or null intent becomes an
     * Exception.
     */
    public PendingIntent GetRewardedProductIntent(Activity activity, String skuName) throws Exception
    {
        Bundle skuDetails = GetSkuDetails(skuName);
        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        String rewardToken = null;
        for (String details : responseList)
        {
            JSONObject object = new JSONObject(details);
            // If several entries share the ID, the last one's token wins; getString throws
            // JSONException when a key is absent.
            if (object.getString("productId").equals(skuName))
            {
                rewardToken = object.getString("rewardToken");
            }
        }
        if (rewardToken == null)
            throw new Exception("Reward token is null");
        Bundle extraParams = new Bundle();
        extraParams.putString("rewardToken", rewardToken);
        Bundle purchaseIntent;

        // Empty developer payload; the reward token travels in extraParams instead.
        purchaseIntent = mService.getBuyIntentExtraParams(9, context.getPackageName(), skuName, "inapp", "", extraParams);
        int responseCode = purchaseIntent.getInt("RESPONSE_CODE");
        if (responseCode != 0)
        {
            throw new Exception("Unsuccessful reward product load. Response= " + responseCode);
        }
        PendingIntent buyIntent = purchaseIntent.getParcelable("BUY_INTENT");
        if (buyIntent == null)
            throw new Exception("Null buy intent");
        return buyIntent;
    }

    /**
     * Returns false without a service or on a non-zero response code; otherwise scans the owned
     * SKU list for an exact ID match.
     */
    public Boolean IsPurchased(String id) throws RemoteException
    {
        if (mService == null)
        {
            Log.d(LOG_TAG, "Payment service is null");
            return false;
        }
        // Fetched once and reused, so later calls see ownership as it was at the first successful
        // fetch; if getPurchases throws, the cache stays null and the next call tries again.
        if (ownedItems == null)
            ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0)
        {
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            for (int i = 0; i < ownedSkus.size(); ++i)
            {
                if (ownedSkus.get(i).equals(id))
                {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Builds a new PriceData from the matching detail entry; the passed-in price is returned
     * unchanged when there is no service, the response is not 0, the JSON fails to parse, or no
     * entry matches.
     */
    public PriceData GetPrice(String id, PriceData price) throws RemoteException
    {
        if (mService == null)
        {
            Log.d(LOG_TAG, "Payment service is null");
            return price;
        }
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(id);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == 0)
        {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            try
            {

                for (String details : responseList)
                {
                    JSONObject object = new JSONObject(details);
                    String sku = object.getString("productId");
                    if (sku.equals(id))
                    {
                        PriceData pricedata = new PriceData();
                        pricedata.setFormattedPrice(object.getString("price"));
                        pricedata.setCurrency(object.getString("price_currency_code"));
                        long micro = object.getLong("price_amount_micros");
                        // Micros are millionths of the unit, so 1990000 micros becomes 1990000 *
                        // 1.0 / 1000000 = 1.99.
                        pricedata.setPrice(micro * 1.0 / 1000000);
                        return pricedata;
                    }
                }
            }
            catch (JSONException ex)
            {
                Log.e(LOG_TAG, "Json Error while getting price: ", ex);
            }
        }
        else
        {
            Log.e(LOG_TAG, "Error while getting price: " + response);
        }
        return price;
    }

    /**
     * Sends an analytics event under the version-prefixed "Errors" category, through the same
     * tracker LoadingActivity uses for UI events.
     */
    private void TrackError(String action, String label)
    {
        ContactsSyncFixApplication.tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(ContactsSyncFixApplication.versionName + " Errors")
                        .setAction(action)
                        .setLabel(label)
                        .build());
    }

    /**
     * Requests a buy intent with a fresh random payload and launches it from the stored context,
     * which must be an Activity or the cast throws ClassCastException.
     */
    public void Purchase(String id)
    {
        try
        {
            lastPayload = String.valueOf(random.nextLong());
            if (mService == null)
            {
                TrackError("Donation with mService null", "Actively closed=" + activelyclosed);
                // This NullPointerException is not caught by the RemoteException handler below, so
                // it reaches the caller.
                throw new NullPointerException("mService is null, isBound=" + isBound);
            }
            if (context==null)
            {
                throw new NullPointerException("context is null");
            }
            Bundle buyIntentBundle = mService.getBuyIntent(
                    3,
                    context.getPackageName(),
                    id,
                    "inapp",
                    lastPayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // 0 is the billing OK code; any other response is only logged and nothing is launched.
            if (response == 0)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                // A failed send is tracked and logged; on success the purchase flow's result
                // returns to the Activity with request code code.
                try
                {
                    ((Activity) context).startIntentSenderForResult(
                            pendingIntent.getIntentSender(), code, new Intent(),
                            0, 0,
                            0);
                } catch (IntentSender.SendIntentException e)
                {
                    TrackError("Sending intent failed", "");
                    Log.e(LOG_TAG, "Error on send intent ", e);
                }
            }
            else
            {
                Log.d(LOG_TAG, "Response code is " + response);
            }
        }
        catch (RemoteException e)
        {
            TrackError("Generic error while processing purchase", "");
            Log.e(LOG_TAG, "Error", e);
        }
    }

}
