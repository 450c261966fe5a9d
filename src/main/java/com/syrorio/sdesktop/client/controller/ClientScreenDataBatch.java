package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.util.ScreenDataBatch;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import utils.message.MessageUtils;
import valriza.message.Message;

/**
 * Unpacks a SCREEN_PACKET_BATCH message (see ScreenDataBatch) and hands each message in it to the
 * screen controller in order.
 */
public class ClientScreenDataBatch {

	public static void pipeBatchMessage(Message m, ScreenController screen) throws IOException {
		ScreenDataBatch.CompressionType type = ScreenDataBatch.CompressionType.getCompressionType(m.getAsByte(0));
		InputStream in = new ByteArrayInputStream((byte[]) m.get(1));
		if (type == ScreenDataBatch.CompressionType.DEFLATE)
			in = new InflaterInputStream(in);
		DataInputStream din = new DataInputStream(in);
		while (true) {
			int len;
			try {
				len = din.readInt();
			} catch (java.io.EOFException x) {
				return;
			}
			byte[] b = new byte[len];
			din.readFully(b);
			screen.handleMessage(MessageUtils.bytesToMessage(b));
		}
	}
}
