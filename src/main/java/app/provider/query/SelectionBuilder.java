/*
 * Builds a SQL selection string with ? placeholders, a matching list of argument strings, and an
 * ORDER BY clause. Subclasses add conditions through the protected append methods. Callers join
 * conditions with and, or, openGroup and closeGroup, since no connector is ever added
 * automatically. getSelection, getSelectionArgs and getOrderBy read out the accumulated state.
 * build passes any non-null distinct, group-by, having and limit setting through the matching
 * UriQueries helper on top of the subclass's base URI.
 */
package app.provider.query;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class SelectionBuilder {
	/**
	 * Each of these stays null unless set, and build adds only the ones that are non-null.
	 */
	Boolean distinct;
	String groupBy;
	String having;
	Integer limit;
	private final StringBuilder selection = new StringBuilder();
	/**
	 * Holds one string for each ? appended to selection, in the same order.
	 */
	private final List selectionArgs = new ArrayList(5);
	private final StringBuilder orderBy = new StringBuilder();

	// Converts an argument to a string for binding.
	private String toSqlValue(final Object value){
		// Dates bind as epoch milliseconds, Booleans as 1 or 0, and enums as their ordinal, so
		// stored columns must use the same encodings.
		if(value instanceof Date) return String.valueOf(((Date)value).getTime());
		if(value instanceof Boolean) return ((Boolean)value) ? "1" : "0";
		if(value instanceof Enum) return String.valueOf(((Enum)value).ordinal());
		return String.valueOf(value);
	}

	protected void appendIn(final String columnName, final Object[] objs){
		selection.append(columnName);
		// Two or more values give IN (?,?,...), one non-null value gives =?, and a null array or a
		// null single value gives IS NULL. For example, {3,7} yields col IN (?,?) with args 3 and
		// 7.
		if(objs!=null&&objs.length>1){
			selection.append(" IN (");
			for(int i=0; i<objs.length; ++i){
				selection.append("?");
				if(i<objs.length-1) selection.append(",");
				selectionArgs.add(toSqlValue(objs[i]));
			}
			selection.append(")");
		}
		else if(objs!=null&&objs[0]!=null){
			selection.append("=?");
			selectionArgs.add(toSqlValue(objs[0]));
		}else selection.append(" IS NULL");
	}
	protected void appendGreaterOrEqual(final String columnName, final Object obj){
		selection.append(columnName);
		selection.append(">=?");
		selectionArgs.add(toSqlValue(obj));
	}
	protected void appendLessThan(final String columnName, final Object obj){
		selection.append(columnName);
		selection.append("<?");
		selectionArgs.add(toSqlValue(obj));
	}
	protected void appendLessOrEqual(final String columnName, final Object obj){
		selection.append(columnName);
		selection.append("<=?");
		selectionArgs.add(toSqlValue(obj));
	}
	protected void appendNotIn(final String columnName, final Object[] objs){
		selection.append(columnName);
		if(objs!=null&&objs.length>1){
			selection.append(" NOT IN (");
			for(int i=0; i<objs.length; ++i){
				selection.append("?");
				if(i<objs.length-1) selection.append(",");
				selectionArgs.add(toSqlValue(objs[i]));
			}
			selection.append(")");
		}
		else if(objs!=null&&objs[0]!=null){
			selection.append("<>?");
			selectionArgs.add(toSqlValue(objs[0]));
		}else selection.append(" IS NOT NULL");
	}
	public SelectionBuilder and(){
		selection.append(" AND ");
		return this;
	}
	public String getSelection(){
		return selection.toString();
	}
	public String[] getSelectionArgs(){
		final int count = selectionArgs.size();
		// Returns null rather than an empty array when no condition took an argument.
		if(count==0) return null;
		return (String[])selectionArgs.toArray(new String[count]);
	}
	public SelectionBuilder closeGroup(){
		selection.append(")");
		return this;
	}
	public SelectionBuilder openGroup(){
		selection.append("(");
		return this;
	}
	public SelectionBuilder or(){
		selection.append(" OR ");
		return this;
	}
	protected abstract Uri getBaseUri();
	public String getOrderBy(){
		return orderBy.length()>0?orderBy.toString():null;
	}
	/**
	 * Columns are joined with commas, so orderBy(a,false) followed by orderBy(b,true) gives a,b
	 * DESC.
	 */
	public SelectionBuilder orderBy(final String columnName, final boolean desc){
		if(orderBy.length()>0) orderBy.append(",");
		orderBy.append(columnName);
		if(desc) orderBy.append(" DESC");
		return this;
	}
	protected Object[] toArgArray(final Boolean value){
		final Object[] objs = new Object[1];
		objs[0] = value;
		return objs;
	}
	protected Object[] toLongArgs(final long... values){
		final Object[] objs = new Object[values.length];
		for(int i=0; i<values.length; ++i) objs[i] = values[i];
		return objs;
	}
	public Uri build(){
		Uri result = getBaseUri();
		if(distinct!=null) result = UriQueries.withDistinct(result, distinct);
		if(groupBy!=null) result = UriQueries.withGroupBy(result, groupBy);
		if(having!=null) result = UriQueries.withHaving(result, having);
		if(limit!=null) result = UriQueries.withLimit(result, String.valueOf(limit));
		return result;
	}
}
