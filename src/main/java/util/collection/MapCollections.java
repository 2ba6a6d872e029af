/*
 * Supplies the entry, key and value views of a map whose entries are reached by position. A
 * subclass implements the size and index-based hooks, and every view's iterator walks positions 0
 * up to the live mapSize(). Iterator removal and entry setValue call back into removeEntryAt and
 * replaceValueAt, so both change the map itself. Other view operations come from AbstractSet and
 * AbstractCollection, which work through iteration and throw UnsupportedOperationException on add.
 */
package util.collection;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Entry, key and value views over an index-based map; every change through a view writes to the map.
 */
public abstract class MapCollections {
	protected abstract int mapSize();
	protected abstract Object entryElementAt(int index, int offset);
	protected abstract int keyIndex(Object key);
	protected abstract int valueIndex(Object value);
	protected abstract Map backingMap();
	protected abstract void putToMap(Object key, Object value);
	protected abstract void removeEntryAt(int index);
	protected abstract Object replaceValueAt(int index, Object value);
	protected abstract void clearMap();

	public static boolean retainAllInMap(Map map, Collection collection){
		// Changes the given map, not this one: it keeps only keys found in the collection and
		// returns true if any entry was removed.
		return map.keySet().retainAll(collection);
	}

	public Set getEntrySet(){
		return new ViewSet(2);
	}
	public Set getKeySet(){
		return new ViewSet(0);
	}
	public Collection getValues(){
		return new AbstractCollection(){
			@Override
			public Iterator iterator(){
				return new ArrayIterator(1);
			}
			@Override
			public int size(){
				return mapSize();
			}
		};
	}

	private final class ViewSet extends AbstractSet {
		private final int offset;
		ViewSet(int offset){
			this.offset = offset;
		}
		@Override
		public Iterator iterator(){
			return new ArrayIterator(offset);
		}
		@Override
		public int size(){
			return mapSize();
		}
	}

	/** Offset 0 walks the keys, 1 the values, 2 the entries. */
	private final class ArrayIterator implements Iterator {
		private final int offset;
		private int index;
		private boolean canRemove;
		ArrayIterator(int offset){
			this.offset = offset;
		}
		@Override
		public boolean hasNext(){
			// Reads the size on each call, so removals through remove() shorten the walk.
			return index<mapSize();
		}
		@Override
		public Object next(){
			if(!hasNext()) throw new NoSuchElementException();
			canRemove = true;
			final int i = index++;
			if(offset<2) return entryElementAt(i, offset);
			// setValue writes through at this index, so it holds until the map is next changed otherwise.
			return new AbstractMap.SimpleEntry(entryElementAt(i, 0), entryElementAt(i, 1)){
				@Override
				public Object setValue(Object value){
					super.setValue(value);
					return replaceValueAt(i, value);
				}
			};
		}
		@Override
		public void remove(){
			if(!canRemove) throw new IllegalStateException();
			canRemove = false;
			// Steps back onto the returned position. When removal shifts later entries down a
			// slot, the next call then returns the entry that moved in. For example, after next()
			// returns position 3, index is 4; remove deletes 3 and resets index to 3.
			removeEntryAt(--index);
		}
	}
}
