package utils.message;

import utils.transaction.TransactionServer;
import valriza.message.Message;

/**
 * A server answering many Message transactions at once.
 */
public interface MTTransactionServer extends TransactionServer<Message> {
}
