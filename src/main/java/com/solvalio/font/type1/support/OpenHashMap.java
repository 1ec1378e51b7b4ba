package com.solvalio.font.type1.support;

/**
 * Open addressing map with int or long keys and primitive or Object values, kept in parallel
 * arrays indexed by slot. Lookups leave their result in found and foundIndex, so callers read
 * those fields right after the call.
 */
public class OpenHashMap {
	static final byte STATE_EMPTY = 0;
	static final byte STATE_FULL = 1;
	static final byte STATE_DELETED = 2;
	int size;
	int capacity;
	byte[] states;
	int[] hashes;
	/**
	 * The keys, indexed by slot like valueArray, which holds the values.
	 */
	Object keyArray;
	int keyType;
	Object valueArray;
	int valueType;
	int primeIndex = 0;
	int maxProbe;
	boolean found;
	int foundIndex;
	int threshold;
	/**
	 * Capacities are taken from this table in order. Growing past the last entry (97151) runs off
	 * the table and throws.
	 */
	static int[] PRIMES = { 11, 23, 47, 89, 181, 359, 701, 1409, 2803, 5659, 7919, 12491, 18617, 25933, 38069, 47381, 65647, 97151 };
	static final int TYPE_INT = 0;
	static final int TYPE_LONG = 1;
	static final int TYPE_FLOAT = 2;
	static final int TYPE_OBJECT = 3;

	/**
	 * Allocates arrays based on keyType and valueType.
	 */
	void allocate(int capacity) {
		states = new byte[capacity];
		hashes = new int[capacity];
		// Only int and long keys get a key array. Any other keyType leaves keyArray unset.
		switch (keyType) {
		case TYPE_INT:
			keyArray = new int[capacity];
			break;
		case TYPE_LONG:
			keyArray = new long[capacity];
			break;
		}
		switch (valueType) {
		case TYPE_INT:
			valueArray = new int[capacity];
			break;
		case TYPE_LONG:
			valueArray = new long[capacity];
			break;
		case TYPE_FLOAT:
			valueArray = new float[capacity];
			break;
		case TYPE_OBJECT:
			valueArray = new Object[capacity];
			break;
		}
	}

	/**
	 * Returns true if the map contains specified int key, valid only for map with int keys
	 */
	public synchronized boolean containsIntKey(int intKey) {
		Require.requireTrue(keyType == TYPE_INT);
		findIntKey(intKey);
		return found;
	}

	/**
	 * Returns true if the map contains specified long key, valid only for map with long keys
	 */
	public synchronized boolean containsLongKey(long longKey) {
		Require.requireTrue(keyType == TYPE_LONG);
		findLongKey(longKey);
		return found;
	}

	/**
	 * Re-inserts elements in the old table into the hash table.
	 */
	void rehash(byte[] oldStates, Object oldKeyArray, Object oldValues) {
		int hashIndex = 0;
		int index = oldStates.length;
		// Only FULL slots are carried over, so DELETED slots are dropped and size is rebuilt by
		// insertSlot.
		while (index-- > 0) {
			if (oldStates[index] == STATE_FULL) {
				switch (keyType) {
				case TYPE_INT:
					hashIndex = hashInt(((int[]) oldKeyArray)[index]);
					break;
				case TYPE_LONG:
					hashIndex = hashLong(((long[]) oldKeyArray)[index]);
					break;
				}
				// The probe step is the key's hash, so the slot must come from the new table
				// length.
				int indexHashSuggestion = insertSlot(hashIndex);
				System.arraycopy(oldKeyArray, index, keyArray, indexHashSuggestion, 1);
				System.arraycopy(oldValues, index, valueArray, indexHashSuggestion, 1);
			}
		}
	}

	/*
	 * Finds the specified key float value, valid only for map with int keys
	 */
	public synchronized float getFloat(int keyInt) {
		Require.requireTrue((keyType == TYPE_INT) && (valueType == TYPE_FLOAT));
		findIntKey(keyInt);
		if (!found) {
			return 0L;
		}
		return ((float[]) valueArray)[foundIndex];
	}

	/**
	 * Finds the specified index float value.
	 */
	public float getFloatByIndex(int intIndex) {
		Require.requireTrue((valueType == TYPE_FLOAT));
		int index = findSlotByOrder(intIndex);
		if (index < 0) {
			return 0f;
		} else {
			return ((float[]) valueArray)[index];
		}
	}

	/**
	 * Inserts the specified state at the specified hash.
	 */
	private int insertSlot(int indexHashSuggestion) {
		// Double hashing: the start slot is also the step, and it always lies in 1..length-1.
		// Because length is prime, the probe reaches every slot before repeating.
		int hash;
		hash = indexHashSuggestion;
		int length = states.length;
		int probes = 0;
		// DELETED slots are reused here, and only FULL stops the probe.
		while (states[hash] == STATE_FULL) {
			hash = (hash + indexHashSuggestion) % length;
			probes++;
		}
		if (probes > maxProbe) {
			maxProbe = probes;
		}
		states[hash] = STATE_FULL;
		// The start hash is kept so lookups can reject a slot before comparing keys. maxProbe
		// bounds how far a lookup must search.
		hashes[hash] = indexHashSuggestion;
		size++;
		return hash;
	}

	/**
	 * Inserts the specified state at the specified hash for int key
	 */
	private int insertIntKey(int intKey) {
		// insert
		if (size >= threshold) {
			// Grows before probing, so the slot returned belongs to the table actually in use.
			grow();
		}
		return insertSlot(hashInt(intKey));
	}

	/**
	 * Inserts the specified state at the specified hash for long key
	 */
	private int insertLongKey(long longKey) {
		if (size >= threshold) {
			grow();
		}
		return insertSlot(hashLong(longKey));
	}

	/**
	 * Gets the index of the key by order
	 */
	private int findSlotByOrder(int n) {
		// Returns the slot of the n-th FULL entry in array order, not insertion order. Returns -1
		// when n is out of range; this scans the whole table.
		int offset = 0;
		int index = 0;
		if (n < size) {
			while (index < states.length) {
				switch (states[index]) {
				case STATE_FULL:
					if (offset == n) {
						return index;
					}
					offset++;
					break;
				case STATE_EMPTY:
				case STATE_DELETED:
					break;
				}
				index++;
			}
		}
		return -1;
	}

	/**
	 * Finds the specified key, valid only for map with int keys
	 */
	public synchronized int getInt(int keyInt) {
		Require.requireTrue((keyType == TYPE_INT) && (valueType == TYPE_INT));
		findIntKey(keyInt);
		if (!found) {
			return 0;
		}
		return ((int[]) valueArray)[foundIndex];
	}

	/**
	 * Finds the int value for specified long key, valid only for map with long keys
	 */
	public synchronized int getIntByLongKey(long longKey) {
		Require.requireTrue((keyType == TYPE_LONG) && (valueType == TYPE_INT));
		findLongKey(longKey);
		if (!found) {
			return 0;
		}
		return ((int[]) valueArray)[foundIndex];
	}

	/**
	 * Finds the specified index int value.
	 */
	public int getIntByIndex(int intIndex) {
		Require.requireTrue((valueType == TYPE_INT));
		int index = findSlotByOrder(intIndex);
		if (index < 0) {
			return 0;
		} else {
			return ((int[]) valueArray)[index];
		}
	}

	/**
	 * Returns 0 when the key is absent, which is also a valid slot, so callers must test found.
	 */
	private int findIntKey(int keyInt) {
		int hash;
		int hashIndex = hashInt(keyInt);
		hash = hashIndex;
		int startIndex = hashIndex;
		int length = states.length;
		int[] iKeyArray = (int[]) keyArray;
		int probes = 0;
		do {
			switch (states[hash]) {
			case STATE_EMPTY:
				found = false;
				break;
			case STATE_DELETED:
				// A removed slot may sit inside another key's probe chain, so the search keeps
				// going.
				break;
			case STATE_FULL:
				if ((hashes[hash] == startIndex) && (iKeyArray[hash] == keyInt)) {
					found = true;
					foundIndex = hash;
					return foundIndex;
				}
				break;
			}
			hash = (hash + hashIndex) % length;
			probes++;
		} while (probes <= maxProbe);
		found = false;
		return 0;
	}

	/**
	 * Gets the key by index for maps with int keys.
	 */
	public int getKeyAt(int intIndex) {
		Require.requireTrue((keyType == TYPE_INT));
		int index = findSlotByOrder(intIndex);
		if (index < 0) {
			return 0;
		} else {
			return ((int[]) keyArray)[index];
		}
	}

	/**
	 * Finds the long value for specified int key, valid only for map with int keys and long entries
	 */
	public synchronized long getLong(int keyInt) {
		Require.requireTrue((keyType == TYPE_INT) && (valueType == TYPE_LONG));
		findIntKey(keyInt);
		if (!found) {
			return 0L;
		}
		return ((long[]) valueArray)[foundIndex];
	}

	private int findLongKey(long keyLong) {
		int hash;
		int hashIndex = hashLong(keyLong);
		hash = hashIndex;
		int startIndex = hashIndex;
		int length = states.length;
		long[] lKeyArray = (long[]) keyArray;
		int probes = 0;
		do {
			switch (states[hash]) {
			case STATE_EMPTY:
				found = false;
				break;
			case STATE_DELETED:
				break;
			case STATE_FULL:
				if ((hashes[hash] == startIndex) && (lKeyArray[hash] == keyLong)) {
					found = true;
					foundIndex = hash;
					return foundIndex;
				}
				break;
			}
			hash = (hash + hashIndex) % length;
			probes++;
		} while (probes <= maxProbe);
		found = false;
		return 0;
	}

	/**
	 * Finds the specified int key object value, valid only for map with int keys and object values
	 */
	public synchronized Object getObject(int keyInt) {
		Require.requireTrue((keyType == TYPE_INT) && (valueType == TYPE_OBJECT));
		findIntKey(keyInt);
		if (!found) {
			return null;
		}
		return ((Object[]) valueArray)[foundIndex];
	}

	/**
	 * Finds the object value for specified long key, valid only for map with long keys and object values
	 */
	public synchronized Object getObjectByLongKey(long longKey) {
		Require.requireTrue((keyType == TYPE_LONG) && (valueType == TYPE_OBJECT));
		findLongKey(longKey);
		if (!found) {
			return null;
		}
		return ((Object[]) valueArray)[foundIndex];
	}

	/**
	 * Expands the hash table and rehashes it.
	 */
	private void grow() {
		byte[] oldStates = states;
		Object oldKeyArray = keyArray;
		Object oldValueArray = valueArray;

		// primeIndex already points past the current capacity, so this picks the next larger
		// prime.
		int newCapacity = OpenHashMap.PRIMES[primeIndex++];
		reinitialize(newCapacity);

		rehash(oldStates, oldKeyArray, oldValueArray);
	}

	/**
	 * Reinitializes the hash table to default values.
	 */
	private void reinitialize(int capacity) {
		this.size = 0;
		maxProbe = 0;
		// The table grows once it is 80% full, e.g. capacity 11 gives threshold 8.
		threshold = (4 * capacity) / 5;
		allocate(capacity);
		this.capacity = capacity;
	}

	/**
	 * Computes the hash index of the specified int
	 */
	int hashInt(int keyInt) {
		// The result is never 0, since a zero step would probe the same slot forever. Example for
		// length 11 and key 1: 5119 % 10 = 9, +1 = 10.
		int hash = 5119 * keyInt;
		hash &= 0x7FFFFFFF;
		hash = (hash % (states.length - 1));
		hash++;
		return hash;
	}

	/**
	 * Computes the hash index of the specified long
	 */
	int hashLong(long keyLong) {
		// Folds the high 32 bits into the low ones, so keys differing only in the upper half still
		// spread out.
		int intKey = (int) (keyLong ^ (keyLong >> 32));
		return hashInt(intKey);
	}

	/**
	 * Creates a map with the given key and value types.
	 * 
	 * @param capacity
	 *            The capacity
	 */
	protected OpenHashMap(int capacity, int keyType, int valueType) {
		this.keyType = keyType;
		this.valueType = valueType;
		// Room is added for the 80% load limit. Example: 50 becomes 63, the first prime at or
		// above it is 89, and the threshold is 71.
		capacity = ((5 * capacity) + 3) / 4;
		int realCapacity = PRIMES[primeIndex++];
		while (realCapacity < capacity) {
			realCapacity = PRIMES[primeIndex++];
		}
		reinitialize(realCapacity);
	}

	public static OpenHashMap createIntFloatMap(int capacity) {
		return new OpenHashMap(capacity, TYPE_INT, TYPE_FLOAT);
	}

	public static OpenHashMap createIntIntMap(int capacity) {
		return new OpenHashMap(capacity, TYPE_INT, TYPE_INT);
	}

	public static OpenHashMap createIntObjectMap(int capacity) {
		return new OpenHashMap(capacity, TYPE_INT, TYPE_OBJECT);
	}

	public static OpenHashMap createLongIntMap(int capacity) {
		return new OpenHashMap(capacity, TYPE_LONG, TYPE_INT);
	}

	public static OpenHashMap createLongObjectMap(int capacity) {
		return new OpenHashMap(capacity, TYPE_LONG, TYPE_OBJECT);
	}

	/**
	 * Computes the hash index of the specified Object.
	 * 
	 * @param keyObj
	 *            object to hash
	 */
	int hashObject(Object keyObj) {
		return hashInt(keyObj.hashCode());
	}

	/**
	 * Inserts the specified data
	 * 
	 * @param keyInt
	 *            which is a key of the hash table
	 * @param value
	 *            which is value of corresponding key of type int and is stored in the hash table
	 */
	public synchronized void putIntInt(int keyInt, int value) {
		Require.requireTrue((keyType == TYPE_INT) && (valueType == TYPE_INT));
		// An existing key reuses its slot, so only new keys raise size or can trigger growth.
		int index = findIntKey(keyInt);
		if (!found) {
			index = insertIntKey(keyInt);
		}
		((int[]) keyArray)[index] = keyInt;
		((int[]) valueArray)[index] = value;
	}

	/**
	 * Inserts the specified data
	 * 
	 * @param keyInt
	 *            which is a key of the hash table
	 * @param value
	 *            which is value of corresponding key of type long and is stored in the hash table
	 */
	public synchronized void putIntLong(int keyInt, long value) {
		Require.requireTrue((keyType == TYPE_INT) && (valueType == TYPE_LONG));
		int index = findIntKey(keyInt);
		if (!found) {
			index = insertIntKey(keyInt);
		}
		((int[]) keyArray)[index] = keyInt;
		((long[]) valueArray)[index] = value;
	}

	/**
	 * Inserts the specified data
	 * 
	 * @param keyInt
	 *            which is a key of the hash table
	 * @param value
	 *            is a value corresponding to the key of type Object and is stored in the hash table
	 */
	public synchronized void putIntObject(int keyInt, Object value) {
		Require.requireTrue((keyType == TYPE_INT) && (valueType == TYPE_OBJECT));
		int index = findIntKey(keyInt);
		if (!found) {
			index = insertIntKey(keyInt);
		}
		((int[]) keyArray)[index] = keyInt;
		((Object[]) valueArray)[index] = value;
	}

	/**
	 * Inserts the specified data
	 * 
	 * @param keyLong
	 *            which is a key of the hash table
	 * @param value
	 *            which is value of corresponding key of type int and is stored in the hash table
	 */
	public synchronized void putLongInt(long keyLong, int value) {
		Require.requireTrue((keyType == TYPE_LONG) && (valueType == TYPE_INT));
		int index = findLongKey(keyLong);
		if (!found) {
			index = insertLongKey(keyLong);
		}
		((long[]) keyArray)[index] = keyLong;
		((int[]) valueArray)[index] = value;
	}

	/**
	 * Inserts the specified data
	 * 
	 * @param keyLong
	 *            which is a key of the hash table
	 * @param value
	 *            is a value of type Object corresponding to the key and is stored in the hash table
	 */
	public synchronized void putLongObject(long keyLong, Object value) {
		Require.requireTrue((keyType == TYPE_LONG) && (valueType == TYPE_OBJECT));
		int index = findLongKey(keyLong);
		if (!found) {
			index = insertLongKey(keyLong);
		}
		((long[]) keyArray)[index] = keyLong;
		((Object[]) valueArray)[index] = value;
	}

	/**
	 * Removes the specified key
	 */
	public synchronized void removeIntKey(int keyInt) {
		Require.requireTrue(keyType == TYPE_INT);
		findIntKey(keyInt);
		if (found) {
			size--;
			// Marked DELETED rather than EMPTY, so keys probed past this slot stay reachable.
			states[foundIndex] = STATE_DELETED;
		}
	}

	/**
	 * Removes the specified key
	 */
	public synchronized void removeLongKey(long keyLong) {
		Require.requireTrue(keyType == TYPE_LONG);
		findLongKey(keyLong);
		if (found) {
			size--;
			states[foundIndex] = STATE_DELETED;
		}
	}

	public int size() {
		return size;
	}

	/**
	 * Reports the result of the most recent lookup on this map.
	 */
	public boolean isFound() {
		return found;
	}
}
