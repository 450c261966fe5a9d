/*
 * Serves one mobile customer session over a pair of message streams. A helper thread started by
 * the constructor pushes the latest screenshot every four seconds through send, while run reads
 * and prints incoming messages. Both loops watch the shared die flag, set by die() or by a failed
 * read; when run ends it calls instance.died().
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.shelp.customer.MobileCustomerSession;
import com.syrorio.utils.Debugger;

import java.io.InputStream;
import java.io.OutputStream;

import valriza.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

public class MobileScreenServer extends Thread implements MSG,GC,ServerPart {

	MessageReader min;
	MessageWriter mout;

	SDesktopServerController controller;
	SDesktopServerInstance instance;

	int[] prev_image;
		
	boolean die = false;
	
	@Override
	public void die() {
		die = true;
	}

	public void log(String s) {
		System.out.println(s);
	}
	
	MobileCustomerSession mobSession;
	
	public MobileScreenServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream input, OutputStream output, MobileCustomerSession mobSession) {
		super("MobileScreenServerThread");
		this.controller = controller;
		this.instance = instance;
		this.mobSession = mobSession;
		min  = new MessageReader(input);
		mout = new MessageWriter(output);
		
		// Started here rather than in run, so screenshots begin as soon as the object is built,
		// before start is called.
		new TestThread().start();
		
	}
	
	class TestThread extends Thread {
	
		public void run() {
			
			while(!MobileScreenServer.this.die) {
				
				// The screenshot is sent after the wait, so the first goes out four seconds after
				// construction, and one more can follow after die is set.
				try{Thread.sleep(4000);}catch(Exception x) {}
				
				//send the latest screenshot of the mobile session
				sendScreenshot();
				
			}
			
		}
		
	}
	
	
	
	private void sendScreenshot() {
		
		try {
			// Any failure, such as writing to a closed stream, is printed and the loop tries again
			// at the next interval.
			byte[] imgdat = mobSession.getLatestScreenshot();
			Message m = new Message(196644);
			m.append(imgdat);
			send(m);
		} catch (Exception x) {
			x.printStackTrace();
		}		
		
	}
	
	
	public void run() {

		Message m = null;

		try {

			while ((!die)) {
				try {
					try {
					
						m = min.read();
						
						System.out.println("[MobileScreen] "+m);
		
						Thread.sleep(100);
					} catch (Throwable tt) {
						// Any read error stops the loop, so a closed input stream ends run.
						die = true;
					}
				} catch (Throwable e) {}
	
			}
		} catch (Throwable e) {
			log("An unclassified error occurred in NullServer: "+Debugger.getStackTrace(e));
			System.out.println("(Null Server) LAST MESSAGE:" + m);
			e.printStackTrace();
		}

		// Reached however the loop ended, telling the owning instance this part is gone.
		instance.died();

	}

	public void send(Message m) throws Exception {
		mout.write(m);
	}


}
