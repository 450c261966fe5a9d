package com.syrorio.sdesktop.util;

import com.syrorio.sdesktop.interfaces.MSG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import utils.message.MessageUtils;
import valriza.message.Message;

/**
 * Collects the screen messages of one grab into a single SCREEN_PACKET_BATCH message, compressed
 * as a whole. The batch holds the compression type as a byte, then the compressed messages, each
 * one as its length and its bytes.
 */
public class ScreenDataBatch implements MSG {

	public enum CompressionType {
		NONE, DEFLATE;

		/** The type with this index; an unknown index gives DEFLATE. */
		public static CompressionType getCompressionType(byte b) {
			return b >= 0 && b < values().length ? values()[b] : DEFLATE;
		}
	}

	/** Deflater level, 0 (fastest) to 9 (smallest). */
	public static int DEFLATER_COMPRESSION_EFFORT_LEVEL = 1;
	public static CompressionType desiredCompression = CompressionType.DEFLATE;

	private final ByteArrayOutputStream bout = new ByteArrayOutputStream();
	private int count = 0;

	public void add(Message m) throws IOException {
		byte[] b = MessageUtils.messageToBytes(m);
		bout.write(b.length >>> 24);
		bout.write(b.length >>> 16);
		bout.write(b.length >>> 8);
		bout.write(b.length);
		bout.write(b);
		count++;
	}

	public int size() {
		return count;
	}

	public Message toMessage() throws IOException {
		CompressionType type = desiredCompression;
		byte[] data = bout.toByteArray();
		if (type == CompressionType.DEFLATE) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DeflaterOutputStream dout = new DeflaterOutputStream(out, new Deflater(DEFLATER_COMPRESSION_EFFORT_LEVEL));
			dout.write(data);
			dout.close();
			data = out.toByteArray();
		}
		Message m = new Message(SCREEN_PACKET_BATCH);
		m.append((byte) type.ordinal());
		m.append(data);
		return m;
	}
}
