/*
 * Wraps a socket so that a channel-backed socket gets one input and one output stream, built on
 * first use and reused. Switches can make those streams honour SO_TIMEOUT and report activity to a
 * shared close-timeout map. fixNIO wraps a socket once and records the swap with SocketLeaks. With
 * its switch on, reads go through TimeoutByteChannel, which a shared TimeoutMap wakes by
 * interrupting the blocked reader. Another switch wraps each returned stream so that every read or
 * write first touches the close-timeout map. close can shut the cached streams before the wrapped
 * socket.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.NodeLink;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

import utils.progtools.SocketCloseTimeoutMap;
import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;
import utils.stream.SocketLeaks;
import utils.switches.Switches;

public class WorkingNioSocket extends VerboseSocket{
	boolean DEBUG  = false;
	public WorkingNioSocket(Socket s) {
		super(s);
	}
	public static Socket fixNIO(Socket sock) {
		// A socket that is already wrapped is returned as it is, so calling fixNIO twice never
		// nests wrappers.
		if (sock instanceof WorkingNioSocket) return sock;
		WorkingNioSocket newsock = new WorkingNioSocket(sock);
		SocketLeaks.replace(sock,newsock);
		return newsock;
	}
	/**
	 * Left empty so the forwarding inherited from VerboseSocket runs without printing a stack
	 * trace on each call.
	 */
	protected void toot() {
	}
	
	/**
	 * One map holds the timing-out channels of every socket, each keyed by the channel object
	 * itself.
	 */
	private static TimeoutMap<TimeoutByteChannel,TimeoutByteChannel> timeouts = new TimeoutMap<>(1000);
	// interrupts blocked reads that exceed the socket's SO_TIMEOUT
	private class TimeoutByteChannel implements ByteChannel,TimeoutMapListener<TimeoutByteChannel,TimeoutByteChannel> {
		ByteChannel channel;
		public TimeoutByteChannel(ByteChannel channel) {
			this.channel = channel;
		}
		@Override
		public int write(ByteBuffer src) throws IOException {
			return channel.write(src);
		}
		/**
		 * lastTimeoutValue remembers the previous read's SO_TIMEOUT so that a change to 0 removes
		 * the map entry once. readThread is the thread to interrupt, and timedOut tells that read
		 * why it was woken.
		 */
		long lastTimeoutValue = 0;
		Thread readThread=null;
		boolean timedOut = false;
		@Override
		public int read(ByteBuffer dst) throws IOException {
			long timeout = getSoTimeout();
			long T = System.currentTimeMillis();
			// Re-registers on every read with a positive timeout, so the deadline counts from the
			// start of this read. Example: timeout 3000 registered at T=0; a read at T=200 registers
			// again with a deadline of T=3200. A timeout of 0 means none, so the entry is removed.
			if (timeout > 0 || lastTimeoutValue != timeout) {
				lastTimeoutValue = timeout;
				if (timeout > 0) {
					timeouts.put(this,this,getSoTimeout(),this);
				} else {
					timeouts.remove(this);
				}
			} 
			if (timeout > 0) {
				// Only a read with a timeout publishes its thread, so an expiry during a read
				// without one interrupts nothing.
				readThread = Thread.currentThread();
			} else {
				readThread = null;
			}
			long lastRead = T;
			try {
				return channel.read(dst);
			} finally {
				// Cleared first so that an expiry arriving after this read has returned finds no
				// thread to interrupt.
				readThread = null;
				// An interrupted channel read ends with its own exception; under the
				// interruptible-channel rules the channel is also closed. Throwing from this
				// finally block replaces that exception with a SocketTimeoutException, so callers
				// see the usual timeout type. The switch only decides whether the channel and
				// socket are also closed explicitly.
				if (timedOut) {
					timedOut=false;
					if (Switches.SH_terminateSocketsOnReadTimeout) {
						channel.close();
						WorkingNioSocket.this.close();
					}
					SocketTimeoutException timeoutException=new SocketTimeoutException("Timed out while reading from socket "+s+" ("+(System.currentTimeMillis()-T)+" > "+s.getSoTimeout()+")");
					if (DEBUG) timeoutException.printStackTrace();
					throw timeoutException;
				}
			}
		}
		@Override
		public boolean isOpen() {
			return channel.isOpen();
		}
		@Override
		public void close() throws IOException {
			channel.close();
		}
		@Override
		public void objectTimedOut(TimeoutByteChannel key, TimeoutByteChannel val) {
			// Reads the field once, so a read finishing in between cannot make it null between the
			// check and the interrupt.
			Thread target = readThread;
			if (target != null) {
				timedOut = true;
				target.interrupt();
			}
		}		
	}
	private ByteChannel wrapChannel(ByteChannel channel) {
		if (Switches.SH_artificiallyTimeoutBlockingNioSocketReads) return new TimeoutByteChannel(channel);
		
		// Without the switch, this anonymous channel only forwards each call to the real channel.
		ByteChannel ret = new ByteChannel() {

			@Override
			public int write(ByteBuffer src) throws IOException {
				return channel.write(src);
			}

			@Override
			public int read(ByteBuffer dst) throws IOException {
				return channel.read(dst);
			}

			@Override
			public boolean isOpen() {
				return channel.isOpen();
			}

			@Override
			public void close() throws IOException {
				channel.close();
			}
			
		};
		return ret;
	}
	static SocketCloseTimeoutMap socketCloseTimeoutMap = new SocketCloseTimeoutMap();
	private class TrackingInputStream extends FilterInputStream {
		Socket mysock = WorkingNioSocket.this;
		public TrackingInputStream(InputStream out) {			
			super(out);				
		}

		@Override
		public int read() throws IOException {
			// Every read first hands this socket and NodeLink.DEFAULT_ERROR_TIMEOUT to the shared
			// close-timeout map, before any data moves.
			socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, NodeLink.DEFAULT_ERROR_TIMEOUT);
			return in.read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, NodeLink.DEFAULT_ERROR_TIMEOUT);
			return in.read(b,off,len);
		}

		@Override
		public int read(byte[] b) throws IOException {
			return read(b,0,b.length);
		}		
	}
	private class TrackingOutputStream extends FilterOutputStream {
		Socket mysock = WorkingNioSocket.this;
		public TrackingOutputStream(OutputStream out) {			
			super(out);				
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, NodeLink.DEFAULT_ERROR_TIMEOUT);
			out.write(b,off,len);
		}

		@Override
		public void write(int b) throws IOException {
			socketCloseTimeoutMap.closeSocketIfNoUpdate(mysock, NodeLink.DEFAULT_ERROR_TIMEOUT);
			out.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			write(b,0,b.length);
		}		
	}
	private final Object in_LOCK = new Object();
	private final Object out_LOCK = new Object();
	private InputStream fixedin;
	private OutputStream fixedout;
	@Override
	public InputStream getInputStream() throws IOException {
		// getChannel is forwarded to s, so it is non-null only when s was opened through a
		// SocketChannel.
		SocketChannel channel = getChannel(); 
		InputStream ret;
		if (channel != null) {		
			synchronized (in_LOCK) {
				// Built once under its own lock and reused, so concurrent callers share one stream
				// over one wrapped channel. A new tracking wrapper is still added on each call
				// when that switch is on.
				if (fixedin == null) fixedin = Channels.newInputStream(wrapChannel(channel));
				ret = fixedin;
			} 
		} else {
			// Without a channel, the stream of s is returned on each call and is not cached.
			ret = s.getInputStream();
		}
		if (Switches.SH_XXXX_monitorAllPxSocketsForInactivityAndClose) {
			ret = new TrackingInputStream(ret);
		}
		return ret;
	}
	@Override
	public OutputStream getOutputStream() throws IOException {
		SocketChannel channel = getChannel();
		OutputStream ret;
		if (channel != null) {		
			synchronized (out_LOCK) {
				if (fixedout == null) fixedout = Channels.newOutputStream(wrapChannel(channel));
				ret = fixedout;
			}
		} else {
			ret = s.getOutputStream();
		}
		if (Switches.SH_XXXX_monitorAllPxSocketsForInactivityAndClose) {
			ret = new TrackingOutputStream(ret);
		}
		return ret;
	}
	@Override
	public void close() throws IOException {
		// Closing a cached stream closes the channel under it, before s itself is closed. Failures
		// here are ignored so that s.close still runs.
		if (Switches.SH_1778_nioSocketCloseChannelsWithSockClose) {
			try {
				if (fixedin != null) fixedin.close();
			} catch (Exception x) {}
			try {
				if (fixedout != null) fixedout.close();
			} catch (Exception x) {}
		}
		s.close();
	}
}
