/*
 * A ContentProvider over one SQLite table: the helper creates the events table when the database
 * is first opened, and query, insert and update pass their arguments straight to it. The uri
 * argument is not read, so every call acts on the events table whatever path or parameters it
 * carries.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The events table in calendarplus.db, the file CalendarPlusBackupAgent copies. Rows are never
 * removed: a deletion is an update of is_deleted.
 */
public class EventProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://me.lam.calendarplus.provider/events");
	private SQLiteOpenHelper helper;
	@Override
	public boolean onCreate(){
		// The helper opens the file only on the first getReadableDatabase or getWritableDatabase
		// call, which also runs onCreate below when the file is new. With version 1 and an empty
		// onUpgrade, the schema is only ever created, never migrated.
		helper = new SQLiteOpenHelper(getContext(), "calendarplus.db", null, 1){
			@Override
			public void onCreate(final SQLiteDatabase db){
				// INTEGER affinity converts the text arguments of a selection before comparing.
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, color INTEGER,"
						+ " begin_time_millis INTEGER NOT NULL, end_time_millis INTEGER NOT NULL,"
						+ " end_repeat_time_millis INTEGER, notification_time_millis INTEGER,"
						+ " last_update_time_millis INTEGER NOT NULL, title TEXT, location TEXT, url TEXT, note TEXT,"
						+ " repeat INTEGER NOT NULL, is_dirty INTEGER, is_deleted INTEGER)");
			}
			@Override
			public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion){
			}
		};
		return true;
	}
	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder){
		// Group by and having are passed as null, so the result is plain rows in sortOrder.
		return helper.getReadableDatabase().query("events", projection, selection, selectionArgs, null, null, sortOrder);
	}
	@Override
	public Uri insert(final Uri uri, final ContentValues values){
		// A failed insert gives row id -1, which the callers reject.
		return ContentUris.withAppendedId(CONTENT_URI, helper.getWritableDatabase().insert("events", null, values));
	}
	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs){
		// Returns the number of rows the selection matched and changed.
		return helper.getWritableDatabase().update("events", values, selection, selectionArgs);
	}
	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs){
		throw new UnsupportedOperationException();
	}
	@Override
	public String getType(final Uri uri){
		return null;
	}
}
