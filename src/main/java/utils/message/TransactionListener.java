package utils.message;

import utils.message.transaction.MessageTransactionListener;

/**
 * Answers Message requests read by a transaction server.
 */
public interface TransactionListener extends MessageTransactionListener {
}
