package com.syrorio.shelp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import bcutil.BCUtil;
import utils.message.MessageUtils;
import valriza.message.Message;

/**
 * Sends and receives Messages as encrypted chunks over a stream, one chunk per message.
 */
public class BCUtilMessenger {

	public static void writeMsg(BCUtil bcu, OutputStream out, Message m) throws IOException {
		byte[] bytes = MessageUtils.messageToBytes(m);
		bcu.wrap(bytes, bytes.length, out);
		out.flush();
	}

	public static Message readMsg(BCUtil bcu, InputStream in) throws IOException {
		return MessageUtils.bytesToMessage(bcu.unwrap(in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in)));
	}
}
