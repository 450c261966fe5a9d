package utils.message;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import utils.transaction.AbstractTransactionReader;
import valriza.message.Message;

/**
 * Reads the Messages MessageWriter writes, one per read.
 */
public class MessageReader implements AbstractTransactionReader<Message> {

	private final InputStream in;

	/**
	 * Messages and the failure read ahead by the reading thread, or null when read reads the
	 * stream itself.
	 */
	private BlockingQueue<Object> ahead;

	public MessageReader(InputStream in) {
		this.in = in;
	}

	/**
	 * Reads ahead on a daemon thread of the given group and name, up to 16 Messages; read takes
	 * them in order. The failure that ends the thread is given to every read after the last
	 * Message.
	 */
	public MessageReader(InputStream in, ThreadGroup tg, String name) {
		this(in);
		ahead = new ArrayBlockingQueue<>(16);
		Thread t = new Thread(tg, () -> {
			Object o;
			do {
				try {
					o = MessageUtils.readMessage(in);
				} catch (IOException x) {
					o = x;
				}
				try {
					ahead.put(o);
				} catch (InterruptedException x) {
					return;
				}
			} while (o instanceof Message);
		}, name);
		t.setDaemon(true);
		t.start();
	}

	public Message read() throws IOException {
		if (ahead == null)
			return MessageUtils.readMessage(in);
		Object o;
		try {
			o = ahead.take();
		} catch (InterruptedException x) {
			throw new java.io.InterruptedIOException();
		}
		if (o instanceof IOException) {
			ahead.offer(o);
			throw (IOException) o;
		}
		return (Message) o;
	}

	public void close() throws IOException {
		in.close();
	}

}
