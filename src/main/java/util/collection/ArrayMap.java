/*
 * Adds the java.util.Map interface on top of SimpleArrayMap, which keeps its keys and values in
 * one flat array. The key, value and entry views all come from a single MapCollections helper.
 * That helper reads the array directly and routes changes back through this map's methods.
 */
package util.collection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayMap extends SimpleArrayMap implements Map{

	public ArrayMap() {
		super();
	}

	public ArrayMap(int capacity){
		super(capacity);
	}
	public ArrayMap(SimpleArrayMap map){
		super(map);
	}

	MapCollections collectionHelper;

	/**
	 * The helper is created on the first view request and then reused, so all the views share it.
	 */
	private MapCollections getCollections() {
		if (collectionHelper == null) {
			collectionHelper = new MapCollections() {
				@Override
				protected int mapSize() {
					return ArrayMap.this.size;
				}
				// Keys and values are stored alternately in the array.
				@Override
				protected Object entryElementAt(int index, int offset) {
					// Entry i occupies slots 2i and 2i+1, so entry 2 with offset 1 reads slot 5.
					return ArrayMap.this.array[(index<<1)+offset];
				}
				@Override
				protected int keyIndex(Object key) {
					return ArrayMap.this.indexOfKey(key);
				}
				@Override
				protected int valueIndex(Object value) {
					return ArrayMap.this.indexOfValue(value);
				}
				@Override
				protected Map backingMap() {
					return ArrayMap.this;
				}
				@Override
				protected void putToMap(Object key, Object value) {
					ArrayMap.this.put(key, value);
				}
				@Override
				protected void removeEntryAt(int index) {
					ArrayMap.this.removeAt(index);
				}
				@Override
				protected Object replaceValueAt(int index, Object value) {
					return ArrayMap.this.setValueAt(index, value);
				}
				@Override
				protected void clearMap() {
					ArrayMap.this.clear();
				}
			};
		}
		return collectionHelper;
	}

	@Override
	public Set entrySet() {
		return getCollections().getEntrySet();
	}

	@Override
	public Set keySet() {
		return getCollections().getKeySet();
	}

	public boolean retainAll(Collection collection){
		return MapCollections.retainAllInMap(this, collection);
	}

	@Override
	public void putAll(Map map) {
		// Grows once to the combined size before copying. Keys already present are overwritten, so
		// the capacity may end up larger than the final size.
		ensureCapacity(size + map.size());
		for (Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Collection values() {
		return getCollections().getValues();
	}

}
