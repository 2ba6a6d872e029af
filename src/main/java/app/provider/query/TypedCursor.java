/*
 * Wraps a cursor so columns can be read by name as boxed values. SQL NULL comes back as null, and
 * each name's column index is cached after its first lookup.
 */
package app.provider.query;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;

public abstract class TypedCursor extends CursorWrapper {
	private final HashMap columnIndexCache;
	public TypedCursor(final Cursor delegate){
		super(delegate);
		// An initial capacity of the column count times 4/3, at load factor 0.75, lets every
		// column be cached without a rehash.
		columnIndexCache = new HashMap(delegate.getColumnCount()*4/3, 0.75f);
	}
	public Boolean readBoolean(final String name){
		final int i = cachedColumnIndex(name);
		if(isNull(i)) return null;
		return getInt(i)!=0;
	}
	protected int cachedColumnIndex(final String columnName){
		final Integer cached = (Integer)columnIndexCache.get(columnName);
		if(cached!=null) return cached;
		// Throws for a name the cursor lacks, so a failed lookup is never cached.
		final int index = getColumnIndexOrThrow(columnName);
		columnIndexCache.put(columnName, index);
		return index;
	}
	public Integer readInteger(final String name){
		final int i = cachedColumnIndex(name);
		if(isNull(i)) return null;
		return getInt(i);
	}
	public Long readLong(final String name){
		final int i = cachedColumnIndex(name);
		if(isNull(i)) return null;
		return getLong(i);
	}
	public String readString(final String name){
		final int i = cachedColumnIndex(name);
		if(isNull(i)) return null;
		return getString(i);
	}
}
