/*
 * A thread that answers each incoming message with an ERROR_PERMISSION message and then waits one
 * second, until die() is called or a read, write or sleep throws. It then logs the error and
 * notifies its instance through died().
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

public class PermissionDeniedServer extends Thread implements MSG, GC, ServerPart {
	
	MessageReader min;
	MessageWriter mout;
	SDesktopServerController controller;
	SDesktopServerInstance instance;
	int[] prev_image;
	boolean die =false;

	@Override
	public void die(){
		die = true;
	}
	public void log(String s){
		System.out.println(s);
	}

	public PermissionDeniedServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream input, OutputStream output) {
		super("PermissionDeniedServerThread");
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
				// Blocks until a message arrives; its content is used only in the error log below.
				m = min.read();
				// Answer every request with a permission-denied message
				mout.write(new Message(ERROR_PERMISSION));
				// The pause allows at most one reply per second.
				Thread.sleep(1000);
			}
		} catch (Throwable e) {
			log("An unclassified error occurred in ScreenServer: " + Debugger.getStackTrace(e));
			System.out.println("(Permission Server) LAST MESSAGE:" + m);
			e.printStackTrace();
		}
		// This is reached both after die() and after any error, so the instance is always told
		// when the loop ends.
		instance.died();
	}
}
