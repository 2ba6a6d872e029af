/*
 * Unit tests for ArrayMap, checked through the Map interface and against HashMap: return values of
 * put, get and remove, growth past the initial capacity, and key order after removals. They also
 * cover null keys and values, equals and hashCode, write-through key, value and entry views, and
 * the iterator's exception rules.
 */
package util.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.Test;

public class ArrayMapTest {

    @Test
    public void worksAsAMapWithViewsThatWriteThrough() {
        Map map = new ArrayMap();
        assertNull(map.put("a", 1));
        map.put("b", 2);
        // put returns the value it replaced, or null when the key was new.
        assertEquals(1, map.put("a", 3));
        assertEquals(3, map.get("a"));
        assertTrue(map.containsKey("b") && map.containsValue(2) && !map.containsValue(1));
        assertEquals(2, map.remove("b"));
        assertNull(map.remove("b"));
        map.put("c", 4);
        // Removing through keySet removes the entry from the map itself.
        map.keySet().remove("a");
        assertEquals(Map.of("c", 4), map);
        map.clear();
        assertTrue(map.isEmpty() && map.entrySet().isEmpty());
    }

    @Test
    public void growsPastCapacityAndShiftsOnRemoval() {
        ArrayMap map = new ArrayMap(2);
        // Starting at capacity 2, twenty puts must go well past the initial size.
        for (int i = 0; i < 20; i++) map.put(i, "v" + i);
        map.remove(0);
        // Removing the first, a middle and the last key leaves 17 entries, still in insertion
        // order with the gaps closed.
        map.remove(10);
        map.remove(19);
        assertEquals(17, map.size());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 15, 16, 17, 18), Arrays.asList(map.keySet().toArray()));
        for (Object key : map.keySet()) assertEquals("v" + key, map.get(key));
        // Putting 19 again adds it back (18 entries); putAll then replaces key 1 and adds 30,
        // giving 19.
        map.put(19, "again");
        assertEquals("again", map.get(19));
        map.putAll(Map.of(1, "one", 30, "thirty"));
        assertEquals(19, map.size());
        assertEquals("one", map.get(1));
    }

    @Test
    public void nullKeysAndNullValues() {
        ArrayMap map = new ArrayMap();
        assertFalse(map.containsKey(null));
        map.put(null, "n");
        map.put("k", null);
        assertEquals("n", map.get(null));
        // containsValue(null) is true because "k" maps to null.
        assertTrue(map.containsKey("k") && map.containsValue(null));
        assertEquals("n", map.remove(null));
        assertFalse(map.containsKey(null));
        assertEquals(1, map.size());
    }

    @Test
    public void equalsAndHashCodeFollowTheMapContract() {
        ArrayMap map = new ArrayMap();
        HashMap other = new HashMap();
        // The same three entries, including a null key and a null value, go into both maps.
        for (Object[] kv : new Object[][] {{"a", 1}, {null, 2}, {"c", null}}) {
            map.put(kv[0], kv[1]);
            other.put(kv[0], kv[1]);
        }
        assertTrue(map.equals(other) && other.equals(map));
        assertEquals(other.hashCode(), map.hashCode());
        assertEquals(other.entrySet(), map.entrySet());
        other.put("a", 9);
        assertNotEquals(map, other);
        other.put("a", 1);
        other.remove("c");
        // Swapping "c"->null for "d"->null keeps size and values alike; get("c") on the HashMap is
        // null just like the ArrayMap's value, so equality must check that each key is present, in
        // both directions.
        other.put("d", null);
        assertNotEquals(map, other);
        assertNotEquals(other, map);
    }

    @Test
    public void viewsChangeTheMap() {
        ArrayMap map = new ArrayMap();
        map.putAll(Map.of("a", 1, "b", 1, "c", 2, "d", 1));
        assertTrue(map.keySet().retainAll(Arrays.asList("a", "b", "c", "x")));
        // Returns false because no entry changes; "b" goes only when it is left out.
        assertFalse(map.retainAll(Arrays.asList("a", "b", "c")));
        assertTrue(map.retainAll(Arrays.asList("a", "c")));
        assertEquals(Map.of("a", 1, "c", 2), map);
        map.put("e", 1);
        // values().remove drops only the first entry with value 1, here "a", and leaves "e".
        assertTrue(map.values().remove(1));
        assertEquals(Map.of("c", 2, "e", 1), map);
        map.put("a", 1);
        // removeAll drops every entry with value 1.
        assertTrue(map.values().removeAll(Arrays.asList(1)));
        assertEquals(Map.of("c", 2), map);

        map.put("f", 3);
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // setValue returns the old value and writes the key into the map as the new value.
            assertEquals(e.getValue(), e.setValue(e.getKey()));
        }
        assertEquals(Map.of("c", "c", "f", "f"), map);
        Iterator it = map.entrySet().iterator();
        it.next();
        // Removes "c", the first entry; the iterator then moves on to "f" without skipping it.
        it.remove();
        assertEquals(Map.entry("f", "f"), it.next());
        assertFalse(it.hasNext());
        assertEquals(Map.of("f", "f"), map);
    }

    @Test
    public void iteratorsKeepTheIteratorContract() {
        ArrayMap map = new ArrayMap();
        map.put("a", 1);
        Iterator it = map.values().iterator();
        // remove before next, a second remove after a single next, and next past the end each
        // throw, as Iterator requires.
        assertThrows(IllegalStateException.class, it::remove);
        it.next();
        it.remove();
        assertThrows(IllegalStateException.class, it::remove);
        assertThrows(NoSuchElementException.class, it::next);
        assertTrue(map.isEmpty());
    }
}
