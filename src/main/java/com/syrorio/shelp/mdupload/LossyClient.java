/*
 * Carries byte payloads over a LossyTransport as typed Message envelopes, in lossy, acknowledged
 * and request/response forms. Before each send, every envelope gets a random id and a send
 * timestamp appended. The receiver pops these and echoes the timestamp back as an ack for
 * guaranteed types. It drops ids it has already seen, then hands the payload to the listener on
 * the envelope's conversation or else to the LossyMessageHandler. Envelopes the transport rejects
 * as too large are serialised and split into numbered parts, which the receiver reassembles and
 * processes as if they had arrived whole. Incoming messages run on two shared static pools, one
 * for acks and one for everything else, and init must run before any traffic.
 */
package com.syrorio.shelp.mdupload;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.PC;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import utils.ddebug.DDLog;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.Cache;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.collections.TimeoutMap;
import utils.progtools.collections.TimeoutMapListener;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import utils.switches.Switches;

/**
 * Provides functionality for :
 * 
 * 1) Listening for and processing lossy messages from clients and server.
 * 2) Sending and receiving guaranteed, large, and unique messages.
 */
public class LossyClient {

	/**
	 * Envelope type codes that the receiver dispatches on; only the guaranteed and part codes get
	 * acked, and both sit at fixed offsets from the single-message code.
	 */
	public static int LOSSY_SINGLE_MESSAGE_X = 22217216;
	public static int LOSSY_SINGLE_GUARANTEED_MESSAGE_X = LOSSY_SINGLE_MESSAGE_X + 1;
	public static int LOSSY_GUARANTEED_MESSAGE_PART_X = LOSSY_SINGLE_MESSAGE_X + 3;
	
	/**
	 * When true, each guaranteed send attempt goes out only if Math.random() is below 0.65, so
	 * about 35% of attempts are skipped to exercise resends.
	 */
	public boolean SIMULATE_MESSAGE_LOSS = false;
	public boolean VERBOSE_NOTHREAD_RESEND = false;
	
	/**
	 * Initial wait in ms for an ack before resending; every later attempt doubles it.
	 */
	public static int GUARANTEEED_MESSAGE_RESEND = 300;
	/**
	 * Give-up bound in ms: the blocking guaranteed send stops retrying after this long, and the
	 * timer-driven resender gives up once its doubled wait exceeds it.
	 */
	public static int STD_TIMEOUT = 25000;
	
	/**
	 * How long large messages should live for in memory before they are thrown away.
	 */
	public static int LARGE_MESSAGE_GIVE_UP_TIMEOUT = 30000;
	/**
	 * How often large messages in memory should be checked to see if they should be thrown away.
	 */
	public static int MAINTENANCE_TIMEOUT = LARGE_MESSAGE_GIVE_UP_TIMEOUT;
	/**
	 * How long to wait for a response before deciding it's not going to arrive.
	 */
	public static int RESPONSE_TIMEOUT = 1000 * 60 * 3;
	
	/**
	 * Every instance makes sure the shared pools exist, but only the first call across all
	 * instances creates them; with 50 threads the ack pool gets 10.
	 */
	public LossyClient() {
		createThreadPoolForNonBlocking(50, 500);
	}

	Object rtt_LOCK = new Object();
	/**
	 * Average round-trip time (RTT) for guaranteed message in milliseconds.
	 */
	long rtt;
	/**
	 * Folds a sample into rtt as a moving average that keeps 3/4 of the old value: rtt 200 and a
	 * sample of 400 give 150 + 100 = 250. The first sample is taken as it is, samples below 1
	 * count as 1, and samples of 10 s or more are ignored.
	 */
	private void rttMeasured(long time) {
		synchronized(rtt_LOCK) {
			if (rtt==0) rtt = time;
			else {
				if (time < 1) time = 1;
				if (time < 10000) rtt = (long)(rtt*0.75 + time*0.25);
			}
		}
	}

	SecureRandom sr;
	LossyMessageHandler handler;
	
	/**
	 * Must run before any send or receive: ids and conversations are drawn from sr, and payloads
	 * nobody waits for go to handler.
	 */
	public void init(LossyMessageHandler handler, SecureRandom sr) {
		this.handler = handler;
		this.sr = sr;
	}

	/**
	 * Builds a log label by decoding element 0 as a nested serialised message; any failure, such
	 * as element 0 not being bytes, falls back to the type alone.
	 */
	private String printUser(Message m) {
		try {
			return(m.getType() + " :: " + MessageUtils.bytesToMessage((byte[])m.get(0)).toPretty(PC.REFS));
		} catch (Exception x) {
			return(m.getType() + "");
		}
	}
	
	/**
	 * Append a unique identifier to the message, to be destroyed by popUnique().
	 * @param m
	 */
	public void appendUnique(Message m) {
		// The random id lets the receiver drop duplicates through its seen cache; the receiver
		// pops the timestamp first and then this id, so the id must be the second-last element
		// when sent.
		Integer id = new Integer(sr.nextInt());
		m.append(id);
	}
	/**
	 * Removes the last element, so when a timestamp was also appended it must be popped first.
	 */
	public void popUnique(Message m) {
		m.pop();
	}
	/**
	 * Append a transient attribute (the current time) for the moment of transport, to be destroyed by popTransient().
	 * @param m
	 */
	public static void appendTransient(Message m) {
		// Appended just before transport and popped just after, so the same message object can be
		// resent with a fresh time; receivers echo this value in acks to measure round-trip time.
		m.append(SafeClock.currentTimeMillis());
	}
	public static void popTransient(Message m) {
		m.pop();
	}
	
	/**
	 * Make a conversation for this transaction.
	 * @return
	 */
	public Long createConversation() {
		// Positive ids mark user conversations; the logging filters on conversation > 0 to show
		// only these.
		Long transactionConversation = new Long(Math.abs(sr.nextLong()));
		return transactionConversation;
	}

	/**
	 * Make a conversation for acknowledging this transaction.
	 * @return
	 */
	public Long createAckConversation() {
		// Negative ids are used for acks and large-message parts, which keeps them apart from user
		// conversations and out of user-message logging.
		Long transactionConversation = new Long(-Math.abs(sr.nextLong()));
		return transactionConversation;
	}

	private void aboutToWait() {
	}

	private void verify(byte[] dat) {
	}
	
	/**
	 * Shared across instances; each entry calls its own listener after its wait in ms, which
	 * drives resends without a blocked thread.
	 */
	static TimeoutMap.TimeoutSet<Resend> resends = new TimeoutMap.TimeoutSet<Resend>("LossyClient", 100);
	
	/**
	 * A message which has not been acked.
	 *
	 */
	class Resend implements TimeoutMapListener<String, Resend> {
		BlockWaitResponseListener ackl;
		LossyTransport transport;
		Message m;
		Long conversation;
		Long ack;
		int attempt = 0;
		int resendWait = 0;
		public Resend(LossyTransport transport, Message m, Long conversation, Long ack, int attempt, int resendWait, 
				BlockWaitResponseListener ackl) {
			this.transport = transport;
			this.m = m;
			this.conversation = conversation;
			this.ack = ack;
			this.attempt = attempt;
			this.resendWait = resendWait;
			this.ackl = ackl;
		}
		/**
		 * Runs when the wait expires. A non-null response means the ack arrived, and closing the
		 * listener ends the chain. Otherwise the wait doubles and the message is sent again: from
		 * 300 ms the sends wait 300, 600, ... 19200, and the next value, 38400, exceeds
		 * STD_TIMEOUT, so it gives up after seven sends.
		 */
		@Override
		public void objectTimedOut(String key, Resend val) {
			if (ackl.getResponseAndClose() != null) {
				return;
			}
			
			resendWait = resendWait * 2;
			if (resendWait > STD_TIMEOUT) {
				System.out.println("[LossyClient] Failed to send guaranteed message to " + transport);
			} else {
				if (VERBOSE_NOTHREAD_RESEND) {
					System.out.println("[LossyClient] Resending message and waiting for " + resendWait + ", nothread acks: " + resends.size() + ", response waits: " + responseListenerMapSize());
				}
				
				doAckedSend(transport, m, conversation, ack, attempt, resendWait);
			}
		}
	}
	
	private void doAckedSend(LossyTransport transport, Message m, Long conversation, Long ack) {
		doAckedSend(transport, m, conversation, ack, 1, GUARANTEEED_MESSAGE_RESEND);
	}
	/**
	 * Sends one attempt and queues a Resend to check for the ack after resendWait. The ack
	 * listener is created before sending so an immediate ack is not missed, and each attempt's
	 * listener replaces the previous one on the same ack conversation.
	 */
	private void doAckedSend(LossyTransport transport, Message m, Long conversation, Long ack, int attempt, int resendWait) {
		BlockWaitResponseListener ackl = new BlockWaitResponseListener(ack);
		
		boolean waitForAck = true;
		if (!SIMULATE_MESSAGE_LOSS || Math.random() < 0.65) {
			try {
				appendTransient(m);
				try {
					transport.sendMessage(this, m);
				} finally {
					popTransient(m);
				}
				
				if ((CentralDebugging.LOSSY_PRINT_USER_MESSAGES && conversation > 0) || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
					System.out.println("[LossyClient] sent (g) message " + printUser(m) + " on " + conversation + " (A:" + ack + ")");
				}
			} catch (MessageTooLargeException x) {
				sendLargeMessageWithID(transport, conversation, m);
				// it will get acked using the block method.
				waitForAck = false;
			}
		} else {
			if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES || VERBOSE_NOTHREAD_RESEND) {
				System.out.println("[LossyClient] simulating loss of message " + m);
			}
		}
		
		// Messages sent as parts are excluded because each part carries its own ack.
		if (waitForAck) {
			Resend resend = new Resend(transport, m, conversation, ack, attempt, resendWait, ackl);
			resends.add(resend, resendWait, resend);
		}
	}
	
	public void sendGuaranteed(LossyTransport transport, byte[] message) {
		Long transactionConversation = createConversation();
		sendGuaranteed(transport, message, transactionConversation);
	}
	
	/**
	 * Send data in a guaranteed fashion, with blocking behaviour.
	 * 
	 * @param transport Target to send data.
	 * @param message Data to send.
	 * @param conversation Conversation the data is sent on.
	 */
	public void sendGuaranteed(LossyTransport transport, byte[] message, Long conversation) {
		
		aboutToWait();
		
		// A transport that guarantees delivery itself needs no ack round, so the plain send is
		// used on the same conversation.
		if (transport.providesGuaranteedDelivery()) {
			sendLossy(transport, message, conversation);
			return;
		}
		
		Long ack = createAckConversation();
		
		long T_quit = System.currentTimeMillis() + STD_TIMEOUT;
		
		boolean acked = false;
		
		// Guaranteed layout before the id and timestamp is payload, ack conversation, user
		// conversation; the receiver pops these in reverse.
		Message m = new Message(LOSSY_SINGLE_GUARANTEED_MESSAGE_X);
		m.append(message);
		m.append(ack);
		m.append(conversation);
		
		appendUnique(m);
		
		// In this mode the call returns at once and the resends timer drives retries; the id stays
		// on the message so every resend carries the same id and duplicates are recognised.
		if (Switches.SH_1671_lossyNoThreadsOnGuaranteed) {
			doAckedSend(transport, m, conversation, ack);
			
		} else {

			try {
				long GWAIT = GUARANTEEED_MESSAGE_RESEND;
				// Each round waits twice as long for the ack (300, 600, 1200 ms and so on) until
				// STD_TIMEOUT has passed since the start; the last wait can run past that bound.
				do {
					// Registered before sending so the ack cannot arrive unheard; waitForMessage
					// unregisters it and records an RTT sample from the echoed time.
					BlockWaitResponseListener ackl = new BlockWaitResponseListener(ack);

					if (!SIMULATE_MESSAGE_LOSS || Math.random() < 0.65) {
						try {
							appendTransient(m);
							try {
								verify(message);
								transport.sendMessage(this, m);
							} finally {
								popTransient(m);
							}

							if ((CentralDebugging.LOSSY_PRINT_USER_MESSAGES && conversation > 0) || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
								System.out.println("[LossyClient] sent (g) message " + printUser(m) + " on " + conversation + " (A:" + ack + ")");
							}
						} catch (MessageTooLargeException x) {
							// Parts are acked individually by the part sender, so no envelope ack
							// is awaited and the loop ends.
							sendLargeMessageWithID(transport, conversation, m);
							acked = true;
							break;
						}
					} else {
						if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
							System.out.println("[LossyClient] dropping message " + m);
						}
					}

					if (ackl.waitForMessage(GWAIT, true) != null) {
						acked = true;
						break;
					}
					GWAIT = GWAIT * 2;
				} while (System.currentTimeMillis() < T_quit);
			} finally {
				popUnique(m);
			}

			// Failure is only logged; the method returns normally either way.
			if (!acked) {
				System.out.println("[LossyClient] Failed to send guaranteed message to " + transport);
			}
		}
	}

	public byte[] transactGuaranteed(LossyTransport transport, byte[] message) {
		Long transactionConversation = createConversation();
		return transactGuaranteed(transport, message, transactionConversation);
	}

	public byte[] transactGuaranteed(LossyTransport transport, byte[] message, Long conversation) {
		return transactGuaranteed(transport, message, conversation, STD_TIMEOUT);
	}

	/**
	 * Send data in a guaranteed fashion, with blocking behaviour, and perform data transaction.
	 * 
	 * @param transport Target to send data.
	 * @param message Data to send.
	 * @param conversation Conversation the data is sent and the response expected on.
	 * @param transactionTimeout How long to wait for the response.
	 */
	public byte[] transactGuaranteed(LossyTransport transport, byte[] message, Long conversation, long transactionTimeout) {
		
		// Delegates to the lossy transaction and relies on the transport for delivery; the timeout
		// is narrowed to int.
		if (transport.providesGuaranteedDelivery()) {
			return transactLossy(transport, message, (int)transactionTimeout, conversation);
		}

		aboutToWait();
		
		Long ack = createAckConversation();
		
		Message m = new Message(LOSSY_SINGLE_GUARANTEED_MESSAGE_X);
		m.append(message);
		m.append(ack);
		m.append(conversation);
		
		// Registered before the first send so a reply that overtakes the ack is still caught; the
		// reply comes on the same conversation as the request.
		BlockWaitResponseListener respl = new BlockWaitResponseListener(conversation);

		long T_quit = System.currentTimeMillis() + transactionTimeout;
		boolean acked = false;
		
		appendUnique(m);
		try {
			long GWAIT = GUARANTEEED_MESSAGE_RESEND;
			do {
				BlockWaitResponseListener ackl = new BlockWaitResponseListener(ack);

				if (!SIMULATE_MESSAGE_LOSS || Math.random() < 0.65) {
					try {
						appendTransient(m);
						try {
							verify(message);
							transport.sendMessage(this, m);
						} finally {
							popTransient(m);
						}
						
						if ((CentralDebugging.LOSSY_PRINT_USER_MESSAGES && conversation > 0) || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
							System.out.println("[LossyClient] sent (g-trans) message " + printUser(m) + " on " + conversation + " (A:" + ack + ")");
						}
						
					} catch (MessageTooLargeException x) {
						sendLargeMessageWithID(transport, conversation, m);
						acked = true;
						break;
					}
				} else {
					if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
						System.out.println("[LossyClient] dropping message " + m);
					}
				}

				if (ackl.waitForMessage(GWAIT, true) != null) {
					acked = true;
					break;
				}
				
				GWAIT = GWAIT * 2;

			} while (System.currentTimeMillis() < T_quit);
		} finally {
			popUnique(m);
		}

		if (!acked) {
			System.out.println("[LossyClient] Failed to send guaranteed message to " + transport);
			return null;
		}
		
		// After the ack, waits up to the full transactionTimeout again for the reply; null means
		// none came.
		return respl.waitForMessage(transactionTimeout, false);
	}
	
	/**
	 * Send data, without blocking or guarantee. More efficient.
	 * 
	 * @param transport Target to send data.
	 * @param message Data to send.
	 */
	public void sendLossy(LossyTransport transport, byte[] message) {
		Long transactionConversation = createConversation();
		sendLossy(transport, message, transactionConversation);
	}
	
	public void sendLossy(LossyTransport transport, byte[] message, Long conversation) {
		sendLossy(transport, message, conversation, false);
	}
	
	/**
	 * Lossy layout is ack flag, payload, conversation, then id and timestamp: five elements, which
	 * isACK relies on to find the flag at length minus 5. Receivers send their acks through here
	 * with ack set to true.
	 */
	public void sendLossy(LossyTransport transport, byte[] message, Long conversation, boolean ack) {
		Message m = new Message(LOSSY_SINGLE_MESSAGE_X);
		m.append(ack);
		m.append(message);
		m.append(conversation);
		
		appendUnique(m);
		try {
			appendTransient(m);
			try {
				if (!ack) verify(message);
				transport.sendMessage(this, m);
			} finally {
				popTransient(m);
			}
			
			if ((CentralDebugging.LOSSY_PRINT_USER_MESSAGES && conversation > 0) || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
				if (ack) {
					System.out.println("[LossyClient] sent (l-ack) message " + printUser(m) + " on " + conversation);
				} else {
					System.out.println("[LossyClient] sent (l) message " + printUser(m) + " on " + conversation);
				}
			}
			
		} catch (MessageTooLargeException x) {
			// A lossy message that is too large still goes out as acknowledged parts.
			sendLargeMessageWithID(transport, conversation, m);
			
		} finally {
			popUnique(m);
		}
	}

	public byte[] transactLossy(LossyTransport transport, byte[] message, int timeoutMS) {
		Long transactionConversation = createConversation();
		return transactLossy(transport, message, timeoutMS, transactionConversation);
	}

	/**
	 * One send with no ack or resend; the reply listener is registered first, and null is returned
	 * if nothing arrives within timeoutMS.
	 */
	public byte[] transactLossy(LossyTransport transport, byte[] message, int timeoutMS, Long conversation) {
		aboutToWait();
		
		Message m = new Message(LOSSY_SINGLE_MESSAGE_X);
		m.append(false);
		m.append(message);
		m.append(conversation);
		
		BlockWaitResponseListener respl = new BlockWaitResponseListener(conversation);
		appendUnique(m);
		try {
			appendTransient(m);
			try {
				verify(message);
				transport.sendMessage(this, m);				
			} finally {
				popTransient(m);
			}
			
			if ((CentralDebugging.LOSSY_PRINT_USER_MESSAGES && conversation > 0) || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
				System.out.println("[LossyClient] sent (l-trans) message " + printUser(m) + " on " + conversation);
			}
			
		} catch (MessageTooLargeException x) {
			sendLargeMessageWithID(transport, conversation, m);
		} finally {
			popUnique(m);
		}

		return respl.waitForMessage(timeoutMS, false);
	}

	/**
	 * listeners maps each conversation to the one listener waiting on it, guarded by
	 * listeners_LOCK; totalCleared and listenersCleared track sweeps of stale listeners.
	 */
	Object listeners_LOCK = new Object();
	long totalCleared = 0;
	long listenersCleared = SafeClock.currentTimeMillis();
	HashMap<Long,ResponseListener> listeners = new HashMap<Long,ResponseListener>();
	
	private int responseListenerMapSize() {
		synchronized(listeners_LOCK) {
			return listeners.size();
		}
	}
	
	Object seen_LOCK = new Object();
	/**
	 * Ids of recently received messages, used to drop duplicates created by resends; guarded by
	 * seen_LOCK.
	 */
	Cache seen = new Cache("LossyClient", 20000);
	
	static Object pool_LOCK = new Object();
	static OnDemandThreadPool procPool;
	static OnDemandThreadPool ackPool;
	static long pool_checked = 0;
	
	static Object queries_LOCK = new Object();
	/**
	 * Processors that are running right now, keyed by themselves, so checkPoolForDelays can find
	 * threads that take too long.
	 */
	static HashMap<Processor,Processor> queries = new HashMap<Processor,Processor>();
	
	static long checkPoolAfter = 500;
	static long lastPoolCheck = 0;
	static int dumpNo = 1;
	static long lastCountPrint = 0;
	
	/**
	 * Initializes the pools used to process LossyMessages, if they do not exist yet.
	 * @param threads Maximum number of processing threads.
	 * @param maxBuffered Maximum number of incoming messages which can be buffered until dropped.
	 */
	public static void createThreadPoolForNonBlocking(int threads, int maxBuffered) {
		// Only the first call creates the pools, and later calls with other sizes change nothing.
		// The ack pool is sized from the thread count: below 50 gets 5 threads, below 100 gets 10,
		// otherwise 20.
		synchronized(pool_LOCK) {
			if (procPool == null) {
				procPool = new OnDemandThreadPool("LossyClientProcessorPool", threads, maxBuffered, 5);				
				
				if (threads < 50) {
					ackPool = new OnDemandThreadPool("LossyClientAckPool", 5, maxBuffered, 5);
				} else if (threads < 100) {
					ackPool = new OnDemandThreadPool("LossyClientAckPool", 10, maxBuffered, 5);
				} else {
					ackPool = new OnDemandThreadPool("LossyClientAckPool", 20, maxBuffered, 5);
				}
			}
		}
	}
	
	/**
	 * Prints debugging information about message processing threads which
	 * have been running for a long time (server JVM only).
	 */
	public static void checkPoolForDelays() {
		
		// Throwables are printed and swallowed so that a failure in this diagnostic never reaches
		// the receive path.
		try {
		
		if (!ServerManagement.isServerJVM()) return;
		
		// Scans at most once per checkPoolAfter ms, though lastPoolCheck only moves when something
		// is running.
		if (System.currentTimeMillis() - lastPoolCheck > checkPoolAfter) {
			
			int qsize;
			synchronized(queries_LOCK) {
				qsize = queries.size();
			}
			
			int delayed = 0;
			long maxDelay = 0;
			
			if (qsize > 0) {
				lastPoolCheck = System.currentTimeMillis();
				
				Object[] all;
				synchronized(queries_LOCK) {
					all = queries.values().toArray();
				}
				
				long tnow = SafeClock.currentTimeMillis();
				for (int i = 0; i < all.length; i++) {
					Processor pp = (Processor)all[i];
					Thread wd = pp.th;
					
					long taken = tnow - pp.started;
					// A processor running over 2 s is counted; its stack is printed only the first
					// time, tracked by printedDelay.
					if (taken > 2000) {
						
						delayed++;
						if (taken > maxDelay) maxDelay = taken;
						
						if (!pp.printedDelay) {
							pp.printedDelay = true;
							
							StringBuffer sb = new StringBuffer();
							sb.append("[LC Threading] *** LC Thread Delayed: (" + wd.getName() + ") alive=" + wd.isAlive() + " taken=" + taken + "ms\n");
							
							StackTraceElement[] stack = wd.getStackTrace();
							for (int k = 0; k < stack.length; k++) sb.append("\tat " + stack[k] + "\n");
							
							System.out.println(sb.toString());
						}
					}
				}
				
				if (delayed > 0) {
					// The summary line is printed at most once every 10 s.
					if (System.currentTimeMillis() > lastCountPrint + 10000) {
						lastCountPrint = System.currentTimeMillis();
						System.out.println("[LC Threading] " + delayed + " delayed threads (" + maxDelay + "ms)");
					}
				}
			}
			
		}
		
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
	}

	/**
	 * Only single lossy messages carry the flag, at length minus 5 in their five-element layout;
	 * guaranteed and part envelopes are never acks.
	 */
	private boolean isACK(Message m) {
		if (m.getType() == LossyClient.LOSSY_SINGLE_MESSAGE_X) {
			return (Boolean)m.get(m.length()-5);
		}
		
		return(false);
	}
	
	/**
	 * This function returns immediately; the message is processed on a pool thread.
	 * @param transport
	 * @param m
	 * @param source
	 */
	public void lossyMessageReceived(LossyTransport transport, Message m, Object source) {
		
		boolean isACK = isACK(m);
		
		// Acks get their own pool so they keep flowing when ordinary processing is backed up; a
		// full pool drops the message with a warning.
		if (isACK) {
			// acks are served by their own pool.
			if (!ackPool.runAsync(new Processor(transport, m, source))) {
				System.out.println("[LossyClient] ***Warning - Dropped incoming ack, pool is full");	
			}
			
		} else {	
			
		
			if (!procPool.runAsync(new Processor(transport, m, source))) {
				System.out.println("[LossyClient] ***Warning - Dropped incoming message, pool is full");
			}

			checkPoolForDelays();
			
			// About once a second a Clearer with a deadline 7 s ahead is queued on the processing
			// pool; if the queue is so backed up that it runs only after that deadline, clearAll
			// is called on the pool.
			if (SafeClock.currentTimeMillis() > pool_checked + 1000) {
				pool_checked = SafeClock.currentTimeMillis();
				procPool.runAsync(new Clearer(pool_checked + 7000));
			}
		
		}
		
	}
	
	class Clearer implements Runnable {
		long clearAt;
		public Clearer(long t) {
			clearAt = t;
		}
		
		@Override
		public void run() {
			if (SafeClock.currentTimeMillis() > clearAt) {
				System.out.println("[LossyClient] ***Warning - pool is too old, clearing");
				procPool.clearAll();
			}
		}
		
	}
	
	class Processor implements Runnable {

		LossyTransport transport;
		Message m;
		long started;
		Thread th;
		boolean printedDelay = false;
		Object source;

		public Processor(LossyTransport transport, Message m, Object source) {
			this.transport = transport;
			this.m = m;
			this.started = SafeClock.currentTimeMillis();
			this.source = source;
		}

		@Override
		public void run() {
			// The thread is recorded so delay checks can print its stack; the processor stays in
			// queries only while running, and any Throwable is logged so the pool thread survives.
			th = Thread.currentThread();
			try{
				synchronized(queries_LOCK) {queries.put(this,this);}
				processMessageReceived(transport, m, source);
			} catch (Throwable x) {
				System.out.println("[Lossy] Bad LC Message (" + x + "): " + m);
				x.printStackTrace();
			}finally {
				synchronized(queries_LOCK) {queries.remove(this);}
			}
		}

	}

	/**
	 * Processes an incoming message, acking it if needed and reassembling large messages.
	 * @param transport
	 * @param m
	 * @param source
	 */
	private void processMessageReceived(LossyTransport transport, Message m, Object source) {
		
		if (CentralDebugging.DDEBUG_PROXYSERVER_MESSAGING) {
			DDLog.log("Lossy Messaging", "Lossy Message Received");
		}

		if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
			System.out.println("[LossyClient] incoming raw message " + m);
		}
		
		// isACK is read before the pops because it indexes from the end of the full layout. The
		// pops then remove the timestamp, the id and the conversation, which every sender puts
		// last.
		boolean isACK = isACK(m);
		int type = m.getType();
		Long originTime = (Long)m.pop();
		Integer messageID = (Integer)m.pop();
		Long conversation = (Long)m.pop();

		// Types that LossyUtils does not accept are dropped silently.
		if (!LossyUtils.isCurrentProtocol(type)) {
			return;
		}
		
		// Guaranteed envelopes and parts are acked before the duplicate check, so a resend caused
		// by a lost ack still gets acked. The ack goes to the ack conversation and carries the
		// sender's timestamp as 8 bytes for its RTT estimate.
		if (type == LOSSY_SINGLE_GUARANTEED_MESSAGE_X || type == LOSSY_GUARANTEED_MESSAGE_PART_X) {
			Long ack = (Long)m.pop();

			byte[] ackData = new byte[8];
			ByteArrayUtils.writeLong(ackData, 0, originTime);
			
			// echo timestamp back via ack.
			sendLossy(transport, ackData, ack, true);
		}
		
		// A non-ack whose id was already seen is dropped here; acks skip this check so every ack
		// reaches its listener.
		if (!isACK) {
			synchronized(seen_LOCK) {
				if (seen.getFromCache(messageID) != null) return;
				else seen.addToCache(messageID, messageID);
			}
		}

		if (type == LOSSY_SINGLE_MESSAGE_X || type == LOSSY_SINGLE_GUARANTEED_MESSAGE_X) {

			// For both single types the payload is now the last element: a lossy message still
			// holds its ack flag below it, and a guaranteed one has had its ack conversation
			// popped.
			byte[] data = (byte[])m.pop();
			
			if ((CentralDebugging.LOSSY_PRINT_USER_MESSAGES && conversation > 0) || CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
				System.out.println("[LossyClient] received incoming message " + printUser(m) + " (ID:" + messageID + ") on " + conversation);
			}

			ResponseListener listener;
			synchronized(listeners_LOCK) {
				listener = listeners.get(conversation);
			}
			
			// A registered listener takes precedence; an ack that nobody waits for, such as one
			// for a send that already finished, is dropped; anything else goes to the handler.
			if (listener != null) {

				if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
					System.out.println("[LossyClient] incoming message " + printUser(m) + " passed to registered listener");
				}
				
				listener.received(data);
				
			} else if (isACK) {

				if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
					System.out.println("[LossyClient] incoming message " + printUser(m) + " is stray ack");
				}
				
			} else {

				if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
					System.out.println("[LossyClient] incoming message " + printUser(m) + " passed to general handler");
				}
				
				handler.handleAsyncMessage(data, transport, conversation, source);
			}
			

		} else if (type == LOSSY_GUARANTEED_MESSAGE_PART_X) {
			
			// After the pops the part holds bytes, start offset, total length, block count, large
			// message id and, if present, block index.
			byte[] dat = (byte[])m.get(0);
			int start = m.getAsInt(1);
			int len = m.getAsInt(2);
			int blocksTotal = m.getAsInt(3);
			Long largeMessageID = (Long)m.get(4);
			
			int blockIndex;
			// Parts without the sixth field get their index from the offset: start 880 gives index
			// 2.
			if (m.length() >= 6) {
				blockIndex = m.getAsInt(5);
			} else {
				blockIndex = start / 440; // legacy.
			}
			
			LargeMessage lm;
			
			if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES || CentralDebugging.LOSSY_PRINT_LARGE_MESSAGES) {
				System.out.println("[LossyClient] message part (" + conversation + ") " + start + " +" + dat.length);
			}
			
			// Rejects parts whose numbers would break reassembly. For example, a 400-byte chunk at
			// start 700 of a 1000-byte message fails start > len - dat.length (700 > 600), because
			// it would overflow the buffer. blocksTotal may not exceed the length, except that an
			// empty message may have one block.
			if (len < 0 || blocksTotal < 1 || blocksTotal > Math.max(len, 1)
					|| start < 0 || start > len - dat.length
					|| blockIndex < 0 || blockIndex >= blocksTotal) {
				System.out.println("[LossyClient] ignoring malformed message part (" + conversation + ")");
				return;
			}
			
			// The first part of a message fixes its buffer size and block count, and later parts
			// that disagree are ignored; a duplicate part just rewrites the same bytes and flag.
			synchronized(large_LOCK) {
				lm = large.get(largeMessageID);
				if (lm == null) {
					lm = new LargeMessage();
					lm.data = new byte[len];
					lm.blocksOK = new int[blocksTotal];
					large.put(largeMessageID, lm);
				} else if (lm.data.length != len || lm.blocksOK.length != blocksTotal) {
					System.out.println("[LossyClient] ignoring inconsistent message part (" + conversation + ")");
					return;
				}

				lm.lastUsed = System.currentTimeMillis();
				System.arraycopy(dat, 0, lm.data, start, dat.length);
				lm.blocksOK[blockIndex] = 1;

				int blocksLeft = 0;
				for (int z = 0; z < lm.blocksOK.length; z++) {
					if (lm.blocksOK[z] == 0) blocksLeft++;
				}

				// Once every flag is set the entry is removed and lm is kept for decoding outside
				// the lock; otherwise lm is cleared so nothing is decoded.
				if (blocksLeft == 0) {
					if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES  || CentralDebugging.LOSSY_PRINT_LARGE_MESSAGES) {
						System.out.println("[LossyClient] large message (" + conversation + ") is complete");
					}

					large.remove(largeMessageID);
				} else {
					if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES  || CentralDebugging.LOSSY_PRINT_LARGE_MESSAGES) {
						System.out.println("[LossyClient] large message (" + conversation + ") has " + blocksLeft + " blocks left");
					}

					lm = null;
				}
			}

			if (lm != null) {
				// The reassembled bytes are the whole original envelope, including its own id and
				// timestamp, so it goes through this method again like a message received whole.
				Message message = MessageUtils.bytesToMessage(lm.data);

				if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES  || CentralDebugging.LOSSY_PRINT_LARGE_MESSAGES) {
					System.out.println("[LossyClient] large message (" + conversation + ") is " + message);
				}

				processMessageReceived(transport, message, source);
			}
			
		}


		long Tnow = System.currentTimeMillis();

		// Maintenance rides on incoming messages: at most once per MAINTENANCE_TIMEOUT, buffers
		// untouched for LARGE_MESSAGE_GIVE_UP_TIMEOUT are dropped. Keys are collected first and
		// removed after the loop, so the map is not changed while it is being iterated.
		if (Tnow > nextMaintenance) {
			nextMaintenance = Tnow + MAINTENANCE_TIMEOUT;

			// remove old large messages.
			synchronized(large_LOCK) {
				ArrayList<Long> prune = new ArrayList<Long>(50);
				Iterator<Long> it = large.keySet().iterator();
				while (it.hasNext()) {
					Long key = it.next();
					LargeMessage val = large.get(key);

					if (Tnow - val.lastUsed > LARGE_MESSAGE_GIVE_UP_TIMEOUT) {

						if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
							System.out.println("[LossyClient] pruning old large message (" + key + ")");
						}

						prune.add(key);
					}
				}
				for (int i = 0; i < prune.size(); i++) large.remove(prune.get(i));
			}
		}
	}
	
	/**
	 * Reassembly buffer: data is sized to the total length, blocksOK has one flag per block that
	 * is set to 1 on arrival, and lastUsed drives pruning.
	 */
	class LargeMessage {
		long lastUsed;
		Object LOCK = new Object();
		byte[] data;
		int[] blocksOK;
	}
	
	/**
	 * large maps each large message id to its reassembly buffer, guarded by large_LOCK.
	 */
	long nextMaintenance = System.currentTimeMillis() + MAINTENANCE_TIMEOUT;
	Object large_LOCK = new Object();
	HashMap<Long,LargeMessage> large = new HashMap<Long,LargeMessage>();
	
	class TcmResponseListener extends ResponseListener {
		TransmissionControlMechanism tcm;
		int myIndex;
		
		public TcmResponseListener(Long conversation, TransmissionControlMechanism tcm, int index) {
			super(conversation);
			
			this.tcm = tcm;
			this.myIndex = index;
		}
		
		/**
		 * An ack for a part reports its block index to the tcm and then unregisters, so later
		 * duplicate acks for that block count as stray.
		 */
		@Override
		public void received(byte[] m) {
			tcm.ackReceived(myIndex);
			stopListening();
		}
	}

	/**
	 * Used by functions which need to block for a timeout, and possibly return immediately.
	 */
	class BlockWaitResponseListener extends ResponseListener {
		byte[] m;
		public BlockWaitResponseListener(Long conversation) {
			super(conversation);
		}
		Object LOCK = new Object();
		
		/**
		 * m is stored before the notify, and waitForMessage checks m under LOCK before waiting, so
		 * a reply that arrives first is returned without blocking.
		 */
		@Override
		public void received(byte[] m) {
			this.m = m;
			synchronized (LOCK) {
				LOCK.notifyAll();
			}
		}
		
		public byte[] getResponseAndClose() {
			stopListening();
			
			return(m);
		}
		
		/**
		 * Waits at most timeoutMS unless a reply is already there; a timeout of zero or less only
		 * checks. The listener is always unregistered afterwards. With isACK, an 8-byte reply is
		 * read as the echoed send time: sent at 1000 and read at 1180 gives an RTT sample of 180
		 * ms.
		 */
		public byte[] waitForMessage(long timeoutMS, boolean isACK) {
			try {
				synchronized(LOCK) {
					if (m == null && timeoutMS > 0) {
						try {
							LOCK.wait(timeoutMS);
						} catch (InterruptedException x) {
							x.printStackTrace();
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			stopListening();
			
			if (isACK && m != null && m.length == 8) {
				long T = SafeClock.currentTimeMillis();
				long O = ByteArrayUtils.readLong(m, 0);
				long RTT = T-O;
				rttMeasured(RTT);
			}
			
			return(m);
		}
	}
	
	abstract class ResponseListener {

		long created;
		Long conversation;
		
		/**
		 * Construction sweeps stale entries and then registers this listener, replacing any other
		 * listener on the same conversation.
		 */
		public ResponseListener(Long conversation) {
			this.conversation = conversation;
			this.created = SafeClock.currentTimeMillis();
			
			synchronized(listeners_LOCK) {
				clearTimedOut();
				
				if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) {
					System.out.println("Listening on " + conversation);
				}
				
				listeners.put(conversation, this);
			}
		}
		
		public boolean isTimedOut() {
			return(SafeClock.currentTimeMillis() > created + RESPONSE_TIMEOUT);
		}
		
		/**
		 * Runs under listeners_LOCK from the constructor, at most every 90 s, and removes
		 * listeners older than RESPONSE_TIMEOUT; the keys are copied to an array so the map can be
		 * changed inside the loop.
		 */
		private void clearTimedOut() {
			
			long T = SafeClock.currentTimeMillis();
			
			if (T > listenersCleared + 1000*90) {
			
				listenersCleared = T;

				int cleared = 0;
				Object[] keys = listeners.keySet().toArray();
				for (Object okey : keys) {
					Long key = (Long)okey;
					ResponseListener rl = listeners.get(key);
					if (rl.isTimedOut()) {
						listeners.remove(key);
						cleared++;
					}
				}
				totalCleared += cleared;

				if (cleared > 0) {
					System.out.println("[LossyClient] Cleared response listeners cl=" + cleared + "/tot=" + totalCleared + "/cur=" + listeners.size());
				}
			}
			
		}
		
		public abstract void received(byte[] m);
		
		void stopListening() {
			synchronized(listeners_LOCK) {
				listeners.remove(conversation);
			}
		}
		
	}
	
	/**
	 * One prepared part with the conversation its ack will arrive on; listener is set when the
	 * part is sent.
	 */
	class BlockSend {
		Long ackConversation;
		Message tosend;
		ResponseListener listener;
		long expectAckBy;
		
		public BlockSend(Message part, Long ackConversation) {
			this.tosend = part;
			this.ackConversation = ackConversation;
		}
	}
	
	/**
	 * Large-message send rate in bytes per second; bpersecCur starts at bpersecInitial and is the
	 * value the block pacing reads.
	 */
	long bpersecMin = 1000;
	long bpersecInitial = 10000;
	long bpersecMax = 10000000;
	long bpersecCur = bpersecInitial;
	long lastBigSend;
	/**
	 * Resets bpersecCur to its initial value if more than 30 minutes passed since the previous
	 * large send; the first call only records the time.
	 */
	private void checkBpersec() {
		if (lastBigSend == 0) {
			lastBigSend = SafeClock.currentTimeMillis();
		} else {
			long T = SafeClock.currentTimeMillis();
			long delta = T - lastBigSend;
			if (delta > 1000*60*30) {
				System.out.println("[LossyClient] resetting bpersec (+" + delta + ")");
				bpersecCur = bpersecInitial;
			}
			lastBigSend = T;
		}
	}
	
	/**
	 * Carries tcm state from one large send to the next through importFrom.
	 */
	TransmissionControlMechanism prevTcm;
	
	/**
	 * Sends large messages as back-to-back block messages using a guaranteed system.
	 * 
	 * @param transport
	 * @param conversation
	 * @param msg
	 */
	private void sendLargeMessageWithID(LossyTransport transport, Long conversation, Message msg) {
		
		System.out.println("[LossyClient] sending large message " + printUser(msg) + " on " + conversation);
		
		// Holding the transport's large-send lock keeps two large messages to the same transport
		// from interleaving their parts.
		synchronized(transport.getLargeSendLock()) {

			byte[] data;
			
			// Serialised with a timestamp so that the reassembled envelope has the full layout the
			// receiver pops.
			appendTransient(msg);
			try {
				data = MessageUtils.messageToBytes(msg);
			} finally {
				popTransient(msg);
			}

			//		create the messages to send using this unique id.

			int BLOCK = 430;
			// Ceiling division: 1000 bytes split into 430, 430 and 140, so 3 blocks.
			int blocks = (data.length / BLOCK) + (data.length % BLOCK == 0 ? 0 : 1);
			if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES ) {
				System.out.println("Data len " + data.length + " blocks = " + blocks);
			}

			if (CentralDebugging.DDEBUG_PROXYSERVER_LOSSY_LARGE) {
				DDLog.log(transport, "Sending large message " + data.length);
			}

			// The client will use the uniqueMessageID, to identify blocks which are part of the same message.
			Long uniqueMessageID = createAckConversation();

			// first create all of the messages.
			ArrayList<BlockSend> all = new ArrayList<BlockSend>();

			for (int i = 0; i < blocks; i++) {

				int start = i*BLOCK;
				int end = Math.min((i+1)*BLOCK, data.length);

				byte[] dat = new byte[end-start];
				System.arraycopy(data, start, dat, 0, dat.length);

				Long blockConversation = createAckConversation();
				Long ackConversation = createAckConversation();
				
				// The ack and block conversations come last, before the id and timestamp, so the
				// receiver pops the block conversation as the conversation and then the ack
				// conversation, leaving fields 0 to 5.
				Message part = new Message(LOSSY_GUARANTEED_MESSAGE_PART_X);
				part.append(dat); // 0
				part.append(start); // 1
				part.append(data.length); // 2
				part.append(blocks); // 3
				part.append(uniqueMessageID); // 4
				part.append(i); // 5
				part.append(ackConversation); // 6
				part.append(blockConversation); // 7

				if (CentralDebugging.DDEBUG_PROXYSERVER_LOSSY_LARGE) {
					DDLog.log(transport, "Creating BlockSend " + start + " +" + data.length);
				}

				// Each part gets its own id, so receivers drop duplicate parts one by one.
				appendUnique(part);

				// In this mode each part is resent by the timer like any guaranteed message, and
				// the method returns without pacing.
				if (Switches.SH_1671_lossyNoThreadsOnGuaranteedInclLarge) {
					doAckedSend(transport, part, blockConversation, ackConversation);
					
				} else {
					BlockSend bs = new BlockSend(part, ackConversation);
					all.add(bs);
				}
			}
			
			if (Switches.SH_1671_lossyNoThreadsOnGuaranteedInclLarge) {
				return;
			}
			
			long MSG_SIZE = 500;
			
			// The send window is twice the RTT, clamped to 200 to 3000 ms; with rtt still 0 it is
			// 200.
			double SEND_MS = (rtt*2);

			SEND_MS = Math.max(SEND_MS, 200);
			SEND_MS = Math.min(SEND_MS, 1000*3);
			
			long RESEND_MS = (long)(SEND_MS * 2);
			
			// At the initial 10000 B/s and 500-byte blocks this is 20 blocks per second, so a 200
			// ms window gives 4 blocks per set.
			long blocksPerSec = bpersecCur / MSG_SIZE;
			int BLOCKS_PER_SET = (int)(blocksPerSec * (SEND_MS/1000.0));
			if (BLOCKS_PER_SET < 1) BLOCKS_PER_SET = 1;
			
			long blockSendStart = System.currentTimeMillis();
			
			TransmissionControlMechanism tcm = new TransmissionControlMechanism();
			
			if (prevTcm != null) tcm.importFrom(prevTcm);
			prevTcm = tcm;
			
			int SleepFor = 65;
			int SleepEvery = 100;
			long TNextSleep = SafeClock.currentTimeMillis() + SleepEvery;
			
			int toSend;
			// The tcm chooses which block index goes next, and the loop ends when it returns an
			// index at or past the last block. Each send registers a TcmResponseListener on that
			// block's ack conversation so the receiver's ack reaches the tcm.
			for (toSend = (int)tcm.nextToSend(MSG_SIZE, 1000L); toSend < all.size(); toSend = (int)tcm.nextToSend(MSG_SIZE, 1000L)) {
				BlockSend bs = all.get(toSend);
				bs.listener = new TcmResponseListener(bs.ackConversation, tcm, toSend);

				try {

					if (CentralDebugging.DDEBUG_PROXYSERVER_LOSSY_LARGE) {
						DDLog.log(transport, "Sending block " + toSend + " of " + all.size() + " (lrg:" + uniqueMessageID + ") (" + all.size() + " remaining) ");
					}
					
					appendTransient(bs.tosend);
					try {
						transport.sendMessage(this, bs.tosend);
						if (CentralDebugging.DDEBUG_PROXYSERVER_LOSSY_LARGE) {
							DDLog.log(transport, "Sent block " + toSend + " of " + all.size() + " (lrg:" + uniqueMessageID + ")");
						}
					} finally {
						popTransient(bs.tosend);
					} 

				} catch (MessageTooLargeException x) {
					// A part that is still too large is only logged, and the loop carries on.
					x.printStackTrace();
				}
				
				// Pacing: after every 100 ms of sending, the thread sleeps 65 ms.
				if (SafeClock.currentTimeMillis() > TNextSleep) {
					try {Thread.sleep(SleepFor);} catch (Throwable t) {}
					TNextSleep = SafeClock.currentTimeMillis() + SleepEvery;
				}
				
			}

			if (CentralDebugging.LOSSY_PRINT_ALL_MESSAGES ) {
				System.out.println("Large message sent");
			}
		
		}
	}
	
}
