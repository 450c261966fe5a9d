package utils.message;

import java.util.ArrayList;
import java.util.HashMap;

import valriza.message.Message;

/**
 * Named Messages, kept as a Message of alternating key and value entries.
 */
public class MessageMap {

	private final HashMap<String, Message> map = new HashMap<>();
	private MessageMapListener listener;

	public synchronized ArrayList<String> getAllKeys() {
		return new ArrayList<>(map.keySet());
	}

	public synchronized Message get(String key) {
		return map.get(key);
	}

	public synchronized boolean contains(String key) {
		return map.containsKey(key);
	}

	public void put(String key, Message m) {
		synchronized (this) {
			map.put(key, m);
		}
		changed();
	}

	public void remove(String key) {
		synchronized (this) {
			map.remove(key);
		}
		changed();
	}

	public void setMessageMapListener(MessageMapListener listener) {
		this.listener = listener;
	}

	private void changed() {
		MessageMapListener l = listener;
		if (l != null)
			l.mapChanged();
	}

	public synchronized Message toMessage() {
		Message m = new Message();
		for (String key : map.keySet()) {
			m.append(key);
			m.append(map.get(key));
		}
		return m;
	}

	public static MessageMap fromMessage(Message m) {
		MessageMap mm = new MessageMap();
		m.resetIndex();
		while (m.hasNext()) {
			String key = m.getNextString();
			mm.map.put(key, m.getNextMessage());
		}
		return mm;
	}

}
