/*
 * Shows a glass dialog that asks for a two-tier verification code sent to the given email address.
 * It can also show an invalid-code warning and a remember checkbox. Button clicks and the Enter
 * key all go through one private actionPerformed. That method records the entered code, the
 * remember flag and the switch-user flag, then hands control to dialogHandler. getCode reads those
 * fields afterwards and turns the switch-user choice into a SwitchUserException. Key releases keep
 * the submit button enabled only while the code field is non-empty.
 */
package com.syrorio.shelp.tech.authentication;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClientListener;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapCheckBox;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.AbstractDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

/**
 * The class is its own ActionListener and KeyListener, so every event from its buttons and code
 * field comes back to this instance.
 */
public class TwoTierCodeEntryGlassDialog extends AbstractDialogPanel implements ActionListener, KeyListener {

	private JButton bdone, rerequest, switchuser;
	
	private boolean incorrectWarning;
	/**
	 * Holds the field text captured on submit; switch user and rerequest set it to null.
	 */
	private String code;

	private JTextField field = new JTextField();
	
	private JWrapCheckBox rememberBox;

	private String emailAddress;

	private boolean allowRemember;

	/**
	 * Holds the checkbox state captured on submit; the other two exits reset it to false.
	 */
	private boolean remember;

	/**
	 * True only after switch user was chosen; getCode checks it first.
	 */
	private boolean newUser;
	
	/**
	 * initUI runs before the AbstractGlassDialog is created, so the content and buttons already
	 * exist when this panel is passed to it.
	 */
	public TwoTierCodeEntryGlassDialog(RootPaneContainer frame, boolean incorrectWarning, String emailAddress, boolean allowRemember) {
		
		this.incorrectWarning = incorrectWarning;
		this.allowRemember = allowRemember;
		this.emailAddress = emailAddress;
		
		initUI();
		
		AbstractGlassDialog dialog = new AbstractGlassDialog(frame, 450, this);
		dialog.setTitle(Language.get("TWO_TIER_CODE_TITLE"));
		dialog.setShowDecoration(true);
		dialog.showDialog();
	}
	
	private void initUI() {
		
		String msg1 = Language.get("TWO_TIER_CODE_TITLE_MSG1");
		String msg2 = Language.get("TWO_TIER_CODE_TITLE_MSG2");
		
		// The email address goes into the HTML without escaping, as bold text, with two line
		// breaks before the second message.
		String message = msg1 + "    <B>" + emailAddress + "</B>. <BR><BR>" + msg2;
		
		FixedWidthLabel desc = new FixedWidthLabel("<html>" + message + "</html>");
		desc.setPreferredWidth(QuaneVikLookAndFeel.scale(400));
		desc.setHorizontalAlignment( JLabel.CENTER );
		
		FixedWidthLabel warning = new FixedWidthLabel(Language.get("TWO_TIER_INVALID_CODE"));
		warning.setForeground(SHStyle.ERROR_TEXT_COLOR);
		warning.setHorizontalAlignment( JLabel.CENTER );
		
		rememberBox = new JWrapCheckBox(Language.get("ADMIN_TWO_TIER_DIALOG_REMEMBER"));
		rerequest = new JButton(Language.get("REREQUEST"));
		
		field.setHorizontalAlignment(JTextField.LEFT);
		
		// Force upper case on all code entries:
		((AbstractDocument)field.getDocument()).setDocumentFilter(new UppercaseDocumentFilter());
		
		FixedWidthPanel contentPanel = new FixedWidthPanel();
		GbPanelWrapper panel = new GbPanelWrapper(contentPanel);
		
		// Y counts grid rows, and the code field and rerequest button share one row because only
		// the second add increments Y. With the warning shown, the rows are desc 0, warning 1,
		// field and button 2, checkbox 3; without it, the checkbox moves to row 2.
		int Y = 0;
		panel.add(desc, 0, Y++, 2,1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0));
		
		if (incorrectWarning) {
			panel.add(warning, 0, Y++, 5,1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 10, 0));
		}

		panel.add(field, 0, Y, 1,1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 10, 0));
		
		panel.add(rerequest, 1, Y++, 1,1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(10, 0, 10, 0));
		SHButtonUI.makeButtonSegmentedRight(rerequest);
		
		// Gives rerequest the field's preferred height so the segmented button sits flush against
		// the field.
		SwingUtil.setHeight(rerequest, field.getPreferredSize().height);
		
		if (allowRemember) {
			panel.add(rememberBox.getRootComponent(), 0, Y++, 2,1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));	
		}
		
		field.addKeyListener(this);
		
		FixedWidthPanel fixedWidthPanel = new FixedWidthPanel(contentPanel);
		setContent(fixedWidthPanel);
		
		switchuser = addLeftButton(Language.get("SWITCH_USER"), false, this);
		
		bdone = addRightButton(Language.get("SUBMIT"), true, this);
		bdone.setIcon(ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));
		
		switchuser.setIcon(ImageLoader.getImageIcon("images/svg/users/technician.svg,16"));
		
		SHButtonUI.makeButtonBlue(bdone);
		
		updateEnabled();
	}
	
	

	/**
	 * Upper-cases both typed and replaced or pasted text, so "ab1" is stored as "AB1", and the
	 * code captured on submit is upper-case.
	 */
	static class UppercaseDocumentFilter extends DocumentFilter {
	    public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
	        fb.insertString(offset, text.toUpperCase(), attr);
	    }
	    public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
	        fb.replace(offset, length, text.toUpperCase(), attrs);
	    }
	}
	
	/**
	 * Runs once at the end of initUI and again on every key release, so submit stays disabled
	 * until the field holds at least one character; a space counts.
	 */
	private void updateEnabled() {
		
		if (field.getText().length() > 0) {
			bdone.setEnabled(true);
		}
		else {
			bdone.setEnabled(false);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		actionPerformed(o);
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		
		// Enter submits only when submit is enabled, so an empty field ignores Enter.
		if(e.getKeyCode()==KeyEvent.VK_ENTER) {
			if (bdone.isEnabled()) {
				actionPerformed(bdone);
			}
		}
		else if(e.getKeyCode()==KeyEvent.VK_ESCAPE) { 
			// ESC is ignored.
		}
    }

	/**
	 * Each branch sets code, remember and newUser before closing, because getCode reads them once
	 * the dialog is gone. On submit, the checkbox is read even when allowRemember kept it off the
	 * panel.
	 */
	private void actionPerformed(Object o) {
		if(o==bdone) {
			
			newUser = false;
			
			// Save here:
			code = field.getText();
			
			remember = rememberBox.getCheckBoxComponent().isSelected();
			
			dialogHandler.okPressed();
		}
		else if (o == switchuser) {
			
			code = null;
			remember = false;
			
			newUser = true;
			
			dialogHandler.closeDialog(switchuser);
		}
		else if (o == rerequest) {
			
			newUser = false;
			
			code = null;
			remember = false;
			
			dialogHandler.closeDialog(rerequest);
		}
	}
	/**
	 * Uses key release because by then the field text already includes the typed key.
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		updateEnabled();
	}

	/**
	 * Acts only when the source is the code field, and selects all its text so typing replaces the
	 * earlier entry.
	 */
	public void requestFocus(Object source) {
		if(source.equals(field)) {
			field.requestFocusInWindow();
			field.selectAll();
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
	
	public static class SwitchUserException extends Exception {}
	
	/**
	 * Because newUser is true only on switch user, which throws here, the returned switchUser is
	 * always false. After rerequest, the response carries a null code and remember set to false.
	 */
	public TechClientListener.TwoTierResponse getCode() throws SwitchUserException {
	
		// Switching user is signalled by an exception:
		if (newUser) {
			throw new SwitchUserException();
		}
		
		TechClientListener.TwoTierResponse response = new TechClientListener.TwoTierResponse();
		response.enteredCode = code;
		response.rememberMachine = remember;
		response.switchUser = newUser;
		
		return response;
	}
	
	/**
	 * Opens four dialogs in turn on one demo frame, covering every combination of the warning and
	 * remember flags.
	 */
	public static void main(String[] args) throws IOException {
		
		QuaneVikFrame frame = new QuaneVikFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(700,500);
		frame.setVisible(true);
		
		Language.loadTranslations();
		
		TwoTierCodeEntryGlassDialog dialog = new TwoTierCodeEntryGlassDialog(frame, false, "user@mail.example", true);
		
		dialog = new TwoTierCodeEntryGlassDialog(frame, true, "user@mail.example", true);
		dialog = new TwoTierCodeEntryGlassDialog(frame, true, "user@mail.example", false);
		dialog = new TwoTierCodeEntryGlassDialog(frame, false, "user@mail.example", false);
	}
}
