/*
 * Shows a glass dialog that collects the settings for installing a gateway service and passes them
 * to the client controller. The constructor centres the dialog and prefills a SimpleGatewayConfig.
 * The name comes from the session's customer, a template, or "AUTODETECT". The constructor then
 * fetches the default server URL from the controller, blocking for up to five seconds. It applies
 * any default proxy settings and hands the config to a SimpleGatewayServiceConfigure panel. The
 * panel reports back through done or cancelled, which set didInstallation; done also requests the
 * installation using the panel's final config.
 */
package com.syrorio.sgateway;

import com.syrorio.SafeResourceBundle;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sgateway.common.SGServiceNameUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.SupportSession;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFrame;

import valriza.message.Message;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;

public class ServiceConfigureGlassDialog extends ScaledGlassDialog implements WindowListener,ServiceConfigureListener {
	/**
	 * Shared by every dialog instance; DEF_SERVER_URL is replaced by each server reply and keeps
	 * its previous value when no reply arrives in time.
	 */
	public static  String DEF_SERVER_URL = "";
	public static  String DEF_PROXY_HOST = "";
	public static  String DEF_PROXY_USERNAME = "";
	public static  String DEF_PROXY_PASSWORD = "";
	public static int DEF_PROXY_PORT = 8080;

	SimpleGatewayServiceConfigure panel;
	ClientController controller;
	JFrame frame;
	
	public String getTitle() {
		try {
			return Language.get("INSTALL_SIMPLEGATEWAY_SESSION");
		} catch (Throwable t) {
			t.printStackTrace();
			return "";
		}
	}
	
	public ServiceConfigureGlassDialog(JFrame frame,ClientController controller,String nameTemplate,AbstractSession session) {
		super(frame,450,420,true,false,false);
		this.frame = frame;
		this.controller = controller;
		
		try {
			// Get the default screen area (uh, monitor?).  If the program is 
			// being run remote from the display, then an exception will be thrown
			// by getDefaultToolkit and we will NOT do anything.  In the normal case,
			// though, we will standardize everything.
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension screenSize = toolkit.getScreenSize();
			// Centres on screen: a 1920x1080 screen and a 450x420 dialog give x = 735 and y = 330;
			// a headless failure leaves the default position.
			int x = (screenSize.width - getWidth()) / 2;
			int y = (screenSize.height - getHeight()) / 2;
			setLocation(x, y);
		} catch (Throwable t) {
		}
		
		SimpleGatewayConfig conf = new SimpleGatewayConfig();
		if (session instanceof SupportSession) {
			Customer customer = ((SupportSession)session).getCustomer();
			// Without a template the name is the translated customer label, a slash, and the
			// customer's text with its own slashes turned into backslashes, so the customer part
			// adds no further '/' separators.
			if (nameTemplate == null)
				conf.setName(Language.get("CUSTOMER")+"/"+customer.toString(false).replace('/','\\').trim());
			else
				conf.setName(com.syrorio.sgateway.common.SGServiceNameUtil.subsituteCustomerDetails(nameTemplate,customer));
		} else
			conf.setName("AUTODETECT");

		// Must run before setURLs so the config picks up the URL fetched for this dialog.
		updateDefServerURLAndBlock();
		conf.setURLs(new String[] { DEF_SERVER_URL });
		// Proxy values are nested: a user is set only with a host, and a password only with a
		// user; each is skipped when empty.
		if (DEF_PROXY_HOST != null && DEF_PROXY_HOST.length() > 0) {
			conf.setProxyHost(DEF_PROXY_HOST);
			conf.setProxyPort(DEF_PROXY_PORT);
			if (DEF_PROXY_USERNAME != null && DEF_PROXY_USERNAME.length() > 0) {
				conf.setProxyUser(DEF_PROXY_USERNAME);
				if (DEF_PROXY_PASSWORD != null && DEF_PROXY_PASSWORD.length() > 0) {
					conf.setProxyPass(DEF_PROXY_PASSWORD);
				}
			}
		}
		panel = new SimpleGatewayServiceConfigure(frame,conf,this,true);
		getContentPane().add(panel);
		setFocusComponent(panel);
		init(false);
		setVisible(true);
	}
	
	Object SERVER_URL_LOCK = new Object();
	/**
	 * Sends the request and then waits on SERVER_URL_LOCK for at most 5000 ms. The listener needs
	 * the same lock to notify, so its notifyAll can only run once wait has released the lock. An
	 * interrupt ends the wait early and is only logged.
	 */
	private void updateDefServerURLAndBlock() {
		synchronized (SERVER_URL_LOCK) {
			// Request for the server URL
			Message m = new Message(-1061158794);
			controller.doAsyncRemoteCommand(new ServerURLResponseListener(),m);
			// Now we wait.
			try {
				SERVER_URL_LOCK.wait(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	class ServerURLResponseListener implements CommandResponseListener {
		public void response(Message m) {
			// Stores the reply's first string before notifying, so the waiting constructor sees it
			// when it wakes.
			DEF_SERVER_URL = m.getNextString();
			System.out.println("[ServerURLResponseListener] Got response "+DEF_SERVER_URL);
			synchronized (SERVER_URL_LOCK) {
				SERVER_URL_LOCK.notifyAll();
			}
		}
	}

	public void windowActivated(WindowEvent arg0) {
	}

	public void windowClosed(WindowEvent arg0) {
	}

	/**
	 * Closing the window only hides it and does not call cancelled, so didInstallation keeps
	 * whatever value it had.
	 */
	public void windowClosing(WindowEvent arg0) {
		setVisible(false);
	}

	public void windowDeactivated(WindowEvent arg0) {
	}

	public void windowDeiconified(WindowEvent arg0) {
	}

	public void windowIconified(WindowEvent arg0) {
	}

	public void windowOpened(WindowEvent arg0) {
	}

	public boolean didInstallation = false;
	
	public boolean didInstallation() {
		return didInstallation;
	}

	/**
	 * Hides the dialog and shows the confirmation first. Only then does it read the panel's
	 * settings and ask the controller to install with them and the shortcut choice.
	 */
	public void done() {
		// PANEL HAS RETURNED
		didInstallation = true;
		setVisible(false);		
		SHGlassOptionPane.showMessageDialog(
				frame,
				Language.get("SIMPLEGATEWAY_INSTALL_REQUESTED_1")+"\n\n"+ 
				Language.get("SIMPLEGATEWAY_INSTALL_REQUESTED_2"),
				Language.get("SIMPLEGATEWAY_INSTALL_REQUESTED_TITLE"),
				ImageLoader.getImageIcon("images/svg/dialogs/information.svg,48"));

		SimpleGatewayConfig config = panel.createConfigFromSettings();
		boolean installShortcuts = panel.installShortcuts();		
		controller.requestSimpleGatewayInstallation(config, installShortcuts);
	}

	public void cancelled() {
		// USER HAS ACTED
		didInstallation = false;
		setVisible(false);
	}
	
	/**
	 * Standalone preview: loads the English translations into Language.DEFLANG so translated
	 * strings resolve, then opens the dialog over a plain frame.
	 */
	public static void main(String args[]) throws IOException {
		InputStream urlin = new FileInputStream("lib/translations/en.txt");
		byte[] tmp = DataUtils.readAll(urlin);
		urlin.close();
		SafeResourceBundle language = new SafeResourceBundle(new ByteArrayInputStream(tmp));
		Language.DEFLANG = language;		
		QuaneVikFrame frame = new QuaneVikFrame();
		frame.setSize(700,500);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		new ServiceConfigureGlassDialog(frame,null,"AUTODETECT",null);
	}
}
