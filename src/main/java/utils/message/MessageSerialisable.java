package utils.message;

import utils.transaction.messages.AbstractSerialisableMessage;

/**
 * An object sent as a Message: toMessage, and loadFromMessage reading the same fields back.
 */
public interface MessageSerialisable extends AbstractSerialisableMessage {
}
