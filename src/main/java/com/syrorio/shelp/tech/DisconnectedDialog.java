/*
 * Shows a non-modal glass dialog after the connection is lost, offering logout and reconnect
 * through a DisconnectedListener. setIsDead picks one of two states: a down state with an animated
 * icon, or a dead state. In the dead state, when a reconnect URL is given, a background thread
 * polls the URL and calls doReconnect once it answers. The static monitorThread, guarded by LOCK,
 * tracks one polling thread so that a new dead state or a logout stops the previous one. The
 * reconnect button runs doReconnect on its own thread and restores the buttons with a failure text
 * if it throws.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.RequestFocusListener;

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
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class DisconnectedDialog extends ScaledGlassDialog
{

	private JButton logoutButton;
	private JButton reconnectButton;
	private JWrapLabel descriptionLabel;
	private JLabel iconLabel;
	private JLabel titleLabel;

	private boolean isDead = false;
	private String reconnectURL;
	
	private DisconnectedListener logoutListener;
	
	public DisconnectedDialog(RootPaneContainer rootPane, DisconnectedListener logoutListener, boolean isDead, String reconnectURL) 
	{
		super(rootPane, 470, 160, false, true, true);
		// These fields are set before initUI, which reads them through setIsDead and then shows
		// the dialog.
		this.reconnectURL = reconnectURL;
		this.isDead = isDead;
		setTitle(Language.get("CONNECTION_FAILED"));					
		initUI(logoutListener);
	}
	
	
	
	
	/**
	 * Shared by all dialog instances, so a second dialog's monitor replaces the first. It is read
	 * and written only under LOCK.
	 */
	private static ConnectionMonitorThread monitorThread = null;
	
	private static final Object LOCK = new Object();
	
	/**
	 * The constructor starts the thread itself, so creating one is enough. The loop polls every
	 * two seconds and stops on die, after three reconnect attempts, or after 60 seconds.
	 */
	class ConnectionMonitorThread extends Thread
	{
		private volatile boolean die = false;
		private String reconnectURL;
		private DisconnectedListener listener;
		
		public ConnectionMonitorThread(String reconnectURL, DisconnectedListener listener)
		{
			this.reconnectURL = reconnectURL;
			this.listener = listener;
			System.out.println("[ConnectionMonitorThread] Starting...");
			start();
		}
		
		public void die()
		{
			die = true;
		}
		
		@Override
		public void run()
		{
			// If the URL answers each time but doReconnect keeps throwing, the three attempts end
			// the loop before the 60 second limit.
			long endTime = System.currentTimeMillis()+60000;
			int reconnectCount = 0;
			while((!die)&&(reconnectCount<3)&&(System.currentTimeMillis()<endTime))
			{
				System.out.println("[ConnectionMonitorThread] Checking "+reconnectURL+"...");
				try
				{
					URL url = new URL(reconnectURL);
					try
					{
						URLConnection openConnection = url.openConnection();
						openConnection.setConnectTimeout(10 * 1000); // 10 sec		
						// A successful connect only shows that the host is reachable. The
						// connection is closed at once and the real reconnect is left to the
						// listener.
						openConnection.connect();
						// connected
						if (openConnection instanceof HttpURLConnection)
							((HttpURLConnection)openConnection).disconnect();										
						// Checked again after the connect, which may wait up to 10 seconds, so a
						// logout during that wait skips the reconnect.
						if (die)
							break;
						try
						{
							// Counted before the call, so a throwing doReconnect still uses one of
							// the three attempts. Its exception is swallowed and polling goes on.
							reconnectCount++;
							listener.doReconnect();							
							synchronized(LOCK)
							{
								// On success the loop ends, and the shared slot is cleared so
								// later code does not try to stop this finished thread.
								die = true;
								monitorThread = null;
							}
						}
						catch(Throwable t2)
						{								
							
						}							
					}
					catch(IOException ex2)
					{
						// Not connected yet.
						
					}
				}
				catch (MalformedURLException exx)
				{
					exx.printStackTrace();
					// A malformed URL cannot become valid, so the loop ends after the pending
					// sleep.
					die();
				}
				try
				{
					Thread.sleep(2000);
				}
				catch(Throwable t)
				{
					
				}
			}
		}
	}
	
	
	
	/**
	 * Swaps the texts and icons and may start polling. All of this is queued with invokeLater, so
	 * the method may be called from any thread.
	 */
	public void setIsDead(boolean isDead)
	{		
		this.isDead = isDead;
		
		SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						if (isDead)
						{
							iconLabel.setIcon(ImageLoader.getOverlayedIcon(
									ImageLoader
											.getImageIcon("images/svg/general/world.svg,48"),
									ImageLoader
											.getImageIcon("images/svg/dialogs/error.svg,16")));		
							
							titleLabel.setText(Language.get("DISCONNECTED_DEAD_TITLE"));
							descriptionLabel.setText(Language.get("DISCONNECTED_DEAD_MSG"));
							descriptionLabel.setIcon(null);
						}
						else
						{
							iconLabel.setIcon(ImageLoader.getOverlayedIcon(ImageLoader
									.getImageIcon("images/svg/general/world.svg,48"), ImageLoader
									.getImageIcon("images/svg/dialogs/warning.svg,16")));									

							titleLabel.setText(Language.get("DISCONNECTED_DOWN_TITLE"));
							descriptionLabel.setText(Language.get("DISCONNECTED_DOWN_MSG"));
							descriptionLabel.setIcon(new ArrowAnimatedIcon());							
						}					
						
						// a dead connection is polled in the background until it can be reconnected
						if ((isDead)&&(reconnectURL != null))
						{
							synchronized(LOCK)
							{
								// Any running monitor is told to stop before it is replaced, so
								// only the newest one is tracked.
								if (monitorThread != null)
									monitorThread.die();
								monitorThread = new ConnectionMonitorThread(reconnectURL, logoutListener);
							}
						}
					}
				});
	}
	
	
	
	@Override
	public void setVisible(boolean b) 
	{
		super.setVisible(b);
	}
	
	
	
	
	private void initUI(DisconnectedListener logoutListener)
	{
		this.logoutListener = logoutListener;
		setModal(false);
				
		GbPanel main = new GbPanel(new ScaledInsets(2,2,2,2));
		main.setBorder(SHBorderFactory.createEmptyBorder(20, 20, 20, 10));
		
		titleLabel = new JLabel();
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));		
		descriptionLabel = new JWrapLabel();
		
		logoutButton = new JButton(Language.get("LOGOUT"));						
		logoutButton.addActionListener(new ActionListener()
		{				
			@Override
			public void actionPerformed(ActionEvent arg0) 
			{
				// Disabled first to block repeated clicks. The monitor is stopped before doLogout
				// so that polling ends along with the logout.
				logoutButton.setEnabled(false);
				synchronized(LOCK)
				{
					if (monitorThread != null)
					{
						monitorThread.die();
						monitorThread = null;
					}
				}
				logoutListener.doLogout();
			}
		});
		
		reconnectButton = new JButton(Language.get("DISCONNECTED_RECONNECT"));		
		reconnectButton.addAncestorListener(new RequestFocusListener());
		SHButtonUI.makeButtonBlue(reconnectButton);
		reconnectButton.addActionListener(new ActionListener()
		{				
			@Override
			public void actionPerformed(ActionEvent arg0) 
			{
				requestReconnect();			
			}
		});
	
		
				
		iconLabel = new JLabel();
		iconLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 20));
		
		main.add(iconLabel, 0, 0, 1, 2, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE);
		main.add(titleLabel, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		main.add(descriptionLabel, 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);		
		
		JPanel buttonsPanel = new JPanel(new BorderLayout());
		buttonsPanel.add(logoutButton, BorderLayout.WEST);
		buttonsPanel.add(reconnectButton, BorderLayout.EAST);
		SwingUtil.setSizesToWidest(logoutButton, reconnectButton);
		
		main.add(buttonsPanel, 1, 2, 1, 1, 1, 1, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL);
		
		getContentPane().add(main);
		
		
		// Called only after all labels exist, because its Runnable sets their text and icons.
		setIsDead(isDead);
		this.setVisible(true);
	}
	
	
	/**
	 * Runs doReconnect off the event thread so the dialog stays responsive while the call blocks.
	 */
	private void requestReconnect()
	{
		new ReconnectThread().start();
	}
	
	class ReconnectThread extends Thread
	{
		@Override
		public void run()
		{			
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// Both buttons stay disabled if the reconnect succeeds; only the failure
					// branch below enables them again.
					reconnectButton.setEnabled(false);
					logoutButton.setEnabled(false);
					descriptionLabel.setText(Language.get("RECONNECTING")+"...");
					descriptionLabel.setIcon(new ArrowAnimatedIcon());
				}
			});
			try
			{
				logoutListener.doReconnect();			
			}
			catch(Throwable t)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						reconnectButton.setEnabled(true);
						logoutButton.setEnabled(true);
						descriptionLabel.setText(Language.get("UNABLE_RECONNECT_MESSAGE"));
						descriptionLabel.setIcon(null);
					}
				});
			}
		}
	}
	
	
	/**
	 * doReconnect reports failure by throwing. The reconnect thread relies on this to show its
	 * failure message, and the monitor relies on it to keep polling.
	 */
	public static interface DisconnectedListener
	{
		public void doReconnect() throws Exception;
		
		public void doLogout();
	}
	
	
	
	/**
	 * Manual test: shows the dialog in the down state on a test frame, switches it to dead after
	 * three seconds, hides it, and then opens a fresh one. No listener is passed.
	 */
	public static void main(String[] args) throws UnsupportedLookAndFeelException, IOException, InterruptedException
	{		
		Language.loadTranslations();
		JFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		Thread.sleep(1000);
		DisconnectedDialog dialog = new DisconnectedDialog(frame, null, false, "http://google.com");
		
		Thread.sleep(3000);
		dialog.setIsDead(true);
		
		Thread.sleep(3000);
		dialog.setVisible(false);
		
		dialog = new DisconnectedDialog(frame, null, false, "http://google.com");
	}
	
}
