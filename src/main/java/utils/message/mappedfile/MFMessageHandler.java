package utils.message.mappedfile;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import utils.message.MessageUtils;
import utils.stream.MappedChannel;
import valriza.message.Message;

/**
 * Carries Messages both ways over a MappedChannel between two processes. A thread reads what the
 * other side sends and gives it to the handler; text sent with println is printed here instead.
 */
public class MFMessageHandler {

	/**
	 * Type of a Message holding one line of text for the other side's output.
	 */
	public static final int TEXT = 655363;

	private final MappedChannel channel;

	public MFMessageHandler(MappedChannel channel, final MessageHandler handler) {
		this.channel = channel;
		Thread t = new Thread("MFMessageHandler") {
			public void run() {
				try {
					while (true) {
						Message m = MessageUtils.readMessage(MFMessageHandler.this.channel.getInputStream());
						if (m.getType() == TEXT)
							System.out.println(m.getFirstString());
						else
							handler.handleMessage(m);
					}
				} catch (IOException x) {
					// channel closed
				} catch (Throwable x) {
					x.printStackTrace();
				}
				handler.closed();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * A failed send is printed, not thrown.
	 */
	public synchronized void sendMessage(Message m) {
		try {
			MessageUtils.writeMessage(channel.getOutputStream(), m);
		} catch (IOException x) {
			x.printStackTrace();
		}
	}

	/**
	 * Prints the text here and on the other side.
	 */
	public void println(String text) {
		System.out.println(text);
		Message m = new Message(TEXT);
		m.append(text);
		sendMessage(m);
	}

	public void printStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		println(sw.toString());
	}

	public void close() {
		try {
			channel.close();
		} catch (Exception x) {
		}
	}

}
