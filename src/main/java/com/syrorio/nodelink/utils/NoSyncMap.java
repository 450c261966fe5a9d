package com.syrorio.nodelink.utils;

/**
 * A fixed number of numbered slots. addToFreeIndex stores an object in the lowest free slot from
 * 1 and returns its number; get and delete take that number. Reads take no lock.
 */
public class NoSyncMap {

	Object[] slots;

	public NoSyncMap(int size) {
		slots = new Object[size];
	}

	public Object get(int index) {
		if (index < 0 || index >= slots.length) {
			return null;
		}
		return slots[index];
	}

	public void delete(int index) {
		if (index >= 0 && index < slots.length) {
			slots[index] = null;
		}
	}

	public synchronized int addToFreeIndex(Object o) {
		for (int i = 1; i < slots.length; i++) {
			if (slots[i] == null) {
				slots[i] = o;
				return i;
			}
		}
		throw new IllegalStateException("No free slot in " + slots.length);
	}
}
