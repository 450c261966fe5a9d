/*
 * Base class for a modal glass dialog that lays out subclass-supplied CUI fields, an optional
 * description and icon, and an OK button with an optional Cancel button. The constructor builds
 * the whole UI through initUI. That method calls the subclass hooks initFields, getDescription,
 * getFieldInsets, the button-text getters and initButtonsPanel before the subclass's own field
 * initializers have run. Field changes, button clicks and key releases on the OK button all route
 * back here. Changes re-check validity to enable OK, while OK or Cancel records isOK, lets the
 * subclass collect data on OK, and hides the dialog.
 */
package utils.swing.glassdialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.dialog.glassdialog.GlassDialog;

public abstract class OKCancelCUIGlassDialog extends GlassDialog implements ActionListener,
        KeyListener, AbstractField.ChangeListener {

    protected JPanel main = new JPanel();
    protected CUIHorizontalPanel panel;
    protected JButton bok;
    protected JButton bcancel;
    protected CUIField[] fields;
    protected boolean includeCancelOption;
    /**
     * Any object passed in through the constructor; it is assigned before initUI runs, so
     * subclasses can read it while building the UI.
     */
    protected Object userData;

    /**
     * Set on each OK or Cancel; it stays false if the dialog is hidden any other way.
     */
    protected boolean isOK = false;
    protected JPanel contentPanel;
    
    
    public OKCancelCUIGlassDialog(RootPaneContainer rootPane, int w, int h, String title, boolean includeCancelOption) {
        this(rootPane, w, h, title, includeCancelOption, (ImageIcon)null);
    }
    
    public OKCancelCUIGlassDialog(RootPaneContainer rootPane, int w, int h, String title, boolean includeCancelOption, ImageIcon icon) {
        this(rootPane, w, h, title, includeCancelOption, icon, null);
    }
    
    public OKCancelCUIGlassDialog(RootPaneContainer rootPane, int w, int h, String title, boolean includeCancelOption, ImageIcon icon, Object userData) {
        super(rootPane, w, h, true, true, false);
        this.includeCancelOption = includeCancelOption;
        this.userData = userData;
        setModal(true);
        // Called from the constructor, so an overriding initUI, or any hook it calls, sees
        // subclass fields still at their default values.
        initUI(icon);
        setTitle(title);
    }

    public boolean isOKResult() {
        return isOK;
    }
    
    public void showDialog() {
        setVisible(true);
    }

    protected String getDescription() {
        return null;
    }
    
    protected Insets getFieldInsets() {
        return new Insets(3, 3, 3, 3);
    }
    
    /**
     * With no fields there is no panel, so the dialog counts as valid and OK starts enabled.
     */
    protected boolean isValid() {
        if (panel == null) {
            return true;
        }
        return panel.isValid();
    }
    
    protected void initUI(ImageIcon icon) {
        main.setLayout(new BorderLayout());
        fields = initFields();
        contentPanel = new JPanel(new BorderLayout());
        // A null or empty array takes the else branch: there is no field panel, and the
        // description, if any, fills the center instead of the top.
        if (fields != null && fields.length > 0) {
            panel = new CUIHorizontalPanel(getFieldInsets(), true);
            panel.getRootComponent().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.addAll(fields);
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] instanceof AbstractField) {
                    AbstractField af = (AbstractField)fields[i];
                    // Listeners are registered before bok exists, which is why changed checks bok
                    // for null.
                    af.setChangeListener(this);
                }
            }
            contentPanel.add("Center", panel.getRootComponent());
            String descriptionText = getDescription();
            if (descriptionText != null) {
                JWrapLabel label = new JWrapLabel("<HTML>" + descriptionText + "</HTML>");
                label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                contentPanel.add("North", label);
            }
        }
        else {
            String descriptionText = getDescription();
            if (descriptionText != null) {
                JWrapLabel label = new JWrapLabel("<HTML>" + descriptionText + "</HMTL>");
                label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                contentPanel.add("Center", label);
            }
        }
        main.add("Center", contentPanel);
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            main.add("West", iconLabel);
        }
        bok = new JButton(getOKButtonText());
        // The OK button is built before initButtonsPanel runs; bcancel stays null when
        // includeCancelOption is false, and overriders must allow for that.
        SHButtonUI.makeButtonBlue(bok);
        if (includeCancelOption) {
            bcancel = new JButton(getCancelButtonText());
            bcancel.addActionListener(this);
        }
        JPanel buttons = initButtonsPanel();
        main.add("South", buttons);
        bok.addActionListener(this);
        // The initial enabled state reflects the fields as first built; later updates come from
        // changed.
        bok.setEnabled(isValid());
        setFocusComponent(bok);
        // The key listener sits only on the OK button, which gets the initial focus above; keys
        // pressed while another component has focus never reach keyReleased.
        bok.addKeyListener(this);
        getContentPane().add(main);
    }
    
    protected JPanel initButtonsPanel() {
        JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        if (includeCancelOption) {
            buttons.add(bcancel);
        }
        buttons.add(bok);
        if (includeCancelOption) {
            SwingUtil.setSizesToWidest(new JComponent[] { bcancel, bok });
        }
        return buttons;
    }
    
    protected abstract CUIField[] initFields();

    @Override
    public void actionPerformed(ActionEvent e) {
        // Any other source counts as Cancel, but only when a cancel button was created.
        if (e.getSource() == bok) {
            okPressed();
        }
        else if (includeCancelOption) {
            cancelPressed();    
        }
    }

    @Override // AbstractField.ChangeListener
    public void changed(AbstractField source) {
        if (bok != null) {
            bok.setEnabled(isValid());
        }
    }
    
    @Override
    public void keyTyped(KeyEvent e) {
    }
    @Override
    public void keyPressed(KeyEvent e) {
    }
    @Override
    public void keyReleased(KeyEvent e) {
        // Enter is ignored while the fields are invalid; Escape cancels even when the dialog has
        // no cancel button.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && isValid()) {
            okPressed();
        }
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            cancelPressed();
        }
    }
    
    protected abstract void collectDataAfterOKPressed();
    
    protected abstract String getOKButtonText();
    protected abstract String getCancelButtonText();
    
    protected void okPressed() {
        // isOK is set before the subclass collects data, so collectDataAfterOKPressed can already
        // see a true result.
        isOK = true;
        collectDataAfterOKPressed();
        setVisible(false);
    }

    protected void cancelPressed() {
        isOK = false;
        setVisible(false);
    }
}
