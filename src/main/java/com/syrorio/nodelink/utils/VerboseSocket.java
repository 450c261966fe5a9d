/*
 * Wraps an existing Socket and forwards each overridden method to it, first calling toot, which
 * prints a stack trace of the current call. Subclasses can replace toot to drop the tracing and
 * keep the forwarding. The wrapper itself comes from the no-argument Socket constructor, so it is
 * an unconnected socket. All connection state lives in the wrapped socket s, and any Socket method
 * not overridden here works on the wrapper's own state instead of on s.
 */
package com.syrorio.nodelink.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

public class VerboseSocket extends Socket {
	/**
	 * The wrapped socket. Every forwarded call goes to it, and subclasses read it directly.
	 */
	public Socket s;
	public VerboseSocket(Socket s) {
		this.s = s;
	}
	/**
	 * The exception is created only to capture and print the current stack and is never thrown, so
	 * each socket access can be traced to its caller without changing control flow.
	 */
	protected void toot() {
		new Exception("VerboseSocket").printStackTrace();
	}	
	public void bind(SocketAddress bindpoint) throws IOException {
		toot();
		s.bind(bindpoint);
	}
	/**
	 * Only s is closed. The wrapper's own inherited Socket is left as it was.
	 */
	public void close() throws IOException {
		toot();
		s.close();
	}
	/**
	 * Connects s, not the wrapper. isConnected and the address getters are forwarded too, so they
	 * report the state of s afterwards.
	 */
	public void connect(SocketAddress endpoint) throws IOException {
		toot();
		s.connect(endpoint);
	}
	public void connect(SocketAddress endpoint, int timeout)
			throws IOException {
		toot();
		s.connect(endpoint,timeout);
	}
	/**
	 * Returns the channel of s, which is null unless s was created through a SocketChannel.
	 */
	public SocketChannel getChannel() {
		toot();
		return s.getChannel();
	}
	public InetAddress getInetAddress() {
		toot();
		return s.getInetAddress();
	}
	/**
	 * Hands back the stream of s itself, so later reads are not traced; only this getter call is.
	 */
	public InputStream getInputStream() throws IOException {
		toot();
		return s.getInputStream();
	}
	public boolean getKeepAlive() throws SocketException {
		toot();
		return s.getKeepAlive();
	}
	public InetAddress getLocalAddress() {
		toot();
		return s.getLocalAddress();
	}
	public int getLocalPort() {
		toot();
		return s.getLocalPort();
	}
	public SocketAddress getLocalSocketAddress() {
		toot();
		return s.getLocalSocketAddress();
	}
	public boolean getOOBInline() throws SocketException {
		toot();
		return s.getOOBInline();
	}
	public OutputStream getOutputStream() throws IOException {
		toot();
		return s.getOutputStream();
	}
	public int getPort() {
		toot();
		return s.getPort();
	}
	public int getReceiveBufferSize() throws SocketException {
		toot();
		return s.getReceiveBufferSize();
	}
	public SocketAddress getRemoteSocketAddress() {
		toot();
		return s.getRemoteSocketAddress();
	}
	public boolean getReuseAddress() throws SocketException {
		toot();
		return s.getReuseAddress();
	}
	public int getSendBufferSize() throws SocketException {
		toot();
		return s.getSendBufferSize();
	}
	public int getSoLinger() throws SocketException {
		toot();
		return s.getSoLinger();
	}
	public int getSoTimeout() throws SocketException {
		toot();
		return s.getSoTimeout();
	}
	public boolean getTcpNoDelay() throws SocketException {
		toot();
		return s.getTcpNoDelay();
	}
	public int getTrafficClass() throws SocketException {
		toot();
		return s.getTrafficClass();
	}
	public boolean isBound() {
		toot();
		return s.isBound();
	}
	public boolean isClosed() {
		toot();
		return s.isClosed();
	}
	public boolean isConnected() {
		toot();
		return s.isConnected();
	}
	public boolean isInputShutdown() {
		toot();
		return s.isInputShutdown();
	}
	public boolean isOutputShutdown() {
		toot();
		return s.isOutputShutdown();
	}
	public void sendUrgentData(int data) throws IOException {
		toot();
		s.sendUrgentData(data);
	}
	public void setKeepAlive(boolean on) throws SocketException {
		toot();
		s.setKeepAlive(on);
	}
	public void setOOBInline(boolean on) throws SocketException {
		toot();
		s.setOOBInline(on);
	}
	public void setPerformancePreferences(int connectionTime, int latency,
			int bandwidth) {
		toot();
		s.setPerformancePreferences(connectionTime, latency, bandwidth);
	}
	public void setReceiveBufferSize(int size) throws SocketException {
		toot();
		s.setReceiveBufferSize(size);
	}
	public void setReuseAddress(boolean on) throws SocketException {
		toot();
		s.setReuseAddress(on);
	}
	public void setSendBufferSize(int size) throws SocketException {
		toot();
		s.setSendBufferSize(size);
	}
	public void setSoLinger(boolean on, int linger) throws SocketException {
		toot();
		s.setSoLinger(on,linger);
	}
	public void setSoTimeout(int timeout) throws SocketException {
		toot();
		s.setSoTimeout(timeout);
	}
	public void setTcpNoDelay(boolean on) throws SocketException {
		toot();
		s.setTcpNoDelay(on);
	}
	public void setTrafficClass(int tc) throws SocketException {
		toot();
		s.setTrafficClass(tc);
	}
	public void shutdownInput() throws IOException {
		toot();
		s.shutdownInput();
	}
	public void shutdownOutput() throws IOException {
		toot();
		s.shutdownOutput();
	}
	/**
	 * toString is traced as well, so logging or concatenating the socket prints a stack trace.
	 */
	@Override
	public String toString() {
		toot();
		return s.toString();
	}
}
