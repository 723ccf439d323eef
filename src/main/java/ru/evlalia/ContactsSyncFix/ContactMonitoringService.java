/*
 * Runs a contacts repair scan as a background service, and skips it when the battery is under 20
 * percent. When the autoFix preference is on, the service first connects to Purchases and calls
 * Run only from PurchaseHandler, after the donation check has finished, so donated is set before
 * FixContactsHandler reads it. When the preference is off, Run starts at once with donated still
 * false. FixContactsHandler is the callback given to ContactsSyncFixer: it writes batched contact
 * changes only when fixes are allowed, sends an analytics event, posts a notification and stops
 * the service.
 */
package ru.evlalia.ContactsSyncFix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import ru.evlalia.ContactsSyncFix.Interfaces.IFixContactsHandler;
import ru.evlalia.ContactsSyncFix.Interfaces.IPurchaseHandler;

public class ContactMonitoringService extends Service{


	final String LOG_TAG = "ContactsSyncFix";

	Purchases purchases = new  Purchases();
	/**
	 * Set only by PurchaseHandler; FixContactsHandler copies it when it is constructed, so the
	 * value must be final before Run builds that handler.
	 */
	boolean  donated = false;
	/**
	 * Counts failed purchase lookups across retries for the life of this service instance; it is
	 * never reset.
	 */
	int	 ctr = 0;
	
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "onCreate " + Integer.toHexString(System.identityHashCode(this)));
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d(LOG_TAG, "onStartCommand " + Integer.toHexString(System.identityHashCode(this)));

		Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		float batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		float batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Fraction of a full charge: level 15 on scale 100 gives 0.15, which is below the 0.2
		// cutoff, so the scan is skipped.
		float percentBattery = batteryLevel / batteryScale;

		if(percentBattery < 0.2f){
			Log.d(LOG_TAG, "Not enough power:"+percentBattery+". Skipping execution");
			// not enough power
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		
	
		Log.d(LOG_TAG, "Start fixing");
	
		// init purchases
		SharedPreferences sharedPreferences =  getSharedPreferences("ContactsSyncFixPreferences", 0);
		// Uses the same key and default that FixContactsHandler reads; here it decides whether the
		// purchase check runs before the scan.
		boolean autoFix = sharedPreferences.getBoolean("autoFix", true);

		if(autoFix){
			InitPurchases();
		}
		else
		// start run
			Run();

		return super.onStartCommand(intent, flags, startId);
	}

	private void InitPurchases() {

		purchases.Init(this, new PurchaseHandler());

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		purchases.Close();
		Log.d(LOG_TAG, "onDestroy " + Integer.toHexString(System.identityHashCode(this)));
	}


	@Override
	public IBinder onBind(Intent arg0) {
		Log.d(LOG_TAG, "onBind");
		// Returning null means clients cannot bind; the service can only be started.
		return null;
	}
 
	void Run(){

		ContactsSyncFixer contactsSyncFixer = new ContactsSyncFixer();
		contactsSyncFixer.Run(this, new FixContactsHandler(this), false);
	}

	private class FixContactsHandler implements IFixContactsHandler {

		Handler mHandler = new Handler();

		boolean autoFix = false;
		boolean autoFixSilent = false;

		Context context = null;

		public FixContactsHandler(Context context) {
			this.context = context;

			// Settings are read once, at construction, and fixes are applied only when autoFix is
			// on and the donation check succeeded, so a later change to donated does not affect
			// this handler.
			SharedPreferences sharedPreferences =  context.getSharedPreferences("ContactsSyncFixPreferences", 0);
			autoFix = sharedPreferences.getBoolean("autoFix", true);
			autoFixSilent = sharedPreferences.getBoolean("autoFixSilent", false);

			// только для донов
			autoFix = autoFix && donated;
		}

		@Override
		public void OnStart(final int count){
		}

		@Override
		public void OnComplete(final int total){

			Log.d(LOG_TAG, "Completed with total "+total);

			Tracker tracker = ContactsSyncFixApplication.tracker;

			// Picks the analytics action from total and autoFix; total is also sent as the event
			// value.
			if(total > 0){
				if(autoFix){
					// record errors count issue
					tracker.send(new HitBuilders.EventBuilder()
					.setCategory(ContactsSyncFixApplication.versionName +" Results Overview")
					.setAction("Service success. Errors found and fixed.")
					.setValue(total)
					.build());
				}
				else{
					// record errors count issue
					tracker.send(new HitBuilders.EventBuilder()
					.setCategory(ContactsSyncFixApplication.versionName +" Results Overview")
					.setAction("Service success. Errors found and not fixed.")
					.setValue(total)
					.build());
				}
			}
			else{
				// no errors
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory(ContactsSyncFixApplication.versionName +" Results Overview")
				.setAction("Service success. Errors not found")
				.setValue(total)
				.build());
			}

			if(total > 0){

				// compose notification
				String noticeCaption = getResources().getString(R.string.brokenContactsDetected);
				String noticeDescription = getResources().getString(R.string.brokenContactsDetectedDescription);

				if(autoFix){
					// The caption includes the count, so a total of 3 is formatted into the
					// fixed-contacts string.
					noticeCaption = getResources().getString(R.string.brokenContactsDetectedAndFixed, total);
					noticeDescription = getResources().getString(R.string.brokenContactsDetectedAndFixedDescription);
				}

				// A notification is posted unless fixes were applied silently: autoFix true with
				// autoFixSilent true shows nothing.
				if(!autoFix || !autoFixSilent){

					Intent intent;

					// After a fix, the tap target is an empty intent; when errors were only found,
					// tapping opens LoadingActivity.
					if(autoFix)
						intent = new Intent();
					else
						// Build an Intent to start the interface-based notification screen
						intent = new Intent(context, LoadingActivity.class);

					intent.putExtra(LoadingActivity.EXTRA_MESSAGE, "Launched from service");
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// refreshes its extras, and notification id 1 replaces any earlier notice from
					// this service.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);

					NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					Notification.Builder builder = new Notification.Builder(context);
					builder.setSmallIcon(R.drawable.ic_launcher);
					builder.setContentTitle(noticeCaption);
					builder.setContentText(noticeDescription);
					builder.setContentIntent(pendingIntent);

					Notification notification = builder.getNotification();
					notification.flags |= Notification.FLAG_AUTO_CANCEL;

					// notify
					notificationManager.notify(1, notification);

				}
			}

			// stop service
			stopSelf();

		}

		@Override
		public void ReportProgress(String message, String report, int color, Boolean increment){
		}

		@Override
		public void OnPersistenceRequired(final ArrayList<ContentProviderOperation> opl) throws RemoteException, OperationApplicationException{

			// Without permission to fix, the operations are dropped and nothing is written.
			if(!autoFix)
				return;

			// ReportProgress is empty in this handler, so this message is not shown anywhere.
			ReportProgress(getResources().getString(R.string.updating_database, opl.size()), null, Color.BLACK, false);

			if(context != null){
				ContentResolver contentResolver = context.getContentResolver();

				if(contentResolver != null)
					contentResolver.applyBatch(ContactsContract.AUTHORITY, opl);
				else
					throw new  NullPointerException ("Content resolver is null");
			}
			else
				throw new  NullPointerException ("Context is null");

			// Cleared only after applyBatch returns; if it throws, the list keeps its operations.
			opl.clear();
		}

	}

	private class PurchaseHandler implements IPurchaseHandler {

		@Override
		public void OnConnectionComplete() {

			try {
				// True if any one of the listed products is owned; evaluation stops at the first
				// match.
				donated = purchases.IsPurchased("ru.evlalia.contactssyncfix.donation") || purchases.IsPurchased("donation5") 
						|| purchases.IsPurchased("ru.evlalia.contactssyncfix.donation10") 
						|| purchases.IsPurchased("ru.evlalia.contactssyncfix.donation2") 
						|| purchases.IsPurchased("ru.evlalia.contactssyncfix.donation3") 
						|| purchases.IsPurchased("ru.evlalia.contactssyncfix.donation4");
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Error on connect " + ctr, e);
				// ctr becomes 1 after the first failure, and a retry runs while it is at most 5,
				// so the sixth failure gives up with donated false and scans without fixes.
				ctr++;

				// try again
				if(ctr <= 5) {
					InitPurchases();
					return;
				}
				else
					donated = false;
			} 

			Log.d(LOG_TAG, "Service donation status " + donated);

			Log.d(LOG_TAG, "Starting scan");
			// The scan starts here on the autoFix path, after donated has its final value.
			Run();
			Log.d(LOG_TAG, "Scan complete");
		}

	}

}
