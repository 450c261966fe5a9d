/*
 * Transaction server specialised to Message objects. It reads each incoming message, either
 * plainly or through a per-message TrackingBoutPool when a pool is set, then lets the superclass
 * process it. Afterwards it releases whatever that tracking pool handed out. The message type and
 * first nested message serve as the type and payload the superclass dispatches on.
 */
package utils.message.transaction.single;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import valriza.message.Message;
import utils.message.MessageUtils;

import utils.message.MessageWriter;
import utils.message.TrackingBoutPool;
import utils.message.transaction.MessageTransactionListener;
import utils.progtools.BufferPool;
import utils.stream.OpenBoutPool;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.single.AbstractSTTransactionServer;

public class BasicSTTransactionServer extends AbstractSTTransactionServer<Message> {

	private OpenBoutPool pool;
	private TrackingBoutPool tracking;
	private BufferPool bpool;

	public BasicSTTransactionServer(InputStream bin, OutputStream bout, MessageTransactionListener tl) {
		super(bin, bout, tl);
	}

	@Override
	protected AbstractTransactionWriter<Message> createNewTransactionWriter(OutputStream bout) {
		return new MessageWriter(bout);
	}

	@Override
	public int getType(Message message) {
		return message.getType();
	}

	@Override
	public Message getPayload(Message message) {
		if (message.length() > 0) {
			return message.getAsMessage(0);
		}
		return null;
	}

	@Override
	public void processMessage(Message m) throws Exception {
		// The finally block releases the buffers of the last read even when processing throws, so
		// a failed message still frees them.
		try {
			super.processMessage(m);
		} finally {
			if (tracking != null) {
				tracking.deallocateAll();
			}
		}
	}
	
	@Override
	public Message readMessage() throws IOException {
		if (pool != null) {
			// A fresh tracker is made for every read, so deallocateAll afterwards frees only what
			// this message allocated.
			tracking = new TrackingBoutPool(pool, bpool);
			return MessageUtils.readMessageHighPerformance(min, tracking);
		} else {
			return MessageUtils.readMessage(min);
		}
	}

}
