/*
 * Asks for a new password twice and, when requireOldPassword is set, for the current one as well,
 * then hides itself with the result kept in isOK and newPassword. The constructor lays out the
 * fields with a GridBagLayout, attaches this object as key and action listener, and shows the
 * dialog as its last step. Every key release in a field re-checks the entries and enables the set
 * button only when they are valid. Enter on a valid entry, or the set button, stores the new
 * password. Escape or cancel hide the dialog with isOK false.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.JFixedWidthPasswordField;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;
import utils.swing.images.ImageLoader;

/**
 * Password dialog for entering a new password twice, optionally checking the old password first.
 */
public class PasswordDialog extends ScaledGlassDialog implements KeyListener, ActionListener {
	JButton bok;
	JButton bcancel;

	JFixedWidthPasswordField oldPasswordField;
	JFixedWidthPasswordField newPassword1;
	JFixedWidthPasswordField newPassword2;

	/**
	 * When false, the old password field and label are never added to the panel and the check
	 * against oldPassword is skipped.
	 */
	boolean requireOldPassword = false;

	String username;
	String oldPassword;
	
	/**
	 * Stays null until the user confirms a valid entry by Enter or the set button.
	 */
	public char[] newPassword;

	boolean isOK;

	public PasswordDialog(RootPaneContainer rootPane, int w, int h, boolean modal, boolean makeVisible, boolean tint, boolean requireOldPassword, String username, String oldPassword) {
		super(rootPane, w, h, modal, makeVisible, tint);

		this.requireOldPassword = requireOldPassword;
		this.username = username;
		this.oldPassword = oldPassword;

		// Always modal, whatever was passed as modal.
		setModal(true);

		JPanel main = new JPanel();
		main.setBorder(SHBorderFactory.createEmptyBorder(10, 20, 10, 20));

		GridBagLayout gbl = new GridBagLayout();
		main.setLayout(gbl);

		JLabel description;
		// username must not be null; the admin account gets a fixed text, every other account gets
		// its name quoted in the description.
		if (username.equals(OemBranding.OEM_ADMIN_USERNAME)) {
			description = new JWrapLabel("<html>" + Language.get("PASSWORD_DIALOG_DESC_ADMIN") + "</html>");
		} else {
			description = new JWrapLabel("<html>"+Language.get("PASSWORD_DIALOG_DESC") + " '" + username + "'. </html>");
		}
		JLabel oldPasswordLabel = new JLabel(Language.get("PASSWORD_DIALOG_OLD"));
		JLabel newPassword1Label = new JLabel(Language.get("PASSWORD_DIALOG_NEW1"));
		JLabel newPassword2Label = new JLabel(Language.get("PASSWORD_DIALOG_NEW2"));
		JLabel icon = new JLabel(ImageLoader.getImageIcon("images/svg/general/lock.svg,48"));

		oldPasswordField = new JFixedWidthPasswordField();
		newPassword1 = new JFixedWidthPasswordField();
		newPassword2 = new JFixedWidthPasswordField();
		bok = new JButton(Language.get("PASSWORD_DIALOG_SET_PASSWORD"));
		bcancel = new JButton(Language.get("CANCEL"));
		SHButtonUI.makeButtonBlue(bok);

		JPanel buttonWidthPanel = new JPanel(new GridLayout(1, 2, 10, 10));
		buttonWidthPanel.add(bcancel);
		buttonWidthPanel.add(bok);

		// Row counter. With the old password field: description 0, old 1, new 2, repeat 3, buttons
		// 4, ending at Y = 5. Without it the field rows shift up by one and Y ends at 4.
		int Y = 0;
		gbl.setConstraints(description, new GridBagConstraints(0, Y++, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
				0, 0, 0, 0), 0, 0));

		if (requireOldPassword) {
			gbl.setConstraints(oldPasswordLabel, new GridBagConstraints(1, Y, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
					0, 0, 0, 5), 0, 0));

			// Weight 100 against the labels' 1 gives the fields nearly all of the extra width.
			gbl.setConstraints(oldPasswordField, new GridBagConstraints(2, Y++, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
		}

		gbl.setConstraints(newPassword1Label, new GridBagConstraints(1, Y, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));
		gbl.setConstraints(newPassword1, new GridBagConstraints(2, Y++, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
				0, 0, 0, 0), 0, 0));

		gbl.setConstraints(newPassword2Label, new GridBagConstraints(1, Y, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 5), 0, 0));
		gbl.setConstraints(newPassword2, new GridBagConstraints(2, Y++, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
				0, 0, 0, 0), 0, 0));

		gbl.setConstraints(buttonWidthPanel, new GridBagConstraints(0, Y++, 3, 1, 100, 1, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Spans Y - 2 rows starting at row 1, which covers exactly the password rows: 3 rows (1 to
		// 3) with the old field, 2 rows (1 to 2) without it.
		gbl.setConstraints(icon, new GridBagConstraints(0, 1, 1, Y - 2, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0,
				0, 0, 10), 0, 0));
		
		// Add order does not matter here, because each component's grid cell was set on gbl
		// beforehand.
		main.add(buttonWidthPanel);
		main.add(icon);
		main.add(description);

		main.add(newPassword1Label);
		main.add(newPassword2Label);

		if (requireOldPassword) {
			main.add(oldPasswordField);
			main.add(oldPasswordLabel);
		}

		main.add(newPassword1);
		main.add(newPassword2);

		if (requireOldPassword) {
			oldPasswordField.addKeyListener(this);
		}

		newPassword1.addKeyListener(this);
		newPassword2.addKeyListener(this);

		bok.addActionListener(this);
		bcancel.addActionListener(this);
		bok.setEnabled(false); // until we've typed it twice
		getContentPane().add(main);
		setTitle(Language.get("PASSWORD_DIALOG_TITLE"));

		if (requireOldPassword) {
			setFocusComponent(oldPasswordField);
		} else {
			setFocusComponent(newPassword1);
		}
		
		if(CentralDebugging.GLASS_DIALOGS_VERBOSE) { System.out.println("Setting password dialog visible"); }
		// The dialog is shown from inside the constructor, so all fields, listeners and focus must
		// be set before this point.
		setVisible(true);
		if(CentralDebugging.GLASS_DIALOGS_VERBOSE) { System.out.println("Set password dialog visible"); }
	}





	@Override
	public void keyPressed(KeyEvent e) {

	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == 27) { // escape
			isOK = false;
			setVisible(false);
			return;
		}

		// Both entries must match character for character and must not be empty, so two empty
		// fields keep the button disabled.
		boolean valid = Arrays.equals(newPassword1.getPassword(), newPassword2.getPassword()) && newPassword1.getPassword().length > 0;
		
		if (valid && requireOldPassword) {
			// The typed old password must equal oldPassword exactly; if oldPassword is null this
			// comparison is always false.
			valid = new String(oldPasswordField.getPassword()).equals(oldPassword);
		}

		bok.setEnabled(valid);

		// Enter is handled here, on key release, after validation. An invalid entry ignores Enter
		// and leaves the dialog open.
		if (valid && e.getKeyCode() == KeyEvent.VK_ENTER) {
			isOK = true;
			newPassword = newPassword1.getPassword();
			setVisible(false);
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {

	}



	@Override
	public void actionPerformed(ActionEvent e) {
		// Any source other than the set button counts as cancel. The set button can only fire
		// while keyReleased has marked the entries valid.
		if (e.getSource().equals(bok)) {
			isOK = true;
			newPassword = newPassword1.getPassword();
		} else {
			isOK = false;
		}
		setVisible(false);
	}

	public boolean isOK() {
		return isOK;
	}

}
