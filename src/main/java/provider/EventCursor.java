/*
 * Typed getters over a cursor on the events table, one for each column EventProvider creates. Each
 * getter reads the named column of the current row through TypedCursor.
 */
package provider;

import android.database.Cursor;

import app.provider.query.TypedCursor;

/**
 * Text columns hold the Base64 form CalendarEvents writes; the getters return it as stored.
 */
public class EventCursor extends TypedCursor {
	public EventCursor(final Cursor cursor){
		super(cursor);
	}
	public Long getId(){
		return readLong("_id");
	}
	public Integer getColor(){
		return readInteger("color");
	}
	public Long getBeginTimeMillis(){
		return readLong("begin_time_millis");
	}
	public Long getEndTimeMillis(){
		return readLong("end_time_millis");
	}
	public Long getEndRepeatTimeMillis(){
		return readLong("end_repeat_time_millis");
	}
	public Long getNotificationTimeMillis(){
		return readLong("notification_time_millis");
	}
	public Long getLastUpdateTimeMillis(){
		return readLong("last_update_time_millis");
	}
	public String getTitle(){
		return readString("title");
	}
	public String getLocation(){
		return readString("location");
	}
	public String getUrl(){
		return readString("url");
	}
	public String getNote(){
		return readString("note");
	}
	/**
	 * The stored integer is an index into RepeatType.values(), so the enum's order must stay
	 * fixed; a value outside that range throws ArrayIndexOutOfBoundsException.
	 */
	public RepeatType getRepeat(){
		return RepeatType.values()[readInteger("repeat")];
	}
	public Boolean getIsDirty(){
		return readBoolean("is_dirty");
	}
	public Boolean getIsDeleted(){
		return readBoolean("is_deleted");
	}
}
