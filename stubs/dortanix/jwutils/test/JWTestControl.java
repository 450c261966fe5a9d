package dortanix.jwutils.test;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import valriza.message.Message;

/**
 * Stand-in for the launcher test framework's test control. Apps under test share themselves
 * (shareJWT) with a controller that listens (listenForShared) on 127.0.0.1; the controller then
 * sends them commands by app name. A controller is found through its discovery port (UDP on
 * 127.0.0.1), which answers with its control port.
 */
public class JWTestControl {

	/** A shared app, as the controller sees it */
	private static class Remote implements JWTestable {
		final String name;
		final ObjectOutputStream out;
		boolean popped;

		Remote(String name, ObjectOutputStream out) {
			this.name = name;
			this.out = out;
		}

		public String getTestableAppName() {
			return name;
		}

		public void call(String command, Message message) throws IOException {
			synchronized (out) {
				out.writeUTF(command);
				writeMessage(out, message);
				out.flush();
			}
		}

		public void testControlConnectionFailed() {
			System.out.println("[JWTestControl] Lost shared app " + name);
		}
	}

	private static final List<Remote> SHARED = new ArrayList<Remote>();
	private static boolean deferred;

	/* ---------------- messages on the wire ---------------- */

	static void writeMessage(ObjectOutputStream out, Message m) throws IOException {
		out.writeBoolean(m != null);
		if (m == null)
			return;
		out.writeInt(m.getType());
		out.writeInt(m.length());
		for (int i = 0; i < m.length(); i++) {
			Object o = m.get(i);
			out.writeBoolean(o instanceof Message);
			if (o instanceof Message)
				writeMessage(out, (Message) o);
			else
				out.writeObject(o);
		}
	}

	static Message readMessage(ObjectInputStream in) throws IOException, ClassNotFoundException {
		if (!in.readBoolean())
			return null;
		Message m = new Message(in.readInt());
		for (int n = in.readInt(); n > 0; n--) {
			Object o = in.readBoolean() ? readMessage(in) : in.readObject();
			if (o instanceof Message) m.append((Message) o);
			else if (o instanceof String) m.append((String) o);
			else if (o instanceof Integer) m.append((Integer) o);
			else if (o instanceof Long) m.append((Long) o);
			else if (o instanceof Boolean) m.append((Boolean) o);
			else if (o instanceof Byte) m.append((Byte) o);
			else if (o instanceof Double) m.append((Double) o);
			else if (o instanceof byte[]) m.append((byte[]) o);
			else if (o instanceof int[]) m.append((int[]) o);
			else if (o instanceof long[]) m.append((long[]) o);
			else if (o instanceof String[]) m.append((String[]) o);
			else if (o instanceof Properties) m.append((Properties) o);
			else throw new IOException("Cannot carry " + o + " in a test message");
		}
		return m;
	}

	/* ---------------- the app under test ---------------- */

	/** @return whether this app has handed its test control to a controller */
	public static synchronized boolean amDeferred() {
		return deferred;
	}

	/** Shares the app with the controller on that host and port, and runs its commands */
	public static void shareJWT(final JWTestable testable, String host, int port) throws IOException {
		Socket sock = new Socket(host, port);
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(sock.getOutputStream()));
		out.writeUTF(testable.getTestableAppName());
		out.flush();
		final ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(sock.getInputStream()));
		synchronized (JWTestControl.class) {
			deferred = true;
		}
		Thread t = new Thread("JWTestControl " + testable.getTestableAppName()) {
			public void run() {
				try {
					while (true) {
						String command = in.readUTF();
						try {
							testable.call(command, readMessage(in));
						} catch (IOException x) {
							x.printStackTrace();
						}
					}
				} catch (Exception x) {
					testable.testControlConnectionFailed();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Finds a controller through its discovery port (asking until one answers) and shares the app with it */
	public static String shareJWT(JWTestable testable, int discoveryPort) throws IOException {
		try (DatagramSocket ds = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			ds.setSoTimeout(2000);
			byte[] ask = "JWTestControl?".getBytes(StandardCharsets.UTF_8);
			DatagramPacket answer = new DatagramPacket(new byte[64], 64);
			while (true) {
				ds.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), discoveryPort));
				try {
					ds.receive(answer);
					break;
				} catch (java.net.SocketTimeoutException x) {
					// no controller yet, ask again
				}
			}
			String host = answer.getAddress().getHostAddress();
			shareJWT(testable, host, Integer.parseInt(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8)));
			return host;
		}
	}

	/* ---------------- the controller ---------------- */

	/** Takes shared apps on the control port and answers discovery on the other */
	public static void listenForShared(int port, final int discoveryPort) throws IOException {
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final DatagramSocket ds = new DatagramSocket(discoveryPort, InetAddress.getLoopbackAddress());
		final byte[] reply = ("" + ss.getLocalPort()).getBytes(StandardCharsets.UTF_8);
		Thread discovery = new Thread("JWTestControl discovery") {
			public void run() {
				DatagramPacket p = new DatagramPacket(new byte[64], 64);
				try {
					while (true) {
						ds.receive(p);
						ds.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
					}
				} catch (IOException x) {
					x.printStackTrace();
				}
			}
		};
		Thread acceptor = new Thread("JWTestControl listener") {
			public void run() {
				try {
					while (true)
						take(ss.accept());
				} catch (IOException x) {
					x.printStackTrace();
				}
			}
		};
		discovery.setDaemon(true);
		acceptor.setDaemon(true);
		discovery.start();
		acceptor.start();
	}

	private static void take(final Socket sock) {
		new Thread("JWTestControl shared app") {
			public void run() {
				Remote remote = null;
				try {
					ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(sock.getOutputStream()));
					out.flush();
					ObjectInputStream in = new ObjectInputStream(sock.getInputStream());
					remote = new Remote(in.readUTF(), out);
					synchronized (SHARED) {
						SHARED.add(remote);
						SHARED.notifyAll();
					}
					System.out.println("[JWTestControl] Shared app " + remote.name);
					while (in.read() >= 0) {
						// the shared app sends nothing more; this waits for it to go
					}
				} catch (IOException x) {
					x.printStackTrace();
				}
				if (remote != null) {
					synchronized (SHARED) {
						SHARED.remove(remote);
					}
					remote.testControlConnectionFailed();
				}
			}
		}.start();
	}

	private static List<Remote> shared(String name, boolean onlyAvailable) {
		List<Remote> list = new ArrayList<Remote>();
		synchronized (SHARED) {
			for (Remote r : SHARED)
				if (r.name.equals(name) && !(onlyAvailable && r.popped))
					list.add(r);
		}
		Collections.shuffle(list);
		return list;
	}

	public static int getConnected(String name) {
		return shared(name, false).size();
	}

	public static int getAvailable(String name) {
		return shared(name, true).size();
	}

	/** Takes a shared app of that name for the caller alone, waiting up to the timeout for one */
	public static JWTestable popShared(String name, long timeoutMS) throws IOException {
		long end = System.currentTimeMillis() + timeoutMS;
		synchronized (SHARED) {
			while (true) {
				List<Remote> available = shared(name, true);
				if (!available.isEmpty()) {
					available.get(0).popped = true;
					return available.get(0);
				}
				long wait = end - System.currentTimeMillis();
				if (wait <= 0)
					throw new IOException("No shared " + name + " became available");
				try {
					SHARED.wait(wait);
				} catch (InterruptedException x) {
					throw new IOException("Interrupted waiting for " + name);
				}
			}
		}
	}

	/** Makes n calls, each to a shared app of that name picked at random */
	public static void callN(int n, String name, String command) throws IOException {
		for (int i = 0; i < n; i++) {
			List<Remote> list = shared(name, false);
			if (!list.isEmpty())
				list.get(0).call(command, null);
		}
	}

	public static void callOne(String name, String command) throws IOException {
		callN(1, name, command);
	}

	public static void callAll(String name, String command) throws IOException {
		callAll(name, command, null);
	}

	public static void callAll(String name, String command, Message message) throws IOException {
		for (Remote r : shared(name, false))
			r.call(command, message);
	}
}
