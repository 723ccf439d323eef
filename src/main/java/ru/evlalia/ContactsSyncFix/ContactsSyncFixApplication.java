/*
 * Sets up app-wide static state when the process starts: the version name and a Google Analytics
 * tracker, which ContactMonitoringService uses to label and send its result events.
 */
package ru.evlalia.ContactsSyncFix;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class ContactsSyncFixApplication extends Application {

	protected static String versionName;	

	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	
	@Override
	public void onCreate() {

		super.onCreate();

		try {
			// Any failure in this block is swallowed, which leaves versionName null.
			Class.forName("android.os.AsyncTask");

			versionName = getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionName;

		} catch (Throwable e) {
		}

	    // Google Analytics
		analytics = GoogleAnalytics.getInstance(this);
		// Queued hits are dispatched every 1800 seconds, that is, every 30 minutes.
		analytics.setLocalDispatchPeriod(1800);

		tracker = analytics.newTracker("UA-00000000-0");
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
	}
}
