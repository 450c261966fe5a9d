package utils.message;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import utils.stream.OpenByteArrayOutputStream;
import valriza.message.Message;

/**
 * Turns Messages into bytes and back, and carries them over streams.<br><br>
 * 
 * The bytes of a Message are its type, its entry count, then each entry as the
 * type code Message.getType gives it followed by its data. Arrays and Ref entries
 * of one code are written alike and read back as plain arrays. On a stream the
 * bytes are preceded by their length.
 */
public class MessageUtils {

	/**
	 * Type of the wrapper made by compress: one entry, the gzipped bytes of the original.
	 */
	public static final int COMPRESSED = -2147483647;

	/**
	 * A length above this (256 MB) or below 0 is refused with "Bad message size".
	 */
	static final int MAX_SIZE = 256 * 1024 * 1024;

	public static byte[] messageToBytes(Message m) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bout), m);
		} catch (IOException x) {
			// a byte array stream does not fail
			throw new IllegalStateException(x);
		}
		return bout.toByteArray();
	}

	/**
	 * Gives null for bytes that are not a Message.
	 */
	public static Message bytesToMessage(byte[] dat) {
		try {
			return fromBytes(dat, 0, dat.length);
		} catch (IOException x) {
			return null;
		}
	}

	public static void writeMessage(OutputStream out, Message m) throws IOException {
		writeMessageNoFlush(out, m);
		out.flush();
	}

	public static void writeMessageNoFlush(OutputStream out, Message m) throws IOException {
		// The length and the bytes go out in one write.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeInt(0);
		write(dout, m);
		byte[] dat = bout.toByteArray();
		int len = dat.length - 4;
		dat[0] = (byte) (len >>> 24);
		dat[1] = (byte) (len >>> 16);
		dat[2] = (byte) (len >>> 8);
		dat[3] = (byte) len;
		out.write(dat);
	}

	/**
	 * Reads one length-prefixed Message. The end of the stream gives an EOFException.
	 */
	public static Message readMessage(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] dat = new byte[readSize(din)];
		din.readFully(dat);
		return fromBytes(dat, 0, dat.length);
	}

	public static Message readMessage(File file) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			return readMessage(in);
		}
	}

	/**
	 * As readMessage, but the bytes are read into a stream from the pool, which stays allocated
	 * until the pool's deallocateAll.
	 */
	public static Message readMessageHighPerformance(InputStream in, TrackingBoutPool pool) throws IOException {
		DataInputStream din = new DataInputStream(in);
		int size = readSize(din);
		OpenByteArrayOutputStream ob = pool.get();
		byte[] buf = new byte[Math.min(size, 8192)];
		while (ob.size() < size) {
			int n = din.read(buf, 0, Math.min(buf.length, size - ob.size()));
			if (n < 0)
				throw new java.io.EOFException();
			ob.write(buf, 0, n);
		}
		return fromBytes(ob.getByteArray(), 0, size);
	}

	/**
	 * The serialised size of m in bytes.
	 */
	public static int roughSize(Message m) {
		return messageToBytes(m).length;
	}

	public static Message compress(Message m) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bout)) {
			gz.write(messageToBytes(m));
		}
		Message c = new Message(COMPRESSED);
		c.append(bout.toByteArray());
		return c;
	}

	/**
	 * Undoes compress. A Message that is not a compressed wrapper is given back as it is.
	 */
	public static Message decompress(Message m) throws IOException {
		if (m.getType() != COMPRESSED)
			return m;
		byte[] dat;
		try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(m.getFirstByteArray()))) {
			dat = gz.readAllBytes();
		}
		return fromBytes(dat, 0, dat.length);
	}

	private static int readSize(DataInputStream din) throws IOException {
		int size = din.readInt();
		if (size < 0 || size > MAX_SIZE)
			throw new IOException("Bad message size");
		return size;
	}

	private static Message fromBytes(byte[] dat, int off, int len) throws IOException {
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(dat, off, len));
		try {
			return read(din);
		} catch (RuntimeException x) {
			throw new IOException("Bad message", x);
		}
	}

	private static void write(DataOutputStream out, Message m) throws IOException {
		// get moves the read index, so it is put back after.
		int index = m.getCurrentIndex();
		out.writeInt(m.getType());
		out.writeInt(m.length());
		for (int i = 0; i < m.length(); i++) {
			int code = m.getType(i);
			Object o = m.get(i);
			out.writeByte(code);
			switch (code) {
			case 0:
				writeString(out, (String) o);
				break;
			case 1:
				out.writeInt((Integer) o);
				break;
			case 2:
				out.writeLong((Long) o);
				break;
			case 3:
				out.writeDouble((Double) o);
				break;
			case 4:
				write(out, (Message) o);
				break;
			case 7:
				out.writeBoolean((Boolean) o);
				break;
			case 8:
				out.writeByte((Byte) o);
				break;
			case 9:
				if (o instanceof Message.IntegerArrayRef) {
					Message.IntegerArrayRef r = (Message.IntegerArrayRef) o;
					out.writeInt(r.len);
					for (int j = 0; j < r.len; j++) out.writeInt(r.array[r.off + j]);
				} else {
					int[] a = (int[]) o;
					out.writeInt(a.length);
					for (int v : a) out.writeInt(v);
				}
				break;
			case 10:
				if (o instanceof Message.StringArrayRef) {
					Message.StringArrayRef r = (Message.StringArrayRef) o;
					out.writeInt(r.len);
					for (int j = 0; j < r.len; j++) writeString(out, r.array[r.off + j]);
				} else {
					String[] a = (String[]) o;
					out.writeInt(a.length);
					for (String v : a) writeString(out, v);
				}
				break;
			case 12:
				if (o instanceof Message.DoubleArrayRef) {
					Message.DoubleArrayRef r = (Message.DoubleArrayRef) o;
					out.writeInt(r.len);
					for (int j = 0; j < r.len; j++) out.writeDouble(r.array[r.off + j]);
				} else {
					double[] a = (double[]) o;
					out.writeInt(a.length);
					for (double v : a) out.writeDouble(v);
				}
				break;
			case 13:
				if (o instanceof Message.LongArrayRef) {
					Message.LongArrayRef r = (Message.LongArrayRef) o;
					out.writeInt(r.len);
					for (int j = 0; j < r.len; j++) out.writeLong(r.array[r.off + j]);
				} else {
					long[] a = (long[]) o;
					out.writeInt(a.length);
					for (long v : a) out.writeLong(v);
				}
				break;
			case 14:
				Properties p = (Properties) o;
				out.writeInt(p.size());
				for (String key : p.stringPropertyNames()) {
					writeString(out, key);
					writeString(out, p.getProperty(key));
				}
				break;
			case 15:
				break;
			case 16:
				if (o instanceof Message.CharArrayRef) {
					Message.CharArrayRef r = (Message.CharArrayRef) o;
					out.writeInt(r.len);
					for (int j = 0; j < r.len; j++) out.writeChar(r.array[r.off + j]);
				} else {
					char[] a = (char[]) o;
					out.writeInt(a.length);
					for (char v : a) out.writeChar(v);
				}
				break;
			default:
				// 5: byte data
				byte[] b;
				int boff, blen;
				if (o instanceof Message.ByteArrayRef) {
					Message.ByteArrayRef r = (Message.ByteArrayRef) o;
					b = r.array;
					boff = r.off;
					blen = r.len;
				} else {
					b = (byte[]) o;
					boff = 0;
					blen = b.length;
				}
				out.writeInt(blen);
				out.write(b, boff, blen);
			}
		}
		m.setCurrentIndex(index);
	}

	private static Message read(DataInputStream in) throws IOException {
		Message m = new Message(in.readInt());
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			int code = in.readByte();
			switch (code) {
			case 0:
				m.append(readString(in));
				break;
			case 1:
				m.append(in.readInt());
				break;
			case 2:
				m.append(in.readLong());
				break;
			case 3:
				m.append(in.readDouble());
				break;
			case 4:
				m.append(read(in));
				break;
			case 5:
				byte[] b = new byte[readLength(in, 1)];
				in.readFully(b);
				m.append(b);
				break;
			case 7:
				m.append(in.readBoolean());
				break;
			case 8:
				m.append(in.readByte());
				break;
			case 9:
				int[] ia = new int[readLength(in, 4)];
				for (int j = 0; j < ia.length; j++) ia[j] = in.readInt();
				m.append(ia);
				break;
			case 10:
				String[] sa = new String[readLength(in, 4)];
				for (int j = 0; j < sa.length; j++) sa[j] = readString(in);
				m.append(sa);
				break;
			case 12:
				double[] da = new double[readLength(in, 8)];
				for (int j = 0; j < da.length; j++) da[j] = in.readDouble();
				m.append(da, 0, da.length);
				break;
			case 13:
				long[] la = new long[readLength(in, 8)];
				for (int j = 0; j < la.length; j++) la[j] = in.readLong();
				m.append(la);
				break;
			case 14:
				Properties p = new Properties();
				int pn = in.readInt();
				for (int j = 0; j < pn; j++) p.setProperty(readString(in), readString(in));
				m.append(p);
				break;
			case 15:
				m.append(Message.EQUIVALENCE);
				break;
			case 16:
				char[] ca = new char[readLength(in, 2)];
				for (int j = 0; j < ca.length; j++) ca[j] = in.readChar();
				m.append(ca, 0, ca.length);
				break;
			default:
				throw new IOException("Bad entry type " + code);
			}
		}
		return m;
	}

	/**
	 * A String is its UTF-8 length then its bytes; null has length -1.
	 */
	private static void writeString(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	/**
	 * Reads an entry count and refuses one needing more than the bytes left, at unit bytes each.
	 */
	private static int readLength(DataInputStream in, int unit) throws IOException {
		int len = in.readInt();
		if (len > in.available() / unit)
			throw new IOException("Bad length");
		return len;
	}

	private static String readString(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 0)
			return null;
		if (len > in.available())
			throw new IOException("Bad length");
		byte[] b = new byte[len];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

}
