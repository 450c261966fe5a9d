/*
 * Exposes a connection to a machine as numbered input and output channels over multiplexed
 * streams. The connection is either a plain Socket or a NodeLink; exactly one is set, depending on
 * the constructor. For a NodeLink the object registers itself as status listener, so a dead link
 * shuts everything down.
 */
package com.syrorio.shelp.util;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.shelp.mdupload.fs.MirrorStreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import utils.multiplex.FastMxInputStream;
import utils.multiplex.FastMxOutputStream;

public class MachineStream implements MirrorStreamProvider, NodeLinkStatusListener{

	private NodeLink nl;
	private Socket sock;
	
	public FastMxInputStream in;
	public FastMxOutputStream out;

	
	public MachineStream(Socket sock, FastMxInputStream in, FastMxOutputStream out){
		this.sock = sock;
		this.in = in;
		this.out = out;
	}
	
	public MachineStream(NodeLink sock, FastMxInputStream in, FastMxOutputStream out){
		this.nl = sock;
		this.in = in;
		this.out = out;
		nl.addLinkStatusListener(this);
	}
	
	/**
	 * Unlike close, also fails all multiplexed input streams with an IOException carrying the
	 * reason, so blocked readers get an error; each step ignores its own failure so the later
	 * steps still run.
	 */
	public void shutdown(String reason){
		if (nl != null) try{nl.stop(reason);}catch (Exception e){}
		if (sock != null) try{sock.close();}catch (Exception e){}
		try{in.closeAll(new IOException(reason));}catch (Exception e){}
	}
	
	/**
	 * With no NodeLink this reads the socket's remote address; the cast holds for TCP sockets.
	 */
	public String toString(){
		if (nl != null){
			return "Direct NL " + nl;
		}else{
			InetSocketAddress addr = (InetSocketAddress)sock.getRemoteSocketAddress();
			return "Direct Sock " + addr.getAddress().toString() + ":" + addr.getPort();
		}
	}
	
	/**
	 * Stops the node link and closes the socket
	 */
	public void close(String reason){
		try{
			if (nl != null){
				nl.stop(reason);
			}
		}catch (Exception e){}
		try{
			if (sock != null){
				sock.close();
			}
		}catch (Exception e){}
	}

	/**
	 * Each call asks the multiplexer for the stream of that channel, labelled with the channel
	 * number.
	 */
	public InputStream getIn(short chan) {
		return in.getInputStream(chan, "MachineStream" + chan);
	}

	public OutputStream getOut(short chan) {
		return out.getOutputStream(chan);
	}
	
	/**
	 * Only linkDead triggers a shutdown; linkDown and linkOK are ignored.
	 */
	public void linkDown(NodeLink link, Throwable reason){
	}
	
	public void linkOK(NodeLink link) {
	}


	public void linkDead(NodeLink nl, String message) {
		shutdown(message);
	}
}
