/*
 * Builds a content-provider selection over the event table as a fluent chain. Each condition
 * method hands a column name and its values to an inherited SelectionBuilder helper and returns
 * this. openParen, closeParen, and and or group and join the clauses. query then passes the built
 * URI, selection, arguments and order to a ContentResolver and wraps the cursor in an EventCursor.
 */
package provider;

import android.content.ContentResolver;
import android.net.Uri;

import app.provider.query.SelectionBuilder;

public class EventQuery extends SelectionBuilder {
	public EventQuery id(final long... ids){
		appendIn("_id", toLongArgs(ids));
		return this;
	}
	public EventQuery isDeleted(final boolean value){
		appendIn("is_deleted", toArgArray(value));
		return this;
	}
	public EventQuery isDirty(final boolean value){
		appendIn("is_dirty", toArgArray(value));
		return this;
	}
	public EventQuery beginTimeMillisGtEq(final long value){
		appendGreaterOrEqual("begin_time_millis", value);
		return this;
	}
	public EventQuery beginTimeMillisLt(final long value){
		appendLessThan("begin_time_millis", value);
		return this;
	}
	public EventQuery beginTimeMillisLtEq(final long value){
		appendLessOrEqual("begin_time_millis", value);
		return this;
	}
	public EventQuery repeatNot(final RepeatType... values){
		appendNotIn("repeat", values);
		return this;
	}
	public EventQuery endRepeatTimeMillisGtEq(final long value){
		appendGreaterOrEqual("end_repeat_time_millis", value);
		return this;
	}
	public EventQuery endRepeatTimeMillis(final Long... values){
		appendIn("end_repeat_time_millis", values);
		return this;
	}
	public EventQuery openParen(){
		openGroup();
		return this;
	}
	public EventQuery closeParen(){
		closeGroup();
		return this;
	}
	/**
	 * Overridden only to narrow the return type, so a chain that calls and() or or() keeps the
	 * EventQuery methods.
	 */
	@Override
	public EventQuery and(){
		super.and();
		return this;
	}
	@Override
	public EventQuery or(){
		super.or();
		return this;
	}
	public EventCursor query(final ContentResolver resolver){
		// A null projection asks the resolver for every column.
		return new EventCursor(resolver.query(build(), null, getSelection(), getSelectionArgs(), getOrderBy()));
	}
	@Override
	protected Uri getBaseUri(){
		return EventProvider.CONTENT_URI;
	}
}
