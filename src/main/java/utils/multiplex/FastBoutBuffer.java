/*
 * Turns a series of byte chunks pushed by another thread into one readable stream. A producer
 * calls add to queue filled chunks, waiting while the unread total would go over max_buffer. A
 * reader pulls chunks one at a time through get and copies out of the current chunk. buffer_LOCK
 * guards all shared counters and carries the wait/notify signals between the two sides. A used
 * chunk goes back to the pool when the next one is taken. Once closed and drained, read returns -1
 * or throws the stored exception.
 */
package utils.multiplex;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import utils.stream.OpenBoutPool;
import utils.stream.OpenByteArrayOutputStream;

/** buffers partial output streams */

public class FastBoutBuffer extends InputStream
{
	public static final int INFINITE_BUFFER = -1;
	public static final int DEFAULT_BUFFER = 400000;

	Object buffer_LOCK = new Object();
	LinkedList<OpenByteArrayOutputStream> bufs = new LinkedList<OpenByteArrayOutputStream>();
	/**
	 * Counts bytes only in chunks still queued in bufs; unread bytes of the current chunk are
	 * datalen - ptr.
	 */
	int len = 0;
	OpenBoutPool datapool;
	OpenByteArrayOutputStream datasource;
	byte[] databuffer = new byte[0];
	int datalen = 0;
	int ptr = 0;
	boolean closed = false;
	IOException ioexception = null;
	boolean waiting_for_data = false;
	boolean waiting_for_space = false;
	/**
	 * A negative value such as INFINITE_BUFFER turns off the wait in add.
	 */
	int max_buffer = DEFAULT_BUFFER;
	String name;

	public FastBoutBuffer(final int max_buffer, final OpenBoutPool pool)
	{
		this.max_buffer = max_buffer;
		datapool = pool;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int length()
	{
		synchronized (buffer_LOCK) {
			return len + (datalen - ptr);
		}
	}

	private void waitForData()
	{
		// The caller must hold buffer_LOCK; interrupts are swallowed, so the loop keeps waiting
		// until data arrives or the buffer is closed.
		while ((len <= 0) && (!closed)) {
			try {
				waiting_for_data = true;
				buffer_LOCK.wait();
				waiting_for_data = false;
			}
			catch (InterruptedException e) {
			}
		}
	}

	public void setClosed()
	{
		closed = true;
		synchronized (buffer_LOCK) {
			if (waiting_for_data) buffer_LOCK.notifyAll();
		}
	}

	public void setClosed(IOException t)
	{
		closed = true;
		ioexception = t;
		synchronized (buffer_LOCK) {
			if (waiting_for_data) buffer_LOCK.notifyAll();
		}
	}

	private void throwIoException() throws IOException
	{
		if (ioexception != null) {
			IOException e = new IOException(ioexception.getMessage());
			e.initCause(ioexception);
			throw e;
		}
	}

	public int read() throws IOException
	{
		byte[] dat = new byte[1];
		int count;
		while ((count = read(dat)) == 0) ;
		if (count < 0) return -1;
		return 0xFF & dat[0];
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int length) throws IOException
	{
		synchronized (buffer_LOCK) {
			if (closed && (len == 0) && (ptr >= datalen)) {
					throwIoException();
					return -1;
			}
			get();
			// Checked again because get may have woken only from closing, with nothing left to
			// read.
			if (closed && (len == 0) && (ptr >= datalen)) {
					throwIoException();
					return -1;
			}
			// A read never spans chunks, so it may return fewer bytes than asked: with a 10-byte
			// chunk and ptr at 4, asking for 100 copies 6.
			int tmplen = datalen-ptr;
			if( tmplen<=length ) {
				System.arraycopy(databuffer, ptr, b, off, tmplen);
				ptr += tmplen;
				return tmplen;
			}
			else {
				System.arraycopy(databuffer, ptr, b, off, length);
				ptr += length;
				return length;
			}
		}
	}

	private void get()
	{
		if (ptr >= datalen) {
			waitForData();
			// After waiting, a chunk is taken only if one is queued; a closed, empty buffer keeps
			// the exhausted chunk.
			if( !closed || (len>0) ) {
				if (datasource != null) datapool.done(datasource);
				datasource = bufs.removeFirst();
				databuffer = datasource.getByteArray();
				datalen = datasource.size();
				// The chunk leaves the queue, so its size moves from len to datalen - ptr.
				len -= datalen;
				ptr = 0;
			}
			if (waiting_for_space) buffer_LOCK.notifyAll(); //precond buffer_LOCK.wait() after len-=datalen
		}
	}

	public void add(final OpenByteArrayOutputStream source)
	{
		if( source.size()>0 ) {
		synchronized (buffer_LOCK) {
			// Waits only while other chunks are queued, so an oversized chunk is still accepted
			// into an empty queue; with max 200000 and 150000 unread, a 100000-byte add waits
			// until the reader drains enough.
			while(((source.size() + len + (datalen - ptr)) > max_buffer) && (len > 0) && (max_buffer >= 0)) {

				waiting_for_space = true;

				try {
					buffer_LOCK.wait(); //len-=datalen happens before wait
				}
				catch (InterruptedException e) {
				}

				waiting_for_space = false;
			}

			bufs.addLast(source);
			len += source.size();
				if( waiting_for_data )
					buffer_LOCK.notify(); //precond len+=source.size()
		}
		}
	}
}
