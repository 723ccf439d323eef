/*
 * Scans the Google-account contact groups and raw contacts on the device for damaged records. It
 * queues ContentProviderOperation fixes and passes them in batches to an IFixContactsHandler,
 * which applies them and receives progress text. Run calls Execute, which stops when contacts
 * permissions are missing. Otherwise ExecuteInternal loads the emoji list and a preference, walks
 * raw contacts through ProcessContacts and ProcessContact, flushes, then walks groups through
 * ProcessGroups and flushes again. Every pass shares one operation list and the totalctr counter,
 * and HandOff flushes early once the list grows past MAXCHANGES.
 */
package ru.evlalia.ContactsSyncFix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;

import ru.evlalia.ContactsSyncFix.Interfaces.IFixContactsHandler;

public class ContactsSyncFixer {
	/**
	 * Strings read line by line from the raw emojii resource. ExecuteInternal fills this before
	 * any contact is processed, and ProcessContact removes each one from name and note columns.
	 */
	LinkedList<String> lines;
	/**
	 * Created with no Looper argument, so it binds to the thread that constructed this object.
	 * ExecuteInternal posts OnComplete through it, which moves that call back to that thread when
	 * Run is not blocking.
	 */
	Handler mHandler = new Handler();
	final String LOG_TAG = "ContactsSyncFix";
	/**
	 * Count of operations treated as applied. HandOff adds what the handler took out of the list,
	 * and ExecuteInternal adds what is still pending at each flush. The total is shown in the
	 * final message and passed to OnComplete.
	 */
	int totalctr = 0;
	/**
	 * Every size check after an enqueue uses strictly greater, so a flush happens when the 401st
	 * pending operation is added.
	 */
	final int MAXCHANGES = 400;
	/**
	 * Read from the fixSpecialCharacters preference. When false, emoji matches are only reported
	 * and never queued as updates.
	 */
	Boolean fixSpecial = false;
	Boolean debug = false;
	/**
	 * Request codes passed to requestPermissions, so the activity's result callback can tell the
	 * two requests apart.
	 */
	final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 11111;
	final int MY_PERMISSIONS_REQUEST_WRITE_CONTACTS = 11112;

	/**
	 * With blocking true, the whole run and every handler callback except OnComplete happen on the
	 * caller's thread. Otherwise a new thread runs Execute and the caller returns at once.
	 */
	public void Run(final Context context,final IFixContactsHandler handler, boolean blocking){
		if(blocking) {
			Execute(context, handler);
		}
		else{
			new Thread(new Runnable(){
				public void run(){
					Execute(context, handler);
				}
			}).start();
		}
	}

	/**
	 * Queues fixes for two kinds of group row and returns all report lines joined. After every row
	 * it reports progress, passing only the report text added since the previous row. The count in
	 * the status message is the list size minus the size at entry.
	 */
	private String ProcessGroups(Context context, IFixContactsHandler handler, Cursor c, final int groupscount, final @NonNull ArrayList<ContentProviderOperation> operationList) throws Exception{
		int curCount = 0;
		String totalReport="";
		int reported = 0;
		int savedSize = operationList.size();
		while(c.moveToNext())
		{
			curCount++;
			String id = c.getString(c.getColumnIndex(ContactsContract.Groups._ID));
			String systemid = c.getString(c.getColumnIndex(ContactsContract.Groups.SYSTEM_ID));
			String sourceid = c.getString(c.getColumnIndex(ContactsContract.Groups.SOURCE_ID));
			int deleted = c.getInt(c.getColumnIndex(ContactsContract.Groups.DELETED));
			String title = c.getString(c.getColumnIndex(ContactsContract.Groups.TITLE));
			String accountname = c.getString(c.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME));
			// The account name is appended so report lines tell apart groups with the same title
			// in different accounts.
			title += (" - " + accountname);
			// A row with a system id but no source id is treated as a fake group. One operation
			// clears its SYSTEM_ID and the next deletes the row, both selected by the same id.
			if(systemid != null && sourceid == null){
				operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Groups.CONTENT_URI)
						.withSelection(ContactsContract.Groups._ID + "=?", new String[]{id})
						.withValue(ContactsContract.Groups.SYSTEM_ID, null)
						.build());
				operationList.add(ContentProviderOperation.newDelete(ContactsContract.Groups.CONTENT_URI)
						.withSelection(ContactsContract.Groups._ID + "=?", new String[]{id})
						.build());
				Log.d(LOG_TAG, "Found fake group with id=" + id);
				ContactsSyncFixApplication.tracker.send(new HitBuilders.EventBuilder().setCategory(ContactsSyncFixApplication.versionName + " Results Detailed").setAction("Fake group").build());
				String progressReport = context.getResources().getString(R.string.brokenGroupRecord,title,id);
				totalReport += (progressReport + "\r\n");
				// HandOff counts the operations that the handler applied and took from the
				// list; a list it leaves is counted once, at the end of the pass.
				if(operationList.size() > MAXCHANGES){
					HandOff(handler, operationList);
				}
			}
			else if (systemid != null && sourceid != null && deleted == 1) {
				Log.d(LOG_TAG, "Undeleting real system group with id=" + id);
				operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Groups.CONTENT_URI)
						.withSelection(ContactsContract.Groups._ID + "=?", new String[]{id})
						.withValue(ContactsContract.Groups.DELETED, 0)
						.build());
				ContactsSyncFixApplication.tracker.send(new HitBuilders.EventBuilder().setCategory(ContactsSyncFixApplication.versionName + " Results Detailed").setAction("Undeleting real group").build());
				String progressReport = context.getResources().getString(R.string.undeleteRealSystemGroup,title,id);
				totalReport += (progressReport + "\r\n");
				if(operationList.size() > MAXCHANGES){
					HandOff(handler, operationList);
				}
			}
			String message = context.getResources().getString(R.string.groups_status,curCount,groupscount, operationList.size()-savedSize);
			handler.ReportProgress(message, totalReport.substring(reported), Color.BLACK, true );
			// Storing the length means the next row passes only new text. For example, after a
			// 40-character report the next call gets totalReport.substring(40).
			reported = totalReport.length();
		}

		return totalReport;
	}

	/**
	 * Calls ProcessContact for each raw contact row, then reports that contact's text with a
	 * row-of-total status, once per row.
	 */
	private void ProcessContacts( Context context, IFixContactsHandler handler, Cursor cur, final int contactscount, final @NonNull ArrayList<ContentProviderOperation> operationList ) throws Exception
	{
		int curCount = 0;
		int savedSize = operationList.size();
		while (cur.moveToNext()) {
			curCount++;
			int id = cur.getInt(cur.getColumnIndex("_id"));
			String display_name = cur.getString(cur.getColumnIndex("display_name"));
			String account_name = cur.getString(cur.getColumnIndex("account_name"));
			display_name +=  " - " + account_name;
			String progressReport = ProcessContact(context,handler,id,display_name,operationList);
			String message = context.getResources().getString(R.string.contacts_status,curCount,contactscount, operationList.size()-savedSize);
			handler.ReportProgress(message,progressReport, Color.BLACK, true);
		}
	}

	/**
	 * Reads every entity row of one raw contact. It queues a delete for each group-membership row
	 * with no group source id. For name and note rows, it queues an update with emoji strings
	 * removed when fixSpecial is set. It returns this contact's report lines, or an empty string
	 * when nothing was found.
	 */
	private String ProcessContact(Context context, IFixContactsHandler handler, long curContactID, String currentContactName, final @NonNull ArrayList<ContentProviderOperation> operationList) throws Exception
	{
		String totalReport = "";
		boolean isBroken = false;
		boolean allRowsDeleted = true;
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, curContactID);
		// The path raw_contacts/<id>/entity yields one row per data item of that raw contact,
		// together with the raw contact's own columns such as DELETED.
		Uri rawContactUri = Uri.withAppendedPath(contactUri, ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);
		// Get the data rows of the raw contact
		Cursor c = context.getContentResolver().query(rawContactUri, new String[] {
				ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.Entity.DATA_ID,
				ContactsContract.RawContacts.Entity.MIMETYPE,
				ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID,
				ContactsContract.RawContacts.Entity.DATA1,
				ContactsContract.RawContacts.Entity.DATA2,
				ContactsContract.RawContacts.Entity.DATA3,
				ContactsContract.RawContacts.Entity.DATA4,
				ContactsContract.RawContacts.Entity.DATA5,
				ContactsContract.RawContacts.Entity.DATA6,
				ContactsContract.RawContacts.Entity.DATA7,
				ContactsContract.RawContacts.Entity.DATA8,
				ContactsContract.RawContacts.Entity.DATA9,
				ContactsContract.RawContacts.DELETED,
		}, null, null, null);

		// A null cursor ends the whole run: the exception passes up through ProcessContacts to the
		// catch in ExecuteInternal.
		if(c == null){
			throw new OperationApplicationException("Cursor returned null");
		}
		try{
			while (c.moveToNext()) {


				int deleted = c.getInt(c.getColumnIndex(ContactsContract.RawContacts.DELETED));
				// Starts true and is ANDed on each row, so a single row with DELETED=0 makes it
				// false. With no rows it stays true, but isBroken is then false as well.
				allRowsDeleted &= (deleted == 1);
				String dataId = c.getString(1);
				// Check for bad group id
				if (!c.isNull(1)) {
					String baseMimeVal = c.getString(2);
					if (ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
							.equals(baseMimeVal) && c.getString(3) == null) {
						isBroken = true;
						Log.d(LOG_TAG, "Found broken contact with id="+dataId );
						operationList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
								.withSelection(ContactsContract.Data._ID + "=?", new String[]{dataId})
								.build());
						ContactsSyncFixApplication.tracker.send(new HitBuilders.EventBuilder().setCategory(ContactsSyncFixApplication.versionName + " Results Detailed").setAction("Missing group membership").build());
						Log.d(LOG_TAG, "Deleted broken contact with id="+dataId);
						if(operationList.size() > MAXCHANGES){
							HandOff(handler, operationList);
						}
						String progressReport = context.getResources().getString(R.string.brokenGroupMembership,currentContactName);
						totalReport += (progressReport + "\r\n");
					}
					if(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(baseMimeVal) || ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(baseMimeVal)) {
						String columns[] = new String[]{"data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9"};
						for (String col : columns) {
							String value = c.getString(c.getColumnIndex(col));
							if (value != null) {
								String newValue = value;
								// Each listed string is removed wherever it occurs, in list order.
								// For example, a line "<x>" turns "Ann<x><x>" into "Ann". The
								// untouched value is kept for the comparison and the report.
								for (String line : this.lines) {
									if (newValue.contains(line)) {
										newValue = newValue.replace(line, "");
										Log.d(LOG_TAG, "Found emojii icon " + line + " in value " + value + " of column " + col);
									}
								}
								if (!newValue.equals(value)) {
									ContactsSyncFixApplication.tracker.send(new HitBuilders.EventBuilder().setCategory(ContactsSyncFixApplication.versionName + " Results Detailed").setAction("Emojii in column").setLabel("Detected").build());
									// Only the changed column is written, so a row with two
									// changed columns yields two updates on the same data id.
									if(fixSpecial) {
										operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
												.withSelection(ContactsContract.Data._ID + "=?", new String[]{dataId})
												.withValue(col, newValue)
												.build());
										ContactsSyncFixApplication.tracker.send(new HitBuilders.EventBuilder().setCategory(ContactsSyncFixApplication.versionName + " Results Detailed").setAction("Emojii in column").setLabel("Fixed").build());
										Log.d(LOG_TAG, "Updating column " + col + " from " + value + " to " + newValue);
										if(operationList.size() > MAXCHANGES){
											HandOff(handler, operationList);
										}
										String progressReport = context.getResources().getString(R.string.emojiiError,currentContactName,value,newValue);
										totalReport += (progressReport + "\r\n");
									}
									else{
										String progressReport = context.getResources().getString(R.string.emojiiFound,currentContactName,value,newValue);
										totalReport += (progressReport + "\r\n");
									}

								}
							}
						}
					}
				}
			}
			if (isBroken) {
				Log.d(LOG_TAG, "Broken Group: " + isBroken + ". AllAreDeleted: " + allRowsDeleted + ". RawContactId; " + curContactID);
				// Flushing first sends this contact's membership deletes to the handler before the
				// raw contact delete is queued.
				if (allRowsDeleted) {
					// Force persist!
					HandOff(handler, operationList);
					ContactsSyncFixApplication.tracker.send(new HitBuilders.EventBuilder().setCategory(ContactsSyncFixApplication.versionName + " Results Detailed").setAction("Fake group with force delete").build());
					String report = ForceDelete(context, handler, curContactID, currentContactName, operationList);
					totalReport += (report + "\r\n");
				}
			}
		} finally {
			c.close();
		}
		return totalReport;
	}

	/**
	 * Passes the list to the handler and adds the drop in its size to totalctr, so operations the
	 * handler leaves in the list are not counted here. For example, 401 before and 0 after adds
	 * 401.
	 */
	private void HandOff(IFixContactsHandler handler, ArrayList<ContentProviderOperation> operationList) throws Exception{
		int before = operationList.size();
		handler.OnPersistenceRequired(operationList);
		totalctr += before - operationList.size();
	}

	/**
	 * Queues a delete of the raw contact row through a URI marked as coming from a sync adapter,
	 * then always hands the list off, so the delete is sent before this method returns.
	 */
	private String ForceDelete(Context context, IFixContactsHandler handler, long contactID, String contactName, final @NonNull ArrayList<ContentProviderOperation> operationList) throws Exception{
		// Delete the raw contact as a sync adapter
		Uri properUri = ContactsContract.RawContacts.CONTENT_URI;
		// With CALLER_IS_SYNCADAPTER=true, the contacts provider removes the raw contact outright
		// instead of only marking it deleted. The caller uses this only for contacts whose rows
		// are all already marked deleted.
		properUri = properUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		Log.d(LOG_TAG, "Force deleting contact with rawContactId " + contactID + " on " + properUri);
		operationList.add(ContentProviderOperation.newDelete(properUri)
				.withSelection(ContactsContract.RawContacts._ID + "=?", new String[]{contactID + ""})
				.build());
		if(operationList.size() > MAXCHANGES){
			HandOff(handler, operationList);
		}
		String progressReport = context.getResources().getString(R.string.undeletedContact,contactName) + "\r\n";
		// Unconditional flush: if the size check above already flushed, this call passes whatever
		// is left.
		HandOff(handler, operationList);
		return progressReport;
	}


	/**
	 * Posts the dialog to the activity's UI thread, so it can be called from the worker thread
	 * that Run starts. The context must be an Activity, or the cast throws.
	 */
	public void ShowDialog(final Context context, final String text)
	{
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		   		builder.setMessage(text);
		   		builder.setTitle("Contacts Sync Fix");
		   		builder.setCancelable(true);
		   			   	
		   		builder.setPositiveButton("Ok",
		   			    new DialogInterface.OnClickListener() {
		   			        public void onClick(DialogInterface dialog, int id) {
		   			        	dialog.dismiss();	
		   			        }
		   			    });
		   			   	
		   		AlertDialog proceedDialog = builder.create();
		   		proceedDialog.show();	
			}			
		});		
	}

	/**
	 * Checks READ_CONTACTS first and WRITE_CONTACTS only when READ is granted, so each call makes
	 * at most one permission request. When a permission is missing, no scan runs. The result of
	 * the request is not awaited, so the user has to start the run again.
	 */
	private void Execute( final Context context,final IFixContactsHandler handler )
	{
		boolean hasErrors = false;
        boolean dialogShown = false;
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {
			hasErrors = true;
			// Dialogs and permission requests need an Activity. For any other context the run ends
			// with no message.
			if (!(context instanceof Activity)){
				return;
			}
			Activity activity = (Activity)context;
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {

				// Show an expanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response!


				ShowDialog(context, context.getResources().getString(R.string.please_grant_permissions));

                dialogShown = true;
			}
			else{
				{
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(activity,
							new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                            MY_PERMISSIONS_REQUEST_READ_CONTACTS);
					// MY_PERMISSIONS_REQUEST_READ_CONTACTS is an
					// app-defined int constant. The callback method gets the
					// result of the request.
				}
			}
		}
		// Skipped when READ was missing, because that request already asked for WRITE_CONTACTS
		// too.
		if (!hasErrors && ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {
			hasErrors = true;
			if (!(context instanceof Activity)){
				return;
			}
			Activity activity = (Activity)context;
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CONTACTS)) {

				// Show an expanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response!


				ShowDialog(context, context.getResources().getString(R.string.please_grant_permissions));

                dialogShown = true;
			}
			else{
				{
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(activity,
							new String[]{Manifest.permission.WRITE_CONTACTS},
                            MY_PERMISSIONS_REQUEST_WRITE_CONTACTS);
					// MY_PERMISSIONS_REQUEST_WRITE_CONTACTS is an
					// app-defined int constant. The callback method gets the
					// result of the request.
				}
			}
		}

		// Reached only with an Activity context, since both error paths return earlier for any
		// other context.
		if(hasErrors) {
			if(dialogShown){
				return;
			}
			ShowDialog(context, context.getResources().getString(R.string.try_again_after_permissions));

            return;
		}
		ExecuteInternal(context, handler);
	}

	/**
	 * Contacts are processed and flushed before groups, and each cursor is closed in its own
	 * finally. Exceptions raised while the cursors are in use are reported in red instead of
	 * propagated, and OnComplete is still posted afterwards.
	 */
	private void ExecuteInternal(final Context context,final IFixContactsHandler handler ){
		int contactscount = 0;
		int groupscount = 0;
		Cursor group = null;
		Cursor c = null;
		ArrayList<ContentProviderOperation> operationList;
		// The client is only checked and logged. All queries go through the content resolver, and
		// the client is released in the outer finally.
		ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("com.android.contacts");
		if(client == null){
			Log.d(LOG_TAG,"Missing provider");
		}
		else{
			Log.d(LOG_TAG,"Provider found");
		}
		try{
			InputStream inputStream = context.getResources().openRawResource(R.raw.emojii);
			try{
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				// The list is replaced on every run. If reading fails partway, the lines read so
				// far are kept and the scan continues.
				this.lines = new LinkedList<String>();
				String line;
				while ((line = reader.readLine()) != null) {
					this.lines.add(line);
				}
				inputStream.close();
			}
			catch (IOException ex){
				Log.e(LOG_TAG, "Failed to read emojii " + ex.toString());
			}

			SharedPreferences pref = context.getSharedPreferences("ContactsSyncFixPreferences", Context.MODE_PRIVATE);
			fixSpecial = pref.getBoolean("fixSpecialCharacters",false);

			operationList = new ArrayList<ContentProviderOperation>();

			// Only groups of Google accounts are scanned, and the raw contacts query below uses
			// the same filter.
			group = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] {ContactsContract.Groups._ID, ContactsContract.Groups.DELETED, ContactsContract.Groups.SYSTEM_ID, ContactsContract.Groups.SOURCE_ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.ACCOUNT_NAME,ContactsContract.Groups.ACCOUNT_TYPE},
                    ContactsContract.Groups.ACCOUNT_TYPE + "=?", new String[]{"com.google"}, null);

			try {
				final boolean cursorIsNull;
				try {
					c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
							ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, ContactsContract.RawContacts.ACCOUNT_NAME},
	                        ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[]{"com.google"}, null);

					groupscount = group == null ? 0 : group.getCount();
					contactscount = c == null ? 0 : c.getCount();
					// Three is added to the row counts; for example, 10 contacts and 4 groups give
					// OnStart(17).
					final int totalCount = contactscount + groupscount+3;
					// Remembered so that a groupNull message follows the results when either query
					// returned null.
					cursorIsNull =  (c == null || group ==null);
					handler.OnStart( totalCount );
					try{
						if (c != null) {
							ProcessContacts(context, handler, c, contactscount, operationList);
						}
						// The contacts still pending are counted here; earlier hand-offs counted
						// what the handler took from the list.
						totalctr += operationList.size();
						String progressString = context.getResources().getString(R.string.updating_database, operationList.size());
						handler.ReportProgress(progressString, null, Color.BLACK, true);
	                    handler.OnPersistenceRequired(operationList);
						// The list is cleared whatever the handler did with it, so group
						// operations start from empty and the status counts in ProcessGroups start
						// at zero.
						operationList.clear();
						if(group != null){
							ProcessGroups(context, handler,group, groupscount, operationList);
						}
						totalctr += operationList.size();
					}
					finally {
						if (c != null) {
							c.close();
						}
					}
				}
				finally {
					if(group!=null){
						group.close();
					}
				}
                // This flush carries only the group operations, which have already been added to
                // totalctr above.
                String analyzeReport = context.getResources().getString(R.string.updating_database, operationList.size());
                handler.ReportProgress(analyzeReport, null, Color.BLACK, true);
                handler.OnPersistenceRequired(operationList);
				// Zero means no operation was counted in the whole run, which selects the
				// no-changes message.
				if(this.totalctr != 0) {
					String progressString = context.getResources().getString(R.string.updated_database, totalctr);
					handler.ReportProgress(progressString, null, Color.BLACK, true);
				}
				else{
					String progressString = context.getResources().getString(R.string.nochanges_database);
					handler.ReportProgress(progressString, null, Color.BLACK, true);
				}
				if(cursorIsNull){
					handler.ReportProgress(context.getResources().getString(R.string.groupNull),null,Color.BLACK,false);
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Error", e);
				handler.ReportProgress(e.toString(), null, Color.RED, false);

			} catch (Exception e) {
				Log.e(LOG_TAG, "Error", e);
				handler.ReportProgress(e.toString(), null, Color.RED, false);

			}
		}
		finally {
			if(client!=null){
				client.release();
			}
		}
		// Posted so that OnComplete runs on the constructing thread's looper, after everything
		// else, including the client release.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				handler.OnComplete(totalctr);
			}
		});
	}
}
