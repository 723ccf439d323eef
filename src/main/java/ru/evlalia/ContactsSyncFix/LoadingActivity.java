/*
 * Runs a loading screen that checks which in-app items the user owns and then opens the
 * ContactsSyncFix activity. Each resume reports any launch-intent message to analytics. It then
 * either finishes, if the main screen was already started, or prepares an interstitial ad and
 * starts the purchase check. The billing connection calls back into PurchaseHandler, which reads
 * ownership through the shared Purchases object, retries after remote errors and then calls
 * ProceedToMain. Ad callbacks also lead to ProceedToMain.
 */
package ru.evlalia.ContactsSyncFix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;

import ru.evlalia.ContactsSyncFix.Interfaces.IPurchaseHandler;

public class LoadingActivity extends Activity{

    /**
     * Guards InitPurchases so repeated onResume calls bind the billing service only once; only the
     * retry path in PurchaseHandler clears it.
     */
    private boolean initPurchasesCalled;
    private Purchases purchases;
    private boolean donated;
    /**
     * Key of the optional string extra that onResume logs and sends as the label of an analytics
     * event.
     */
    protected static String EXTRA_MESSAGE ="Intent Message";
    private Boolean noads;
    private InterstitialAd interstitial;
    /**
     * Counts remote errors while reading ownership, across retries; nothing resets it for this
     * activity instance.
     */
    private int failCtr;
    final String LOG_TAG = "ContactsSyncFix";
    /**
     * Set once the first loaded ad is shown, so any later load goes straight to the main screen
     * instead of showing again.
     */
    private boolean adShown;
    /**
     * Set by ProceedToMain; when the user comes back to this activity, onResume sees it and
     * finishes instead of setting up ads and purchases again.
     */
    private boolean shouldProceedToMain =false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        purchases = new Purchases();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Intent intent = getIntent();
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        if (message != null)
        {
            Log.d(LOG_TAG, "Message on Loading Activity start not null: " + message);
            ContactsSyncFixApplication.tracker.send(
                    new HitBuilders.EventBuilder()
                            .setCategory(ContactsSyncFixApplication.versionName + " UI")
                            .setAction("Loading extra")
                            .setLabel(message)
                            .build());
        }
        else
        {
            Log.d(LOG_TAG, "Message on Loading Activity start is null");
        }
        if (shouldProceedToMain)
            finish();
        else
        {
            // Runs on every resume until the main screen starts; the ad object is rebuilt each
            // time, while InitPurchases ignores repeats through its guard.
            initInterstitial();
            InitPurchases();
        }
    }


    private void initInterstitial()
    {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        AdListener adListener = new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                Log.d(LOG_TAG, "Ad closed");
                ProceedToMain();
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                Log.d(LOG_TAG, "Ad failed to load");
                ProceedToMain();
            }

            @Override
            public void onAdLeftApplication()
            {
                Log.d(LOG_TAG, "Ad left application");
            }

            @Override
            public void onAdLoaded()
            {
                Log.d(LOG_TAG, "Ad loaded");
                if (!adShown)
                {
                    Log.d(LOG_TAG, "Ad shown");
                    interstitial.show();
                    adShown = true;
                }
                else
                {
                    Log.d(LOG_TAG, "Proceed to main");
                    ProceedToMain();
                }
            }
        };
        interstitial.setAdListener(adListener);
    }

    /**
     * Reached from several callbacks (ad closed, ad failed, a second ad load, purchase check
     * done), and each call runs startActivity again.
     */
    private void ProceedToMain()
    {
        shouldProceedToMain = true;
        Intent intent = new Intent(this, ContactsSyncFix.class);
        startActivity(intent);
    }

    private void InitPurchases()
    {
        if (initPurchasesCalled)
            return;
        initPurchasesCalled = true;
        Log.d(LOG_TAG, "Initializing purchases");
        purchases.Init(this, new PurchaseHandler());
    }

    private class PurchaseHandler implements IPurchaseHandler
    {
        @Override
        public void OnConnectionComplete()
        {
            try
            {
                // The || chain stops at the first owned donation item, and IsPurchased reuses its
                // cached owned-items bundle once fetched, so this makes at most one remote query.
                donated = purchases.IsPurchased(purchases.Donate) ||
                        purchases.IsPurchased(purchases.Donate5) ||
                        purchases.IsPurchased(purchases.Donate10) ||
                        purchases.IsPurchased(purchases.Donate2) ||
                        purchases.IsPurchased(purchases.Donate3) ||
                        purchases.IsPurchased(purchases.Donate4);
                // True when the no_ads item is not owned, including when the service is null and
                // IsPurchased returns false.
                noads = !(purchases.IsPurchased(purchases.no_ads));
            }
            catch (RemoteException ex)
            {
                Log.e(LOG_TAG, "Error on connect " + failCtr, ex);
                // Trace: the first error logs 0 and raises the count to 1, which retries; retries
                // continue up to a count of 5, and the sixth error (count 6) sets donated false
                // and proceeds.
                ++failCtr;
                if (failCtr <= 5)
                {
                    // allow the retry to pass the guard in InitPurchases
                    initPurchasesCalled = false;
                    // InitPurchases calls Purchases.Init, which closes any current binding and
                    // binds again; the return makes ProceedToMain wait for that new connection's
                    // callback.
                    InitPurchases();
                    return;
                }
                else
                    donated = false;
            }
            Log.d(LOG_TAG, "Proceeding to main");
            ProceedToMain();
        }
    }
}
