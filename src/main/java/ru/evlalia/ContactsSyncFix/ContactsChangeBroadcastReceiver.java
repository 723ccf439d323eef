/*
 * Starts ContactMonitoringService each time this receiver gets a broadcast; the battery check, the
 * purchase lookup and the scan all happen in that service.
 */
package ru.evlalia.ContactsSyncFix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ContactsChangeBroadcastReceiver extends BroadcastReceiver {
  
  final String LOG_TAG = "ContactsSyncFix";
  
  @Override
  public void onReceive(Context ctx, Intent intent) {
    
	  
    Log.d(LOG_TAG, "Broadcast receiver initiated");
	  
    Intent i = new Intent(ctx, ContactMonitoringService.class);
    ctx.startService(i);
    
  }
}
