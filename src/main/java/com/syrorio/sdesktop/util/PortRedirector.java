package com.syrorio.sdesktop.util;

import com.syrorio.sdesktop.interfaces.MSG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import valriza.message.Message;

/**
 * Forwards TCP connections over the session's port redirect channel. Both ends run one. A
 * redirection listens on a local port and forwards each connection to host:port as seen from the
 * other end; a remote redirection asks the other end to listen and forward back here.
 * Connections are carried as REDIRECT_CREATE_INST (id, host, port), REDIRECT_WRITE_INST (id,
 * data) and REDIRECT_CLOSE_INST (id).
 */
public class PortRedirector implements MSG {

	private final MessageReader min;
	private final MessageWriter mout;
	private final SecureRandom random = new SecureRandom();
	private final HashMap<Long, ServerSocket> listeners = new HashMap<Long, ServerSocket>();
	private final HashMap<Long, Socket> connections = new HashMap<Long, Socket>();

	public PortRedirector(MessageReader min, MessageWriter mout) {
		this.min = min;
		this.mout = mout;
		Thread t = new Thread(this::readLoop, "PortRedirector");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Listens on localPort (0 picks a free one) of this machine and forwards each connection to
	 * host:remotePort from the other end. Returns the port listened on, or -1 if it cannot listen.
	 */
	public int addRedirection(int localPort, String host, int remotePort, long uid) {
		ServerSocket ss;
		try {
			ss = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
		} catch (IOException x) {
			System.out.println("[PortRedirector] Unable to listen on port " + localPort + ": " + x);
			return -1;
		}
		synchronized (listeners) {
			listeners.put(uid, ss);
		}
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					long id = random.nextLong();
					Message m = new Message(REDIRECT_CREATE_INST);
					m.append(id);
					m.append(host);
					m.append(remotePort);
					mout.write(m);
					pipe(id, s);
				}
			} catch (IOException x) {
				// listener closed
			}
		}, "PortRedirector-" + ss.getLocalPort());
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	/** Asks the other end to listen on port and forward each connection to host:targetPort from here. */
	public void addRemoteRedirection(int port, String host, int targetPort, long uid) {
		Message m = new Message(REDIRECT_ADD);
		m.append(port);
		m.append(host);
		m.append(targetPort);
		m.append(uid);
		try {
			mout.write(m);
		} catch (IOException x) {
			System.out.println("[PortRedirector] " + x);
		}
	}

	public void removeRedirection(long uid) {
		close(uid);
		try {
			Message m = new Message(REDIRECT_REMOVE);
			m.append(uid);
			mout.write(m);
		} catch (IOException x) {
		}
	}

	public void removeAllRedirection() {
		Long[] uids;
		synchronized (listeners) {
			uids = listeners.keySet().toArray(new Long[0]);
		}
		for (Long uid : uids)
			close(uid);
		Socket[] open;
		synchronized (connections) {
			open = connections.values().toArray(new Socket[0]);
			connections.clear();
		}
		for (Socket s : open)
			closeQuietly(s);
	}

	private void close(long uid) {
		ServerSocket ss;
		synchronized (listeners) {
			ss = listeners.remove(uid);
		}
		if (ss != null) {
			try {
				ss.close();
			} catch (IOException x) {
			}
		}
	}

	private void pipe(long id, Socket s) {
		synchronized (connections) {
			connections.put(id, s);
		}
		Thread t = new Thread(() -> {
			byte[] buf = new byte[16384];
			try (InputStream in = s.getInputStream()) {
				int n;
				while ((n = in.read(buf)) != -1) {
					Message m = new Message(REDIRECT_WRITE_INST);
					m.append(id);
					m.append(Arrays.copyOf(buf, n));
					mout.write(m);
				}
			} catch (IOException x) {
			}
			Socket gone;
			synchronized (connections) {
				gone = connections.remove(id);
			}
			if (gone != null) {
				try {
					Message m = new Message(REDIRECT_CLOSE_INST);
					m.append(id);
					mout.write(m);
				} catch (IOException x) {
				}
			}
		}, "PortRedirector-pipe");
		t.setDaemon(true);
		t.start();
	}

	private void readLoop() {
		try {
			while (true) {
				Message m = min.read();
				int type = m.getType();
				if (type == REDIRECT_CREATE_INST) {
					long id = m.getAsLong(0);
					try {
						pipe(id, new Socket(m.getAsString(1), m.getAsInt(2)));
					} catch (IOException x) {
						Message closed = new Message(REDIRECT_CLOSE_INST);
						closed.append(id);
						mout.write(closed);
					}
				} else if (type == REDIRECT_WRITE_INST) {
					Socket s;
					synchronized (connections) {
						s = connections.get(m.getAsLong(0));
					}
					if (s != null) {
						try {
							OutputStream out = s.getOutputStream();
							out.write((byte[]) m.get(1));
							out.flush();
						} catch (IOException x) {
							closeQuietly(s);
						}
					}
				} else if (type == REDIRECT_CLOSE_INST) {
					Socket s;
					synchronized (connections) {
						s = connections.remove(m.getAsLong(0));
					}
					if (s != null)
						closeQuietly(s);
				} else if (type == REDIRECT_ADD) {
					addRedirection(m.getAsInt(0), m.getAsString(1), m.getAsInt(2), m.getAsLong(3));
				} else if (type == REDIRECT_REMOVE) {
					close(m.getAsLong(0));
				} else if (type == REDIRECT_REMOVE_ALL || type == REDIRECT_SHUTDOWN) {
					removeAllRedirection();
				}
			}
		} catch (IOException x) {
			System.out.println("[PortRedirector] " + x);
		}
		removeAllRedirection();
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException x) {
		}
	}
}
