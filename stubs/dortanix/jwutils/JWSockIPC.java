package dortanix.jwutils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import dortanix.updater.JWLaunchProperties;

/**
 * Stand-in for the launcher's IPC between a parent app and a child app it starts, over a loopback
 * socket. setupForIPC listens and puts the port and a key into the child's launch properties
 * (jwsockipc_port, jwsockipc_id); the child connects with them, the parent accepts. Channels are
 * frames (channel, length, bytes) on the socket; pings on the ping channel tell a dead peer.
 */
public class JWSockIPC implements JWGenericIPC {

	private static final Map<String, ServerSocket> LISTENING = new HashMap<String, ServerSocket>();

	private final Socket sock;
	private final DataOutputStream out;
	private final JWLocalIPC incoming = new JWLocalIPC();
	private volatile long lastReceived = System.currentTimeMillis();
	private JWSockIPCListener listener;
	private boolean closed;

	private JWSockIPC(Socket sock) throws IOException {
		this.sock = sock;
		this.out = new DataOutputStream(sock.getOutputStream());
	}

	/** @param oneChild the child connects once (always so here) */
	public static void setupForIPC(Properties childProps, boolean oneChild) throws IOException {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String id = UUID.randomUUID().toString();
		synchronized (LISTENING) {
			LISTENING.put(id, ss);
		}
		childProps.setProperty("jwsockipc_port", "" + ss.getLocalPort());
		childProps.setProperty("jwsockipc_id", id);
	}

	/** Waits (up to 2 minutes) for the child started with these properties to connect */
	public static JWSockIPC connectParent(Properties childProps) throws IOException {
		String id = childProps.getProperty("jwsockipc_id");
		ServerSocket ss;
		synchronized (LISTENING) {
			ss = LISTENING.remove(id);
		}
		if (ss == null)
			throw new IOException("No IPC set up for these properties");
		try {
			ss.setSoTimeout(120000);
			Socket s = ss.accept();
			if (!id.equals(new DataInputStream(s.getInputStream()).readUTF())) {
				s.close();
				throw new IOException("IPC connection with the wrong key");
			}
			return new JWSockIPC(s);
		} finally {
			ss.close();
		}
	}

	/** Connects to the parent named by my launch properties */
	public static JWSockIPC connectChild() throws IOException {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(JWLaunchProperties.getProperty("jwsockipc_port")));
		JWSockIPC ipc = new JWSockIPC(s);
		ipc.out.writeUTF(JWLaunchProperties.getProperty("jwsockipc_id"));
		return ipc;
	}

	public static JWSockIPC createNewIPC(Socket sock) throws IOException {
		return new JWSockIPC(sock);
	}

	/** Starts reading the frames of all channels */
	public void setupMultipleChannels() {
		Thread reader = new Thread("JWSockIPC reader") {
			public void run() {
				try {
					DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
					while (true) {
						short channel = in.readShort();
						byte[] data = new byte[in.readInt()];
						in.readFully(data);
						lastReceived = System.currentTimeMillis();
						incoming.getOutChannel(channel).write(data);
					}
				} catch (IOException x) {
					close();
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Pings the peer on the channel; closes (and tells the listener) when nothing came in time */
	public void setupPingsAndReportClosure(JWSockIPCListener listener, final short pingChannel, final long timeoutMS) {
		this.listener = listener;
		Thread pinger = new Thread("JWSockIPC pinger") {
			public void run() {
				OutputStream ping = getOutChannel(pingChannel);
				while (!closed) {
					try {
						ping.write(new byte[0]);
						Thread.sleep(timeoutMS / 4);
					} catch (Exception x) {
						close();
					}
					if (System.currentTimeMillis() - lastReceived > timeoutMS)
						close();
				}
			}
		};
		pinger.setDaemon(true);
		pinger.start();
	}

	public OutputStream getOutChannel(final short channel) {
		return new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				synchronized (out) {
					out.writeShort(channel);
					out.writeInt(len);
					out.write(b, off, len);
					out.flush();
				}
			}
		};
	}

	public InputStream getInChannel(short channel) {
		return incoming.getInChannel(channel);
	}

	public void close() {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		try {
			sock.close();
		} catch (IOException x) {
		}
		incoming.close();
		if (listener != null)
			listener.ipcClosed();
	}
}
