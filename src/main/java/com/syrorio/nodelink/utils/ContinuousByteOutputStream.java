/*
 * A blocking in-memory byte pipe between writers and readers. Writers append to curData and wait
 * while adding would exceed max_buf, unless the buffer is empty or max_buf is negative. Readers
 * block until data exists and then take all of it; limited fetches move the whole buffer into
 * preCleared and hand it out in slices over later calls. All buffer state is guarded by LOCK, and
 * setClosed stores an error that every waiting reader or writer rethrows.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ContinuousByteOutputStream extends OutputStream {

	private static final boolean SPLIT_WRITES_OVER_MAXBUF = false;

	/**
	 * A negative limit such as INFINITE_BUF disables the writer wait, so writes never block.
	 */
	public static final int INFINITE_BUF = -1; 
	public static final int DEFAULT_BUF = 400*1000;

	Object LOCK = new Object();
	ByteArrayOutputStream curData = new ByteArrayOutputStream();
	/**
	 * Remainder of a buffer already drained from curData by a limited fetch; it is served before
	 * any newer data.
	 */
	byte[] preCleared = null;
	/**
	 * These flags let each side call notifyAll only when the other side is actually waiting.
	 */
	boolean waitingForData = false;
	boolean waitingForSpace = false;
	IOException fatalerror = null;
	

	int max_buf = DEFAULT_BUF;

	public String toString() {
		return curData.size() + " / " + preCleared;
	}
	public ContinuousByteOutputStream() { }

	public ContinuousByteOutputStream(int max_buffer) {
		this.max_buf = max_buffer;
	}

	class TrackThread extends Thread {
		public void run() {
			while(true) {
				try { Thread.sleep (500); } catch (Exception e) { }
				System.out.println("[CBOS] " + curData.size());
			}
		}
	}

	public int size() { return curData.size(); }

	/**
	 * Same slicing as fetchBytes(int), but the slice is written into debos while LOCK is held
	 * instead of being returned as a copy.
	 */
	public void fetchBytes(DEBOS debos, int max) throws IOException, InterruptedException {

		synchronized(LOCK) {
			if (preCleared == null) {
				// Uses fetchBytes(false) so listeners are charged for the slice actually handed
				// out, not for the whole drained buffer.
				preCleared = fetchBytes(false);
			}

			if (max >= preCleared.length) {
				byte[] tmp = preCleared;
				preCleared = null;
				notifyListeners(tmp.length);
				debos.write(tmp);
			} else {
				// With 10 bytes in preCleared and max 4, bytes 0 to 3 are written and the 6 bytes
				// from index 4 are kept.
				byte[] ncache = new byte[preCleared.length - max];
				debos.write(preCleared, 0, max);
				System.arraycopy(preCleared, max, ncache, 0, preCleared.length - max);
				preCleared = ncache;
				notifyListeners(max);
			}
		}
	}
	
	public byte[] fetchBytes(int max) throws IOException, InterruptedException {
		synchronized(LOCK) {
			if (preCleared == null) {
				preCleared = fetchBytes(false);
			}
			
			if (max >= preCleared.length) {
				byte[] tmp = preCleared;
				preCleared = null;
				notifyListeners(tmp.length);
				return tmp;
			} else {
				byte[] tmp = new byte[max];
				byte[] ncache = new byte[preCleared.length - max];
				System.arraycopy(preCleared, 0, tmp, 0, max);
				System.arraycopy(preCleared, max, ncache, 0, preCleared.length - max);
				preCleared = ncache;
				notifyListeners(tmp.length);
				return tmp;
			}
		}
	}

	public byte[] fetchBytes() throws IOException, InterruptedException {
		return fetchBytes(true);
	}

	/**
	 * Waits while curData is empty, checking for a stored error before and after each wait, then
	 * drains and resets the buffer and wakes blocked writers because space is now free.
	 */
	private byte[] fetchBytes(boolean count) throws IOException, InterruptedException {
		byte[] tmp;
		synchronized(LOCK) {
			InfiniteLoop il = new InfiniteLoop();
			while(curData.size() == 0) {
				il.LOOP();
				throwIoException();

				waitingForData = true;
				LOCK.wait();
				waitingForData = false;
				
				throwIoException();
			}
			if (InfiniteLoop.BROKEN) System.out.println("CBOS - data is ready");

			tmp = curData.toByteArray();
			curData.reset();
			if (waitingForSpace) LOCK.notifyAll();
			if (count) notifyListeners(tmp.length);
		}

		return tmp;
	}

	/**
	 * notifyAfter counts down the bytes still to be fetched, and a waitUntilCleared caller is
	 * woken once it reaches 0 or below; at 0, nothing is tracked.
	 */
	private void notifyListeners(int read) {
		if (notifyAfter > 0) {
			notifyAfter -= read;
			if (notifyAfter <= 0) {
				synchronized (notifyMe) {
					notifyMe.notifyAll();
				}
			}
		}
	}

	/**
	 * fatalerror is set before LOCK is taken, then all waiters are woken so they see it and throw.
	 */
	public void setClosed(IOException err) {
		fatalerror = err;
		synchronized(LOCK) {
			LOCK.notifyAll();
		}
	}

	private void throwIoException() throws IOException {
		if (fatalerror != null) {
			// A new exception is built on each throw with the stored one as cause, so the trace
			// shows the caller that failed.
			IOException e = new IOException (fatalerror.getMessage());
			e.initCause(fatalerror);
			throw e;
		}
	}

	public void close() {
		setClosed(new IOException("stream closed"));
	}
	public void flush() {
	}
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	long next = System.currentTimeMillis() + 20000;
	private void trace(int len) {
		new Exception("NL Write Trace " + len).printStackTrace();
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (len == 0) return;

		synchronized(LOCK) {
			throwIoException();

			InfiniteLoop il = new InfiniteLoop();
			// With max_buf 400000 and 399000 bytes buffered, a 2000-byte write waits; the same
			// write into an empty buffer goes through even if it exceeds max_buf.
			while(len + size() > max_buf && 
					size() != 0 && max_buf >= 0) {
				il.LOOP();

				waitingForSpace = true;
				// Interrupts are swallowed and the loop re-checks its condition.
				try { LOCK.wait(); } catch (InterruptedException e) { }
				waitingForSpace = false;
				throwIoException();
			}
			curData.write(b, off, len);
			if (waitingForData) LOCK.notifyAll();
		}
	}
	public void write(int b) throws IOException {
		synchronized(LOCK) {
			throwIoException();
			
			InfiniteLoop il = new InfiniteLoop();
			while(1 + size() > max_buf && 
					size() != 0 && max_buf >= 0) {
				il.LOOP();

				waitingForSpace = true;
				try { LOCK.wait(); } catch (InterruptedException e) { }
				waitingForSpace = false;
				throwIoException();
			}
			curData.write(b);
			if (waitingForData) LOCK.notifyAll();
		}
	}

	long notifyAfter = 0L;
	Object notifyMe = new Object();
	/**
	 * When preCleared exists, only its length is counted, so bytes still in curData are not waited
	 * for; nothing is waited for if the count is 0, and timeout is in ms.
	 */
	public void waitUntilCleared(int timeout) throws InterruptedException {
		// wait for all the data to go out
		
		synchronized (LOCK) {
			int bufferedData = curData.size();
			if (preCleared != null) {
				bufferedData = preCleared.length;
			}
			notifyAfter = bufferedData;
		}
		
		synchronized (notifyMe) {
			if (notifyAfter > 0L) {
				notifyMe.wait(timeout);
			}
		}
	}

	EventThreadChecker check = new EventThreadChecker();
}
