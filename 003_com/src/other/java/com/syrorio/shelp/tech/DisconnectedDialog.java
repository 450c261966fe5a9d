/*
 * Shows a non-modal dialog when the connection is lost, offering logout and reconnect buttons.
 * setIsDead switches the labels between a "down" state with a progress icon and a "dead" state; in
 * the dead state with a reconnect URL it replaces any running monitor thread, which keeps trying
 * to open that URL and calls the listener's doReconnect once a connection succeeds. The monitor is
 * a static field shared by all dialogs and guarded by LOCK; logout stops it and a returned
 * doReconnect clears it. The reconnect button runs doReconnect on its own thread and updates the
 * labels through the event thread.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.RequestFocusListener;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.UnsupportedLookAndFeelException;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * The dialog that opens when disconnected
 *
 */
public class DisconnectedDialog extends ScaledGlassDialog{

	private JButton logoutButton;
	private JButton reconnectButton;
	private JWrapLabel descriptionLabel;
	private JLabel iconLabel;
	private JLabel titleLabel;
	private boolean isDead=false;
	private String reconnectURL;
	private DisconnectedListener logoutListener;
	
	/**
	 * Static, so a second dialog going dead stops the poller started by the first; every read and
	 * write of it is inside synchronized(LOCK).
	 */
	private static ConnectionMonitorThread monitorThread=null;
	private static final Object LOCK=new Object();
	
	
	/**
	 * Polls the reconnect url and attempts a reconnect once it responds
	 *
	 */
	class ConnectionMonitorThread extends Thread{
		/**
		 * Volatile because die() is called from the event thread while run() reads the flag on
		 * this thread.
		 */
		private volatile boolean die=false; // gets killed off after 1 minute, or once reconnect has been attempted 3 times
		private String reconnectURL;
		private DisconnectedListener listener;
		
		public ConnectionMonitorThread(String reconnectURL,DisconnectedListener listener){
			this.reconnectURL=reconnectURL;
			this.listener=listener;
			System.out.println("[ConnectionMonitorThread] Starting...");
			// The thread starts itself, so constructing it is all that is needed to begin polling.
			start();
		}
		
		public void die(){
			this.die=true;
		}
		
		public void run() {
			// The loop has three exits: die set, three doReconnect calls made, or 60000 ms
			// elapsed. Each pass can take up to the 10 s connect timeout plus the 2 s sleep, so
			// the minute may cover only about five checks.
			long endTime=System.currentTimeMillis()+60000;
			int reconnectCount=0;
			while (!die && reconnectCount<3 && System.currentTimeMillis()<endTime){
				System.out.println("[ConnectionMonitorThread] Checking "+reconnectURL+"...");
				//1. check to see if the web page has come back
				URL url;
				try {
					url = new URL(reconnectURL);
					try {
						URLConnection openConnection = url.openConnection();
						
						// If the URL is still unreachable, connect throws an IOException that is
						// swallowed below, and the loop simply retries after the sleep.
						openConnection.setConnectTimeout(10*1000);
						openConnection.connect();
						
						if (openConnection instanceof HttpURLConnection){
							((HttpURLConnection)openConnection).disconnect();
						}
						// Checked again after the connect, which can block, so a logout or
						// replacement during that wait does not lead to a reconnect.
						if (die) break;
						
						try{
							// The count goes up before the call, so a doReconnect that throws
							// still uses one of the three attempts. die and monitorThread are
							// cleared only when doReconnect returns normally.
							reconnectCount++;
							listener.doReconnect();
							synchronized(LOCK){
								die=true;
								monitorThread=null;
							}
						}catch(Throwable t){
						}
						
					} catch (IOException e) {
					}
					
				} catch (MalformedURLException exx) {
					// can't check from here - so just make the screen go away!
					exx.printStackTrace();
					// A malformed URL can never succeed, so the loop ends after this pass instead
					// of retrying for the full minute.
					die();
				}
				
				
				try{
					Thread.sleep(2000);
				}catch(Throwable t){}
			}
		}
	}
	
	public static interface DisconnectedListener{
		/**
		 * Attempt a reconnection. If an exception is thrown then assume that the reconnect has failed
		 * @throws Exception
		 */
		public void doReconnect() throws Exception;
		public void doLogout();
	}
	
	/**
	 * initUI finishes by calling setIsDead and setVisible(true), so constructing the dialog also
	 * displays it.
	 */
	public DisconnectedDialog(RootPaneContainer rootPane,DisconnectedListener logoutListener,boolean isDead,String reconnectURL){
		super(rootPane,470,190,false,true,true);
		this.reconnectURL=reconnectURL;
		this.isDead=isDead;
		setTitle(Language.get("CONNECTION_FAILED"));
		initUI(logoutListener);
	}
	
	/**
	 * The field is updated at once, but the Swing changes are queued on the event thread because
	 * callers may be on other threads.
	 */
	public void setIsDead(final boolean isDead){
		this.isDead=isDead;
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				
				if (isDead){
					DisconnectedDialog.this.iconLabel.setIcon(ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("images/svg/general/world.svg,48"),ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16")));
					DisconnectedDialog.this.titleLabel.setText(Language.get("DISCONNECTED_DEAD_TITLE"));
					DisconnectedDialog.this.descriptionLabel.setText(Language.get("DISCONNECTED_DEAD_MSG"));
					DisconnectedDialog.this.descriptionLabel.setIcon(null);
				}else{
					DisconnectedDialog.this.iconLabel.setIcon(ImageLoader.getOverlayedIcon(ImageLoader.getImageIcon("images/svg/general/world.svg,48"),ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16")));
					DisconnectedDialog.this.titleLabel.setText(Language.get("DISCONNECTED_DOWN_TITLE"));
					DisconnectedDialog.this.descriptionLabel.setText(Language.get("DISCONNECTED_DOWN_MSG"));
					DisconnectedDialog.this.descriptionLabel.setIcon(new SHProgressAnimatedIcon());
				}
				
				// Uses the reconnectURL and logoutListener fields. Every call with isDead true
				// starts a new monitor, so repeated calls restart the one-minute window.
				if (isDead && reconnectURL!=null){
					synchronized(LOCK){
						if (monitorThread!=null){
							monitorThread.die();
						}
						monitorThread=new ConnectionMonitorThread(reconnectURL,logoutListener);
					}
				}
			}
		});
	}
	
	
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
	}
	
	private void initUI(final DisconnectedListener logoutListener){
		
		this.logoutListener=logoutListener;
		setModal(false);
		
		GbPanel main=new GbPanel(new ScaledInsets(2,2,2,2));
		main.setBorder(SHBorderFactory.createEmptyBorder(20,20,20,10));
		
		titleLabel=new JLabel();
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		descriptionLabel=new JWrapLabel();
		
		logoutButton=new JButton(Language.get("LOGOUT"));
		logoutButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The button is disabled first to block repeated clicks. The monitor is stopped
				// before doLogout so that it cannot call doReconnect after the user has logged
				// out.
				logoutButton.setEnabled(false);
				synchronized(LOCK){
					if (monitorThread!=null){
						monitorThread.die();
						monitorThread=null;
					}
				}
				logoutListener.doLogout();	
			}
		});
		
		reconnectButton=new JButton(Language.get("DISCONNECTED_RECONNECT"));
		reconnectButton.addAncestorListener(new RequestFocusListener());
		SHButtonUI.makeButtonBlue(reconnectButton);
		reconnectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				requestReconnect();
			}
		});
		
		iconLabel=new JLabel();
		iconLabel.setBorder(SHBorderFactory.createEmptyBorder(0,0,0,20));
		
		main.add(iconLabel,0,0,1,2,0,0,GridBagConstraints.NORTHWEST ,0);
		main.add(titleLabel,1,0,1,1,1,0,GridBagConstraints.WEST ,GridBagConstraints.HORIZONTAL);
		main.add(descriptionLabel,1,1,1,1,1,0,GridBagConstraints.WEST ,GridBagConstraints.HORIZONTAL);
		
		JPanel buttonsPanel=new JPanel(new BorderLayout());
		buttonsPanel.add(logoutButton,BorderLayout.WEST);
		buttonsPanel.add(reconnectButton,BorderLayout.EAST);
		SwingUtil.setSizesToWidest(logoutButton,reconnectButton);
		main.add(buttonsPanel,1,2,1,1,1,1,GridBagConstraints.SOUTH ,GridBagConstraints.HORIZONTAL);

		getContentPane().add(main);
		
		setIsDead(isDead);
		setVisible(true);
	}
	
	
	/**
	 * Runs doReconnect off the event thread so the dialog stays responsive. The buttons are
	 * disabled by a queued UI update, not before the thread starts.
	 */
	private void requestReconnect(){
		new ReconnectThread().start();
	}
	
	class ReconnectThread extends Thread{
		
		public void run(){
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					DisconnectedDialog.this.reconnectButton.setEnabled(false);
					DisconnectedDialog.this.logoutButton.setEnabled(false);
					DisconnectedDialog.this.descriptionLabel.setText(Language.get("RECONNECTING")+"...");
					DisconnectedDialog.this.descriptionLabel.setIcon(new SHProgressAnimatedIcon());
				}
			});
			// On failure the buttons are enabled again and an error message is shown. On success
			// nothing is restored here, and the buttons stay disabled.
			try {
				DisconnectedDialog.this.logoutListener.doReconnect();
			}catch(Throwable t){
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						DisconnectedDialog.this.reconnectButton.setEnabled(true);
						DisconnectedDialog.this.logoutButton.setEnabled(true);
						DisconnectedDialog.this.descriptionLabel.setText(Language.get("UNABLE_RECONNECT_MESSAGE"));
						DisconnectedDialog.this.descriptionLabel.setIcon(null);
					}
				});
			}
		}
	}
	
	/**
	 * A manual demo that passes no listener. It shows the down state, switches to dead after three
	 * seconds (which starts the monitor), then hides the dialog and opens a second one.
	 */
	public static void main(String[] args) throws UnsupportedLookAndFeelException, IOException, InterruptedException {
		
		Language.loadTranslations();
		
		JFrame frame=QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		Thread.sleep(1000);
		
		DisconnectedDialog dialog=new DisconnectedDialog(frame,null,false,"http://google.com"); // check for google.com to return 
		Thread.sleep(3000);
		dialog.setIsDead(true);
		Thread.sleep(3000);
		dialog.setVisible(false);
 
 
		dialog=new DisconnectedDialog(frame,null,false,"http://google.com"); // check for google.com to return 
	}
	
}
