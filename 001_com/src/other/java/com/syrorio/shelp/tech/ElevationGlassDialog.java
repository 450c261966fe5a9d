/*
 * Collects credentials for elevating privileges, or a choice to ask the remote user to elevate
 * instead, inside a glass dialog. The constructor builds the panel, fills in the default username
 * and shows the dialog right away. okPressed copies the checkbox, password and login into result
 * fields, which mustPromptRemote, getPassword and getUName then return; cancelPressed nulls the
 * credentials. Enter and Escape in either text field trigger OK and cancel through keyPressed.
 */
package com.syrorio.shelp.tech;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import utils.swing.components.JFixedWidthPasswordField;
import utils.swing.components.JFixedWidthTextField;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class ElevationGlassDialog extends OKCancelDialogPanel implements KeyListener {

	private JCheckBox requestRemoteBox = new JCheckBox();
	private JTextField loginField = new JFixedWidthTextField();
	private JPasswordField passwordField = new JFixedWidthPasswordField();
	private JLabel loginLabel, passwordLabel;
	private FixedWidthGbPanel mainPanel = new FixedWidthGbPanel();
	private String defaultUsername = "";
	
	/**
	 * These stay null until OK is pressed, and cancel sets them back to null.
	 */
	String passwordResult = null;
	String loginResult = null;
	boolean promptRemoteResult = false;
	

	
	public ElevationGlassDialog(RootPaneContainer rpc, String defaultUsername) {
		super(Language.get("ELEVATE"), Language.get("CANCEL"));
		this.defaultUsername = defaultUsername;
		// This must follow the defaultUsername assignment, because the choice of focus depends on
		// it.
		this.defaultFocusComponent = getInitialFocusComponent();
		initUI();
		initFocus();
		showDialog(rpc);
	}
	
	public void showDialog(RootPaneContainer rpc) {
		AbstractGlassDialog dialog = new AbstractGlassDialog(rpc, 500, this);
		dialog.setTitle(ClientBranding.get().getApplicationName(false) + " " + Language.get("ELEVATION_TITLE"));
		dialog.setVisible(true, true);
	}
	

	private void initFocus() {
		loginField.setText(defaultUsername);
	}

	@Override
	public JComponent getInitialFocusComponent() {
		// With a username already filled in, focus goes straight to the password; with a null or
		// empty one, it goes to the login field.
		if (defaultUsername != null && defaultUsername.length() != 0)
			return passwordField;
		else return loginField;
	}

	private void initUI() {
		setIcon(ImageLoader.getImageIcon(TechnicianIcons.ELEVATION_DIALOG));
		JWrapLabel description = new JWrapLabel("<html>" +Language.get("ELEVATION_DESCRIPTION") + "</html>");
		description.setHorizontalAlignment(SwingConstants.CENTER);
		loginLabel = new JLabel(Language.get("SERVER_USERNAME"));
		loginLabel.setHorizontalAlignment(JLabel.RIGHT);
		passwordLabel = new JLabel(Language.get("SERVER_PASSWORD"));
		passwordLabel.setHorizontalAlignment(JLabel.RIGHT);
		// Y advances after each row's last component, giving the checkbox row 1, login row 2 and
		// password row 3.
		int Y=1;
		int buffer = 5;
		requestRemoteBox.setSelected(false);
		requestRemoteBox.setText(Language.get("ELEVATE_REMOTE"));
		// Credentials are only needed when the remote user is not asked to elevate
		requestRemoteBox.addActionListener(e -> {
			// Ticking the box disables all four credential components; clearing it enables them
			// again.
			boolean on = !requestRemoteBox.isSelected();
			loginField.setEnabled(on);
			loginLabel.setEnabled(on);
			passwordField.setEnabled(on);
			passwordLabel.setEnabled(on);
		});
		// The checkbox spans both columns and gets a doubled bottom inset to separate it from the
		// fields.
		mainPanel.add(requestRemoteBox,0,Y++,2,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(buffer,buffer,2*buffer,buffer));
		mainPanel.add(loginLabel, 		0, Y, 	1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new ScaledInsets(buffer, buffer, buffer, buffer));
		mainPanel.add(loginField, 		1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(buffer, 0, buffer, 0));
		mainPanel.add(passwordLabel, 	0, Y, 	1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new ScaledInsets(buffer, buffer, buffer, buffer));
		mainPanel.add(passwordField, 	1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(buffer, 0, buffer, 0));
		setTitle(Language.get("ELEVATION_DESCRIPTION"), false);
		setContent(mainPanel);
		loginField.addKeyListener(this);
		passwordField.addKeyListener(this);
		requestRemoteBox.addActionListener(this);
	}
	
	public boolean mustPromptRemote() {
		return this.promptRemoteResult;
	}
	
	public String getPassword() {
		return this.passwordResult;
	}
	
	public String getUName() {
		return this.loginResult;
	}

	@Override
	public void okPressed() {
		// The credentials are read even when the box is ticked and the fields are disabled.
		this.promptRemoteResult = this.requestRemoteBox.isSelected();
		try {
			// If reading the password fails, the result becomes an empty string rather than null.
			this.passwordResult = new String(passwordField.getPassword());
		} catch(Exception e) {
			e.printStackTrace();
			passwordResult = "";
		}
		this.loginResult = loginField.getText();
		super.okPressed();
	}

	@Override
	public void cancelPressed() {
		// promptRemoteResult is not reset, so it keeps whatever value the last OK left, false by
		// default.
		this.passwordResult = null;
		this.loginResult = null;
		super.cancelPressed();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Enter confirms and Escape cancels directly from either text field, without needing the
		// buttons.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			okPressed();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancelPressed();
		}
	}

	@Override
	public void keyReleased(KeyEvent arg0) {
	}

	@Override
	public void keyTyped(KeyEvent arg0) {
	}


	
}
