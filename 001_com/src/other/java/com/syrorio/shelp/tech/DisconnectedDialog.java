/*
 * Non-modal glass dialog shown when the server connection is lost, offering logout, manual
 * reconnect and, after a version mismatch, an application restart. setIsDead switches the text and
 * icon between a "down" state and a "dead" state; in the dead state with a reconnect URL, it also
 * starts a ConnectionMonitorThread that probes the URL and calls doReconnect on its own. That
 * monitor is kept in a static field under a static LOCK, and setIsDead stops any previous monitor
 * before it starts a new one. Manual reconnects run on a ReconnectThread, and all label and button
 * changes go through invokeLater.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClientBase;
import com.syrorio.shelp.util.RequestFocusListener;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import dortanix.jwutils.JWSystem;

import utils.networking.URLUtil;
import utils.progtools.SafeSystem;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class DisconnectedDialog extends ScaledGlassDialog {
	
	public interface DisconnectedListener {
		void doLogout();
		void doReconnect() throws Exception;
	}

	private JButton logoutButton, reconnectButton, restartButton;
	private JWrapLabel descriptionLabel;
	private JLabel iconLabel, titleLabel;
	private boolean isDead=false;
	private String reconnectURL;
	private DisconnectedListener logoutListener;

	public DisconnectedDialog(RootPaneContainer rootPane, DisconnectedListener logoutListener, boolean isDead, String reconnectURL) {
		super(rootPane, 500, 200, false, true,true);
		this.reconnectURL=reconnectURL;
		this.isDead=isDead;
		setTitle(Language.get("CONNECTION_FAILED"));
		initUI(logoutListener);
	}
	
		/**
		 * The constructor starts the thread itself, so creating an instance is enough to begin
		 * probing.
		 */
		class ConnectionMonitorThread extends Thread {
			private volatile boolean die = false;
			private String reconnectURL;
			private DisconnectedListener listener;
			public ConnectionMonitorThread(String reconnectURL, DisconnectedListener listener) {
				super();
				this.reconnectURL=reconnectURL;
				this.listener=listener;
				System.out.println("[ConnectionMonitorThread] Starting...");
				start();
			}

			public void die () {
				die = true;
			}

			public void run() {
				// Probing stops one minute after the thread starts.
				long endTime = System.currentTimeMillis() + (60 * 1000);
				int reconnectCount=0;
				// The loop also ends after three reconnect attempts; an unreachable host costs up
				// to 10 s connect timeout plus the 2 s pause, so about five probes fit in the
				// minute.
				while (!die && reconnectCount < 3 && System.currentTimeMillis() < endTime) {
					System.out.println("[ConnectionMonitorThread] Checking " + reconnectURL + "...");
					try {
						URL url = new URL(reconnectURL);
						try {
							// The connection only tests reachability, and an IOException makes the
							// loop try again after the pause.
							URLConnection openConnection = URLUtil.getURLConnection(url);
							openConnection.setConnectTimeout(10000);
							openConnection.connect();
							if (openConnection instanceof HttpURLConnection) {
								((HttpURLConnection)openConnection).disconnect();
							}
							// This is checked again because connect may have blocked while logout
							// stopped the monitor.
							if (die) break;
							try {
								// The count goes up before the call, so failed attempts count
								// toward the limit of three.
								reconnectCount++;
								listener.doReconnect();
								// A successful reconnect stops this monitor and clears the shared
								// static reference under the same lock the dialog uses.
								synchronized (DisconnectedDialog.LOCK) {
									die=true;
									monitorThread=null;
								}
							} catch (Throwable t) {
							}
						} catch(IOException e) {
						}
					} catch (MalformedURLException exx) {
						// A malformed URL can never succeed, so the monitor stops instead of
						// retrying.
						exx.printStackTrace();
						die();
					}

					try {
						Thread.sleep(2000);
					} catch(Throwable t) {
					}
				}

			}

		}

	
	/**
	 * The lambda reads the isDead parameter, not the field, and it runs on the event thread, so
	 * the monitor is also created there.
	 */
	public void setIsDead(boolean isDead) {
		this.isDead=isDead;
		SwingUtilities.invokeLater(()-> {
			if (isDead) {
				iconLabel.setIcon(ImageLoader.getOverlayedIcon(
						ImageLoader.getImageIcon(TechnicianIcons.DISCONNECTED_IMAGE),
						ImageLoader.getImageIcon(ClientBaseIcons.ERROR_DIALOG_SMALL)));
				titleLabel.setText(Language.get("DISCONNECTED_DEAD_TITLE"));
				descriptionLabel.setText("<html>"+Language.get("DISCONNECTED_DEAD_MSG"));
				descriptionLabel.setIcon(null);
			} else {
				iconLabel.setIcon(ImageLoader.getOverlayedIcon(
						ImageLoader.getImageIcon(TechnicianIcons.DISCONNECTED_IMAGE),
						ImageLoader.getImageIcon(Icons.WARNING_DIALOG_SMALL)));
				titleLabel.setText(Language.get("DISCONNECTED_DOWN_TITLE"));
				descriptionLabel.setText("<html>"+Language.get("DISCONNECTED_DOWN_MSG"));
				descriptionLabel.setIcon(new SHProgressAnimatedIcon());
			}
			// Automatic probing runs only in the dead state and only when a reconnect URL was
			// given.
			if (isDead && this.reconnectURL!=null) {
				synchronized (LOCK) {
					if (monitorThread != null)
						monitorThread.die();
					// logoutListener is already set here because initUI assigns it before it calls
					// setIsDead.
					monitorThread = new ConnectionMonitorThread(this.reconnectURL, logoutListener);
				}
			}
		});
	}
	
	/**
	 * This is static, so one monitor reference is shared by all dialog instances.
	 */
	private static ConnectionMonitorThread monitorThread=null;
	private static final Object LOCK=new Object();
	

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
	}

	private void initUI(DisconnectedListener logoutListener) {
		this.logoutListener = logoutListener;
		setModal(false);
		GbPanel main = new GbPanel(new ScaledInsets(5,5,5,5));
		main.setBorder(SHBorderFactory.createEmptyBorder(20,20,20,20));
		titleLabel=new JLabel();
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		descriptionLabel=new JWrapLabel();
		descriptionLabel.setIconTextGap(SHLF.scale(15));
		logoutButton=new JButton(Language.get("LOGOUT"));
		// The button is disabled to stop repeat clicks, and the monitor is stopped before doLogout
		// so it cannot reconnect during logout.
		logoutButton.addActionListener(e -> {
			logoutButton.setEnabled(false);
			synchronized (LOCK) {
				if (monitorThread != null) {
					monitorThread.die();
					monitorThread = null;
				}
			}
			logoutListener.doLogout();
		});
		restartButton=new JButton(Language.get("GO_RETRY"));
		SHButtonUI.makeButtonBlue(restartButton);
		restartButton.setVisible(false);
		restartButton.addActionListener(e -> { restartNow(); });
		reconnectButton = new JButton(Language.get("DISCONNECTED_RECONNECT"));
		reconnectButton.addAncestorListener(new RequestFocusListener());
		SHButtonUI.makeButtonBlue(reconnectButton);
		reconnectButton.addActionListener(e -> requestReconnect());
		SwingUtil.setSizesToWidest(restartButton, reconnectButton,logoutButton);
		iconLabel=new JLabel();
		iconLabel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 20));
		main.add(iconLabel,0,0,1,2,0,0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE);
		main.add(titleLabel,1,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		main.add(descriptionLabel,1,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		JPanel buttonsPanel = new JPanel(new BorderLayout());
		buttonsPanel.add(logoutButton,BorderLayout.WEST);
		JPanel rightButtons = new JPanel(new BorderLayout());
		rightButtons.add(reconnectButton, BorderLayout.WEST);
		rightButtons.add(restartButton, BorderLayout.EAST);
		buttonsPanel.add(rightButtons, BorderLayout.EAST);
		SwingUtil.setSizesToWidest(logoutButton,reconnectButton);
		main.add(buttonsPanel,1,2,1,1,1,1,GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL);
		getContentPane().add(main);
		// This runs last so the labels exist when the queued update fills them in.
		setIsDead(this.isDead);
		setVisible(true);
	}

	/**
	 * Forks a new instance of the app, waits one second, then exits; if this fails, the stack
	 * trace is printed and the dialog stays open.
	 */
	private void restartNow() {
		try {
			JWSystem.forkVirtualApp(JWSystem.getMyAppName(), null, null, false, true);
			Thread.sleep(1000);
			SafeSystem.exit(0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private void requestReconnect() {
		new ReconnectThread().start();
	}
	
	/**
	 * Runs doReconnect off the event thread so the dialog stays responsive; on success it leaves
	 * the buttons disabled.
	 */
	class ReconnectThread extends Thread {

		public void run() {
			SwingUtilities.invokeLater(() -> {
				reconnectButton.setEnabled(false);
				logoutButton.setEnabled(false);
				descriptionLabel.setText("<html>" + Language.get("RECONNECTING") + "...");
				descriptionLabel.setIcon(new SHProgressAnimatedIcon());
			});
			try {
				logoutListener.doReconnect();
			} catch (Throwable t) {
				SwingUtilities.invokeLater(() -> {
					// A version mismatch replaces Reconnect with Restart, since reconnecting would
					// fail again; any other failure shows a retry message.
					if (t instanceof TechClientBase.IncompatibleVersionException) {
						reconnectButton.setVisible(false);
						restartButton.setVisible(true);
						descriptionLabel.setIcon(null);
						titleLabel.setText(Language.get("DISCONNECTED_RESTART_T"));
						descriptionLabel.setText("<html>" + Language.get("DISCONNECTED_RESTART_M"));
						iconLabel.setIcon(TechnicianIcons.DARK_MODE_RESTART.get());
					} else {
						reconnectButton.setVisible(true);
						restartButton.setVisible(false);
						descriptionLabel.setText("<html>" + Language.get("UNABLE_RECONNECT_MESSAGE"));
						descriptionLabel.setIcon(null);
					}
					// All buttons are enabled again whichever failure branch ran.
					reconnectButton.setEnabled(true);
					logoutButton.setEnabled(true);
					restartButton.setEnabled(true);
					repaint();
				});
			}
		}
	}
}
