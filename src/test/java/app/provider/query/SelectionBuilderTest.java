/*
 * Checks SelectionBuilder through a subclass that supplies only the base URI. Appended conditions
 * join into one selection with ? placeholders, and the bound values come back as strings in the
 * order appended. Order, limit, distinct, group and having settings end up in the order string or
 * as query parameters of the built URI.
 */
package app.provider.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {

    static final Uri BASE = Uri.parse("content://test/events");

    /**
     * getBaseUri() is the only member overridden, so every other behaviour checked is
     * SelectionBuilder's own.
     */
    static class Query extends SelectionBuilder {
        @Override
        protected Uri getBaseUri() {
            return BASE;
        }
    }

    enum Kind { FIRST, SECOND }

    @Test
    public void buildsSelectionArgumentsOrderAndUri() {
        Query q = new Query();
        // Three values give IN with three placeholders; a single value (next line) is written as
        // =?.
        q.appendIn("_id", q.toLongArgs(1, 2, 3));
        q.and().appendIn("color", new Object[] {5});
        // A null argument array yields IS NULL and binds no value, so the argument list goes from
        // 5 straight to 7.
        q.and().appendIn("deleted", q.toArgArray(null));
        q.and().appendNotIn("repeat", new Object[] {7L, 8L});
        // The false flag leaves begin plain and true adds DESC to title, as the expected order
        // string shows.
        q.orderBy("begin", false).orderBy("title", true);
        q.limit = 10;
        assertEquals("_id IN (?,?,?) AND color=? AND deleted IS NULL AND repeat NOT IN (?,?)", q.getSelection());
        assertArrayEquals(new String[] {"1", "2", "3", "5", "7", "8"}, q.getSelectionArgs());
        assertEquals("begin,title DESC", q.getOrderBy());
        Uri uri = q.build();
        assertEquals("10", uri.getQueryParameter("limit"));
        // Clearing the query gives back BASE, so build() only adds parameters.
        assertEquals(BASE, uri.buildUpon().clearQuery().build());
    }

    @Test
    public void bindsValuesAndMirrorsInForNotIn() {
        Query q = new Query();
        // Bound values are turned into strings: Date(42) gives its millisecond value "42", true
        // gives "1", Kind.SECOND its ordinal "1", false "0".
        q.openGroup().appendIn("a", new Object[] {new Date(42)});
        q.or().appendIn("b", new Object[] {true});
        q.or().appendIn("c", new Object[] {Kind.SECOND});
        // appendNotIn mirrors appendIn: one value becomes <>? and a null array becomes IS NOT
        // NULL.
        q.closeGroup().and().appendNotIn("d", new Object[] {"x"});
        q.and().appendNotIn("e", null);
        q.and().appendIn("f", null);
        q.and().appendGreaterOrEqual("g", false);
        q.and().appendLessThan("h", 1);
        assertEquals("(a=? OR b=? OR c=?) AND d<>? AND e IS NOT NULL AND f IS NULL AND g>=? AND h<?", q.getSelection());
        assertArrayEquals(new String[] {"42", "1", "1", "x", "0", "1"}, q.getSelectionArgs());
    }

    @Test
    public void emptyBuilderGivesNullsAndTheBareUri() {
        Query q = new Query();
        // With nothing appended the arguments and order are null rather than empty, and build()
        // returns exactly BASE.
        assertNull(q.getSelectionArgs());
        assertNull(q.getOrderBy());
        assertEquals(BASE, q.build());
        q.distinct = true;
        q.groupBy = "color";
        q.having = "count(*)>1";
        Uri uri = q.build();
        assertEquals("true", uri.getQueryParameter("distinct"));
        assertEquals("color", uri.getQueryParameter("group_by"));
        assertEquals("count(*)>1", uri.getQueryParameter("having"));
    }
}
