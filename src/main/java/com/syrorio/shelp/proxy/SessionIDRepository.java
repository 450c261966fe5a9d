package com.syrorio.shelp.proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The persistent-login session tokens registered for each technician key. A user may hold several
 * tokens, one per remembered login.
 */
public class SessionIDRepository {

	private final HashMap<String, ArrayList<byte[]>> tokens = new HashMap<String, ArrayList<byte[]>>();

	public synchronized void add(String key, byte[] token) {
		ArrayList<byte[]> list = tokens.get(key);
		if (list == null) {
			list = new ArrayList<byte[]>();
			tokens.put(key, list);
		}
		if (indexOf(list, token) == -1) {
			list.add(token.clone());
		}
	}

	public synchronized void remove(String key, byte[] token) {
		ArrayList<byte[]> list = tokens.get(key);
		if (list != null) {
			int i = indexOf(list, token);
			if (i != -1) {
				list.remove(i);
			}
			if (list.isEmpty()) {
				tokens.remove(key);
			}
		}
	}

	public synchronized boolean exists(String key, byte[] token) {
		ArrayList<byte[]> list = tokens.get(key);
		return list != null && indexOf(list, token) != -1;
	}

	private static int indexOf(ArrayList<byte[]> list, byte[] token) {
		for (int i = 0; i < list.size(); i++) {
			if (Arrays.equals(list.get(i), token)) {
				return i;
			}
		}
		return -1;
	}
}
