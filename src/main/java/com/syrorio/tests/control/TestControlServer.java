/*
 * Test control server on port 7777 that sits between controllable apps and test clients. Each
 * accepted socket first sends an int. 1000 marks a controllable, which is asked for its name,
 * instance ID and description and then kept in map under name:instanceID. 2000 marks a test
 * client, whose requests doTransaction serves. Type 1 lists the registered controllables, type 2
 * forwards a nested request to one of them and returns its reply, and type 3 closes all of them
 * and empties the map.
 */
package com.syrorio.tests.control;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import valriza.message.Message;

import utils.message.transaction.MessageTransactionListener;
import utils.message.transaction.multi.BasicMTTransactionClient;
import utils.message.transaction.multi.BasicMTTransactionServer;
import utils.progtools.date.DateTools;
import utils.stream.MultiPrinter;
import utils.stream.StreamUtils;

public class TestControlServer implements MessageTransactionListener {

	boolean verbose = true;
	
	final Object map_LOCK = new Object();
	HashMap<String, RegisteredControllable> map = new HashMap();
	
	ServerSocket ssock;
	ListenThread listener;
	
	public TestControlServer() throws Exception {
		init();
	}
	
	void init() throws Exception {
		this.ssock = new ServerSocket(7777);
		listener = new ListenThread();
		listener.start();
		System.out.println("[TestControlServer] Listening on port " + this.ssock.getLocalPort());
	}
	
	void setup(Socket sock) {
		try {
			int clientType = StreamUtils.readInt(sock.getInputStream());
			
			BufferedInputStream bin = new BufferedInputStream(sock.getInputStream());
			BufferedOutputStream bout = new BufferedOutputStream(sock.getOutputStream());
			
			if (clientType == 1000) {
				BasicMTTransactionClient client = new BasicMTTransactionClient(bin, bout);
				client.setAutoHandleExceptions(true);
				// The registration round trip runs on the listen thread, so no other socket is
				// accepted until this controllable answers.
				Message ret = client.doTransaction(new Message(80000001));
				
				String name = ret.getNextString();
				String instanceID = ret.getNextString();
				String description = ret.getNextString();
				
				synchronized (this.map_LOCK) {
					// A controllable that registers again with the same name and instance ID
					// replaces the earlier entry.
					this.map.put(getKey(name, instanceID), new RegisteredControllable(name, instanceID, description, client));
					System.out.println("[TestControlServer] Adding instance " + name + ":" + instanceID + " to map (n=" + this.map.size() + ")");
				}
			} else if (clientType == 2000) {
				BasicMTTransactionServer server = new BasicMTTransactionServer("TestControlServer", bin, bout, this, 10, 100, true);
				server.setAutoHandleExceptions(true);
			} else {
				// Any other type ends the connection.
				sock.close();
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	class ListenThread extends Thread {
		@Override
		public void run() {
			try {
				// The loop ends only when accept throws, after which no new connections are taken.
				while (true) {
					Socket socket = ssock.accept();
					setup(socket);
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("[TestControlServer] Listener failed: " + e);
			}
		}
	}
	
	
	
	public static void main(String[] args) throws Exception {
		try {
			MultiPrinter mp = new MultiPrinter();
			// Output goes both to a timestamped log file in the logs directory and to the console.
			// If that setup fails, the exception is printed and the default streams stay in place.
			File logfile = new File(new File("logs"), "TestControlServer-" + DateTools.getYmdNow(DateTools.SPEC_YMDHMSMS) + ".log");
			mp.addDateStream(new PrintStream(logfile));
			mp.addDateStream(System.out);
			System.setOut(new PrintStream(mp));
			System.setErr(new PrintStream(mp));
		} catch (Exception x) {
			x.printStackTrace();
		}
		
		System.out.println("[TestControlServer] Stdout test");
		System.err.println("[TestControlServer] Stderr test");
		
		new TestControlServer();
	}








	/**
	 * Server-side record of one controllable, holding the transaction client used to forward type
	 * 2 requests to it.
	 */
	class RegisteredControllable {

		String name;
		String description;
		String instanceID;
		BasicMTTransactionClient client;
		
		public RegisteredControllable(String name, String instanceID, String description, BasicMTTransactionClient client) {
			this.name = name;
			this.description = description;
			this.instanceID = instanceID;
			this.client = client;
		}
		
		public String getName() {
			return name;
		}
		
		public String getInstanceID() {
			return instanceID;
		}
		
		public String getDescription() {
			return description;
		}
		
		public BasicMTTransactionClient getClient() {
			return client;
		}
		
		@Override
		public String toString() {
			return this.name + ":" + this.instanceID + " (" + this.description + ")";
		}
	}
	
	
	
	/**
	 * Example: name Foo and instance 7 give the key Foo:7.
	 */
	private String getKey(String name, String instance) {
		return name + ":" + instance;
	}

	@Override
	public Message doTransaction(Message msg) throws Exception {
		if (msg.getType() == 1) {
			RegisteredControllable[] all;
			synchronized (this.map_LOCK) {
				if (verbose) {System.out.println("[TestControlServer] Asked to get all instances");}
				// The values are copied to an array under the lock, so the reply is built without
				// holding it.
				all = this.map.values().toArray(new RegisteredControllable[0]);
			}
			Message ret = new Message();
			for (RegisteredControllable controllable : all) {
				if (verbose) {System.out.println("[TestControlServer] Appending " + controllable);}
				Message sub = new Message();
				sub.append(controllable.getName());
				sub.append(controllable.getInstanceID());
				sub.append(controllable.getDescription());
				ret.append(sub);
			}
			return ret;
		} else if (msg.getType() == 2) {
			// A type 2 message carries the app name, the instance ID and the request to forward,
			// in that order; a missing key raises an exception.
			String name = msg.getNextString();
			String instanceID = msg.getNextString();
			Message request = msg.getNextMessage();
			RegisteredControllable controllable;
			synchronized (this.map_LOCK) {
				controllable = this.map.get(getKey(name, instanceID));
				if (controllable == null) {
					throw new Exception("Controllable " + name + ":" + instanceID + " not found");
				}
			}
			// The forward happens outside map_LOCK, so a slow controllable does not block other
			// map access.
			return controllable.getClient().doTransaction(request);
		} else if (msg.getType() == 3) {
			System.out.println("[TestControlServer] Asked to CLEAR all controllable APIs");
			RegisteredControllable[] all = this.map.values().toArray(new RegisteredControllable[0]);
			for (RegisteredControllable reg : all) {
				try {
					// A close failure is printed and the remaining clients are still closed.
					reg.getClient().close();
				} catch (Exception x) {
					System.out.println(x);
				}
			}
			synchronized (this.map_LOCK) {
				this.map.clear();
			}
			return new Message();
		} else {
			throw new Exception("Unrecognised message type " + msg);
		}
	}
}
