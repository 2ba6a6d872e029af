/*
 * Gathers the columns of one event row in the inherited values through typed put methods. Each
 * *Null variant stores an explicit null, which differs from leaving the column out. update applies
 * what was gathered to the rows an EventQuery selects, using that query's URI, selection and
 * arguments, and returns the count the resolver reports. getContentUri points the base class at
 * the event provider.
 */
package provider;

import android.content.ContentResolver;
import android.net.Uri;

import app.provider.query.ContentInsert;

public class EventWriter extends ContentInsert {
	public void putColor(final int value){
		values.put("color", value);
	}
	public void putBeginTimeMillis(final long value){
		values.put("begin_time_millis", value);
	}
	public void putEndTimeMillis(final long value){
		values.put("end_time_millis", value);
	}
	public void putEndRepeatTimeMillis(final long value){
		values.put("end_repeat_time_millis", value);
	}
	public void putEndRepeatTimeMillisNull(){
		values.putNull("end_repeat_time_millis");
	}
	public void putNotificationTimeMillis(final long value){
		values.put("notification_time_millis", value);
	}
	public void putNotificationTimeMillisNull(){
		values.putNull("notification_time_millis");
	}
	public void putLastUpdateTimeMillis(final long value){
		values.put("last_update_time_millis", value);
	}
	public void putTitle(final String value){
		values.put("title", value);
	}
	public void putTitleNull(){
		values.putNull("title");
	}
	public void putLocation(final String value){
		values.put("location", value);
	}
	public void putLocationNull(){
		values.putNull("location");
	}
	public void putUrl(final String value){
		values.put("url", value);
	}
	public void putUrlNull(){
		values.putNull("url");
	}
	public void putNote(final String value){
		values.put("note", value);
	}
	public void putNoteNull(){
		values.putNull("note");
	}
	public void putRepeat(final RepeatType value){
		// Stores the enum's ordinal, so EVERY_WEEK is stored as 2 and reordering RepeatType
		// changes what existing rows mean. A null value throws NullPointerException here.
		values.put("repeat", value.ordinal());
	}
	public void putIsDirty(final boolean value){
		values.put("is_dirty", value);
	}
	public void putIsDeleted(final boolean value){
		values.put("is_deleted", value);
	}
	public int update(final ContentResolver resolver, final EventQuery query){
		// The query's order is not passed, since update takes none.
		return resolver.update(query.build(), values, query.getSelection(), query.getSelectionArgs());
	}
	@Override
	public Uri getContentUri(){
		return EventProvider.CONTENT_URI;
	}
}
