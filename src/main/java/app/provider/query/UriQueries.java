/*
 * Each helper returns a new content URI equal to the given one plus one query parameter, built by
 * the shared with(). Calls can be chained, each one wrapping the result of the last.
 */
package app.provider.query;

import android.net.Uri;

/**
 * Adds the query options SelectionBuilder.build() carries to a content URI as query parameters.
 */
public final class UriQueries {
	/**
	 * A null Boolean becomes the text "null", because String.valueOf takes it through the Object
	 * overload; true gives "true".
	 */
	public static Uri withDistinct(final Uri uri, final Boolean distinct){
		return with(uri, "distinct", String.valueOf(distinct));
	}
	public static Uri withGroupBy(final Uri uri, final String groupBy){
		return with(uri, "group_by", groupBy);
	}
	public static Uri withHaving(final Uri uri, final String having){
		return with(uri, "having", having);
	}
	public static Uri withLimit(final Uri uri, final String limit){
		return with(uri, "limit", limit);
	}
	/**
	 * buildUpon keeps the parameters already present and appends this one, so adding the same name
	 * twice leaves both values in the URI.
	 */
	private static Uri with(final Uri uri, final String name, final String value){
		return uri.buildUpon().appendQueryParameter(name, value).build();
	}
}
