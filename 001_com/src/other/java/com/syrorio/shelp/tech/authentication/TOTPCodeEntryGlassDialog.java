/*
 * Asks for a one-time authentication code in a glass dialog and records how the user left it. The
 * dialog can close in one of three ways: submit, which keeps the typed code and the remember
 * choice; switch user, which sets newUser; and the optional switch-MFA link, which sets switchMFA.
 * getCode turns the recorded outcome into a TwoTierResponse, or throws SwitchUserException for the
 * switch-user exit. The Submit button is kept enabled only while the field holds text, and Enter
 * submits.
 */
package com.syrorio.shelp.tech.authentication;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.proxy.techclient.TechClientListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.AbstractDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

public class TOTPCodeEntryGlassDialog extends AbstractDialogPanel implements ActionListener, KeyListener {

    private JButton bdone;
    private JButton switchuser;
    /**
     * HTML text shown under the icon; the short constructor fills it with the localized default
     * description.
     */
    private final String message;
    /**
     * When true, a red invalid-code line is added below the description.
     */
    private boolean incorrectWarning;
    /**
     * The outcome fields code, remember, newUser and switchMFA are written by whichever action
     * closes the dialog and read by getCode.
     */
    private String code;
    private final boolean allowSwitch;

    private JTextField field;
    private JCheckBox rememberBox;
    private boolean allowRemember;
    private boolean remember;
    private boolean newUser;
    private boolean switchMFA;

    public TOTPCodeEntryGlassDialog(RootPaneContainer frame, boolean incorrect, boolean allowRemember, boolean allowSwitch) {
        this(frame, incorrect, allowRemember, Language.get("TOTP_CODE_ENTRY_DESC"), allowSwitch);

    }

    /**
     * initUI must run before the glass dialog is created, because the dialog is built around this
     * already filled panel and is shown at 450 wide.
     */
    public TOTPCodeEntryGlassDialog(RootPaneContainer frame, boolean incorrect, boolean allowRemember, String message, boolean allowSwitch) {
        this.incorrectWarning = incorrect;
        this.allowSwitch = allowSwitch;
        this.allowRemember = allowRemember;
        this.message = message;
        initUI();
        AbstractGlassDialog dialog = new AbstractGlassDialog(frame, 450, this);
        dialog.setTitle(Language.get("TWO_TIER_CODE_TITLE"));
        dialog.setShowDecoration(true);
        dialog.showDialog();
    }

    /**
     * Hands the code field to the dialog as the component to focus.
     */
    @Override
    public JComponent getFocusComponent() {
        return field;
    }

    private void initUI() {
        JLabel label = new JLabel(ImageLoader.getImageIcon(ClientSharedIcons.TOTP_LOCK));
        FixedWidthLabel desc = new FixedWidthLabel("<html><div style='text-align: center;'>" + this.message);

        desc.setHorizontalAlignment(JLabel.CENTER);
        desc.setPreferredWidth(400);

        FixedWidthLabel warning = new FixedWidthLabel(Language.get("TWO_TIER_INVALID_CODE"));
        warning.setPreferredWidth(400);
        warning.setForeground(SHStyle.ERROR_TEXT_COLOR);
        warning.setHorizontalAlignment(JLabel.CENTER);
        rememberBox = new JCheckBox(Language.get("ADMIN_TWO_TIER_DIALOG_REMEMBER"));
        field = TextField.getTextFieldForType(1);
        field.setHorizontalAlignment(JTextField.CENTER);
        // The field gets a larger font, a scaled fixed width of 150 and its preferred height plus
        // 10.
        field.setFont(field.getFont().deriveFont(16.0F));
        SwingUtil.setWidth(field, QuaneVikLookAndFeel.scale(150));
        SwingUtil.setHeight(field, (int) (field.getPreferredSize().height + 10.0F));
        FixedWidthPanel contentPanel = new FixedWidthPanel();

        GbPanelWrapper panel = new GbPanelWrapper(contentPanel);

        // Y is incremented after each row, so the optional warning, remember and switch rows leave
        // no empty grid rows when omitted.
        int Y = 0;
        panel.add(label, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(0, 0, 20, 0));
        panel.add(desc, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(0, 0, 10, 0));
        if (incorrectWarning) {
            panel.add(warning, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 10, 0));
        }
        // A weightx of 0 keeps the field at its fixed width instead of stretching across the row.
        panel.add(field, 0, Y++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(10, 0, 10, 0));
        if (allowRemember) {
            panel.add(rememberBox, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(10, 0, 10, 0));
            rememberBox.setBorder(SHBorderFactory.createLineBorder(Color.red));
        }
        if (allowSwitch) {
            FixedWidthPanel altPanel = new FixedWidthPanel(new BorderLayout());
            JWrapLabel mfaSwitchLabel = new JWrapLabel("<html>" + Language.get("SWITCH_MFA_D"));
            mfaSwitchLabel.setForeground(SHStyle.LINK_COLOR);
            mfaSwitchLabel.setHorizontalAlignment(JLabel.CENTER);
            mfaSwitchLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // The link clears the code and the remember choice, marks an MFA switch and closes the
            // dialog.
            mfaSwitchLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    code = null;
                    remember = false;
                    newUser = false;
                    switchMFA = true;
                    dialogHandler.closeDialog(mfaSwitchLabel);
                }
            });
            altPanel.add(mfaSwitchLabel, BorderLayout.CENTER);
            panel.add(altPanel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 10, 0));
        }

        // Key events from the field drive both the Enter shortcut and the enabling of Submit.
        field.addKeyListener(this);
        FixedWidthPanel fixedWidthPanel = new FixedWidthPanel(contentPanel);
        setContent(fixedWidthPanel);

        // Switch user sits on the left and Submit on the right; Submit is the button styled blue.
        switchuser = addLeftButton(Language.get("SWITCH_USER"), false, this);
        bdone = addRightButton(Language.get("SUBMIT"), true, this);

        bdone.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.TWO_TIER_SECURE));
        switchuser.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.TWO_TIER_SWITCH));
        SHButtonUI.makeButtonBlue(bdone);
        // Runs once at build time so Submit starts disabled for an empty field.
        updateEnabled();
    }

    private void updateEnabled() {
        if (field.getText().length() > 0) {
            bdone.setEnabled(true);
        } else {
            bdone.setEnabled(false);
        }
    }

    /**
     * Button clicks pass their source to the private overload, which the Enter key also calls with
     * bdone, so both paths share one submit routine.
     */
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        actionPerformed(o);
    }

    /**
     * Enter submits only when Submit is enabled, so an empty code cannot be sent from the
     * keyboard.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            if (bdone.isEnabled()) {
                actionPerformed(bdone);
            }
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        }
    }

    /**
     * Submit keeps the field text and the checkbox state even if the checkbox row was not shown;
     * switch user clears both and sets newUser.
     */
    private void actionPerformed(Object o) {
        if (o == bdone) {
            newUser = false;
            code = field.getText();
            remember = rememberBox.isSelected();
            dialogHandler.closeDialog(bdone);
        } else if (o == switchuser) {
            code = null;
            remember = false;
            newUser = true;
            dialogHandler.closeDialog(switchuser);
        }
    }

    /**
     * Re-checks the field on key release, after the keystroke has changed the text, so Submit
     * follows the current contents.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        updateEnabled();
    }

    /**
     * The switch-user exit surfaces as SwitchUserException, not as a response; otherwise the
     * response carries the recorded code, the remember flag and the MFA switch flag.
     */
    public TechClientListener.TwoTierResponse getCode() throws TechClientListener.SwitchUserException {
        if (newUser) {
            throw new TechClientListener.SwitchUserException();
        }
        TechClientListener.TwoTierResponse response = new TechClientListener.TwoTierResponse();
        response.enteredCode = code;
        response.rememberMachine = remember;
        // switchUser is always false here, since a true newUser has already thrown above.
        response.switchUser = newUser;
        response.switchMFAMethod = switchMFA;
        return response;
    }

}
