/*
 * Runs one thread per auxiliary-server connection that reads messages from a NodeLink and passes
 * them to the ProxyServer singleton, while other threads write config files, activity and lossy
 * data back over the same link. The constructor starts the thread itself, so it is live as soon as
 * it is built. Every write takes out_LOCK so messages from different threads never interleave on
 * the output stream. Reading ends on an IOException or once die is set, and the link is then
 * stopped. The offset, host and port variants of the responder interface throw instead of working.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.shelp.common.PC;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.BestCaseCompressor;
import utils.udp.bidirectional.UDPResponder;

/**
 * Object for handling the "aux" side of a BigPipe connection - this is
 * a connection to an Auxiliary server, used to send it config and to relay
 * lossy messages and pings.
 */
public class BigPipeHandler extends Thread implements PC, UDPResponder {
	/**
	 * Fields are assigned before start() so the new thread's run() sees sock; no setup may follow
	 * start().
	 */
	public BigPipeHandler(NodeLink sock, BCUtil bcu) {
		this.sock = sock;
		this.bcu = bcu;
		start();
	}

	NodeLink sock;
	BCUtil bcu;

	/**
	 * Guards every write to sock's output stream; all four writing methods hold it across
	 * getOutputStream and writeMessage.
	 */
	Object out_LOCK = new Object();

	/**
	 * Checked only between messages, so a thread blocked in readMessage does not see it; shutdown
	 * therefore also stops the link and interrupts.
	 */
	boolean die = false;
	
	public boolean isOperational() {
		return sock.isAlive();
	}
	
	public String toString() {
		try {
			return "Aux"+":"+sock.getHumanReadableTransportSpecificRemoteIdentifier();
		} catch (Exception x) {
			return "Aux"+":"+"Unknown";
		}
	}

	/**
	 * Each step has its own try so a failure in logging or stopping the link never skips the later
	 * steps.
	 */
	public void shutdown(String reason) {
		die = true;
		try {
			System.out.println("[Clustering] Shutting down connection to " + toString() + " - " + reason);
		} catch (Exception x) {
		}
		try {
			sock.stop("Shutting down BigPipe, "+reason);
		} catch (Exception x) {
		}
		
		try {
			interrupt();
		} catch (Exception x) {
		}
	}

	/**
	 * propagate the contents of this config file to this Auxiliary server
	 * 
	 * @param path
	 * @param file
	 * @throws IOException
	 */
	public void propagateConfig(String path, File file) throws IOException {
		// Directories are walked recursively, one message per file; for example path "html"
		// holding "a.css" sends "html" + separator + "a.css". A null listing sends nothing.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					propagateConfig(path + File.separator + child.getName(), child);
		} else {
			// The whole file is read into memory and compressed before the path and bytes are
			// appended, in that order.
			Message m = new Message(150005);
			byte[] dat = FileUtil.readFile(file);
			
			// compress dat if possible
			dat = BestCaseCompressor.compress(dat);
			
			m.append(path);
			m.append(dat);
			synchronized (out_LOCK) {
				OutputStream out = sock.getOutputStream();
				MessageUtils.writeMessage(out, m);
			}
		}
	}

	/**
	 * notify this server that they can load all config we've just sent them
	 * 
	 * @throws IOException
	 */
	public void notifyConfigReady() throws IOException {
		// Carries no fields; it is meant to follow the propagateConfig calls so the aux server
		// knows the batch is complete.
		Message m = new Message(150007);
		synchronized (out_LOCK) {
			OutputStream out = sock.getOutputStream();
			MessageUtils.writeMessage(out, m);
		}
	}

	@Override
	public String getSocketInfo() {
		return "" + sock;
	}

	public void run() {
		InputStream in = sock.getInputStream();
		System.out.println("[Clustering] Auxiliary connection ready for " + sock);
		try {
			while (!die) {
				// Blocks until a full message arrives; an IOException here ends the loop and falls
				// to the finally block, which stops the link.
				Message m = MessageUtils.readMessage(in);
				handle(m);
			}
		} catch (IOException x) {
			System.out.println("[Clustering] Auxiliary connection finished for " + sock);
			x.printStackTrace();
		} finally {
			try {
				sock.stop("bigpipe aux connection finished");
			} catch (Exception x) {
			}
		}
	}

	public void handle(Message m) {
		if (CentralDebugging.CLUSTERING_MESSAGES)
			System.out.println("[Clustering] Incoming BigPipe message from " + sock + " - " + m);
		// Only two types are acted on; any other type is logged when debugging is on and otherwise
		// ignored.
		int type = m.getType();
		if (type == 150001) {
			String machineID = m.getNextString();
			Message msg = m.getNextMessage();
			if (CentralDebugging.CLUSTERING_MESSAGES)
				System.out.println("[Clustering] Forwarding lossy message to ProxyServer");

			// The machine ID selects the lossy transport, and the nested message is passed on as
			// if received over that transport.
			ProxyServer.INSTANCE.lossyclient.lossyMessageReceived(ProxyServer.INSTANCE.getLossyTransportFor(machineID),
					msg, null);
		} else if (type == 150002) {
			String machineID = m.getNextString();
			Message msg = m.getNextMessage();
			String remoteSocketIPAddress = m.getNextString();
			if (CentralDebugging.CLUSTERING_MESSAGES)
				System.out.println("[Clustering] Passing ping message to ProxyServer");
			// Passes this handler as the responder, so replies to the ping come back through send
			// or sendActivity on this link.
			ProxyServer.INSTANCE.handleMessage(msg, machineID, this, remoteSocketIPAddress);
		}
	}

	public void sendActivity(String ac, Object uid) throws IOException {
		if (CentralDebugging.CLUSTERING_MESSAGES)
			System.out.println("[Clustering] Asked to send activity via BPC to " + uid);

		Message m = new Message(150003);
		// uid must be a String; any other type throws ClassCastException before anything is
		// written.
		m.append((String) uid);
		m.append(ac);

		synchronized (out_LOCK) {
			OutputStream out = sock.getOutputStream();
			MessageUtils.writeMessage(out, m);
		}

		if (CentralDebugging.CLUSTERING_MESSAGES)
			System.out.println("[Clustering] Sent message via BPC to " + uid);
	}

	public void send(byte[] dat, Object uid) throws IOException {
		if (CentralDebugging.CLUSTERING_MESSAGES)
			System.out.println("[Clustering] Asked to send lossy message via BPC to " + uid);

		Message m = new Message(150004);

		// append the ID of the target client
		m.append((String) uid);
		m.append(dat);

		synchronized (out_LOCK) {
			OutputStream out = sock.getOutputStream();
			MessageUtils.writeMessage(out, m);
		}

		if (CentralDebugging.CLUSTERING_MESSAGES)
			System.out.println("[Clustering] Sent message via BPC to " + uid);
	}

	/**
	 * These variants are not supported over the link and always throw RuntimeException.
	 */
	public void send(byte[] dat, int offset, int len, Object uid) throws IOException {
		throw new RuntimeException("BigPipeHandler invalid");
	}

	public void sendUnwrapped(byte[] dat, int offset, int len, Object uid) throws IOException {
		throw new RuntimeException("BigPipeHandler invalid");
	}

	public String getHostFor(Object uid) {
		throw new RuntimeException("BigPipeHandler invalid");
	}

	public int getPortFor(Object uid) {
		throw new RuntimeException("BigPipeHandler invalid");
	}

}
