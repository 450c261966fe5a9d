package utils.message.transaction.multi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CopyOnWriteArrayList;

import valriza.message.Message;

import utils.message.MTTransactionServer;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.message.SinglesListener;
import utils.message.TransactionListener;
import utils.message.TransactionServerListener;
import utils.message.transaction.MessageTransactionListener;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.threads.ThreadUtils;

/**
 * The other end of a BasicMTTransactionClient. Requests are answered on a thread pool, each reply
 * carrying its request's conversation id; one-way messages go to the singles listener in the order
 * they are read. The reading thread starts in the constructor.
 */
public class BasicMTTransactionServer extends Thread implements MTTransactionServer {

	private final MessageReader min;
	private final MessageWriter mout;
	private final MessageTransactionListener tl;
	private volatile SinglesListener singlesListener;
	private volatile boolean autoHandleExceptions = false;
	private final OnDemandThreadPool pool;
	private final boolean discardWhenFull;
	private final CopyOnWriteArrayList<TransactionServerListener> serverListeners = new CopyOnWriteArrayList<>();

	public BasicMTTransactionServer(InputStream in, OutputStream out, MessageTransactionListener tl,
			int maxThreads, int maxBuffered, boolean discardWhenFull) {
		this("BasicMTTransactionServer", in, out, tl, maxThreads, maxBuffered, discardWhenFull);
	}

	/**
	 * @param discardWhenFull drop a request when the pool is full instead of waiting for room; its
	 *            caller then gets no reply
	 */
	public BasicMTTransactionServer(String name, InputStream in, OutputStream out, MessageTransactionListener tl,
			int maxThreads, int maxBuffered, boolean discardWhenFull) {
		super(name);
		this.min = new MessageReader(in);
		this.mout = new MessageWriter(out);
		this.tl = tl;
		this.discardWhenFull = discardWhenFull;
		this.pool = new OnDemandThreadPool(name, maxThreads, maxBuffered, 5);
		start();
	}

	public void setSingleMessageListener(SinglesListener singlesListener) {
		this.singlesListener = singlesListener;
	}

	/**
	 * Told when the reading thread ends; the listener it is given is this server's, or null when
	 * that is not a TransactionListener.
	 */
	public void addServerListener(TransactionServerListener l) {
		serverListeners.add(l);
	}

	/**
	 * When set, a request whose listener throws is answered with an error reply; otherwise the
	 * trace is printed and no reply is sent.
	 */
	public void setAutoHandleExceptions(boolean b) {
		this.autoHandleExceptions = b;
	}

	/**
	 * Stops at once: the input is closed, queued requests are dropped and no new ones are taken.
	 */
	public void shutdown() {
		try {
			min.close();
		} catch (IOException x) {
		}
		pool.gracefullyTerminate();
	}

	@Override
	public int getType(Message m) {
		return m.getType();
	}

	@Override
	public Message readMessage() throws IOException {
		return min.read();
	}

	/**
	 * The payload of a wrapped request follows its conversation id; that of a one-way message is
	 * its only element.
	 */
	@Override
	public Message getPayload(Message m) {
		return m.getAsMessage(m.getType() == BasicMTTransactionClient.WRAPPED ? 1 : 0);
	}

	@Override
	public void run() {
		try {
			while (true) {
				Message m = readMessage();
				int type = getType(m);
				if (type == BasicMTTransactionClient.WRAPPED) {
					Request r = new Request(m.getAsInt(0), getPayload(m));
					while (!pool.runAsync(r)) {
						if (discardWhenFull) {
							System.out.println("[" + getName() + "] Pool full, request dropped");
							break;
						}
						ThreadUtils.safeSleep(150);
					}
				} else if (type == BasicMTTransactionClient.SINGLE) {
					SinglesListener l = singlesListener;
					if (l != null)
						l.doMessage(getPayload(m));
				} else {
					System.out.println("[" + getName() + "] Unexpected message type " + type);
				}
			}
		} catch (IOException x) {
			// stream ended
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			for (TransactionServerListener l : serverListeners)
				l.serverEnding(this, tl instanceof TransactionListener ? (TransactionListener) tl : null);
		}
	}

	private class Request implements Runnable {
		final int conv;
		final Message payload;

		Request(int conv, Message payload) {
			this.conv = conv;
			this.payload = payload;
		}

		public void run() {
			Message reply;
			try {
				Message resp = tl.doTransaction(payload);
				reply = new Message(BasicMTTransactionClient.WRAPPED);
				reply.append(conv);
				reply.append(resp == null ? new Message() : resp);
			} catch (Throwable t) {
				if (!autoHandleExceptions) {
					t.printStackTrace();
					return;
				}
				StringWriter trace = new StringWriter();
				t.printStackTrace(new PrintWriter(trace));
				reply = new Message(BasicMTTransactionClient.ERROR);
				reply.append(conv);
				reply.append(t.toString());
				reply.append(trace.toString());
			}
			try {
				mout.write(reply);
			} catch (IOException x) {
				// the connection is gone; the reading thread ends on it
			}
		}
	}

}
