/*
 * Transaction client specialised to Message objects: it hands its two streams to the superclass
 * and supplies the concrete writer and reader that superclass uses.
 */
package utils.message.transaction.single;

import java.io.InputStream;
import java.io.OutputStream;

import valriza.message.Message;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;
import utils.transaction.single.AbstractSTTransactionClient;

public class BasicSTTransactionClient extends AbstractSTTransactionClient<Message> {

	public BasicSTTransactionClient(InputStream bin, OutputStream bout) {
		super(bin, bout);
	}

	@Override
	protected AbstractTransactionWriter<Message> createNewTransactionWriter(OutputStream out) {
		return new MessageWriter(out);
	}

	@Override
	protected AbstractTransactionReader<Message> createNewTransactionReader(InputStream in, ThreadGroup tg,
			String name) {
		return new MessageReader(in, tg, name);
	}

}
