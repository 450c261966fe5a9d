/*
 * Watches many sockets with a single NIO selector thread and hands each socket that becomes
 * readable to a bounded on-demand thread pool, where the SelectPoolHandler processes it. Callers
 * queue sockets with dumpIntoPool. The SelectHandler thread registers queued sockets for OP_READ,
 * closes timed-out ones and dispatches ready ones, doing all of this while holding selector_LOCK,
 * which guards the queues it shares with callers and with the timeout callback. Each registration
 * is one-shot: a ready key is cancelled before dispatch, so a socket must be queued again to be
 * watched again. Sockets left idle for 300000 ms are closed.
 */
package utils.stream;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.function.Consumer;

import utils.progtools.OnDemandThreadPool;
import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;

public class SelectPool<T> {
	public static boolean VERBOSE = false;
	
	OnDemandThreadPool odp;
	Selector selector;
	final boolean dead=false;
	final SelectPoolHandler<T> handler;
	SelectHandler thread;
	final Object selector_LOCK= new Object();
	int max_threads;
	final String name;
	
	/**
	 * If set to true (the default), sockets will be set to blocking after having been removed from the selector list.
	 * @param b
	 */
	public void setAutoSetBlocking(boolean b) {
		autoSetBlocking=b;
	}
	boolean autoSetBlocking=true;

	/**
	 * Maps each registered socket to its key. Entries are added at registration with a 300000 ms
	 * limit and removed on dispatch or cancel, and expiry calls objectTimedOut.
	 */
	private final TimeoutMap<Socket,SelectionKey> timeouts = new TimeoutMap<Socket,SelectionKey>("SelectHandler");

	/**
	 * Opens the selector and starts the selector thread at once, so the pool is already running
	 * before newPoolOrNull passes it to the handler.
	 */
	public SelectPool(String name, SelectPoolHandler<T> handler, int max_active_threads) throws IOException {
		this.handler=handler;
		this.name=name;
		selector=Selector.open();
		max_threads=max_active_threads;

		odp=new OnDemandThreadPool("SelectPool", max_active_threads, 20000, 5);
		thread = new SelectHandler();
		thread.start();
	}
	/**
	 * Returns null instead of throwing when the selector cannot be opened, after printing the
	 * stack trace.
	 */
	public static <T> SelectPool<T> newPoolOrNull(String name, SelectPoolHandler<T> handler, int max_active_threads) {
		try {
			SelectPool<T> sp = new SelectPool<T>(name, handler, max_active_threads);
			handler.setSelectPool(sp);
			return sp;
		} catch (IOException x) {
			x.printStackTrace();
			return null;
		}
	}

	private final Random r = new Random();

	/**
	 * dump this socket into the active pool
	 * @param sock
	 * @param attach
	 * @throws IOException
	 */
	public void dumpIntoPool(Socket sock, T attach) throws IOException {
		dumpIntoPool(sock, attach, null);
	}
	/**
	 * Queues the socket rather than registering it directly, because registration happens on the
	 * selector thread. The optional listener receives the SelectionKey once the socket is
	 * registered.
	 */
	public void dumpIntoPool(Socket sock, T attach, Consumer<SelectionKey> selectionKeyListener) throws IOException {
		sock.getChannel();
		synchronized(selector_LOCK) {
			if (VERBOSE) System.out.println("[SelectPool @ "+name+"] "+selector.keys().size()+" selections in pool "+name);

			if (VERBOSE) System.out.println("[SelectPool @ "+name+"] Waking up selector "+System.currentTimeMillis());

			// Waking before adding still works: the selector thread must take selector_LOCK, held
			// here, before it reads toregister, so it always sees this entry.
			selector.wakeup();
			thread.toregister.add(new Attached(sock, attach, r.nextInt(), selectionKeyListener));

			// Warns at 1000 queued entries, then at 2000, 4000 and so on. The threshold doubles
			// each time and is never lowered.
			if (thread.toregister.size()>=thread.nextWarning) {
				System.out.println("[SelectPool @ "+name+"] ***WARNING*** SelectPool queue of channels is "+thread.toregister.size());
				thread.nextWarning*=2;
			}
		}
	}
	/**
	 * Holds a queued socket, its caller-supplied attachment and the optional key listener; the
	 * same object becomes the SelectionKey attachment.
	 */
	static class Attached<T> {
		final Socket socket;
		final T attach;
		final int hashcode;
		private final Consumer<SelectionKey> selectionKeyListener;
		public Attached(Socket socket, T attach, int hashcode, Consumer<SelectionKey> selectionKeyListener) {
			this.socket=socket;
			this.attach=attach;
			this.hashcode=hashcode;
			this.selectionKeyListener = selectionKeyListener;
		}
		/**
		 * Returns the random int picked at queue time; equals is not overridden, so equality stays
		 * identity.
		 */
		@Override
		public int hashCode() {
			return hashcode;
		}
	}

	class SelectHandler extends Thread implements TimeoutMapListener<Socket, SelectionKey> {

		private int nextWarning = 1000;
		private final ArrayList<Attached<T>> toregister = new ArrayList<>();
		private final ArrayList<SelectionKey> tocancel=new ArrayList<>();

		/**
		 * Called by the TimeoutMap when a socket's limit expires. The key is only queued here; the
		 * selector thread closes it after its next select returns, within about 3 s.
		 */
		public void objectTimedOut(Socket key, SelectionKey val) {

			synchronized (selector_LOCK) {
				if (key!=null && !key.isClosed())
					System.out.println("[SelectPool] Timing out "+key);
				tocancel.add(val);
			}

		}

		public void run() {
			setName("SelectPoolHandler");
			while (true) {
				try {
					// The 3000 ms limit lets timeouts queued by objectTimedOut be handled even
					// when no socket is ready and no caller wakes the selector.
					selector.select(3000);
				} catch (IOException x) {
					x.printStackTrace();
				}
				synchronized (selector_LOCK) {

					//cancel the timeouts first
					for (SelectionKey skey : tocancel) {
						cancel(skey);
					}
					tocancel.clear();

					try {
						// Cancelled keys leave the selector only during a selection operation, so
						// this flushes them and deregisters their channels before new
						// registrations are made and ready keys are read.
						selector.selectNow();
					} catch (IOException x) {
						x.printStackTrace();
					}

					try {
						for (Attached<T> socket:toregister) {
	
							SocketChannel channel= socket.socket.getChannel();
	
							
							if (VERBOSE) System.out.println("[SelectPool @ "+name+"] Configuring blocking "+System.currentTimeMillis());
							try {
								
								// A channel must be non-blocking to register with a selector;
								// otherwise register throws IllegalBlockingModeException.
								if (channel.isBlocking())
									channel.configureBlocking(false);
								
								if (VERBOSE) System.out.println("[SelectPool @ "+name+"] Registering with selector "+System.currentTimeMillis());
	
								SelectionKey key = channel.register(selector, SelectionKey.OP_READ, socket);
								if(socket.selectionKeyListener != null) {
									socket.selectionKeyListener.accept(key);
								}
								timeouts.put(socket.socket, key, 300000, this);
							} catch (ClosedChannelException x) {
								//channel already closed, nothing to register
							} catch (IOException | RuntimeException x) {
								x.printStackTrace();
							}
						}	
					} finally {
						// The queue is emptied even if something throws out of the loop, so a
						// failing entry is not retried on every pass.
						toregister.clear();
					}
	
	
					Iterator<SelectionKey> keys=selector.selectedKeys().iterator();
					if (!keys.hasNext()) {
						if (VERBOSE) System.out.println("[SelectPool @ "+name+"] Woken "+System.currentTimeMillis());
					} else {
						if (VERBOSE) System.out.println("[SelectPool @ "+name+"] Ready to process "+System.currentTimeMillis());
						while (keys.hasNext()) {
							SelectionKey skey=keys.next();
							// Cancelling makes each wake-up one-shot: the handler then owns the
							// socket, and the selector does not report it again while the handler
							// reads.
							skey.cancel();
							keys.remove();
							Attached<T> attached=(Attached)skey.attachment();		
							// Removing the timeout stops objectTimedOut from closing a socket that
							// the handler is now using.
							timeouts.remove(attached.socket);
							
							try {
								if (autoSetBlocking) {
									attached.socket.getChannel().configureBlocking(true);
								}
								
								// false means the pool took no task; the socket is then closed.
								if (!odp.runAsync(new SelectProcessor(skey,attached))) {
									System.out.println("[SelectPool] Unable to process socket data (pool alert) ("+name+")");
									cancel(skey);
								}
							} catch (Throwable x) {
								x.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Closes the socket, drops its timeout and cancels the key. Each step is guarded separately,
	 * so a failure while closing still lets the key be cancelled. Callers hold selector_LOCK.
	 */
	private void cancel(SelectionKey skey) {
		try {
			Attached<T> attached=(Attached)skey.attachment();
			attached.socket.close();
			timeouts.remove(attached.socket);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			skey.cancel();
		} catch (Exception x) {
			//ignored
		}
	}
	/**
	 * Runs on a pool thread and passes the socket to the handler together with its key, which is
	 * already cancelled.
	 */
	class SelectProcessor implements Runnable {
		final Attached<T> attached;
		final SelectionKey skey;
		public SelectProcessor(SelectionKey skey, Attached<T> attached) {
			this.attached=attached;
			this.skey=skey;
		}
		public void run() {
			handler.process(attached.socket,attached.attach, skey);
		}

	}
}
