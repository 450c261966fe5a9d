/*
 * A thread that reads and discards incoming messages until die() is called or a read throws, and
 * then notifies its instance through died(). Outgoing messages go only through send, which runs on
 * the caller's thread.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.utils.Debugger;

import java.io.InputStream;
import java.io.OutputStream;

import valriza.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

public class NullServer extends Thread implements MSG, GC, ServerPart {
	
	MessageReader min;
	MessageWriter mout;
	SDesktopServerController controller;
	SDesktopServerInstance instance;
	int[] prev_image;
	/**
	 * Set by die() from another thread and polled by run on every pass of the loop.
	 */
	boolean die =false;

	@Override
	public void die(){
		die = true;
	}
	public void log(String s){
		System.out.println(s);
	}

	public NullServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream input, OutputStream output) {
		super("NullServerThread");
		this.controller = controller;
		this.instance = instance;
		this.min = new MessageReader(input);
		this.mout = new MessageWriter(output);
	}

	@Override
	public void run() {
		Message m = null;
		try {
			while (!die) {
				try {
					// A failed read ends the loop, so the instance is told through died().
					try {
						// The message is kept only so that it can be printed if the outer handler
						// logs an error.
						m = min.read();
						Thread.sleep(100);
					} catch (Throwable tt) {
						// Any failure while reading or sleeping stops the loop, so run then
						// reaches instance.died().
						die = true;
					}
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
			log("An unclassified error occurred in NullServer: " + Debugger.getStackTrace(e));
			System.out.println("(Null Server) LAST MESSAGE:" + m);
			e.printStackTrace();
		}
		instance.died();
	}
	
	
	/**
	 * Writes directly to the output stream; run never writes, so this is the only outgoing path.
	 */
	public void send(Message m) throws Exception {
		mout.write(m);
	}

}
