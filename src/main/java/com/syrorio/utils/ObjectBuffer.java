package com.syrorio.utils;

import java.io.IOException;
import java.util.LinkedList;

/**
 * A first-in first-out queue of objects that readers can wait on. Once an error is set, waiting
 * readers and every later read of an empty buffer fail with it.
 */
public class ObjectBuffer {
	private final LinkedList<Object> list = new LinkedList<Object>();
	private IOException error;

	public synchronized void add(Object o) {
		list.add(o);
		notifyAll();
	}

	public synchronized boolean contains(Object o) {
		return list.contains(o);
	}

	public synchronized boolean remove(Object o) {
		return list.remove(o);
	}

	/** True if an object is waiting to be read. */
	public synchronized boolean hasNext() {
		return !list.isEmpty();
	}

	public synchronized void setError(IOException e) {
		error = e;
		notifyAll();
	}

	/** Waits for and removes the next object. */
	public synchronized Object next() throws IOException, InterruptedException {
		while (list.isEmpty()) {
			checkError();
			wait();
		}
		return list.removeFirst();
	}

	/** As next(), but returns null if nothing came within timeout ms. */
	public synchronized Object next(long timeout) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (list.isEmpty()) {
			checkError();
			long left = end - System.currentTimeMillis();
			if (left <= 0) return null;
			wait(left);
		}
		return list.removeFirst();
	}

	private void checkError() throws IOException {
		if (error != null) throw new IOException("Buffer closed: " + error.getMessage(), error);
	}
}
