// Stand-in for the phone's contacts provider (authority com.android.contacts), SQLite-backed: groups,
// raw contacts, a raw contact's entity rows and data rows, with only the calls the app makes.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, title TEXT, system_id TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, display_name TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT)");
        db.execSQL("CREATE VIEW entities AS SELECT r._id AS _id, d._id AS data_id, d.mimetype AS mimetype, g.sourceid AS group_sourceid,"
                + " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5, d.data6 AS data6,"
                + " d.data7 AS data7, d.data8 AS data8, d.data9 AS data9, r.deleted AS deleted"
                + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id"
                + " LEFT JOIN groups g ON d.mimetype = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND g._id = d.data1");
        return true;
    }

    /** The table a uri names: groups, raw_contacts, raw_contacts/#/entity or data. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() == 3 ? "entities" : path.get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (table(uri).equals("entities"))
            return db.query("entities", projection, "_id=?", new String[]{uri.getPathSegments().get(1)}, null, null, "data_id");
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    /** Raw contacts are only marked deleted unless a sync adapter deletes them. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (table(uri).equals("raw_contacts") && !"true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER))) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return db.update("raw_contacts", deleted, selection, selectionArgs);
        }
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) { return null; }
}
