package utils.transaction.messages;

import valriza.message.Message;

/**
 * A serialisable message whose first element is its class name, so the receiver can tell which
 * class to load it into. Subclasses append their fields after it.
 */
public abstract class TypedSerialisableMessage implements AbstractSerialisableMessage {

	public Message toMessage() {
		Message m = new Message();
		m.append(getClass().getName());
		return m;
	}

	public void loadFromMessage(Message m) {
		m.getNextString();
	}

}
