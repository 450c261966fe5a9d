/*
 * Stores named values in a MessageMap, where each key holds one Message whose entries encode an
 * int, string, byte array, property set, string list or nested map. The setters build a fresh
 * Message under map_LOCK and replace the key's entry. The getters read the first entry or walk all
 * entries. The whole map serializes as map Message to bytes to BestCaseCompressor output, and hex,
 * Base64, file and compressed-Message forms all wrap that byte form.
 */
package utils.message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.progtools.BestCaseCompressor;
import utils.string.HexData;
import utils.string.WebBase64;
import valriza.message.Message;

/**
 * map from string keys to typed resources
 */
public class TypedMap
{
	/**
	 * Guards every access to map in the setters and getters, so a read never sees a put halfway
	 * done.
	 */
	final Object map_LOCK=new Object();
	/**
	 * Replaced outright by fromMessage and getTypedMap, but only on a new instance before it is
	 * returned.
	 */
	MessageMap map = new MessageMap();

	public String toHex() { return HexData.byteArrayToHexString(toCompressedBytes()); }
	public static TypedMap fromHex(String str) { return TypedMap.fromCompressedBytes(HexData.hexStringToByteArray(str)); }
	public String toBase64() { return WebBase64.byteArrayToBase64(toCompressedBytes()); }
	public static TypedMap fromBase64(String str) { return TypedMap.fromCompressedBytes(WebBase64.base64ToByteArray(str)); }


	public ArrayList<String> getAllKeys()
	{
		synchronized (map_LOCK) {
		return map.getAllKeys();
		}
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		// A single-entry value prints bare and any other length prints bracketed, so
		// setInt("Key",1) gives "Key:1" and a two-pair property set gives something like "WOOT:[A,
		// A, B, B]".
		for (String key : map.getAllKeys()) {
			Message m = map.get(key);
			String value;
			if( m == null ) {
				value = "(null)";
			}
			else if( m.length() == 1 ) {
				value = ""+m.get(0);
			}
			else {
				StringBuilder value2 = new StringBuilder();
				value2.append("[");
				for (int i = 0; i < m.length(); ++i ) {
					if( i > 0 ) value2.append(", ");
					value2.append(m.get(i));
				}
				value2.append("]");
				value = value2.toString();
			}

			// The builder already holds "{", so a length above 1 means an earlier pair was written
			// and needs a separator.
			if( builder.length() > 1 ) builder.append(", ");
			builder.append(key).append(":").append(value);
		}
		builder.append("}");
		return builder.toString();
	}


	public static TypedMap fromFile(File f) throws IOException
	{
		//if AtomicFileOutputStream is busy, let it finish
		try {
			// A FileNotFoundException here is swallowed, so the read below still runs.
			AtomicFileOutputStream.prepareForReading(f);
		}
		catch( FileNotFoundException FNFE ) {}

		return fromCompressedBytes(FileUtil.readFile(f));
	}

	public void toFile(File f) throws IOException
	{
		AtomicFileOutputStream afos = new AtomicFileOutputStream(f);
		// Bytes are produced by the same path that fromFile reverses with fromCompressedBytes.
		byte dat[] = toCompressedBytes();
		afos.write(dat);
		// The write is only complete once the stream is closed.
		afos.close();
	}

	public Message toMessage()
	{
		return map.toMessage();
	}

	public static TypedMap fromMessage(Message m)
	{
		TypedMap map = new TypedMap();
		map.map = MessageMap.fromMessage(m);
		return map;
	}

	public Message toCompressedMessage()
	{
		Message m = new Message();
		m.append(toCompressedBytes());
		return m;
	}

	public static TypedMap fromCompressedMessage(Message m)
	{
		// Expects the single byte-array entry that toCompressedMessage appended.
		return fromCompressedBytes(m.getFirstByteArray());
	}

	public byte[] toCompressedBytes()
	{
		// Order matters: flatten the map to a Message, then to bytes, then compress;
		// fromCompressedBytes undoes the steps in reverse.
		byte dat[]=MessageUtils.messageToBytes(toMessage());
		dat = BestCaseCompressor.compress(dat);
		return dat;
	}

	public static TypedMap fromCompressedBytes(byte dat[])
	{
		dat = BestCaseCompressor.decompress(dat);
		return fromMessage(MessageUtils.bytesToMessage(dat));
	}

	public void setTypedMap(String key, TypedMap v)
	{
		synchronized (map_LOCK) {
		// The nested map is stored as its own Message, so getTypedMap must rebuild it with
		// MessageMap.fromMessage.
		Message m = v.map.toMessage();
		map.put(key,m);
		}
	}

	public TypedMap getTypedMap(String key)
	{
		synchronized (map_LOCK) {
		Message m = map.get(key);
		if( m==null ) return null;
		TypedMap tm = new TypedMap();
		tm.map = MessageMap.fromMessage(m);
		return tm;
		}
	}

	public void setProperties(String key, Properties p)
	{
		synchronized (map_LOCK) {
		Message m = new Message();
		// Properties become a flat list of alternating key and value entries, e.g. {A=A, B=B}
		// turns into A, A, B, B in keySet order.
		Object keys[] = p.keySet().toArray();
		for( Object keyobj : keys ) {
			String skey = (String) keyobj;
			String val = p.getProperty(skey);
			m.append(skey);
			m.append(val);
		}
		map.put(key,m);
		}
	}

	public Properties getPropertiesCopy(String key)
	{
		synchronized (map_LOCK) {
		Message m = map.get(key);
		if( m==null ) return null;
		Properties p = new Properties();
		// Rewinds the stored message's read cursor so pairs are read from the start on every call.
		m.resetIndex();
		while( m.hasNext() ) {
			String skey = m.getNextString();
			// Reads two entries per loop, relying on the even key/value layout written by
			// setProperties.
			String val = m.getNextString();
			p.setProperty(skey, val);
		}
		return p;
		}
	}

	public static void main(String numbers[])
	{
		final TypedMap tm = new TypedMap();
		Properties p = new Properties();
		p.setProperty("A", "A");
		p.setProperty("B", "B");
		tm.setProperties("WOOT", p);
		tm.setInt("Key", 1);
		tm.setInt("Key2", 2);
		tm.setInt("Test", 2);
		tm.setString("Woot", "2");

		System.out.println(tm.getPropertiesCopy("WOOT"));
		System.out.println(tm.toString());
	}

	public void setStringArray(String key, String n[])
	{
		synchronized (map_LOCK) {
		Message m = new Message();
		for( String s : n )
			m.append(s);
		map.put(key, m);
		}
	}

	public String[] getStringArray(String key)
	{
		synchronized (map_LOCK) {
		Message m = map.get(key);
		if( m == null ) return null;
		// The array is sized to the entry count, and each entry goes through getAsString.
		String tmp[] = new String[m.length()];
		for( int i=0; i<tmp.length; i++ )
			tmp[i] = m.getAsString(i);
		return tmp;
		}
	}

	public void setStringList(String key, final ArrayList<String> n)
	{
		synchronized (map_LOCK) {
		Message m = new Message();
		for( String s : n )
			m.append(s);
		map.put(key, m);
		}
	}

	public ArrayList<String> getStringList(String key)
	{
		synchronized (map_LOCK) {
		Message m = map.get(key);
		if( m == null ) return null;
		ArrayList<String> tmp = new ArrayList<String>();
		for( int i=0; i<m.length(); i++ )
			tmp.add(m.getAsString(i));
		return tmp;
		}
	}

	public boolean contains(String s)
	{
		synchronized (map_LOCK) {
		return map.contains(s);
		}
	}

	public void setInt(String key,int n)
	{
		synchronized (map_LOCK) {
		Message m = new Message();
		m.append(n);
		map.put(key, m);
		}
	}

	public boolean has(String key)
	{
		// Tests for a stored entry by looking it up instead of calling contains.
		return (map.get(key)!=null);
	}

	public void setBoolean(String key,boolean n)
	{
		synchronized (map_LOCK) {
		Message m = new Message();
		m.append(n);
		map.put(key, m);
		}
	}

	public boolean getBoolean(String key)
	{
		synchronized (map_LOCK) {
		Message m = map.get(key);
		// This form has no null check, so the key must exist; the two-argument overload returns
		// def when it is missing.
		return m.getFirstBoolean();
		}
	}

	public boolean getBoolean(String key, final boolean def)
	{
		synchronized (map_LOCK) {
		Message m = map.get(key);
		if( m==null ) return def;
		return m.getFirstBoolean();
		}
	}

	public int getInt(String key)
	{
		synchronized (map_LOCK) {
		Message m = map.get(key);
		// With no null check, a missing key leaves m null and the call throws; check with has or
		// contains first.
		return m.getFirstInt();
		}
	}

	public void setString(String key,String n)
	{
		synchronized (map_LOCK) {
		Message m = new Message();
		m.append(n);
		map.put(key, m);
		}
	}

	public String getString(String key)
	{
		synchronized (map_LOCK) {
		Message m = map.get(key);
		if( m==null ) return null;
		// Only the first entry is returned, even if the key was filled by setStringArray or
		// setStringList.
		return m.getFirstString();
		}
	}

	public void setBytes(String key,byte[] n)
	{
		synchronized (map_LOCK) {
		Message m = new Message();
		m.append(n);
		map.put(key, m);
		}
	}

	public byte[] getBytes(String key)
	{
		synchronized (map_LOCK) {
		Message m = map.get(key);
		if( m==null ) return null;
		return m.getFirstByteArray();
		}
	}

	public void setMessage(String key,Message n)
	{
		synchronized (map_LOCK) {
		// The caller's Message is stored as given, with no copy made here.
		map.put(key, n);
		}
	}

	public Message getMessage(String key)
	{
		synchronized (map_LOCK) {
		return map.get(key);
		}
	}

	public void setLong(String key,long n)
	{
		synchronized (map_LOCK) {
		Message m = new Message();
		m.append(n);
		map.put(key, m);
		}
	}

	public long getLong(String key)
	{
		synchronized (map_LOCK) {
		Message m = map.get(key);
		// As with getInt, the key must be present, because m is used without a null check.
		return m.getFirstLong();
		}
	}

	public void setDouble(String key,double n)
	{
		synchronized (map_LOCK) {
		Message m = new Message();
		m.append(n);
		map.put(key, m);
		}
	}

	public double getDouble(String key)
	{
		synchronized (map_LOCK) {
		Message m = map.get(key);
		// As with getInt, the key must be present, because m is used without a null check.
		return m.getFirstDouble();
		}
	}
}
