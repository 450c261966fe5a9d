/*
 * Typed wrapper over a MessageMap in which each key maps to a small Message holding one value
 * (int, boolean, long, String) or a flattened Properties set. Most reads and writes lock on one
 * private object, and the whole map can be turned into a Message, compressed bytes or hex text and
 * rebuilt from them. Rebuilding replaces the inner MessageMap instance rather than merging into
 * it.
 */
package utils.message.typedmap;

import java.util.Arrays;
import java.util.Properties;

import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.BestCaseCompressor;
import utils.string.HexData;

import utils.message.MessageMap;
import utils.message.MessageMapListener;

/**
 * A convenience wrapper to manage a MessageMap
 */
public class TypedMap {

	/**
	 * Guards both the map reference and the calls made on it, since loadFromMessage swaps the
	 * reference.
	 */
	private final Object map_LOCK = new Object();

	private MessageMap map;

	public TypedMap() {
		this.map = new MessageMap();
	}

	public TypedMap(TypedMap toClone) {
		// The map field starts unset here and is filled by rebuilding a MessageMap from toClone's
		// Message form, not by sharing toClone's map.
		loadFromMessage(toClone.toMessage());
	}

	public static TypedMap fromHex(String str) {
		// Runs the reverse of the compressed path: hex text to bytes, decompress, decode the
		// Message, rebuild the map.
		return fromCompressedBytes(HexData.hexStringToByteArray(str));
	}

	public String[] getAllKeys() {
		synchronized (map_LOCK) {
			return map.getAllKeys().toArray(new String[0]);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		String[] allkeys = map.getAllKeys().toArray(new String[0]);
		// Sorting the keys keeps the output order stable no matter how the map stores them.
		Arrays.sort(allkeys);
		for (String key : allkeys) {
			Message m = map.get(key);
			String value;
			if (m == null) {
				value = "(null)";
			} else {
				// A one-element value prints bare and any other length prints in brackets, so a =
				// 1 and b = (x, y) give {a:1, b:[x, y]}.
				if (m.length() == 1) {
					value = "" + m.get(0);
				} else {
					StringBuilder valueBuilder = new StringBuilder();
					valueBuilder.append("[");
					for (int i = 0; i < m.length(); i++) {
						if (i > 0) {
							valueBuilder.append(", ");
						}
						valueBuilder.append(m.get(i));
					}
					valueBuilder.append("]");
					value = valueBuilder.toString();
				}
			}
			// Past the opening brace the builder is longer than one character, so the separator
			// goes before every entry except the first.
			if (builder.length() > 1) {
				builder.append(", ");
			}
			builder.append(key).append(":").append(value);
		}
		builder.append("}");
		return builder.toString();
	}

	public Message toMessage() {
		synchronized (map_LOCK) {
			return map.toMessage();
		}
	}

	public void loadFromMessage(Message m) {
		synchronized (map_LOCK) {
			this.map = MessageMap.fromMessage(m);
		}
	}

	public static TypedMap fromMessage(Message m) {
		TypedMap map = new TypedMap();
		map.map = MessageMap.fromMessage(m);
		return map;
	}

	public Message toCompressedMessage() {
		// The result holds one element, the compressed byte array, which fromCompressedMessage
		// reads back with getFirstByteArray.
		Message m = new Message();
		m.append(toCompressedBytes());
		return m;
	}

	public static TypedMap fromCompressedMessage(Message m) {
		return fromCompressedBytes(m.getFirstByteArray());
	}

	public byte[] toCompressedBytes() {
		// Bytes are the serialized Message form, then compressed; fromCompressedBytes must undo
		// these steps in reverse order.
		byte[] dat = MessageUtils.messageToBytes(toMessage());
		dat = BestCaseCompressor.compress(dat);
		return dat;
	}

	public static TypedMap fromCompressedBytes(byte[] dat) {
		dat = BestCaseCompressor.decompress(dat);
		return fromMessage(MessageUtils.bytesToMessage(dat));
	}

	public void setProperties(String key, Properties p) {
		synchronized (map_LOCK) {
			// Properties are flattened into alternating key and value strings, so two properties
			// give a four-element Message.
			Message m = new Message();
			for (Object keyobj : p.keySet()) {
				String skey = (String) keyobj;
				String val = p.getProperty(skey);
				m.append(skey);
				m.append(val);
			}
			map.put(key, m);
		}
	}

	public Properties getPropertiesCopy(String key) {
		synchronized (map_LOCK) {
			Message m = map.get(key);
			if (m == null)
				return null;
			Properties p = new Properties();
			// The read index is reset first so pairs are read from the start even if the Message
			// was read before; pairs come back in their stored order.
			m.resetIndex();
			while (m.hasNext()) {
				String skey = m.getNextString();
				String val = m.getNextString();
				p.setProperty(skey, val);
			}
			return p;
		}
	}

	public boolean contains(String key) {
		synchronized (map_LOCK) {
			return map.contains(key);
		}
	}

	public void setInt(String key, int n) {
		synchronized (map_LOCK) {
			Message m = new Message();
			m.append(n);
			map.put(key, m);
		}
	}

	/**
	 * Unlike contains, this asks whether get returns a value, and it does not take the lock.
	 */
	public boolean has(String key) {
		if (map.get(key) != null)
			return true;
		return false;
	}

	public void setBoolean(String key, boolean n) {
		synchronized (map_LOCK) {
			Message m = new Message();
			m.append(n);
			map.put(key, m);
		}
	}

	public boolean getBoolean(String key) {
		synchronized (map_LOCK) {
			Message m = map.get(key);
			// With no default the key must exist; a missing key leaves m null and the call throws
			// NullPointerException.
			return m.getFirstBoolean();
		}
	}

	public boolean getBoolean(String key, boolean def) {
		synchronized (map_LOCK) {
			Message m = map.get(key);
			if (m == null) {
				return def;
			}
			return m.getFirstBoolean();
		}
	}

	public int getInt(String key) {
		synchronized (map_LOCK) {
			Message m = map.get(key);
			return m.getFirstInt();
		}
	}

	public int getInt(String key, int def) {
		synchronized (map_LOCK) {
			Message m = map.get(key);
			// The default covers only a missing key; a stored value of another type is still read
			// with getFirstInt.
			if (m == null) {
				return def;
			}
			return m.getFirstInt();
		}
	}

	public void setString(String key, String n) {
		synchronized (map_LOCK) {
			Message m = new Message();
			m.append(n);
			map.put(key, m);
		}
	}

	public String getString(String key) {
		synchronized (map_LOCK) {
			Message m = map.get(key);
			if (m == null) {
				return null;
			}
			return m.getFirstString();
		}
	}

	public long getLong(String key) {
		synchronized (map_LOCK) {
			Message m = map.get(key);
			return m.getFirstLong();
		}
	}

	public void remove(String key) {
		synchronized (map_LOCK) {
			map.remove(key);
		}
	}

	public void setMessageMapListener(MessageMapListener listener) {
		synchronized (map_LOCK) {
			map.setMessageMapListener(listener);
		}
	}

}
