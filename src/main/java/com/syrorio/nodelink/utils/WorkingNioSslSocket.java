/*
 * Server-side TLS over a plain socket that has a SocketChannel, with an SSLEngine doing the
 * encryption. Reads go through NioSslInputStream: raw bytes from the channel collect in
 * interimUnwrap, are unwrapped into inBuffer and are then served to callers as a plaintext chunk.
 * Writes go through NioSslOutputStream: plaintext is copied into interimWrap, wrapped into
 * outBuffer and written to the channel. Both streams share the one engine, and runDelegatedTasks
 * drives the handshake from whichever stream is active, doing a courtesy wrap or unwrap on the
 * other stream when the engine asks for one. close hands the TLS shutdown and the socket close to
 * a small thread pool.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.NodeLink;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLSession;

import utils.progtools.OnDemandThreadPool;
import utils.progtools.SocketCloseTimeoutMap;
import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;
import utils.stream.OpenByteArrayOutputStream;
import utils.stream.SocketLeaks;
import utils.stream.StreamUtils;
import utils.switches.Switches;

@SuppressWarnings("resource")
public class WorkingNioSslSocket extends VerboseSocket {
	/**
	 * Instance flags that switch on console tracing; suppressCloseErrors is set by close so unwrap
	 * failures during teardown are not printed by readChunk.
	 */
	boolean DEBUG = false;
	boolean DEBUG_CLOSE_TRACE = false;
	boolean DEBUG_DELEGATE_TASKS = false;
	boolean suppressCloseErrors = false;

	/**
	 * The outgoing buffer size can be overridden by the file configuration/sslBufferSize.
	 */
	static int sslOutBufferSize = 15 * 1024;
	/**
	 * Sizes both the raw receive buffer and the decrypted buffer; unlike the outgoing size, no
	 * file overrides it.
	 */
	static int sslInBufferSize = 100 * 1000;
	static {
		// The path is relative to the working directory; the file's trimmed content is parsed as
		// an int, and on an IOException the trace is printed and the 15 KiB default stays.
		File file = new File("configuration" + File.separator + "sslBufferSize");
		if (file.exists())
			try {
				FileInputStream fin = new FileInputStream(file);
				try {
					sslOutBufferSize = Integer.parseInt(StreamUtils.readAllAsStringUTF8(fin).trim());
				} finally {
					fin.close();
				}
			} catch (IOException x) {
				x.printStackTrace();
			}

	}

	/**
	 * One engine per socket, used in server mode by both streams.
	 */
	SSLEngine engine;

	ByteBuffer inBuffer;
	ByteBuffer outBuffer;
	ByteBuffer interimUnwrap; // input buffer for unwrapping, that might get compacted
	ByteBuffer interimWrap; // input for wrapping
	/**
	 * Set only by close when its switch is on; both streams check it before touching the engine
	 * and throw "Stream closed".
	 */
	private boolean amClosed = false;

	/**
	 * Static, so the enabled protocol and cipher lists are printed once for all sockets in the
	 * JVM.
	 */
	private static boolean firstCiphers = true;
	/**
	 * Shared by every TimeoutByteChannel; an entry calls objectTimedOut on the channel when a read
	 * outlasts the socket's SO timeout.
	 */
	private static TimeoutMap<TimeoutByteChannel, TimeoutByteChannel> timeouts = new TimeoutMap<TimeoutByteChannel, TimeoutByteChannel>(1000);
	static SocketCloseTimeoutMap socketCloseTimeoutMap = new SocketCloseTimeoutMap();

	/**
	 * Bytes already taken from the socket are placed in interimUnwrap so the first unwrap treats
	 * them as the start of the TLS stream; more than sslInBufferSize of them makes the put throw
	 * BufferOverflowException.
	 */
	public WorkingNioSslSocket(Socket s, byte[] initialData) throws IOException, NoSuchAlgorithmException, Exception {
		super(s);

		engine = SslToTcp.getSSLContext().createSSLEngine();
		engine.setUseClientMode(false);
		engine.setNeedClientAuth(false);
		engine.setWantClientAuth(false);

		// Both lists are narrowed to what this engine supports before being enabled.
		String[] enabledCiphers = SSLCipherSuiteHelper.getGoodAvailableCiphers(SslToTcp.getPossibleAcceptedCiphers(), engine);
		String[] enabledProtocols = SSLCipherSuiteHelper.getGoodAvailableProtocols(SslToTcp.getPossibleAcceptedProtocols(), engine);
		if (firstCiphers) {
			firstCiphers = false;
			System.out.println("[NioSsl] " + enabledProtocols.length + " Protocols enabled:");
			for (String protocol : enabledProtocols)
				System.out.println("[NioSsl] -- " + protocol);

			System.out.println("[NioSsl] " + enabledCiphers.length + " Ciphers enabled:");
			for (String cipher : enabledCiphers)
				System.out.println("[NioSsl] -- " + cipher);
		}
		engine.setEnabledCipherSuites(enabledCiphers);
		engine.setEnabledProtocols(enabledProtocols);

		// Only marks the handshake as started; no bytes move until a stream reads or writes and
		// runDelegatedTasks sees NEED_WRAP or NEED_UNWRAP.
		engine.beginHandshake();

		SSLSession session = engine.getSession();
		int appBufferMax = session.getApplicationBufferSize();
		session.getPacketBufferSize();

		if (DEBUG)
			System.out.println("[NioSsl] App buffer max is " + appBufferMax + ", ssl out buffer size is " + sslOutBufferSize + ", in is " + sslInBufferSize);

		interimUnwrap = ByteBuffer.allocate(sslInBufferSize);
		interimWrap = ByteBuffer.allocate(sslOutBufferSize);
		inBuffer = ByteBuffer.allocate(sslInBufferSize);
		// outBuffer is twice the size of interimWrap, so the encrypted form of a full interimWrap
		// plus record framing has room; with the default that is 30 KiB.
		outBuffer = ByteBuffer.allocate(sslOutBufferSize * 2);
		inBuffer.clear();
		outBuffer.clear();
		interimUnwrap.clear();
		// The put leaves position after the data, the fill state readChunk expects, since it flips
		// the buffer before each unwrap.
		interimUnwrap.put(initialData, 0, initialData.length);
	}

	/**
	 * Returns the socket unchanged if it is already wrapped; otherwise the new socket takes the
	 * old one's place in SocketLeaks.
	 */
	public static Socket fixNIO(Socket sock, byte[] initialData) throws IOException, NoSuchAlgorithmException, Exception {
		if (sock instanceof WorkingNioSslSocket)
			return (sock);
		WorkingNioSslSocket newsock = new WorkingNioSslSocket(sock, initialData);
		SocketLeaks.replace(sock, newsock);
		return (newsock);
	}

	/**
	 * Overrides the base class hook with an empty body.
	 */
	@Override
	protected void toot() {
	}

	/**
	 * Adds a read timeout to a channel read, which a blocking channel read does not apply by
	 * itself. A read with a positive SO timeout registers in the shared map; if the map fires,
	 * objectTimedOut marks timedOut and interrupts the reading thread, and the read's finally
	 * turns that into a SocketTimeoutException.
	 */
	private class TimeoutByteChannel implements ByteChannel, TimeoutMapListener<TimeoutByteChannel, TimeoutByteChannel> {
		ByteChannel channel;

		public TimeoutByteChannel(ByteChannel channel) {
			this.channel = channel;
		}

		@Override
		public int write(ByteBuffer src) throws IOException {
			return (channel.write(src));
		}

		/**
		 * Remembers the last timeout seen, so switching to zero removes the map entry once instead
		 * of on every read.
		 */
		long lastTimeoutValue = 0;
		Thread readThread = null;
		boolean timedOut = false;

		@Override
		public int read(ByteBuffer dst) throws IOException {
			long timeout = getSoTimeout();

			long T = System.currentTimeMillis();
			// Re-registers with the timeout map on every read with a positive timeout, so the
			// deadline counts from the start of this read.
			if (timeout > 0 || lastTimeoutValue != timeout) {
				lastTimeoutValue = timeout;

				if (timeout > 0)
					timeouts.put(this, this, getSoTimeout(), this);
				else
					timeouts.remove(this);
			}

			// The reading thread is published before blocking so objectTimedOut knows whom to
			// interrupt, and cleared in finally so a late fire does not interrupt later work on
			// that thread.
			if (timeout > 0) {
				readThread = Thread.currentThread();
			} else {
				readThread = null;
			}

			long lastRead = T;
			try {
				return (channel.read(dst));
			} finally {
				readThread = null;
				// timedOut is set from the map's thread; throwing from finally replaces any
				// exception the interrupted read raised with the SocketTimeoutException.
				if (timedOut) {
					timedOut = false;
					// The switch decides whether a timeout also closes the channel and the whole
					// socket, or only reports the timeout.
					if (Switches.SH_terminateSocketsOnReadTimeout) {
						channel.close();
						WorkingNioSslSocket.this.close();
					}
					SocketTimeoutException timeoutException = new SocketTimeoutException("Timed out while reading from socket " + s + " (" + (System.currentTimeMillis() - T) + " > "
							+ s.getSoTimeout() + ")");
					if (DEBUG)
						timeoutException.printStackTrace();
					throw timeoutException;
				}
			}
		}

		@Override
		public boolean isOpen() {
			return (channel.isOpen());
		}

		@Override
		public void close() throws IOException {
			channel.close();
		}

		@Override
		public void objectTimedOut(TimeoutByteChannel key, TimeoutByteChannel val) {
			// Copies readThread into a local so a concurrent clear by the reader cannot leave a
			// null between the check and the interrupt.
			Thread target = readThread;
			if (target != null) {
				timedOut = true;
				target.interrupt();
			}
		}

	}

	/**
	 * With the switch on, reads get the timeout wrapper; otherwise a plain delegate forwards the
	 * four ByteChannel methods unchanged.
	 */
	private ByteChannel wrapChannel(final ByteChannel channel) {
		if (Switches.SH_artificiallyTimeoutBlockingNioSocketReads)
			return (new TimeoutByteChannel(channel));
		ByteChannel ret = new ByteChannel() {

			@Override
			public int write(ByteBuffer src) throws IOException {
				return (channel.write(src));
			}

			@Override
			public int read(ByteBuffer dst) throws IOException {
				return (channel.read(dst));
			}

			@Override
			public boolean isOpen() {
				return (channel.isOpen());
			}

			@Override
			public void close() throws IOException {
				channel.close();
			}

		};
		return ret;
	}

	ByteChannel internalReads;

	/**
	 * Created on first use and cached for the socket's lifetime.
	 */
	private ByteChannel getInternalReadChannel() {
		if (internalReads == null)
			internalReads = wrapChannel(getChannel());
		return (internalReads);
	}

	/**
	 * These locks guard only the lazy creation of the single input and output stream objects.
	 */
	private final Object in_LOCK = new Object();
	private final Object out_LOCK = new Object();

	private NioSslInputStream fixedin;
	private NioSslOutputStream fixedout;

	/**
	 * close submits ShutdownThread here; runAsync returning false means the task was not accepted.
	 */
	static OnDemandThreadPool pool = new OnDemandThreadPool("NioSslShutdown", 50, 5000, 5);
	/**
	 * Used only by readChunk's timed read branch, whose entry interrupts the thread stored in
	 * current.
	 */
	private static TimeoutMap<NioSslInputStream, NioSslInputStream> ssltimeouts = new TimeoutMap<NioSslInputStream, NioSslInputStream>(1000);

	/**
	 * Returns the same stream on every call; getChannel is null for a socket not created from a
	 * SocketChannel, which is rejected.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		SocketChannel channel = getChannel();
		if (channel != null)
			synchronized (in_LOCK) {
				if (fixedin == null) {
					fixedin = new NioSslInputStream();
				}
				return (fixedin);
			}
		throw new IOException("WorkingNioSslSocket does not support sockets without channels");
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		SocketChannel channel = getChannel();
		if (channel != null)
			synchronized (out_LOCK) {
				if (fixedout == null) {
					// Encrypted bytes leave through the channel via wrapChannel, so the timeout
					// wrapper applies here when switched on.
					fixedout = new NioSslOutputStream(Channels.newOutputStream(wrapChannel(channel)));
				}
				return (fixedout);
			}
		throw new IOException("WorkingNioSslSocket does not support sockets without channels");
	}

	/**
	 * Forces the stream's creation so runDelegatedTasks can do courtesy wraps even if the
	 * application never asked for the output stream.
	 */
	private NioSslOutputStream getNioSslOutputStream() throws IOException {
		getOutputStream();
		return (fixedout);
	}

	private NioSslInputStream getNioSslInputStream() throws IOException {
		getInputStream();
		return (fixedin);
	}

	/**
	 * Shuts the SSL session down on the shutdown pool; if the pool is full,
	 * the streams and socket are closed directly instead.
	 */
	@Override
	public void close() throws IOException {
		if (DEBUG_CLOSE_TRACE)
			new Throwable("CLOSED").printStackTrace();
		// Set before the handoff so read errors caused by the teardown are not printed.
		suppressCloseErrors = true;
		if (!pool.runAsync(new ShutdownThread())) {
			System.out.println("[NioSsl] Unable to process delegate tasks on shutdown (pool full), terminating socket directly instead");
			if (Switches.SH_1778_nioSocketCloseChannelsWithSockClose) {
				try {
					if (fixedin != null)
						fixedin.close();
				} catch (Exception x) {
				}
				try {
					if (fixedout != null)
						fixedout.close();
				} catch (Exception x) {
				}
			}
			try {
				s.close();
			} catch (IOException x) {
			}
		}

		// From here on amClosed makes every stream call fail with "Stream closed" before it
		// reaches the engine.
		if (Switches.SH_2054_nullBuffersOnSslSocketClose) {
			// drop the buffers and the engine so they do not outlive the socket
			try {
				amClosed = true;
				inBuffer = null;
				outBuffer = null;
				interimUnwrap = null;
				interimWrap = null;
				engine = null;
			} catch (Exception x) {
			}
		}

	}

	/**
	 * Runs on a pool thread: marks the engine's outbound side closed, ignoring any Throwable, then
	 * closes the streams if the switch says so and always the socket.
	 */
	class ShutdownThread implements Runnable {
		@Override
		public void run() {
			try {
				engine.closeOutbound();
			} catch (Throwable ignore1) {
			}
			if (Switches.SH_1778_nioSocketCloseChannelsWithSockClose) {
				try {
					if (fixedin != null)
						fixedin.close();
				} catch (Exception x) {
				}
				try {
					if (fixedout != null)
						fixedout.close();
				} catch (Exception x) {
				}
			}
			try {
				s.close();
			} catch (IOException x) {
			}

		}
	}

	/**
	 * mysock is the outer socket, passed to the inactivity map; total counts plaintext bytes
	 * accepted, for the debug output.
	 */
	@SuppressWarnings("unused")
	private class NioSslOutputStream extends OutputStream {

		Socket mysock;

		{
			mysock = WorkingNioSslSocket.this;
		}

		long total = 0;

		public NioSslOutputStream(OutputStream out) {
			this.out = new DataOutputStream(out);

		}

		DataOutputStream out;
		OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();

		/**
		 * Closing the DataOutputStream also closes the stream made by Channels.newOutputStream,
		 * which closes its channel.
		 */
		@Override
		public void close() throws IOException {
			out.flush();
			out.close();
		}

		@Override
		public final void flush() throws IOException {
			// Plaintext left in interimWrap is sent only once the handshake is over; during a
			// handshake it stays buffered for a later write or flush.
			if (!amClosed && interimWrap.position() > 0 && engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING)
				doCourtesyWrap();
			out.flush();
		}

		@Override
		public final void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		@Override
		public final void write(byte[] b, int off, int len) throws IOException {
			if (Switches.SH_XXXX_monitorAllPxSocketsForInactivityAndClose)
				socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, NodeLink.DEFAULT_ERROR_TIMEOUT);

			// writeByteArray may take fewer bytes than asked because interimWrap has limited room,
			// so this loop advances off until all of len is taken; with the default size and an
			// empty buffer, 40000 bytes go in as 15359, 15359 and then the rest.
			while (len > 0) {
				if (DEBUG)
					System.out.println("[NioSslOut] Writing " + off + "->" + len);
				int written = writeByteArray(b, off, len);
				total += written;
				if (DEBUG)
					System.out.println("[NioSslOut] Wrote " + written + " of " + off + "->" + len + " (total=" + total + ")");
				len -= written;
				off += written;
			}

		}

		@Override
		public final void write(int b) throws IOException {
			if (Switches.SH_XXXX_monitorAllPxSocketsForInactivityAndClose)
				socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, NodeLink.DEFAULT_ERROR_TIMEOUT);

			byte[] bb = { (byte) b };
			write(bb);
		}

		private int writeByteArray(byte[] dat, int off, int len) throws IOException {
			if (DEBUG)
				System.out.println("[NioSslIn] Write CHUNK");
			// Fails before the engine is used once the socket or both engine directions are
			// closed.
			if (amClosed || isEngineClosed(engine))
				throw new IOException("Stream closed");
			int max;
			// interimWrap, outBuffer and the socket are shared with the reading thread's courtesy
			// wraps, so they are used under this stream's lock. It is let go while the delegated
			// tasks run, as they may wait for the input stream's lock, whose holder may wait for it.
			synchronized (this) {
				// Room left is capacity minus one minus position: with 15360 capacity and 100
				// bytes waiting, at most 15259 new bytes are taken.
				max = Math.min(len, interimWrap.capacity() - 1 - interimWrap.position());
				interimWrap.put(dat, off, max);
				interimWrap.flip();
				if (DEBUG)
					System.out.println("[NioSslIn] Wrapping " + interimWrap.remaining());
				// The wrap may consume only part of interimWrap, or nothing while handshaking;
				// compact keeps the rest at the front for the next wrap.
				SSLEngineResult result = engine.wrap(interimWrap, outBuffer);
				if (DEBUG)
					System.out.println("[NioSslIn] Wrap consumed " + result.bytesConsumed() + ", produced " + result.bytesProduced());
				interimWrap.compact();
			}

			try {
				// Runs outside the lock; it may do a courtesy wrap, which locks this stream, or a
				// courtesy unwrap on the input stream.
				runDelegatedTasks(engine);
			} catch (IOException x) {
				throw x;
			} catch (Exception x) {
				IOException err = new IOException("SSL delegated tasks failed");
				err.initCause(x);
				throw err;
			}

			synchronized (this) {
				// Sends everything the wrap produced; a courtesy wrap during the delegated tasks
				// has already sent and cleared its own output.
				outBuffer.flip();

				byte[] arr = new byte[outBuffer.remaining()];
				outBuffer.get(arr);
				outBuffer.clear();

				if (DEBUG)
					System.out.println("[NioSslIn] Writing " + arr.length + " encrypted bytes");
				out.write(arr);
				out.flush();
			}

			// max counts as written once copied into interimWrap, even if part of it is still
			// waiting there to be encrypted.
			return (max);
		}

		/**
		 * Called from flush and from runDelegatedTasks on NEED_WRAP; with an empty interimWrap the
		 * wrap still produces handshake records, which are sent at once. Callers ignore the
		 * returned result.
		 */
		private synchronized SSLEngineResult doCourtesyWrap() throws IOException {
			interimWrap.flip();
			if (DEBUG)
				System.out.println("[NioSslIn] Wrapping " + interimWrap.remaining());

			SSLEngineResult result;
			result = engine.wrap(interimWrap, outBuffer);
			if (DEBUG)
				System.out.println("[NioSslIn] Wrap consumed " + result.bytesConsumed() + ", produced " + result.bytesProduced());
			interimWrap.compact();

			if (DEBUG)
				System.out.println("[NioSslOut] Did courtesy wrap, produced " + result.bytesProduced());

			outBuffer.flip();
			byte[] arr = new byte[outBuffer.remaining()];
			outBuffer.get(arr);
			outBuffer.clear();
			if (DEBUG)
				System.out.println("[NioSslIn] Writing " + arr.length + " encrypted bytes");
			out.write(arr);

			out.flush();

			return result;
		}

	}

	/**
	 * chunk holds the current decrypted block, cptr the next unread index and clen its length;
	 * reads serve from it until cptr reaches clen.
	 */
	private class NioSslInputStream extends InputStream implements TimeoutMapListener<NioSslInputStream, NioSslInputStream> {
		Socket mysock;

		{
			mysock = WorkingNioSslSocket.this;
		}

		int cptr = 0;
		int clen = 0;
		byte[] chunk = new byte[] {};

		public NioSslInputStream() {
		}

		@Override
		public void close() throws IOException {
			getChannel().close();
		}

		@SuppressWarnings("unused")
		@Override
		public int read() throws IOException {
			if (Switches.SH_XXXX_monitorAllPxSocketsForInactivityAndClose)
				socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, NodeLink.DEFAULT_ERROR_TIMEOUT);
			// readNextChunk leaves at least one unread byte in chunk or returns -1.
			if (readNextChunk() == -1)
				return (-1);
			return (chunk[cptr++] & 0xFF);
		}

		@Override
		public int read(byte[] b) throws IOException {
			return (read(b, 0, b.length));
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (Switches.SH_2018_monitorAllSslPxSocketsForInactivityAndClose)
				socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, NodeLink.DEFAULT_ERROR_TIMEOUT);
			if (readNextChunk() == -1)
				return (-1);
			int rem_clen = clen - cptr;
			int minlen = Math.min(len, rem_clen);
			System.arraycopy(chunk, cptr, b, off, minlen);
			cptr += minlen;
			return (minlen);
		}

		/**
		 * Collects the plaintext of one readChunk call; it is reset at the start of each call, and
		 * readNextChunk takes chunk and clen from it.
		 */
		OpenByteArrayOutputStream plain = new OpenByteArrayOutputStream();

		/**
		 * Repeats readChunk until a call yields plaintext, because handshake rounds decrypt
		 * nothing; end of data, whether -1 or an EOFException, becomes -1.
		 */
		public synchronized int readNextChunk() throws IOException {
			if (cptr < clen) {
				// we have unserved decrypted bytes, so there's nothing to do
				// we don't need to touch cptr at all if this is the case
				return (0);
			}

			try {
				int n = readChunk(true);
				if (n == -1)
					return (-1);
				do {
					if (plain.size() != 0) {
						chunk = plain.getByteArray();
						cptr = 0;
						clen = plain.size();
						return (plain.size());
					} else
						n = readChunk(true);
				} while (n != -1);
			} catch (EOFException e) {
				return (-1);
			}
			// no more decrypted data can be produced
			return -1;
		}

		@SuppressWarnings("unused")
		synchronized int readChunk(boolean runDelegates) throws IOException {
			if (DEBUG)
				System.out.println("[NioSslIn] Read CHUNK");
			plain.reset();

			SSLEngineResult.Status status = null;
			if (amClosed || isEngineClosed(engine))
				throw new IOException("Stream closed");
			// After the handshake the socket is read before unwrapping; during it, bytes already
			// in interimUnwrap, such as initialData, are tried first.
			boolean doRead = runDelegates && (engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING);
			boolean firstRead = true;
			boolean useTimeouts = false;
			// Checked at the start of each pass when the SO timeout is non-zero: with 5000 ms, a
			// pass beginning more than 5 s after the call throws.
			long timeoutAt = SafeClock.currentTimeMillis() + getSoTimeout();
			do {
				if (getSoTimeout() != 0) {
					if (SafeClock.currentTimeMillis() > timeoutAt) {
						System.out.println("THROWING SOCKET READ TIMEOUT " + getSoTimeout());
						throw new java.net.SocketTimeoutException("Socket read timed out");
					}
				}
				if (amClosed || isEngineClosed(engine))
					throw new IOException("Stream closed");
				if (doRead || useTimeouts) {
					if (useTimeouts) {
						SocketChannel channel = getChannel();
						int origTimeout = getSoTimeout();
						try {
							long timetoread = System.currentTimeMillis();
							int N = 0;
							try {
								current = Thread.currentThread();
								ssltimeouts.put(this, this, 1000, this);
								N = channel.read(interimUnwrap);
							} catch (Exception x) {
								x.printStackTrace();
							} finally {
								ssltimeouts.remove(this);
							}
							timetoread = System.currentTimeMillis() - timetoread;
							if (timetoread > 1200)
								System.out.println("*** WARNING READ of " + N + " TOOK " + timetoread);

							if (N == 0)
								System.out.println("Read: " + N + " " + timetoread + "ms");

							if (N == -1) {
								throw new EOFException("End of data");
							}
							if (DEBUG)
								System.out.println("[NioSslIn] Read " + N + " raw data, have " + interimUnwrap.position() + " total for unwrapping");
						} finally {
							// return to previous value
							setSoTimeout(origTimeout);
						}
					} else {
						SocketChannel channel = getChannel();

						// The first read of a call does not block, so bytes already in
						// interimUnwrap are unwrapped even if nothing new has arrived; blocking
						// mode is then restored so later underflow passes wait for data.
						if (firstRead) {
							channel.configureBlocking(false);
						}
						int N = channel.read(interimUnwrap);
						if (firstRead) {
							if (!channel.isBlocking())
								channel.configureBlocking(true);
							firstRead = false;
						}
						if (N == -1) {
							throw new EOFException("End of data");
						}
						if (DEBUG)
							System.out.println("[NioSslIn] Read " + N + " raw data, have " + interimUnwrap.position() + " total for unwrapping");
					}

				}
				SSLEngineResult result = null;
				try {
					// interimUnwrap stays in fill mode between passes: flip before unwrap, compact
					// after, so a partial record is kept at the front.
					interimUnwrap.flip();
					if (DEBUG)
						System.out.println("[NioSslIn] Unwrapping " + interimUnwrap.remaining());
					result = engine.unwrap(interimUnwrap, inBuffer);
					if (DEBUG)
						System.out.println("[NioSslIn] Unwrap consumed " + result.bytesConsumed() + ", produced " + result.bytesProduced() + ", " + inBuffer.position()
								+ " total bytes decrypted, " + interimUnwrap.position() + " still to go");
					interimUnwrap.compact();
					if (DEBUG)
						System.out.println("[NioSslIn] Still to unwrap: " + interimUnwrap.position());
				} catch (IOException x) {
					if (DEBUG && Switches.SH_suppressNioSslCloseErrors)
						throw x;
					if (!suppressCloseErrors) {
						x.printStackTrace();
					}
					throw x;
				}
				try {
					// Delegated work may send handshake replies by a courtesy wrap or pull more
					// records through a nested readChunk(false).
					if (runDelegates)
						runDelegatedTasks(engine);
				} catch (IOException x) {
					throw x;
				} catch (Exception x) {
					IOException err = new IOException("SSL delegated tasks failed");
					err.initCause(x);
					throw err;
				}
				status = result.getStatus();
				// An overflow is only printed; the loop ends and whatever sits in inBuffer is
				// returned.
				if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					System.out.println("BUFFER OVERFLOW!!!!!!");
				}
				// Underflow means the buffered bytes hold no complete record, so the next pass
				// reads the socket, now in blocking mode.
				if (status == Status.BUFFER_UNDERFLOW) {
					doRead = true;
				}
			} while (status == SSLEngineResult.Status.BUFFER_UNDERFLOW);
			// CLOSED follows the peer's close_notify; -1 makes readNextChunk report end of stream.
			if (status == Status.CLOSED)
				return (-1);
			// Copies the decrypted bytes into plain; the count is zero when the pass carried only
			// handshake data.
			inBuffer.flip();
			byte[] arr = new byte[inBuffer.remaining()];
			inBuffer.get(arr);
			if (DEBUG)
				System.out.println("[NioSslIn] Copying " + arr.length + " into plaintext buffer");
			plain.write(arr);
			inBuffer.clear();
			return arr.length;
		}

		/**
		 * The thread blocked in the timed read, interrupted by objectTimedOut when ssltimeouts
		 * fires.
		 */
		Thread current;

		@Override
		public void objectTimedOut(NioSslInputStream key, NioSslInputStream val) {
			try {
				current.interrupt();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

	}

	/**
	 * The engine counts as closed only when both its outbound and inbound sides are done.
	 */
	private static boolean isEngineClosed(SSLEngine engine) {
		return (engine.isOutboundDone() && engine.isInboundDone());
	}

	/**
	 * Drives the handshake until the engine needs neither a wrap, an unwrap nor a task: NEED_WRAP
	 * sends via a courtesy wrap, NEED_UNWRAP pulls a record via readChunk(false), NEED_TASK runs
	 * every queued task, and the status is checked again after each step.
	 */
	private void runDelegatedTasks(SSLEngine engine) throws IOException {
		Runnable runnable;
		try {
			boolean moreJobs = true;
			while (moreJobs) {
				if (DEBUG)
					System.out.println("[NioSslDelTask] HandshakeStatus is " + engine.getHandshakeStatus());
				if ((engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP)) {
					if (DEBUG)
						System.out.println("[NioSslDelTask] Doing courtesy wrap...");
					getNioSslOutputStream().doCourtesyWrap();
				} else if ((engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP)) {
					if (DEBUG)
						System.out.println("[NioSslDelTask] Doing courtesy unwrap...");
					// readChunk(false) does not call back into this method, so the loop here
					// re-checks the status instead of recursing.
					if (getNioSslInputStream().readChunk(false) == -1)
						// end of data
						throw new IOException("End of data");
				} else if ((engine.getHandshakeStatus() == HandshakeStatus.NEED_TASK)) {
					while ((runnable = engine.getDelegatedTask()) != null) {
						if (DEBUG)
							System.out.println("[NioSslDelTask] Running delegated task...");
						// Tasks run synchronously on the calling thread, so the read or write that
						// triggered them waits for them.
						runnable.run();
					}
				} else {
					moreJobs = false;
				}
			}
		} catch (IOException x) {
			if (DEBUG_DELEGATE_TASKS)
				x.printStackTrace();
			throw x;
		} catch (Exception x) {
			x.printStackTrace();
			IOException err = new IOException("Problem during delegate tasks");
			err.initCause(x);
			throw err;
		}
	}

	/**
	 * Prints the engine's current handshake status to the console.
	 */
	public void dumpEngineStatus() {
		System.out.println("[NioSocket] SSL Engine Status: " + engine.getHandshakeStatus());
	}
}
