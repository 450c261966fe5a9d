package utils.transaction.messages;

import valriza.message.Message;

/**
 * An object that is sent as a Message. loadFromMessage reads the fields in the order toMessage
 * appends them.
 */
public interface AbstractSerialisableMessage {

	Message toMessage();

	void loadFromMessage(Message m);

}
