package utils.message;

import utils.transaction.AbstractSinglesListener;
import valriza.message.Message;

/**
 * Takes the one-way Messages a transaction server reads.
 */
public interface SinglesListener extends AbstractSinglesListener<Message> {
}
