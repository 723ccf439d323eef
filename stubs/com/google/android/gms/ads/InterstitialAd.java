// Stand-in for Google Play services' interstitial (com.google.android.gms.ads): serves no ad, every load ends in onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener listener = new AdListener() {};

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener adListener) { listener = adListener; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); }
        });
    }

    public void show() {}
}
