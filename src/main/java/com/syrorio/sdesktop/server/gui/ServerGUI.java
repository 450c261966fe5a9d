/*
 * Builds and drives a Swing chat and technician-presence interface on top of ServerNoGUI. The
 * constructor attaches mainpanel to the given component and, when a root pane container is
 * supplied, creates the presence dialog and a window-closing handler. init then builds chat_panel
 * through initGraphics2, so every method that touches chat_panel needs init to have run first.
 * Later calls route incoming messages, avatars and connect or disconnect events to chat_panel, the
 * single technician info panel and the presence dialog. At session end setFinished may open a
 * browser on a URL whose query placeholders are filled from customer details and the technician
 * name.
 */
package com.syrorio.sdesktop.server.gui;

import com.syrorio.CentralDebugging;
import com.syrorio.ClientManagement;
import com.syrorio.TestResourceBundle;
import com.syrorio.sdesktop.interfaces.ServerController;
import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.sounds.SHSounds;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.OSNotificationUtil;
import com.syrorio.shelp.util.ScreenDimension;
import com.syrorio.shelp.util.TechPresenceVisibilityDialog;
import com.syrorio.utils.NativeScreenUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;

import utils.progtools.URIUtil;
import utils.progtools.net.URLParser;
import utils.stream.StreamUtils;
import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;

/**
 * The Class ServerGUI.
 */
public class ServerGUI extends ServerNoGUI {

	/** The systray image. */
	private int systrayImage = -1;

	/** The rpc. */
	private RootPaneContainer rpc;

	/** The main component. */
	private JComponent mainComponent;

	/** The mainpanel. */
	private JPanel mainpanel = new JPanel();

	/** The technician info panel. */
	protected TechPresenceVisibilityDialog.TechnicianInfoPanel technicianInfoPanel;

	/** The tab_panel. */
	private JTabbedPane tab_panel = new JTabbedPane();

	/** The chat_panel. */
	private ServerChatPanel chat_panel;

	/** The tech presence dialog. */
	private TechPresenceVisibilityDialog techPresenceDialog;

	/**
	 * Instantiates a new server gui.
	 *
	 * @param lang the lang
	 * @param rpc the rpc
	 * @param comp the comp
	 * @param sdemoConnection the sdemo connection
	 * @param remoteAccessConnection the remote access connection
	 */
	public ServerGUI(ResourceBundle lang, RootPaneContainer rpc, JComponent comp,
			boolean sdemoConnection, boolean remoteAccessConnection) {
		// The base class keeps the connection flags; graphics are built only when a component is
		// given, so with a null comp mainpanel is never attached and getFrame returns null.
		super(sdemoConnection, remoteAccessConnection);
		this.rpc = rpc;
		mainComponent = comp;
		if (mainComponent != null) {
			initGraphics();
			mainComponent.setVisible(true);
		}
	}

	@Override
	public boolean isHeadless() {
		return false;
	}

	/**
	 * The exception argument is not shown to the user; with no root pane container nothing is
	 * displayed.
	 */
	protected void handleError(Exception e, String message, String title, ImageIcon icon) {
		if (rpc != null) {
			SHGlassOptionPane.showMessageDialog(rpc, message, title, icon);
		}
	}

	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.server.gui.ServerNoGUI#setTechnicianConnectedStatus(boolean, java.lang.String, java.lang.String, long)
	 */
	public void setTechnicianConnectedStatus(boolean connectedStatus, String name, String hostname, long time) {
		super.setTechnicianConnectedStatus(connectedStatus, name, hostname, time);
		Image avatar = null;
		// The avatar is looked up only on connect, and the lookup needs chat_panel, which exists
		// only after init.
		if (connectedStatus) {
			avatar = chat_panel.getTechnicianAvatar(name);
		}
		TechPresenceVisibilityDialog.TechnicianInfoPanel newInfoPanel = new TechPresenceVisibilityDialog.TechnicianInfoPanel(name, time, avatar, hostname, remoteAccessConnection);
		// A panel is built on every call, but only the first one is kept and placed at NORTH;
		// later calls leave that first panel in place.
		if (technicianInfoPanel == null) {
			technicianInfoPanel = newInfoPanel;
			mainpanel.add(technicianInfoPanel, BorderLayout.NORTH);
		}
		if (connectedStatus) {
			// techPresenceDialog exists only when a root pane container was given, so without one
			// these updates are skipped.
			if (techPresenceDialog != null) {
				techPresenceDialog.addTechnicianInfo(name, time, avatar, hostname);
			}
		}
		else {
			if (techPresenceDialog != null) {
				techPresenceDialog.removeTechnicianInfo(name, time, hostname);
			}
		}
	}


	/**
	 * Sets the finished.
	 */
	public void setFinished() {
		super.setFinished();
		// Locks on this object while the info panel, chat panel and end-of-session browser step
		// run.
		synchronized (this) {
			if (technicianInfoPanel != null) {
				technicianInfoPanel.setFinished();
			}
			chat_panel.connectionTerminated();

			if (serverOptions != null) {
				// The browser opens only for a non-demo session with no reboot expected, and only
				// when the options allow it; the argument is true exactly when this is not a
				// remote access connection.
				if (!sdemoConnection && !expectReboot && serverOptions.openBrowserAtEndOfSession(!remoteAccessConnection)) {
					// The flag is set before the URL is built, so it stays set even if opening the
					// browser fails.
					processedEndOfSessionActions = true;

					try {
						String url = serverOptions.endOfSessionURL;

						URLParser parser = new URLParser(url);
						String query = parser.getQuery();

						if (query != null) {
							ArrayList<String> keys = new ArrayList<String>();
							ArrayList<String> values = new ArrayList<String>();

							// Keys and values are appended in parallel and paired by index in
							// substituteQueryValues, so getDetailsValues must supply at least as
							// many entries as getDetailsKeys, in the same order.
							if (customer != null) {
								for (String key : customer.getDetailsKeys()) {
									keys.add(key);
								}

								for (String value : customer.getDetailsValues()) {
									values.add(value);
								}
							}


							if (technicianInfoPanel != null) {
								// This makes the placeholder ${Technician} available in the
								// configured query.
								keys.add("Technician");
								values.add(technicianInfoPanel.getTechnicianName());
							}

							System.out.println("[QueryKeys] " + keys);
							System.out.println("[QueryValues] " + values);

							query = substituteQueryValues(query, keys.toArray(new String[0]), values.toArray(new String[0]));

						}

						// Called even when the query was null, so a URL without a query is opened
						// unchanged.
						parser.setQuery(query);

						URL newUrl = parser.getBestGuessURL();
						System.out.println("[ServerGUI] Attempting to open URL: " + newUrl + " constructed from " + url);
						Browser.openURL(newUrl);
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
			else {
				// Reached only when serverOptions is null; when options exist but the conditions
				// fail, nothing is printed.
				System.out.println("[ServerGUI] No post session actions requested.");
			}
		}
	}

	/**
	 * Fills ${key} placeholders in each query parameter. Example with keys [Name] and values [Ann]
	 * on "?name=${Name}&t=${Technician}&x": the leading ? is removed, name becomes Ann, t is
	 * dropped because ${ remains, and x is kept with an empty value, giving pairs (name, Ann) and
	 * (x, "") for URIUtil.createQueryString.
	 */
	public static String substituteQueryValues(String query, String[] keys, String[] values) {
		if (query == null) {
			return query;
		}

		if (query.startsWith("?")) {
			query = query.substring(1);
		}

		// An empty query splits into one empty parameter, which has no '=' and so becomes an empty
		// key with an empty value.
		String[] parameters = query.split("&");
		
		ArrayList<String> keysList = new ArrayList<String>();
		ArrayList<String> valuesList = new ArrayList<String>();
		
		StringBuffer result = new StringBuffer();

		for (int i=0; i < parameters.length; i++) {
			if (result.length() > 0) {
				result.append("&");
			}

			String parameter = parameters[i];

			final int equals = parameter.indexOf('=');

			if (equals == -1) {
				keysList.add(parameters[i]);
				valuesList.add("");
			}
			else {
				String key = parameter.substring(0, equals);
				// Only the first '=' splits, so any further '=' characters stay in the value.
				String value = parameter.substring(equals+1);

				for (int j=0; j< keys.length; j++) {
					// A literal replacement, not a regex; keys apply in array order, so text
					// inserted by one key can be replaced by a later key.
					value = value.replace("${" + keys[j] + "}", values[j]);
				}

				// Any leftover "${", even one not meant as a placeholder, drops the whole
				// parameter from the result.
				if (value.contains("${")) {
					// Did not properly substitute, not going to do this one.
					continue;
				}

				keysList.add(key);
				valuesList.add(value);
			}
		}

		return URIUtil.createQueryString(keysList.toArray(new String[0]), valuesList.toArray(new String[0]));
	}


	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.server.gui.ServerNoGUI#getParentFrame()
	 */
	public JComponent getParentFrame() {
		// Returns mainComponent, which is null when the constructor got no component.
		return getFrame();
	}

	/**
	 * Gets the parent component.
	 *
	 * @return the parent component
	 */
	public JComponent getParentComponent() {
		return getFrame();
	}


	/**
	 * Gets the frame.
	 *
	 * @return the frame
	 */
	public JComponent getFrame() {
		return mainComponent;
	}


	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.server.gui.ServerNoGUI#setEnabled(boolean)
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// Chat input follows the enable state; needs chat_panel from init.
		chat_panel.setInputEnabled(b);
	}

	/**
	 * Tests the gui from the command line.
	 *
	 * @param args the arguments
	 * @throws InterruptedException the interrupted exception
	 * @throws FileNotFoundException the file not found exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void main(String[] args) throws InterruptedException, FileNotFoundException, IOException {
		// Manual harness: builds a frame, runs init with a null controller, fakes a technician
		// connect, loads avatar.png from the working directory, then posts 100 messages
		// alternating between two senders every 500 ms, about 50 seconds in all.
		JFrame frame = new QuaneVikFrame();
		frame.setTitle("Technician Chat");
		frame.setSize(200, 300);


		JPanel panel = new JPanel(new GridLayout(1, 1));
		// Passing the frame as the root pane container makes the presence dialog and close handler
		// get created.
		ServerGUI gui = new ServerGUI(new TestResourceBundle(), frame, panel, false, false);
		gui.init(null, null);
		frame.getContentPane().add(panel);
		frame.setVisible(true);

		try {
			gui.setTechnicianConnectedStatus(true, "George", "shimmy", System.currentTimeMillis());

			// A missing file raises an exception caught below, and the message loop still runs.
			byte[] data = StreamUtils.readAllAndClose(new FileInputStream("avatar.png"));

			gui.setAvatar(data, "123", "localhost");
		}
		catch (Throwable t) {
			t.printStackTrace();
		}

		Random random = new Random();

		for (int i=0; i < 100; i++) {
			if (i % 2 == 0) {
				gui.receiveMessage("This is a message " + System.currentTimeMillis(), "localhost", "localhost");
			}
			else {
				gui.receiveMessage("This is a message " + System.currentTimeMillis(), "server", "server");
			}

			Thread.sleep(500);
		}
	}

	/**
	 * Inits the.
	 *
	 * @param serverController the server controller
	 * @param displayName2 the display name2
	 */
	@Override
	public void init(ServerController serverController, String displayName2) {
		// A null name becomes the localized default before super.init, so the base class and the
		// chat panel get the same name.
		if (displayName2 == null) {
			System.out.println("Remote user display name is null, will init to a basic value");
			displayName2 = Language.get("REMOTE_USER");
		}

		super.init(serverController, displayName2);

		// chat_panel is created here rather than in the constructor, which is why methods that use
		// it need init first.
		initGraphics2(displayName2);

		boolean start_minimized = false;

		if (!SimpleDesktopServer.callback_only && start_minimized) {
			if (systrayImage != -1) {
				mainComponent.setVisible(false);
			}
		}
	}

	/**
	 * Adds the main panel and, when there is a root pane container, the presence dialog and close handling.
	 */
	private void initGraphics() {
		mainComponent.add(mainpanel);
		mainpanel.setLayout(new BorderLayout());

		// The presence dialog and close handling exist only with a root pane container, and the
		// handler only when that container is a Frame.
		if (rpc != null) {
			initPresenceDialog();

			if (rpc instanceof Frame) {
				final Frame frame = (Frame)rpc;
				frame.addWindowListener(new WindowListener() {
					public void windowOpened(WindowEvent e) {
					}
					public void windowClosing(WindowEvent e) {
						// If the options ask for the presence dialog, closing hides the frame and
						// shows the dialog; otherwise the frame is iconified only in the simple
						// gateway mode, and any other close is left to the frame's own close
						// operation.
						if (serverOptions != null && serverOptions.showTechPresenceDialog) {
							frame.setVisible(false);
							if (techPresenceDialog != null) {
								techPresenceDialog.setVisible(true);
							}
						}
						else {
							if (ClientManagement.isSimpleGateway()) {
								frame.setExtendedState(Frame.ICONIFIED);
							}
						}
					}

					public void windowClosed(WindowEvent e) {
					}

					public void windowIconified(WindowEvent e) {
					}

					public void windowDeiconified(WindowEvent e) {
					}

					public void windowActivated(WindowEvent e) {
					}

					public void windowDeactivated(WindowEvent e) {
					}
				});
			}
		}
	}

	/**
	 * Chat button of the presence dialog: hides the dialog and restores the frame to normal state
	 * and visible.
	 */
	ActionListener chatListener = new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			if (rpc != null) {
				techPresenceDialog.setVisible(false);
				if (rpc instanceof Frame) {
					((Frame)rpc).setExtendedState(Frame.NORMAL);
					((Frame)rpc).setVisible(true);
				}
			}
		}
	};

	/**
	 * Terminate button: hides the frame first, then asks the controller to disconnect with true.
	 */
	ActionListener terminateListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			//Terminate Connection & Hide Server GUI 
			if (rpc != null && rpc instanceof Frame) {
				((Frame)rpc).setVisible(false);
			}

			controller.disconnect(true);
		}
	};

	/**
	 * Inits the presence dialog.
	 */
	private void initPresenceDialog() {
		techPresenceDialog = new TechPresenceVisibilityDialog(Language.get("REMOTE_TECHNICIAN_CONNECTED_TITLE"), remoteAccessConnection);
		// Registered only on the dialog built here, so these listeners run only when it exists.
		techPresenceDialog.addActionListeners(terminateListener, chatListener);
	}

	/** The nochat. */
	boolean nochat = false;

	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.server.gui.ServerNoGUI#setNoChat()
	 */
	public void setNoChat() {
		// initGraphics2 reads nochat when it builds the chat panel, so this must be called before
		// init to take effect.
		nochat = true;
	}

	/**
	 * Builds the chat panel and prints screen information.
	 *
	 * @param displayName2 the display name
	 */
	public void initGraphics2(String displayName2) {
		// Clears earlier content so the chat panel fills CENTER.
		mainpanel.removeAll();
		mainpanel.setLayout(new BorderLayout());

		// Create a ChatPanel which handles the Graphical User Interface for chat
		chat_panel = new ServerChatPanel(Language.DEFLANG, this, rpc, controller, displayName2, nochat, remoteAccessConnection);
		chat_panel.setTitle(null);

		mainpanel.add(BorderLayout.CENTER, chat_panel.getRootComponent());

		// Screen details are printed for diagnostics only; any failure is printed and ignored.
		try {
			if (GraphicsEnvironment.isHeadless() == false) {
				System.out.println("************* Screen Info ***************");

				// The physical size is printed only when the native screen helper is available.
				if (NativeScreenUtil.getInstance() != null) {
					System.out.println("Physical Screen Size      : " + ScreenDimension.getPhysicalScreenSize());
				}
				System.out.println("Toolkit                   : " + Toolkit.getDefaultToolkit().getScreenSize());
				System.out.println("Toolkit Res               : " + Toolkit.getDefaultToolkit().getScreenResolution());
				System.out.println("Grapics Environment Bounds: " + GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds());

				DisplayMode displayMode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
				if (displayMode != null) {
					System.out.println("Display mode: " + displayMode.getWidth() + " x " + displayMode.getHeight());
				}
				else {
					System.out.println("Display mode: NULL");
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Adds a received message to the chat panel and brings the frame to front.
	 *
	 * @param msg the msg
	 */
	public void receiveMessage(String msg, String sender, String host) {
		if (CentralDebugging.CHAT_VERBOSE) {
			System.out.println("[Chat] Adding message to chat panel");
		}
		chat_panel.addMessage(sender, host, msg);

		if (CentralDebugging.CHAT_VERBOSE) {
			System.out.println("[Chat] Bringing frame to front (if required)");
		}
		// Each received message may raise the window via bringFrameToFront.
		bringFrameToFront();
	}

	private void bringFrameToFront() {
		try {

			// An already active JFrame is left alone; any other container is passed to
			// SwingUtil.frameToFront.
			if (rpc instanceof JFrame) {
				JFrame frame = (JFrame) rpc;

				if (frame.isActive()) {
					return;
				}
			}

			SwingUtil.frameToFront(rpc);
		}
		catch (Exception e) {
			System.out.println("[ServerGUI] Unable to bring frame front.");
		}
	}

	public void setDirty(Component component, boolean tf) {
		int n = tab_panel.indexOfComponent(component);
		// Components not in tab_panel give index -1 and are ignored; otherwise the tab title
		// becomes "ERROR?", with " **" added when tf is true.
		if (n == -1) {
			return;
		}
		String name = "ERROR?";
		if (tf) {
			name = name + " **";
		}
		tab_panel.setTitleAt(n, name);
	}

	/*
	 * Provides chat panel with avatar for user, as byte data
	 * In theory, this method can be called multiple times
	 * and it will update.
	 */
	public void setAvatar(byte[] bytes, String username, String displayName) {
		try {
			// The chat panel gets the raw bytes; the image is decoded separately for the dialog
			// and info panel.
			chat_panel.setAvatar(bytes, username, displayName);

			// ImageIO.read returns null when no reader recognizes the bytes, and that null is
			// passed on below.
			BufferedImage avatar = ImageIO.read(new ByteArrayInputStream(bytes));
			System.out.println("[ServerGUI] Set avatar in map for " + username);

			if (techPresenceDialog != null) {
				this.techPresenceDialog.updateTechnicianAvatar(displayName, avatar);
			}

			// The info panel is matched by display name, not username, so only the panel for that
			// name changes.
			if (technicianInfoPanel != null && technicianInfoPanel.getTechnicianName().equals(displayName)) {
				System.out.println("[ServerGUI] Setting avatar in technician info panel");
				technicianInfoPanel.setAvatar(avatar);
			}
		}
		catch (Throwable t) {
			System.out.println("[ServerGUI] Unable to set avatar for technician.");
			t.printStackTrace();
		}
	}

	public void setServerOptions(SDesktopServerController.ServerOptions serverOptions) {
		super.setServerOptions(serverOptions);

		// The dialog is shown only if the options request it, it exists and is hidden, and the
		// frame is not already visible.
		if (serverOptions.showTechPresenceDialog && techPresenceDialog != null && techPresenceDialog.isVisible() == false) {
			if (rpc != null && rpc instanceof Frame && ((Frame)rpc).isVisible()) {
				// Frame is visible
			}
			else {
				techPresenceDialog.setVisible(true);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.syrorio.sdesktop.server.gui.ServerNoGUI#getChatPanelHeight()
	 */
	public int getChatPanelHeight() {
		// Reads the current laid-out height, which is zero before the component is laid out.
		return chat_panel.getRootComponent().getHeight();
	}

	@Override
	public void alertUser() {
		// Alerting raises the window, scrolls to and highlights the last message, sends an OS
		// notification with the frame title, then plays the beep if that sound is loaded.
		bringFrameToFront();

		chat_panel.scrollToBottom();

		chat_panel.highlightLastMessage();

		if (rpc != null && rpc instanceof Frame) {
			Frame frame = (Frame)rpc;
			String frameTitle = frame.getTitle();
			OSNotificationUtil.notifyUser(frameTitle, 3);
		}

		if (SHSounds.beep != null) {
			SHSounds.play(SHSounds.beep);
		}
	}

	/* (Non Javadoc)
	 * @see com.syrorio.sdesktop.server.gui.ServerNoGUI#setTechnicianIsTyping(java.lang.String)
	 */
	public void setTechnicianIsTyping(String displayName) {
		// Names longer than 40 characters are cut to their first 40, so a 45-character name shows
		// 40 before the typing text.
		if (displayName.length() > 40) {
			displayName = displayName.substring(0, 40);
		}

		chat_panel.updateIsTyping(displayName + " " + Language.get("IS_TYPING") + "...");
	}
}
