// Stand-in for Google Analytics' tracker (com.google.android.gms.analytics): send writes the hit to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void enableExceptionReporting(boolean enable) {}
    public void enableAdvertisingIdCollection(boolean enable) {}
    public void enableAutoActivityTracking(boolean enable) {}

    public void send(Map<String, String> hit) { Log.i("Analytics", hit.toString()); }
}
