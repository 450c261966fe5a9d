package utils.message.transaction;

import utils.transaction.AbstractTransactionListener;
import valriza.message.Message;

/**
 * Answers Message requests read by a transaction server: doTransaction gives the reply.
 */
public interface MessageTransactionListener extends AbstractTransactionListener<Message> {
}
