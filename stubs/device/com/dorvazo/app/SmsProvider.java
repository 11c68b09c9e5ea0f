// Stand-in for the phone's SMS provider (authority "sms"): keeps the messages in SQLite, and
// content://sms/sent holds those of type 2, the sent ones.
package com.dorvazo.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Telephony;

import org.robolectric.Robolectric;

public class SmsProvider extends ContentProvider {

    private SQLiteDatabase database;

    public static void register() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    private static boolean isSent(Uri uri) {
        return "sent".equals(uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT,"
                + " date INTEGER, type INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("sms");
        if (isSent(uri)) {
            builder.appendWhere("type = " + Telephony.Sms.MESSAGE_TYPE_SENT);
        }
        return builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isSent(uri)) {
            values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
        }
        return ContentUris.withAppendedId(uri, database.insert("sms", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No row changes and 0 is returned, whereas the phone's SMS provider applies updates and
        // deletes to its messages.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
