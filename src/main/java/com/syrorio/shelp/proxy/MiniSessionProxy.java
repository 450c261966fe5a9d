/*
 * Wraps one mini session's link and streams so a caller can write a message and read the reply in
 * one call. A close-type message is still written, but then the session is dropped from the
 * registry under its activity key and the link is stopped after a pause, with no reply read.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.shelp.util.BCUtilMessenger;

import java.io.InputStream;
import java.io.OutputStream;

import valriza.message.Message;

public class MiniSessionProxy {
	
	public NodeLink sock;
	public InputStream in;
	public OutputStream out;
	public BCUtil bcu;
	/**
	 * Refreshed by MiniSessionRegistry.getMiniSession; the registry's sweep stops the session once
	 * this is more than 30 minutes old.
	 */
	public long lastAccessed = System.currentTimeMillis();
	public String activity;
	private MiniSessionRegistry registry;
	
	public MiniSessionProxy(NodeLink sock, InputStream in, OutputStream out, BCUtil bcu, String activity, MiniSessionRegistry registry){
		this.sock = sock;
		this.in = in;
		this.out = out;
		this.bcu = bcu;
		this.activity = activity;
		this.registry = registry;
	}
	
	public Message doTransaction(Message m) throws Exception{
		BCUtilMessenger.writeMsg(bcu, out, m);
		//Request to close the mini session: unregister, stop the link and report success
		if(m.getType() == 27000){
			registry.removeMiniSession(activity);
			
			try{
				// The 1.5 s pause sits between writing the request and stopping the link; an
				// interrupt just ends it early.
				Thread.sleep(1500);
			}catch(Exception e){}
			sock.stop("asked to close mini session");
			return new Message(1);
		}
		
		return BCUtilMessenger.readMsg(bcu, in);
	}
	
}
