package util.collection;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Keys and values interleaved in one array (key i at 2i, value i at 2i+1), found by a linear search; null keys allowed.
 */
public class SimpleArrayMap {
	Object[] array;
	int size;

	public SimpleArrayMap() {
		this(0);
	}

	public SimpleArrayMap(int capacity){
		array = new Object[capacity<<1];
	}
	public SimpleArrayMap(SimpleArrayMap map){
		array = map.array.clone();
		size = map.size;
	}

	public void ensureCapacity(int minimumCapacity){
		// Grows to at least double the size, so repeated puts copy the array only log(n) times.
		if(array.length < minimumCapacity<<1) array = Arrays.copyOf(array, Math.max(minimumCapacity, size<<1)<<1);
	}
	public int indexOfKey(Object key){
		for(int i=0; i<size; ++i) if(Objects.equals(key, array[i<<1])) return i;
		return -1;
	}
	public int indexOfValue(Object value){
		for(int i=0; i<size; ++i) if(Objects.equals(value, array[(i<<1)+1])) return i;
		return -1;
	}
	public int size(){
		return size;
	}
	public boolean isEmpty(){
		return size==0;
	}
	public boolean containsKey(Object key){
		return indexOfKey(key)>=0;
	}
	public boolean containsValue(Object value){
		return indexOfValue(value)>=0;
	}
	public Object get(Object key){
		final int index = indexOfKey(key);
		return index>=0 ? array[(index<<1)+1] : null;
	}
	public Object put(Object key, Object value){
		final int index = indexOfKey(key);
		if(index>=0) return setValueAt(index, value);
		ensureCapacity(size+1);
		array[size<<1] = key;
		array[(size<<1)+1] = value;
		size++;
		return null;
	}
	public Object setValueAt(int index, Object value){
		final Object old = array[(index<<1)+1];
		array[(index<<1)+1] = value;
		return old;
	}
	public Object remove(Object key){
		final int index = indexOfKey(key);
		return index>=0 ? removeAt(index) : null;
	}
	public Object removeAt(int index){
		final Object old = array[(index<<1)+1];
		System.arraycopy(array, (index+1)<<1, array, index<<1, (size-index-1)<<1);
		size--;
		array[size<<1] = null;
		array[(size<<1)+1] = null;
		return old;
	}
	public void clear(){
		Arrays.fill(array, null);
		size = 0;
	}

	@Override
	public boolean equals(Object object){
		if(this==object) return true;
		if(!(object instanceof Map)||((Map)object).size()!=size) return false;
		final Map map = (Map)object;
		for(int i=0; i<size; ++i){
			final Object key = array[i<<1], value = array[(i<<1)+1];
			// A null value only matches a key the other map holds.
			if(!Objects.equals(value, map.get(key))||value==null&&!map.containsKey(key)) return false;
		}
		return true;
	}
	@Override
	public int hashCode(){
		// The Map contract: the sum of key hash XOR value hash over the entries.
		int hash = 0;
		for(int i=0; i<size; ++i) hash += Objects.hashCode(array[i<<1])^Objects.hashCode(array[(i<<1)+1]);
		return hash;
	}
}
