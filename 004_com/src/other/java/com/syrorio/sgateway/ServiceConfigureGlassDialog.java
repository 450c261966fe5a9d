/*
 * Shows a glass dialog for setting up a gateway service installation. The constructor builds a
 * SimpleGatewayConfig with a name taken from the session's customer or a fixed name, and asks the
 * server for its URL through the controller, blocking until the reply comes or 5 seconds pass. It
 * fills in proxy settings from static defaults, embeds a SimpleGatewayServiceConfigure panel and
 * shows itself. The panel reports back through done or cancelled, and done asks the controller to
 * install using the panel's settings. The static defaults are shared by every instance, and the
 * response listener overwrites DEF_SERVER_URL from another thread.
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

import utils.message.Message;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;

public class ServiceConfigureGlassDialog extends ScaledGlassDialog implements WindowListener,ServiceConfigureListener{

	/**
	 * Static defaults shared by all instances: DEF_SERVER_URL is replaced by each server reply,
	 * and the proxy fields are only read when a new config is filled.
	 */
	public static String DEF_SERVER_URL = "";
	public static String DEF_PROXY_HOST = "";
	public static String DEF_PROXY_USERNAME = "";
	public static String DEF_PROXY_PASSWORD = "";
	public static int DEF_PROXY_PORT = 8080;

	SimpleGatewayServiceConfigure panel;
	ClientController controller;
	JFrame frame;
	
	@Override
	public String getTitle(){
		try{
			return Language.get("INSTALL_SIMPLEGATEWAY_SESSION");
		}catch(Throwable t){
			t.printStackTrace();
		}
		return "";
	}
	
	public ServiceConfigureGlassDialog(JFrame frame,ClientController controller,String nameTemplate,AbstractSession session){

		// 450 by 420 sets the dialog size that the centering below divides from the screen size.
		super(frame,450,420,true,false,false);
		
		this.frame = frame;
		this.controller = controller;
		
		try{
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension screenSize = toolkit.getScreenSize();
			// Centering example: on a 1920 by 1080 screen, x = (1920 - 450) / 2 = 735 and y =
			// (1080 - 420) / 2 = 330; if the screen lookup fails, the exception is swallowed and
			// the default location stays.
			final int x = (screenSize.width - getWidth()) / 2;
			final int y = (screenSize.height - getHeight()) / 2;
			setLocation(x, y);
		}catch(Throwable e){
		}
		
		SimpleGatewayConfig conf = new SimpleGatewayConfig();
		
		// Only a support session supplies a customer; without a template the name is the
		// translated customer label, a slash, and the customer text with every '/' turned into
		// '\', so that text adds no further '/'.
		if (session instanceof SupportSession){
			
			Customer customer = ((SupportSession)session).getCustomer();
			if (nameTemplate == null)
				conf.setName(Language.get("CUSTOMER")+"/"+customer.toString(false).replace('/','\\').trim());
			else
				conf.setName(SGServiceNameUtil.subsituteCustomerDetails(nameTemplate, customer));
		}else{
			// Any other session, including null, gets the fixed name "AUTODETECT".
			conf.setName("AUTODETECT");
		}
		
		// Must run before setURLs so that DEF_SERVER_URL holds the reply; if no reply arrives
		// within the wait, the previous value is used, which starts out empty.
		updateDefServerURLAndBlock();
		
		conf.setURLs(new String[]{DEF_SERVER_URL});
		
		// The proxy settings are nested: the port is set only with a host, the user only with a
		// host, and the password only with a user.
		if (DEF_PROXY_HOST != null && DEF_PROXY_HOST.length()>0){
			
			conf.setProxyHost(DEF_PROXY_HOST);
			conf.setProxyPort(DEF_PROXY_PORT);
			if (DEF_PROXY_USERNAME != null && DEF_PROXY_USERNAME.length()>0){
				conf.setProxyUser(DEF_PROXY_USERNAME);
				if (DEF_PROXY_PASSWORD != null && DEF_PROXY_PASSWORD.length() > 0)
					conf.setProxyPass(DEF_PROXY_PASSWORD);
			}
		}
		
		panel = new SimpleGatewayServiceConfigure(frame,conf,this,true);
			
		getContentPane().add(panel);
		setFocusComponent(panel);
		init(false);
		setVisible(true);
		
	}
	
	/**
	 * Monitor shared by the constructor's wait and the response listener's notify.
	 */
	Object SERVER_URL_LOCK = new Object();
	
	// asks the server for its URL and waits up to 5 seconds for the reply
	private void updateDefServerURLAndBlock(){
		
		// The request is sent while the lock is held, so the listener's notifyAll cannot run until
		// wait releases the lock, and an early reply is not missed.
		synchronized(SERVER_URL_LOCK){
			
			final Message m = new Message(-1061158794);
			controller.doAsyncRemoteCommand(new ServerURLResponseListener(),m);
			try{
				SERVER_URL_LOCK.wait(5000);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Takes the first string of the reply as the server URL and then wakes the waiting
	 * constructor.
	 */
	class ServerURLResponseListener implements CommandResponseListener{
		public void response(Message m){
			DEF_SERVER_URL = m.getNextString();
			System.out.println("[ServerURLResponseListener] Got response "+DEF_SERVER_URL);
			synchronized(SERVER_URL_LOCK){
				SERVER_URL_LOCK.notifyAll();
			}
		}
	}

	@Override
	public void windowActivated(WindowEvent arg0) {
	}

	@Override
	public void windowClosed(WindowEvent arg0) {
	}

	@Override
	public void windowClosing(WindowEvent arg0) {
		// Closing only hides the dialog; it is not disposed.
		setVisible(false);
	}

	@Override
	public void windowDeactivated(WindowEvent arg0) {
	}

	@Override
	public void windowDeiconified(WindowEvent arg0) {
	}

	@Override
	public void windowIconified(WindowEvent arg0) {
	}

	@Override
	public void windowOpened(WindowEvent arg0) {
	}

	/**
	 * Stays false unless done runs; cancelled sets it back to false.
	 */
	public boolean didInstallation = false;
	
	public boolean didInstallation(){
		return didInstallation;
	}
	
	@Override
	public void done() {
		// Set before the message dialog so the flag is already true while the message is shown;
		// the settings are read from the panel only after that message returns.
		didInstallation = true;
		setVisible(false);
		SHGlassOptionPane.showMessageDialog(frame, Language.get("SIMPLEGATEWAY_INSTALL_REQUESTED_1")+"\n\n"+Language.get("SIMPLEGATEWAY_INSTALL_REQUESTED_2"), Language.get("SIMPLEGATEWAY_INSTALL_REQUESTED_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/information.svg,48"));
		final SimpleGatewayConfig config = panel.createConfigFromSettings();
		final boolean installShortcuts = panel.installShortcuts();
		controller.requestSimpleGatewayInstallation(config,installShortcuts);
	}

	@Override
	public void cancelled() {
		didInstallation = false;
		setVisible(false);
	}
	
	/**
	 * Loads English translations from a local file into Language.DEFLANG, then opens the dialog
	 * over a test frame with no controller, a template and no session.
	 */
	public static void main(String args[]) throws IOException {
		
		InputStream urlin = new FileInputStream("lib/translations/en.txt");
		byte[] tmp = DataUtils.readAll(urlin);
		urlin.close();
		
		SafeResourceBundle language = new SafeResourceBundle(new ByteArrayInputStream(tmp));
		Language.DEFLANG = language;
		
		QuaneVikFrame frame = new QuaneVikFrame();
		frame.setSize(700, 500);
		frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		new ServiceConfigureGlassDialog(frame,null,"AUTODETECT",null);
	}

}
