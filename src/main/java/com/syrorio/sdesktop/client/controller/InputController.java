/*
 * Reads server messages in a loop on its own thread and hands each one by type to the GUI, to the
 * controller, or to static defaults for the gateway dialog. Types it does not know are ignored.
 * The loop ends only when reading fails, and then die is set.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sgateway.ServiceConfigureGlassDialog;
import com.syrorio.shelp.common.Language;

import java.io.IOException;

import valriza.message.Message;
import utils.message.MessageReader;

public class InputController extends Thread implements GC,MSG {

	Controller controller;
	ClientUserInterface gui;
	MessageReader min;
	
	boolean die = false;

	public void log(String msg,String details){
	}

	public InputController(Controller controller,ClientUserInterface gui,MessageReader min){
		this.controller = controller;
		this.gui = gui;
		this.min = min;
	}

	public void run(){
		Message m = null;
		try{
			// The loop exits only through an exception; an IOException means the connection
			// closed, and m still holds the last message read, which is printed.
			while(true){m = min.read(); handleMessage(m);}
		}catch(IOException e){
			log(Language.get("CONNECTION_TERMINATED"),Language.get("CONNECTION_TERMINATED_DETAILS"));
			if(CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL){
				System.out.println("(Input Controller) LAST MESSAGE:"+m);
				e.printStackTrace();
			}else{
				System.out.println("[InputController] " + e);
			}
		}catch(Throwable e){
			System.out.println("(Input Controller) LAST MESSAGE:"+m);
			e.printStackTrace();
		}
		// Set after any exit from the loop, so other code can tell that this reader has stopped.
		die = true;
	}


	public void handleMessage(Message m)throws IOException{

		if(m.getType() == INPUT_SERVER_DISABLED){
			gui.showServerDisabledMessage();
		}
		else if(m.getType() == FTP_NOTIFY_ME_WHEN_FINISHED){
			controller.ftpJobFinished(m.getAsInt(0));
		}else if(m.getType() == RDP_NOT_ALLOWED){
			gui.disableDesktop();
		}else if(m.getType() == SG_INSTALL_INFO){
			// Fields are read in order: URL, a proxy flag, then host, port and a credentials flag,
			// then username and password. For example, a proxy without credentials uses 5 fields.
			// Without a proxy the host is cleared, the port is set to 8080, and the username and
			// password keep their old values.
			int index = 0;
			ServiceConfigureGlassDialog.DEF_SERVER_URL = (String) m.get(index++);
			boolean hasProxy = m.getAsBoolean(index++);
			if(hasProxy){
				ServiceConfigureGlassDialog.DEF_PROXY_HOST = m.getAsString(index++);
				ServiceConfigureGlassDialog.DEF_PROXY_PORT = m.getAsInt(index++);
				boolean hasCredentials = m.getAsBoolean(index++);
				if(hasCredentials){
					ServiceConfigureGlassDialog.DEF_PROXY_USERNAME = m.getAsString(index++);
					ServiceConfigureGlassDialog.DEF_PROXY_PASSWORD = m.getAsString(index++);
				}else{
					ServiceConfigureGlassDialog.DEF_PROXY_USERNAME = "";
					ServiceConfigureGlassDialog.DEF_PROXY_PASSWORD = "";
				}
			}else{
				ServiceConfigureGlassDialog.DEF_PROXY_HOST = "";
				ServiceConfigureGlassDialog.DEF_PROXY_PORT = 8080;
			}
		}
		else if(m.getType() == CAN_UNINSTALL_SG){
			boolean canUninstallSg = (Boolean) m.get(0);
			if(canUninstallSg){
				System.out.println("[InputController] Can uninstall SG");
			}else{
				System.out.println("[InputController] Cannot uninstall SG");
			}
			gui.setCanUninstallSG(canUninstallSg);
		}
	}
}
