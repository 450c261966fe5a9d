/*
 * Splits one incoming byte stream into numbered substreams. The constructor starts a daemon
 * ReaderThread that reads frames: a marker byte, where 9 means a gzip block of given length holds
 * the rest, then a short stream number, an int byte count and that many bytes. Each payload is
 * copied into a pooled buffer and added to the FastBoutBuffer for its number. getInputStream
 * returns the same buffer, creating it if needed, so consumers may ask before or after data
 * arrives. lock guards the maps. When input ends or fails, closeAll closes every buffer so readers
 * drain and then see -1 or the error. A full buffer makes the reader thread wait, which pauses
 * reading for every stream.
 */
package utils.multiplex;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import utils.progtools.IdentiThread;
import utils.stream.OpenBoutPool;
import utils.stream.OpenByteArrayOutputStream;
import utils.stream.StreamUtils;
import utils.sync.UnqueuedMutex;

public class FastMxInputStream implements MultiplexingInput
{
	/** instream from which inputstreams are derived */
	InputStream instream;


	/**
	 * Guards the instreams and locks maps, which both the reader thread and callers change.
	 */
	Object lock = new Object();
	Object notifier = new Object();

	/** integers to inputstreams */
	HashMap<Integer, FastBoutBuffer> instreams = new HashMap<Integer, FastBoutBuffer>();

	/** integers to locks */
	HashMap locks = new HashMap();

	/** whether this is closed */
	boolean closed = false;

	/** the exception that closed this stream, if any */
	IOException ioexception;

	/**
	 * Wraps the stored cause under a new message, so each throw gets a fresh exception.
	 */
	private void checkIoException(final String err) throws IOException
	{
		if (ioexception != null) {
			IOException tmp = new IOException(err);
			tmp.initCause(ioexception);
			throw tmp;
		}
	}

	/** creates an instance of this */
	public FastMxInputStream(final InputStream in)
	{
		// Buffered because each frame begins with single-byte and small header reads.
		instream = new BufferedInputStream(in);
		ReaderThread rthread = new ReaderThread();
		rthread.setDaemon(true);
		rthread.start();
	}

	/** creates an instance of this */
	public FastMxInputStream(final InputStream in, String readername)
	{
		instream = new BufferedInputStream(in);
		ReaderThread rthread = new ReaderThread(readername);
		rthread.setDaemon(true);
		rthread.start();
	}

	/** creates an instance of this */
	public FastMxInputStream(final InputStream in, String readername, ThreadGroup tg)
	{
		instream = new BufferedInputStream(in);
		ReaderThread rthread = new ReaderThread(tg, readername);
		rthread.setDaemon(true);
		rthread.start();
	}

	/** gets the lock for this stream number, creating it if needed */
	public UnqueuedMutex getLock(final short n)
	{
		// Mutexes live apart from the buffers, and the same number always yields the same mutex.
		Integer N = new Integer(n);
		synchronized (lock) {
			UnqueuedMutex nlock = (UnqueuedMutex)locks.get(N);
			if (nlock == null) {
				nlock = new UnqueuedMutex();
				locks.put(N, nlock);
			}
			return nlock;
		}
	}

	public void closeAll()
	{
		// Set before taking the lock, so the reader loop stops after its current frame.
		closed = true;
		synchronized (lock) {
			Collection tmp = instreams.values();
			for( Iterator it=tmp.iterator(); it.hasNext(); ) ((FastBoutBuffer)it.next()).setClosed();
		}
	}

	public void closeAll(final IOException e)
	{
		closed = true;
		ioexception = e;
		synchronized (lock) {
			Collection tmp = instreams.values();
			for( Iterator it=tmp.iterator(); it.hasNext(); ) ((FastBoutBuffer)it.next()).setClosed(e);
		}
	}

	/** gets a buffered, BCUtil-decoded inputstream for this stream number */
	public InputStream getBcuBufInputStream(final short n, final String name, final BCUtil bcu)
	{ return new BufferedInputStream(new BCUtilInputStream(getBufInputStream(n, name), bcu.clone())); }

	/** gets a buffered inputstream for this stream number */
	public InputStream getBufInputStream(final short n, final String name)
	{ return new BufferedInputStream(getInputStream(n, name)); }

	/** gets the buffer for this stream number, creating it if needed */
	public InputStream getInputStream(final short n, final String name)
	{
		Integer N = new Integer(n);
		synchronized (lock) {
			FastBoutBuffer in = instreams.get(N);
			if (in == null) {
				in = new FastBoutBuffer(200000, pool);
				instreams.put(N, in);
			}
			// The name is replaced on every call for this number.
			in.setName(name);
			// A buffer handed out after close is closed at once, so its reads end instead of
			// waiting forever.
			if (closed) {
				if (ioexception != null) in.setClosed(ioexception);
				else in.setClosed();
			}
			return in;
		}
	}

	/** pools of open bout byte array output streams */
	OpenBoutPool pool = new OpenBoutPool(1000, 10240);

	/** reads stuff off of instream to the per-stream buffers */
	class ReaderThread extends IdentiThread
	{
		ThreadGroup tg = null;

		public ReaderThread()
		{ super(); }

		public ReaderThread(final String name)
		{ super(name); }

		public ReaderThread(final ThreadGroup tg, final String name)
		{
			super(tg,name);
			this.tg = tg;
		}

		public void run()
		{
			try {
				byte[] buf = new byte[200000];
				int n, nstream, nbytes;
				while (!closed) {
					boolean compressed = (instream.read() == 9);
					// Shadows the field so a compressed frame can swap in a decompressing stream
					// for that frame only.
					InputStream instream = FastMxInputStream.this.instream;
					OpenByteArrayOutputStream zipper = null;
					if (compressed) {
						zipper = pool.get();
						// Reads the gzip length, pulls exactly that many bytes, and parses the
						// header and payload from the unpacked copy.
						nbytes = StreamUtils.readInt(instream);
						zipper.pullBytes(instream, buf, nbytes);
						instream = new GZIPInputStream(new ByteArrayInputStream(zipper.getByteArray(), 0, zipper.size()));
					}
					nstream = StreamUtils.readShort(instream);
					nbytes = StreamUtils.readInt(instream);
					// Frames with a count of zero or less carry no data and add nothing.
					if (nbytes > 0) {
						OpenByteArrayOutputStream obout = pool.get();
						// Loops because a read may return fewer bytes than asked; hitting end of
						// stream before nbytes ends the thread with EOFException.
						while (obout.size() < nbytes) {
							n = instream.read(buf, 0, Math.min(buf.length, nbytes-obout.size()));
							if (n < 0) throw new EOFException();
							if (n > 0) obout.write(buf, 0, n);
						}
						if (zipper != null) pool.done(zipper);
						Integer Nstream = new Integer(nstream);
						synchronized (lock) {
							FastBoutBuffer in = instreams.get(Nstream);
							if (in == null) {
								in = new FastBoutBuffer(200000, pool);
								instreams.put(Nstream, in);
							}
							// The chunk now belongs to the buffer, which returns it to the pool
							// once read.
							in.add(obout);
						}
					}
				}
			}
			catch (EOFException e) {
				// End of input closes without an error, so readers just see -1; other I/O errors
				// are stored and rethrown to readers.
				closeAll();
				if (tg != null) tg.uncaughtException(this, e);
			}
			catch (IOException e) {
				closeAll(e);
				if (tg != null) tg.uncaughtException(this, e);
			}
			catch (Throwable t) {
				t.printStackTrace();
				// Any other failure becomes an IOException so waiting readers still wake and see
				// an error.
				closeAll(new IOException("unknown error "+t));
				if (tg != null) tg.uncaughtException(this, t);
			}
		}
	}
}
