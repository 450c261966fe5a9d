/*
 * Shows a modal dialog where the user can enter another update server address and an optional HTTP
 * proxy after the update server could not be reached. The constructor builds a connection tab and
 * a proxy tab, then shows the dialog. Because the dialog is modal, the constructor blocks until
 * the dialog is hidden. Pressing the connect button or Enter adds the subclass's suffix to the
 * typed address, overrides the launcher update URL, and registers a proxy when a host was given.
 * Callers read isExit afterwards to tell whether connect was used or the dialog was dismissed.
 */
package com.syrorio.shelp.common;

import com.syrorio.shelp.util.RequestFocusListener;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import dortanix.jwutils.JWSystem;

import utils.swing.JFixedWidthPasswordField;
import utils.swing.icons.SafeDialogIcon;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;

public abstract class MatchedVersionServerUnavailableDialog extends JDialog implements ActionListener, KeyListener {
	
	private JTextField connectField = new JTextField();
	private JTextField proxyHostnameField = new JTextField();
	private JTextField proxyPortField = (JTextField) new TextField(null, null, 1).getComponent();
	private JTextField proxyUsernameField = new JTextField();
	private JTextField proxyPasswordField = new JFixedWidthPasswordField();
	
	private JButton okButton;
	/**
	 * Stays true unless actionPerformed runs, so Escape or closing the window leaves it true.
	 */
	private boolean isExit = true;
	
	public abstract String getUpdateURLSuffix();
	
	private static String getTrimmedUpdateURL () {
		String updateURL = JWSystem.getUpdateURL();
		int doubleSlash = updateURL.indexOf("://"); 
		int nextSlash = updateURL.indexOf('/', doubleSlash+3);
		if (nextSlash != -1) {
			updateURL = updateURL.substring(0, nextSlash);
		}
		return updateURL;
	}
	
	public MatchedVersionServerUnavailableDialog() {
		// A null owner means the dialog is not attached to any frame.
		super((JFrame) null);
		// The height adds the decoration height so that the content area itself is the scaled 140.
		setSize(QuaneVikLookAndFeel.scale(400), QuaneVikLookAndFeel.scale(140) + QuaneVikFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT);
		setModal(true);
		connectField.setText(getTrimmedUpdateURL());
		// Selecting the prefilled address lets the first keystroke replace it.
		connectField.select(0, connectField.getText().length());
		
		JPanel mainPanel = new JPanel();
		initGraphics(mainPanel);

		JPanel proxyPanel = new JPanel();
		initProxy(proxyPanel);
		
		JTabbedPane pane = new JTabbedPane();
		pane.addTab(Language.get("UPDATE_URL_DIALOG_CONNECTION"), mainPanel);
		pane.addTab(Language.get("PROXY"), proxyPanel);

		getContentPane().add(pane);

		SafeDialogIcon.setDialogIcon(this, ImageLoader.getAsImage("images/svg/dialogs/warning.svg,16"));

		setTitle(Language.get("UPDATE_URL_DIALOG_TITLE"));
		
		connectField.addAncestorListener(new RequestFocusListener());
		
		setLocationRelativeTo(null);
		setResizable(false);
		
		// The dialog also listens for keys, so Enter and Escape work even when the field does not
		// have focus.
		this.addKeyListener(this);
		
		// Must be the last step, because showing a modal dialog blocks here until actionPerformed
		// or Escape hides it.
		setVisible(true);
	}
	
	/**
	 * The connect button is enabled only while the address field is non-empty. It depends on
	 * okButton, which initGraphics creates before calling this.
	 */
	private void updateEnabled() {
		if (connectField.getText().length() > 0) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
	}
	
	private void initGraphics(JPanel mainPanel) {
		GridBagLayout gbl = new GridBagLayout();
		mainPanel.setLayout(gbl);

		okButton = new JButton(Language.get("CONNECT"));
		SHButtonUI.makeButtonBlue(okButton);
	
		okButton.addActionListener(this);
		connectField.addKeyListener(this);
		
		JLabel exampleLabel = new JLabel(Language.get("EXAMPLE") + ": 192.168.2.1 / 8888, www.domain.com:8888");
		JLabel description2 = new JWrapLabel("<html>" + Language.get("UNABLE_TO_CONNECT") + "</html>");
		description2.setForeground(SHStyle.ERROR_TEXT_COLOR);
		description2.setHorizontalAlignment(SwingConstants.LEFT);
		
		// Gives the field the button's height so the field and the right-segmented button line up
		// as one control.
		SwingUtil.setHeight(connectField, okButton.getPreferredSize().height);
		
		SHButtonUI.makeButtonSegmentedRight(okButton);
		
		// The description spans all four columns of row 0. The field's weight of 100 makes it take
		// nearly all extra width in row 1 beside the button.
		gbl.setConstraints(description2, new GridBagConstraints(0,0,4,1,1.0,1.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(10,15,0,10),0,0));
		gbl.setConstraints(connectField, new GridBagConstraints(1,1,1,1,100,1.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(0,15,0,0),0,0));
		gbl.setConstraints(okButton, new GridBagConstraints(2,1,2,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.NONE, new ScaledInsets(0,0,0,15),0,0));
		gbl.setConstraints(exampleLabel, new GridBagConstraints(1,2,2,1,1.0,1.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(0,15,0,0),0,0));
		
		// The example text is two points smaller than the label's default, for example 12 becomes
		// 10.
		Font oldFont = exampleLabel.getFont();
		float size = oldFont.getSize();
		size -= 2;
		Font newFont = oldFont.deriveFont(size);
		exampleLabel.setFont(newFont);
		exampleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		mainPanel.add(this.connectField);
		mainPanel.add(description2);
		mainPanel.add(okButton);
		mainPanel.add(exampleLabel);
		
		updateEnabled();
		
	}
	
	private void initProxy(JPanel proxyPanel) {
		GridBagLayout gbl = new GridBagLayout();
		proxyPanel.setLayout(gbl);
		
		JLabel hostLabel = new JLabel(Language.get("PROXY"));
		JLabel portLabel = new JLabel(Language.get("PORT"));
		JLabel username = new JLabel(Language.get("USERNAME"));
		JLabel password = new JLabel(Language.get("PASSWORD"));
		
		SwingUtil.setWidth(proxyPortField, QuaneVikLookAndFeel.scale(50));
		SwingUtil.setWidth(proxyUsernameField, QuaneVikLookAndFeel.scale(150));
		// The password field uses the username field's preferred height so the two rows match.
		SwingUtil.setSize(proxyPasswordField, QuaneVikLookAndFeel.scale(150), proxyUsernameField.getPreferredSize().height);
		
		// Labels sit right-aligned in column 0 with their fields in column 1. Only row 0 uses
		// columns 2 and 3, for the port label and port field.
		gbl.setConstraints(hostLabel, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.EAST,GridBagConstraints.NONE, new ScaledInsets(10, 10, 0, 5),0,0));
		gbl.setConstraints(proxyHostnameField, new GridBagConstraints(1,0,1,1,100.0,1.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 0, 10),0,0));
		gbl.setConstraints(portLabel, new GridBagConstraints(2,0,1,1,1.0,1.0,GridBagConstraints.EAST,GridBagConstraints.NONE, new ScaledInsets(10, 0, 0, 5),0,0));
		gbl.setConstraints(proxyPortField, new GridBagConstraints(3,0,1,1,1.0,1.0,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(10,0, 0, 10),0,0));
		gbl.setConstraints(username, new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.EAST,GridBagConstraints.NONE, new ScaledInsets(0, 10, 0, 5),0,0));
		gbl.setConstraints(proxyUsernameField, new GridBagConstraints(1,1,1,1,100.0,1.0,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(0,0, 0, 10),0,0));
		gbl.setConstraints(password, new GridBagConstraints(0,2,1,1,1.0,1.0,GridBagConstraints.EAST,GridBagConstraints.NONE, new ScaledInsets(0, 10, 0, 5),0,0));
		gbl.setConstraints(proxyPasswordField, new GridBagConstraints(1,2,1,1,100.0,1.0,GridBagConstraints.WEST,GridBagConstraints.NONE, new ScaledInsets(0,0, 0, 10),0,0));

		proxyPanel.add(hostLabel);
		proxyPanel.add(username);
		proxyPanel.add(password);
		proxyPanel.add(portLabel);
		proxyPanel.add(proxyHostnameField);
		proxyPanel.add(proxyPortField);
		proxyPanel.add(proxyUsernameField);
		proxyPanel.add(proxyPasswordField);
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Cleared first, so the caller sees a connect attempt even if the URL below is malformed.
		isExit = false;
		try {
			String url = connectField.getText();
			if (url.endsWith("/")) {
				url = url.substring(0, url.length()-1);
			}
			url = url + "/" + getUpdateURLSuffix();
			// A malformed URL throws here. The exception is printed, the override is skipped, and
			// the proxy step and closing still run.
			JWSystem.overrideSourceLauncherUpdateURL(new URL(url));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		String proxyHost = proxyHostnameField.getText();
		String proxyPort = proxyPortField.getText();
		String proxyUsername = proxyUsernameField.getText();
		String proxyPassword = proxyPasswordField.getText();
		// Proxy settings apply only when a host was typed; port, username and password are ignored
		// otherwise.
		if (proxyHost != null && proxyHost.length() > 0) {
			// Port 80 is kept when the port text is empty or not a number, and the parse failure
			// is printed.
			int proxyPortInt = 80;
			try {
				proxyPortInt = Integer.parseInt(proxyPort);
			} catch (Throwable t) {
				t.printStackTrace();
				
			}
			try {
				// A port outside 0–65535 makes this constructor throw, which is caught below, so
				// no proxy is added.
				InetSocketAddress address = new InetSocketAddress(proxyHost, proxyPortInt);
				Proxy httpProxy = new Proxy(Proxy.Type.HTTP, address);
				// Credentials are passed only with a non-empty username; an empty password is
				// passed through as is.
				if (proxyUsername != null && proxyUsername.length() > 0) {
					JWSystem.addAppSpecificProxy(httpProxy, proxyUsername, proxyPassword);
				} else {
					JWSystem.addAppSpecificProxy(httpProxy);
				}
			} catch (Throwable t) {
				System.out.println("[MatchedVersionServerUnavailableDialog] Unable to set app specific proxy.");
				t.printStackTrace();
			}
		}
		// Hiding the dialog ends the modal block in the constructor.
		setVisible(false);
	}

	@Override
	public void keyPressed(KeyEvent e) { }

	@Override
	public void keyReleased(KeyEvent e) {
		// Runs for keys released in the address field or the dialog. It re-checks the button state
		// first so it tracks every edit. Enter calls actionPerformed with a null event, which that
		// method never reads. Enter does not check the enabled state, so an empty address can
		// still be submitted. Escape hides the dialog and leaves isExit true.
		updateEnabled();
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			actionPerformed(null);
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			setVisible(false);
		}
	}

	@Override
	public void keyTyped(KeyEvent e) { }

	/**
	 * True when the dialog was closed without the connect action.
	 */
	public boolean isExit() {
		return isExit;
	}

}
