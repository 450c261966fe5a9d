/*
 * Asks for a two-tier code in a glass dialog that the constructor builds and shows straight away.
 * The Submit and Switch User buttons, and Enter in the code field, store the outcome in fields and
 * close the dialog. getCode then turns those fields into a response or throws a
 * SwitchUserException. Submit is enabled only while the field holds text, checked again on each
 * key release. Optional rows add an invalid-code warning and a remember checkbox.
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
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapCheckBox;
import utils.swing.components.JWrapTextPaneLabel;
import utils.swing.cui.types.fields.TextField;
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

public class TOTPCodeEntryGlassDialog extends AbstractDialogPanel implements ActionListener, KeyListener {
    
    private final String message;
    
	private JButton bdone, switchuser;
	private boolean incorrectWarning;
	/**
	 * Together with remember and newUser, this is set by actionPerformed(Object) before the dialog
	 * closes, and getCode reads it afterwards. If the dialog closes without either button, code
	 * stays null and both flags stay false.
	 */
	private String code;
    private JTextField field;
    
    private JWrapCheckBox rememberBox;
    private boolean allowRemember;
    private boolean remember;
    
    private boolean newUser;
    
    private JWrapTextPaneLabel desc;
    
	public TOTPCodeEntryGlassDialog(RootPaneContainer frame, boolean incorrectWarning, boolean allowRemember) {
	    this(frame, incorrectWarning, allowRemember, Language.get("TOTP_CODE_ENTRY_DESC"));
	}
	
    /**
     * initUI must run before the dialog is created, because the dialog takes this panel as its
     * content. Callers read the result through getCode on the constructed object.
     */
    public TOTPCodeEntryGlassDialog(RootPaneContainer frame, boolean incorrectWarning, boolean allowRemember, String message) {
		this.incorrectWarning = incorrectWarning;
		this.allowRemember = allowRemember;
		this.message = message;
		initUI();
		
		AbstractGlassDialog dialog = new AbstractGlassDialog(frame, 450, this);
		dialog.setTitle(Language.get("TWO_TIER_CODE_TITLE"));
		dialog.setShowDecoration(true);

		dialog.showDialog();
	}

	private void initUI() {
	    // The "<html>" prefix lets the message be rendered as HTML, so long text can wrap within
	    // the 400 preferred width.
	    FixedWidthLabel desc = new FixedWidthLabel("<html>" + message);
		desc.setPreferredWidth(400);

		FixedWidthLabel warning = new FixedWidthLabel(Language.get("TWO_TIER_INVALID_CODE"));
		warning.setPreferredWidth(400);
		warning.setForeground(SHStyle.ERROR_TEXT_COLOR);
		warning.setHorizontalAlignment(SwingConstants.CENTER);
		
		rememberBox = new JWrapCheckBox(Language.get("ADMIN_TWO_TIER_DIALOG_REMEMBER"));

		field = TextField.getTextFieldForType(1);
		field.setHorizontalAlignment(SwingConstants.LEFT);

		SwingUtil.setWidth(field, QuaneVikLookAndFeel.scale(150));

		FixedWidthPanel contentPanel = new FixedWidthPanel();
		GbPanelWrapper panel = new GbPanelWrapper(contentPanel);

		// Y counts grid rows, so the optional rows leave no gaps. For example, with no warning and
		// remember allowed, the description is row 0, the field row 1 and the checkbox row 2.
		int Y = 0;

		panel.add(desc, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0));
		if (incorrectWarning) {
		    panel.add(warning, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 10, 0));
		}
		panel.add(field, 0, Y++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(10, 0, 10, 0));
		if (allowRemember) {
		    panel.add(rememberBox.getRootComponent(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
		}
		
		// Key events on the field drive both Enter-to-submit and the enabled state of Submit.
		field.addKeyListener(this);
		
		FixedWidthPanel fixedWidthPanel = new FixedWidthPanel(contentPanel);
		setContent(fixedWidthPanel);

		switchuser = addLeftButton(Language.get("SWITCH_USER"), false, this);
		bdone = addRightButton(Language.get("SUBMIT"), true, this);
		
		bdone.setIcon(ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));
		switchuser.setIcon(ImageLoader.getImageIcon("images/svg/users/technician.svg,16"));
		
		SHButtonUI.makeButtonBlue(bdone);
		// Sets Submit's starting state from the field text: disabled while the field is empty.
		updateEnabled();
	}
	
	private void updateEnabled() {
		if (field.getText().length() > 0) {
			bdone.setEnabled(true);
		} else {
			bdone.setEnabled(false);
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		actionPerformed(source);
	}

	/**
	 * Enter submits only while Submit is enabled, so pressing Enter on an empty field does
	 * nothing.
	 */
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			if (bdone.isEnabled()) {
				actionPerformed(bdone);
			}
		} else if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
		}
	}
	
	/**
	 * Shared by button clicks and by Enter. Submit stores the field text as typed and the checkbox
	 * state, which is read even when the checkbox row is hidden. Switch User clears both and sets
	 * newUser, so getCode throws.
	 */
	private void actionPerformed(Object source) {
	    if (source == bdone) {
	        newUser = false;
            code = field.getText();
            remember = rememberBox.getCheckBoxComponent().isSelected();
	        dialogHandler.closeDialog(bdone);
        } else if (source == switchuser) {
			code = null;
			remember = false;
			newUser = true;
			dialogHandler.closeDialog(switchuser);
	    }
	}

	public void keyReleased(KeyEvent e) {
		updateEnabled();
	}

	/**
	 * Focuses the code field and selects its text, so typing replaces any earlier entry; other
	 * sources are ignored.
	 */
	public void requestFocus(Object source) {
		if(source.equals(field)) {
		    field.requestFocusInWindow();
		    field.selectAll();
		}
	}

	public void keyTyped(KeyEvent arg0) {
	}

    /**
     * Manual preview that shows the dialog once per construction, with long and short custom
     * messages and all four combinations of the warning and remember flags. Translations are
     * loaded first because the titles, labels and default message come from Language.
     */
    public static void main(String[] args) throws IOException {
        QuaneVikFrame frame = new QuaneVikFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(700, 500);
        frame.setVisible(true);
        
        Language.loadTranslations();
        
        TOTPCodeEntryGlassDialog dialog = new TOTPCodeEntryGlassDialog(frame, false, true, "This is an example message which is realistic because we could get anything back from the RADIUS server. You should try to enter another code now please.");
        dialog = new TOTPCodeEntryGlassDialog(frame, false, true, "This is an example message which is realistic because we could get anything back from the RADIUS server. his is an example message which is realistic because we could get anything back from the RADIUS server. his is an example message which is realistic because we could get anything back from the RADIUS server.");
        dialog = new TOTPCodeEntryGlassDialog(frame, false, true, "This is an example message which is realistic because we could get anything back from the RADIUS server.");
        dialog = new TOTPCodeEntryGlassDialog(frame, false, true, "This.");
        dialog = new TOTPCodeEntryGlassDialog(frame, true, true);
        dialog = new TOTPCodeEntryGlassDialog(frame, true, false);
        dialog = new TOTPCodeEntryGlassDialog(frame, false, false);
    }

    /**
     * Switch User is reported as an exception rather than as a response field, so callers must
     * handle it; switchUser in the returned response is therefore always false.
     */
    public TechClientListener.TwoTierResponse getCode() throws TwoTierCodeEntryGlassDialog.SwitchUserException {
        if (newUser) {
            throw new TwoTierCodeEntryGlassDialog.SwitchUserException();
        }
        
        TechClientListener.TwoTierResponse response = new TechClientListener.TwoTierResponse();
        response.enteredCode = code;
        response.rememberMachine = remember;
        response.switchUser = newUser;
        
        return response;
    }
}
