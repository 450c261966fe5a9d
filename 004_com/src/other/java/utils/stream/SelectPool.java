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

import utils.progtools.OnDemandThreadPool;
import utils.progtools.TimeoutMap;
import utils.progtools.TimeoutMapListener;
import utils.switches.Switches;

/**
 * SelectPool automates and manages a thread to select from sockets for you,
 * also automating the ThreadPool stage that execute the handler your provide
 */
public class SelectPool {
	/**
	 * With SH_timeoutNioSelections on, a registered channel not selected within 300000 ms (5
	 * minutes) is cancelled.
	 */
	private static final long NO_ACTIVITY_TIMEOUT = 300000;
	static boolean VERBOSE = false;
	OnDemandThreadPool odp;
	Selector selector;
	boolean dead = false;
	SelectPoolHandler handler;
	SelectHandler thread;
	/**
	 * Guards the selector, toregister and tocancel across dumpIntoPool, the timeout callback and
	 * the selector thread.
	 */
	final Object selector_LOCK = new Object();
	int max_threads;
	String name;
	boolean autoSetBlocking = true;
	
	/** false will keep the socket channels configured as non-blocking after they've been selected */
	public void setAutoSetBlocking(boolean b) { this.autoSetBlocking = b; }

	public SelectPool(String name, SelectPoolHandler handler) throws IOException {
		this(name, handler, 500);
	}

	public SelectPool(String name, SelectPoolHandler handler, int max_active_threads) throws IOException {
		this.handler = handler;
		this.name = name;
		selector = Selector.open();
		max_threads = max_active_threads;

		// thread pool running the handler, up to max_active_threads
		odp = new OnDemandThreadPool("SelectPool", max_active_threads, 20000, 5);

		thread = new SelectHandler();
		thread.start();
	}
	public int getMaxThreads() { return max_threads; }
	
	/**
	 * Returns null instead of throwing when the selector cannot be opened.
	 */
	public static SelectPool newPoolOrNull(String name, SelectPoolHandler handler){
		try {
			SelectPool pool = new SelectPool(name,handler);
			return pool;
		}catch(IOException x) {
			x.printStackTrace();
			return null;
		}
	}
	public static SelectPool newPoolOrNull(String name, SelectPoolHandler handler, int max_active_threads){
		try {
			SelectPool pool = new SelectPool(name,handler,max_active_threads);
			return pool;
		}catch(IOException x) {
			x.printStackTrace();
			return null;
		}
	}
	
	private Random r = new Random();
	
	/** Adds a non blocking socket to the selector pool (this makes the socket NB!).
	 * @param sock non-null
	 * @param attach optional argument to be passed to the handler
	 */
	public void dumpIntoPool(Socket sock, Object attach) throws IOException {
		// The socket must have been created through a SocketChannel, otherwise getChannel returns
		// null.
		SocketChannel channel = sock.getChannel();
		synchronized (selector_LOCK) {
			
			// wake the selector so a pending select() does not hold up registration
			if(VERBOSE)System.out.println(selector.keys().size()+" selections in pool "+name);
			if(VERBOSE)System.out.println("Waking up selector "+System.currentTimeMillis());
			selector.wakeup();

			if (Switches.SH_1734_useNioSelectorSingleThreaded) {
				// Only queued here. The selector thread configures and registers the channel on
				// its next pass. The warning threshold doubles each time it is hit: 1000, 2000,
				// 4000.
				thread.toregister.add(new Attached(sock, attach,r.nextInt()));
				if(thread.toregister.size()>=thread.nextWarning) {
					System.out.println("[SelectPool] ***WARNING*** SelectPool queue of channels is "+thread.toregister.size());
					thread.nextWarning=thread.nextWarning*2;
				}
			} else {
				// configure the channel so it won't block.
				// register for read operations so we are ONLY
				// notified when there's something to read
				selector.selectNow();
				if(VERBOSE)System.out.println("Configuring blocking "+System.currentTimeMillis());
				channel.configureBlocking(false);
				if(VERBOSE)System.out.println("Registering with selector "+System.currentTimeMillis());
				channel.register(selector, SelectionKey.OP_READ, new Attached(sock, attach,r.nextInt()));
			}
		}
	}
	
	/** supports wraping the socket information (that was placed into the channel) and also the 
	 * attached argument. 
	 *
	 */
	class Attached {
		Socket socket;
		Object attach;
		int hashcode;
		public Attached(Socket socket,Object attach, int hashcode) {
			this.socket = socket;
			this.attach = attach;
			this.hashcode = hashcode;
		}
		/**
		 * The hash code is the random value given at creation. equals stays identity, so two
		 * wrappers of one socket never match.
		 */
		public int hashCode() { return hashcode; }
	}
	/**
	 * Selector thread: registers queued channels, cancels timed out keys
	 * and hands readable sockets to the thread pool.
	 */
	class SelectHandler extends Thread implements TimeoutMapListener<SelectionKey,SelectionKey> {
		int nextWarning = 1000;
		ArrayList<Attached> toregister = new ArrayList();
		ArrayList<SelectionKey> tocancel = new ArrayList<SelectionKey>();
		long maxNext = 0;
		int max = 100;
		
		TimeoutMap<SelectionKey,SelectionKey> timeouts = new TimeoutMap<SelectionKey,SelectionKey>();
		/**
		 * Only queues the key; run() cancels it, and closes the socket if that switch is on, on
		 * its next pass.
		 */
		public void objectTimedOut(SelectionKey key, SelectionKey val) {
			synchronized (selector_LOCK) {
				System.out.println("[SelectPool] Timing out "+key);
				tocancel.add(key);
			}
		}
		public void run() {
			while (!dead) {
				try {
					// The 3-second limit bounds how long queued registrations and cancellations
					// wait when no wakeup arrives.
					selector.select(3000);
				}catch(IOException x) {
					x.printStackTrace();
				}
				synchronized (selector_LOCK) {
					if(Switches.SH_timeoutNioSelections) {
						for(SelectionKey skey:tocancel) {
							if(Switches.SH_1778_closeSocketOnSelectTimeout) {
								try { ((Attached)skey.attachment()).socket.close();	}
								catch(Throwable t) {t.printStackTrace(); }
							}
							try { skey.cancel(); }
							catch(Exception t){}
						}
						tocancel.clear();
					}
					if (Switches.SH_1734_useNioSelectorSingleThreaded) {
						// Flushes cancelled keys so channels handed back after processing can be
						// registered again.
						try { selector.selectNow(); }
						catch(IOException x) { x.printStackTrace(); }
						try {
							for (Attached attached:toregister) {
								SocketChannel channel = attached.socket.getChannel();
								if(VERBOSE)System.out.println("Configuring blocking "+System.currentTimeMillis());
								try {
									// The channel may already be non-blocking when autoSetBlocking
									// is false.
									if(channel.isBlocking()) {
										channel.configureBlocking(false);
									}
									if(VERBOSE)System.out.println("Registering with selector "+System.currentTimeMillis());
									SelectionKey key = channel.register(selector,SelectionKey.OP_READ, attached);
									if(Switches.SH_timeoutNioSelections) {
										timeouts.put(key,key,NO_ACTIVITY_TIMEOUT,this);
									}
								} catch (ClosedChannelException e) {

								} catch (IOException | RuntimeException x) {
									x.printStackTrace();
								}
							}
						}finally {
							// The queue is cleared even if the loop throws, so one failing entry
							// is not retried on every pass.
							toregister.clear();
						}
					}

					Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
					if(!keys.hasNext()) {
						if(VERBOSE)System.out.println("Woken "+System.currentTimeMillis());	
						// A wakeup with nothing selected, such as one from dumpIntoPool, goes
						// straight back to select.
						continue;
					}
					if(VERBOSE)System.out.println("Ready to process "+System.currentTimeMillis());
					while (keys.hasNext()) {
						SelectionKey skey = keys.next();
						// The socket leaves the selector while a pool thread handles it. It is
						// watched again only if dumped into the pool again.
						skey.cancel();
						
						// Without removal the key stays in the selected set and is reported again
						// on the next pass.
						keys.remove();
						if(Switches.SH_timeoutNioSelections) {
							// Drops the timeout so a socket being processed is not cancelled by
							// the no-activity timer.
							timeouts.remove(skey);
						}
						Attached attached = (Attached) skey.attachment();
						try {
							if(autoSetBlocking)
								attached.socket.getChannel().configureBlocking(true);
							if(!odp.runAsync(new SelectProcessor(attached))) {
								// this is bad, the socket has successfully been removed
								// from the selector pool but we cannot process the input
								System.out.println("[SelectPool] Unable to process socket data (pool alert) ("+name+")");
								attached.socket.close();
							}
						}catch (IOException x){
							x.printStackTrace();
						}catch(Throwable x) {
							x.printStackTrace();
						}
					}
				}
			}
		}
	}
	class SelectProcessor implements Runnable {
		Attached attached;
		public SelectProcessor(Attached attached) {
			this.attached = attached;
		}
		/**
		 * Runs on a pool thread. The selector no longer watches the socket.
		 */
		public void run() {
			// invoke the handler with the data from the selector.
			handler.process(attached.socket, attached.attach);
		}
	}
}
