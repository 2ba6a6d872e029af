/*
 * Subclasses fill the shared values and supply a target content URI, and insert passes both to a
 * ContentResolver and returns the resulting row URI.
 */
package app.provider.query;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public abstract class ContentInsert {
	protected final ContentValues values = new ContentValues();
	public Uri insert(final ContentResolver resolver){
		return resolver.insert(getContentUri(), getValues());
	}
	public abstract Uri getContentUri();
	public ContentValues getValues(){
		return values;
	}
}
