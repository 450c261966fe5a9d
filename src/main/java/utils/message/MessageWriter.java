package utils.message;

import java.io.IOException;
import java.io.OutputStream;

import utils.transaction.AbstractTransactionWriter;
import valriza.message.Message;

/**
 * Writes Messages for MessageReader. Writes from several threads do not interleave.
 */
public class MessageWriter implements AbstractTransactionWriter<Message> {

	private final OutputStream out;

	public MessageWriter(OutputStream out) {
		this.out = out;
	}

	public synchronized void write(Message m) throws IOException {
		MessageUtils.writeMessage(out, m);
	}

	public synchronized void writeTypedPayload(int type, Message payload, boolean flush) throws IOException {
		Message m = new Message(type);
		m.append(payload);
		if (flush)
			MessageUtils.writeMessage(out, m);
		else
			MessageUtils.writeMessageNoFlush(out, m);
	}

}
