package valriza.message;

import java.lang.reflect.Field;
import java.util.Properties;

/**
 * A Message is a short-lived container for heterogeneous data, read back
 * in the order it was appended.<br><br>
 * 
 * A Message carries an int type and an optional callstack text which,
 * when present, is appended at the end of its string form.<br><br>
 * 
 * Entries are read either by index or sequentially with the getNext
 * methods, which advance an internal index (see resetIndex).
 * Reading an entry as the wrong type fails with a ClassCastException.
 */
public class Message implements MessageConstants {

	/**
	 * Minimum length of message.
	 */
	final int MINLEN = 10;

	/**
	 * Holds stuff appended to this Message, in append order.
	 */
	private Object[] data;

	/**
	 * The message type and the number of entries.
	 */
	private int 	type = 0,
			length = 0;

	/**
	 * When set, this is appended after the last entry in toString and is deep-copied by the copy
	 * constructor.
	 */
	StringBuffer callstack = null;

	/**
	 * Used for accessing the data easily. Just incremented when you use getNext<br>
	 * See resetIndex.
	 */
	private int nextIndex = 0; 

	public Message() {
		data = new Object[MINLEN];

	}

	public Message(int type) {
		this.type = type;
		data = new Object[MINLEN];     
	}
	/**
	 * Each boolean is stored as a Boolean entry, in argument order.
	 */
	public Message(int type, boolean ... objects)
	{
	 this(type);
	 for(boolean o:objects)
	 {
	  append(o);
	 }
	}
	/**
	 * Copies a Message. Nested Messages are copied recursively and
	 * byte, String, int and double arrays are cloned.
	 */
	public Message( Message m )
	{
		this.type = m.type;
		this.length = m.length;
		// The copy is sized to the entry count, not the source capacity. A copy of an empty
		// Message has a zero-length array, which add grows to 1.
		data = new Object[m.length];
		// Entries not cloned below (Strings, Properties, long[], char[], ByteArrayRef and others)
		// are shared with the source. The read index is not copied and starts at 0.
		System.arraycopy( m.data, 0, this.data, 0, data.length );
		for(int i=0;i<data.length;i++)
		{
		 if( data[i] instanceof Message )
		 {
			data[i] = new Message( ( Message) data[i] );
		 }
		else
		if( data[i]  instanceof byte[])
		{
		 data[i]=((byte[])data[i]).clone();
		}
		else
		if( data[i]  instanceof String[])
		{
		 data[i]=((String[])data[i]).clone();
		}
		else
		if( data[i]  instanceof int[])
		{
		 data[i]=((int[])data[i]).clone();
		}
		else
		if( data[i]  instanceof double[])
		{
		 data[i]=((double[])data[i]).clone();
		}
		}
		if(m.callstack != null)
			this.callstack = new StringBuffer(m.callstack.toString());
	}

	/**
	 * add o at the end of all the items according to length
	 * @param o
	 */
	private void add(Object o) {

		// grow array if necessary
		if(length == data.length) {
			// Growth by 1.5 plus 1, so 10 becomes 16, then 25, and 0 becomes 1.
			Object[] ndata = new Object[(int)(data.length * 1.5) + 1];
			System.arraycopy(data, 0, ndata, 0, length);
			data = ndata;
		}

		// add does not change length; every caller must increment length right after, or the entry
		// is overwritten.
		data[length] = o;
	}

	/**
	 * remove the dataentry at index and shift LEFT
	 * @param index
	 * @return
	 */
	private Object internal_remove(final int index) {

		// remove
		Object o = data[index];

		// shift left
		if(length - 1 - index >= 0) {
			// This does not change length; the caller must decrement it.
			System.arraycopy(data, index + 1, data, index, 
				length - 1 -index);
		}

		data[length - 1] = null;

		return o;
	}

	/**
	 * append all entries of m to the data arrays
	 * @param m
	 */
	public void appendAll(final Message m) {

		// Entries are shared with m, not copied.
		for(int i = 0; i < m.length; i++) {
			add(m.data[i]);
			length++;
		}

	}


	/**
	 * append Message m to the data arrays
     */
	public void append(final Message m) {
		add(m);
		length++;
	}

	/**
	 * append Properties s to the data arrays
	 * @param s
	 */
	public void append(final Properties s) {
		add(s);
		length++;
	}

	/**
	 * append String s to the data arrays
	 * @param s
	 */
	public void append(final String s) {
		add(s);
		length++;
	}

	public void appendAll(final String... strings) {
		for(String s:strings) {
			append(s);
		}
	}
	
	/**
	 * adds an int onto the message
	 * @param i
	 */
	public void append(int i) {
		add(Integer.valueOf(i));
		length++;
	}

	/**
	 * 
	 * adds an int onto the message
	 * @param i
	 */
	public void append(final Integer i) {
		add(i);
		length++;
	}

	/**
	 * 
	 * adds a long onto the message
	 * @param longint
	 */
	public void append(final long longint) {
		add(Long.valueOf(longint));
		length++;
	}

	/**
	 * 
	 * adds a long onto the message
	 * @param l
	 */
	public void append(final Long l) {
		add(l);
		length++;
	}


	/**
	 * 
	 * adds a byte onto the message
	 * @param byteInt
	 */
	public void append(final byte byteInt) {
		add(Byte.valueOf(byteInt));
		length++;
	}


	/**
	 * 
	 * adds a byte onto the message
	 * @param byteInt
	 */
	public void append(final Byte byteInt) {
		add(byteInt);
		length++;
	}

	/**
	 * adds a double onto the message
	 * @param longfloat
	 */
	public void append(double longfloat) {
		add(Double.valueOf(longfloat));
		length++;
	}

	/**
	 * adds a double onto the message
	 * @param d
	 */
	public void append(Double d) {
		add(d);
		length++;
	}

	/**
	 * 
	 * adds a boolean onto the message
	 * @param bool
	 */
	public void append(boolean bool) {
		add(Boolean.valueOf(bool));
		length++;
	}

	/**
	 * 
	 * adds a boolean onto the message
	 * @param b
	 */
	public void append(Boolean b) {
		add(b);
		length++;
	}

	public void append(byte[] bytes) {
		add(bytes);
		length++;
	}

	public void append(int[] ints) {
		add(ints);
		length++;
	}

	public void append(long[] longs) {
		add(longs);
		length++;
	}

	public void append(String s[]) {
		add(s);
		length++;
	}
	
	/**
	 * NOTE: this buffer is NOT copied!
	 */
	public void appendRef_WARNING_NO_GETS(byte[] bytes, int off, int len) {
		// The entry keeps the caller's array, so later writes to it show through. getNextByteArray
		// cannot read it, because the cast to byte[] fails; getFirstByteArray resolves it to a
		// copy.
		add(new ByteArrayRef(bytes, off, len));
		length++;
	}
	
	
	public static class StringArrayRef {
		public String [] array;
		public int off;
		public int len;
	}
	public static class LongArrayRef {
		public long [] array;
		public int off;
		public int len;
	}
	public static class DoubleArrayRef {
		public double [] array;
		public int off;
		public int len;
	}
	public static class CharArrayRef {
		public char [] array;
		public int off;
		public int len;
	}
	public static class IntegerArrayRef {
		public int [] array;
		public int off;
		public int len;
	}
	

	/**
	 * NOTE: this buffer is NOT copied!
	 */
	public static class ByteArrayRef      {
		public final byte[] array;
		public final int off, len;

		/**
		 * NOTE: this buffer is NOT copied!
		 */
		public ByteArrayRef(byte[] ar, int off, int len) {
			this.array = ar; this.off = off; this.len = len;
		}

		public byte[] allocateAndResolve() {
			byte[] tmp = new byte[len];
			// This throws if off plus len runs past the end of the array.
			System.arraycopy(array,off,tmp,0,len);
			return tmp;
		}
	}

	public void append(byte [] bytes, int off, int len) {
		// The slice is copied, so the caller may reuse its buffer.
		byte b[] = new byte[len];
		System.arraycopy(bytes,off,b,0,len);
		add(b);
		length++;

	}

	public void append(int [] ints, int off, int len) {
		int b[] = new int[len];
		System.arraycopy(ints,off,b,0,len);
		add(b);
		length++;

	}

	public void append(double [] doubles, int off, int len) {
		double b[] = new double[len];
		System.arraycopy(doubles,off,b,0,len);
		add(b);
		length++;

	}

	public void append(long [] longs, int off, int len) {
		long b[] = new long[len];
		System.arraycopy(longs,off,b,0,len);
		add(b);
		length++;

	}

	public void append(char [] chars, int off, int len) {
		char b[] = new char[len];
		System.arraycopy(chars,off,b,0,len);
		add(b);
		length++;

	}

	public void append(String ints[], int off, int len) {
		String[] b = new String[len];
		System.arraycopy(ints,off,b,0,len);
		add(b);
		length++;
	}

	public void append(EquivalenceValue equiv) {
		add(equiv);
		length++; 
	}


	/**
	 * Get the type of the entry at the current index, without advancing the index.
	 */
	public int getNextType() {
		// At the end of the entries this throws, because get rejects the index.
		return getType(nextIndex);
	}

	/**
	 * resets the index used by the getNext methods to the start
	 * 
	 */
	public void resetIndex() {
		nextIndex = 0;
	}

	/**
	 * sets the index used by the getNext methods
	 * 
	 */
	public void setCurrentIndex(int currentIndex) {
		nextIndex = currentIndex;
	}

	public int getCurrentIndex() {
		return nextIndex;
	}

	/**
	 * Replaces the entry at index i, which must already exist. The read index is not moved.
	 */
	public void set(int i, Object o) {
		if ( i >= length ) {
			throw new ArrayIndexOutOfBoundsException("index " + i +" is larger than length " + length);
		}
		data[i] = o;
	}

	/**
	 * A copy of the type and entries; unlike the copy constructor, nested Messages and arrays are
	 * shared with this Message.
	 */
	public Message cloneShallow() {
		Message m = new Message(type);
		m.appendAll(this);
		return m;
	}

	/**
	 * returns the type constant of the entry at index i
	 * 
	 * does not change the index used by the getNext methods
	 * 
	 * @param i
	 * @return
	 */
	public int getType(int i) {
		// get moves the read index, so it is saved and restored here.
		int tmp = nextIndex;
		Object o = get(i);
		nextIndex = tmp;
		// null shares code 0 with String. Arrays and their Ref classes share 9, 10, 12, 13 and 16.
		// byte[] and any unlisted type fall through to 5.
		if ( o == null ) {
			return 0;
		} else if( o instanceof String) {
			return 0;
		} else if ( o instanceof Integer ) {
			return 1;
		} else if ( o instanceof Long ) {
			return 2;
		} else if ( o instanceof Double ) {
			return 3;
		} else if ( o instanceof Boolean ) {
			return 7;
		} else if ( o instanceof Message ) {
			return 4;
		} else if ( o instanceof ByteArrayRef) {
			return 5;
		} else if( o instanceof IntegerArrayRef) {
			return 9;
		} else if( o instanceof StringArrayRef) {
			return 10;
		} else if( o instanceof CharArrayRef) {
			return 16;
		} else if( o instanceof DoubleArrayRef) {
			return 12;
		} else if( o instanceof LongArrayRef) {
			return 13;
		} else if( o instanceof Byte) {
			return 8;
		} else if ( o instanceof int[] ) {
			return 9;
		} else if ( o instanceof double[]) {
			return 12;
		} else if (o instanceof char[]) {
			return 16;
		} else if (o instanceof long[]) {
			return 13;
		} else if ( o instanceof String[]) {
			return 10;
		} else if ( o instanceof Properties ) {
			return 14;
		} else if ( o == EQUIVALENCE ) {
			// Only the EQUIVALENCE constant itself, compared by identity, gets 15; other
			// EquivalenceValue instances get 5.
			return 15;
		}

		/*
		  Default to byte data
		 */

		return 5;
	}

	/**
	 * get object at an index.
	 * @param i
	 * @return
	 */
	public Object get(int i) {
		// Only the upper bound is checked here. A negative index throws from the array access
		// itself.
		if ( i >= length ) {
			throw new ArrayIndexOutOfBoundsException("index " + i +" is larger than length " + length);
		}

		// Every get, including reads by index, moves the read index to i + 1, so getNext continues
		// after the last entry read.
		nextIndex = i + 1;

		return data[i];
	}

	public String getAsString(int i) {
		return (String) get(i);
	}

	public byte getAsByte(int i) {
		// The primitive getters unbox, so a null entry throws a NullPointerException.
		return ((Byte) get(i));
	}

	public int getAsInt(int i) {
		return ((Integer) get(i));
	}

	public double getAsDouble(int i) {
		return ((Double) get(i));
	}

	public long getAsLong(int i) {
		return ((Long) get(i));
	}


	public byte[] getFirstByteArray() {
		Object o = get(0);
		// A ByteArrayRef yields a fresh copy, but a byte[] entry is returned as the stored array
		// itself.
		if ( o instanceof ByteArrayRef)
			return ((ByteArrayRef) o).allocateAndResolve();
		else
			return (byte[])o;
	}

	public double getFirstDouble() {
		return getAsDouble(0);
	}

	public long getFirstLong() {
		return getAsLong(0);
	}

	public int getFirstInt() {
		return getAsInt(0);
	}
	
	public String getFirstString() {
		return getAsString(0);
	}
	
	public boolean getFirstBoolean() {
		return getAsBoolean(0);
	}
	public boolean getAsBoolean(int i) {
		return ((Boolean) get(i));
	}

	public Message getAsMessage(int i) {
		return (Message) get(i);
	}

	/**
	 * Throws a ClassCastException if the next entry isn't a String.
	 * @return
	 */
	public String getNextString() {
		return (String) get(nextIndex);
	}

	public Properties getNextProperties() {
		return (Properties)get(nextIndex);
	}

	public String[] getNextStringArray() {
		return (String[])get(nextIndex);
	}

	public byte getNextByte() {
		return (((Byte) get(nextIndex)));
	}

	public int getNextInt() {
		return (((Integer) get(nextIndex)));
	}

	public Object getNext() {
		return get(nextIndex);
	}

	public int[] getNextIntArray() {
		return (int[]) get(nextIndex);
	}

	public long[] getNextLongArray() {
		return (long[]) get(nextIndex);
	}

	public byte[] getNextByteArray() {
		return (byte[])get(nextIndex);

	}

	public double getNextDouble() {
		return (((Double) get(nextIndex)));
	}

	public long getNextLong() {
		return (((Long) get(nextIndex)));
	}

	public Long getNextLongObject() {
		return (Long) get(nextIndex);
	}

	/**
	 * get next boolean
	 * @return
	 */
	public boolean getNextBoolean()  {
		return ((Boolean) get(nextIndex)); 
	}

	/**
	 * get next boolean
	 * @return
	 */
	public Boolean getNextBooleanObject() {
		return ((Boolean) get(nextIndex));
	}

	/**
	 * returns index < length()
	 */
	public boolean hasNext() {
		// This stays false after peek, which moves the read index to length.
		return (nextIndex < length());
	}


	/**
	 * get next message
	 * @return
	 */
	public Message getNextMessage()  {
		return (Message) get(nextIndex); 
	}

	/**
	 * pops last element
	 * @return
	 */
	public Object pop() {
		// On an empty Message this throws, because data[-1] is read. The read index is not
		// adjusted and may end up past length.
		Object ret = internal_remove(length - 1);
		length--;
		return ret;
	}


	/**
	 * peeks at end of array
	 * @return
	 */
	public Object peek() {
		return get(length - 1);
	}

	/**
	 * sets the type
	 * @param i
	 */
	public void setType(int i) {
		this.type = i; 
	}

	/**
	 * get type
	 * @return
	 */
	public int getType() {
		return type;
	}

	/**
	 * get length
	 * @return length
	 */
	public int length() {
		return length;
	}

	/**
	 * Messages are compared by their string form.
	 */
	@Override
	public boolean equals(Object o) { 
		if(this == o) return true;
		else if(o instanceof Message) {
			// The string form shows arrays only by their length, so Messages whose arrays differ
			// only in content compare equal.
			return this.toString().equals(o.toString());
		} else return super.equals(o);
	}

	/**
	 * Convert to string
	 */
	@Override
	public String toString() {
		return toString(0,false,null);
	}

	public String toString(Class[] srcs) {
		return toString(0,false,srcs);
	}

	private static String lookup(int value, Class[] srcs) {
		return lookup(value,srcs,false);
	}

	private static String lookup(int value, Class[] srcs, boolean shortVersion) {

		try {

			if ( srcs != null ) {

				for(Class src:srcs) {

					// Only static fields readable as int match; every other field throws and is
					// skipped. The first match across srcs wins.
					Field[] all = src.getDeclaredFields();
					for(Field field:all) {
						try {
							field.setAccessible(true);
							int check = field.getInt(null);
							if( check == value ) {
								if( shortVersion ) {
									return field.getName();
								}
								// For example, a field FOO with value 26 gives "FOO/26/1a".
								return field.getName()+"/"+value+"/"+Integer.toHexString(value);
							}
						} catch(Throwable f) { }
					}
				}
			}

		} catch( Throwable e ) {
		}

		// With no match the result is value and hex, such as "255/ff".
		return value+"/"+Integer.toHexString(value);
	}

	public  String toPretty(Class[] intrefs) {
		return toString(0,true,intrefs);
	}

	public String toPrettyHead(Class[] intrefs) {
		return toString(0,false,intrefs);
	}

	public String toPrettyType(Class[] intrefs) {
		return lookup(type,intrefs,true);
	}

	/**
	 * Depth 2 gives a newline followed by seven spaces: three per level plus one.
	 */
	private void appendDepth(StringBuffer sb, int depth) {
		sb.append("\n");
		for(int i = 0; i < depth; i++) {
			sb.append("   ");
		}
		sb.append(' ');
	}

	public String toString(int depth, boolean pretty, Class[] intrefs) {

		StringBuffer sb = new StringBuffer();

		sb.append("Message(");

		if(pretty) {
			sb.append( lookup(type,intrefs) );
		} else sb.append( lookup(type,intrefs)  );

		sb.append(")");

		if(pretty)
			sb.append(" n=").append(length);

		for(int i = 0; i < length; i++) {

			Object o = data[i];

			if(pretty)
				appendDepth(sb,depth);

			sb.append("[");

			if ( o == null ) {
				// A null entry is printed as a String, matching getType.
				sb.append("STR (null)");
			} else if ( o instanceof String ) {
				sb.append("STR,");
				sb.append(o);
			} else if (o instanceof Integer) {
				sb.append("INT,");
				sb.append(o);
			} else if ( o instanceof Long ) {
				sb.append("LONG,");
				sb.append(o);
			} else if ( o instanceof Double ) {
				sb.append("DOUBLE,");
				sb.append(o);
			} else if ( o instanceof Message ) {
				sb.append("SUBMSG,");
				sb.append(((Message) o).toString(depth+1,pretty,intrefs));
			} else if ( o instanceof Boolean  ) {
				sb.append("BOOL,");
				sb.append(o);
			} else if ( o instanceof ByteArrayRef ) {
				ByteArrayRef ref = (ByteArrayRef) o;
				sb.append("DATAREF,");
				sb.append(ref.len).append(" bytes");
			} else if ( o instanceof IntegerArrayRef ) {
				IntegerArrayRef ref = (IntegerArrayRef) o;
				sb.append("DATAREF,");
				sb.append(ref.len).append(" ints");
			} else if ( o instanceof LongArrayRef ) {
				LongArrayRef ref = (LongArrayRef) o;
				sb.append("DATAREF,");
				sb.append(ref.len).append(" longs");
			} else if ( o instanceof CharArrayRef ) {
				CharArrayRef ref = (CharArrayRef) o;
				sb.append("DATAREF,");
				sb.append(ref.len).append(" chars");
			} else if ( o instanceof DoubleArrayRef ) {
				DoubleArrayRef ref = (DoubleArrayRef) o;
				sb.append("DATAREF,");
				sb.append(ref.len).append(" doubles");
			} else if ( o instanceof StringArrayRef) {
				StringArrayRef ref = (StringArrayRef) o;
				sb.append("DATAREF,");
				sb.append(ref.len).append(" strings");
			} else if ( o instanceof Byte ) {
				sb.append("BYTE,");
				sb.append(o);
			} else if ( o instanceof int [] ) {
				sb.append("IDATA,");
				sb.append(((int[]) o).length).append(" ints");
			} else if ( o instanceof double [] ) {
				sb.append("IDATA,");
				sb.append(((double[]) o).length).append(" doubles");
			} else if ( o instanceof long [] ) {
				sb.append("IDATA,");
				sb.append(((long[]) o).length).append(" longs");
			} else if ( o instanceof String[] ) {
				sb.append("IDATA,");
				sb.append(((String[]) o).length).append(" strings");
			} else if ( o instanceof char [] ) {
				sb.append("IDATA,");
				sb.append(((char[]) o).length).append(" chars");
			}  else if ( o instanceof Properties ) {
				sb.append("PROPS,");
				sb.append(((Properties) o).size()).append(" properties");
			}  else if ( o instanceof EquivalenceValue ) {
				sb.append("EQUIV");
			} else { 
				// Remaining entries are cast to byte[]; the cast throws for any other type.
				sb.append("DATA,");
				sb.append(((byte[])o).length).append(" bytes");
			}

			sb.append("]");
		}

		if(callstack != null)
			sb.append("CALLSTACK,").append(callstack);

		return sb.toString();

	}

	public Object clone() {
		// This deep-copies through the copy constructor rather than Object.clone.
		return new Message( this );
	}

}
