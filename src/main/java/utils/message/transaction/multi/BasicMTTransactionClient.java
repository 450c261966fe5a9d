package utils.message.transaction.multi;

import java.io.InputStream;
import java.io.OutputStream;

import valriza.message.Message;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.transaction.multi.AbstractMTTransactionClient;

/**
 * Runs many Message transactions at once with a BasicMTTransactionServer at the other end of the
 * streams. A request and its reply are both wrapped: the conversation id, then the payload.
 */
public class BasicMTTransactionClient extends AbstractMTTransactionClient<Message> {

	/**
	 * Type of a wrapped request or reply.
	 */
	public static final int WRAPPED = -1524849380;

	/**
	 * Type of an error reply: the conversation id, the error line, then the trace.
	 */
	public static final int ERROR = -1173209;

	/**
	 * Type of a one-way message sent with doSend: the payload alone.
	 */
	public static final int SINGLE = -1289964772;

	public BasicMTTransactionClient(InputStream in, OutputStream out) {
		super(new MessageReader(in), new MessageWriter(out));
	}

	@Override
	protected Message createWrapMessage(Integer conv, Message payload) {
		Message wrap = new Message(WRAPPED);
		wrap.append(conv.intValue());
		wrap.append(payload);
		return wrap;
	}

	@Override
	protected Message getPayload(Message wrap) {
		return wrap.getAsMessage(1);
	}

	@Override
	protected String getErrorTrace(Message wrap) {
		return wrap.getAsString(2);
	}

	@Override
	protected String getErrorLine(Message wrap) {
		return wrap.getAsString(1);
	}

	@Override
	protected int getConversation(Message wrap) {
		return wrap.getAsInt(0);
	}

	@Override
	public int getType(Message m) {
		return m.getType();
	}

}
