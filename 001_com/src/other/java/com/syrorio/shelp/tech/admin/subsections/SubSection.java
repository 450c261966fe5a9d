package com.syrorio.shelp.tech.admin.subsections;

import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.sectionproperties.Section;

/**
 * Represents a main subsection, which generally
 * represents a series of controls related to a concept (which may be the overall
 * program or lower level details, such as a network listener, or SSL authentication).
 */

public abstract class SubSection implements ValidationKeyListener
        .ValidationInterface {
    /**
     * The root component that holds the subsection content.
     */
    protected JPanel rootComponent = new ColorPropagatingPanel();
    /**
     * The default border applied around content in the subsection.
     */
    protected final static Border DEFAULT_BORDER =
            SHBorderFactory.createEmptyBorder(5, 5, 5, 5);
    /**
     * The default padding around subsection content.
     */
    public final static ScaledInsets DEFAULT_INSETS =
            new ScaledInsets(5, 5, 5, 5);
    /**
     * The TechClient used by the subsection.
     */
    protected TechClient techClient;
    /**
     * The validation key listener that subsections with text fields may use.
     */
    protected ValidationKeyListener validateListener;
    /**
     * The section that this subsection is placed under.
     */
    protected Section section;
    /**
     * Stays null until AdminSection.setupSaveListeners runs, so subclasses cannot use it during
     * initUI.
     */
    protected AdminSection.RequestSaveListener saveListener;
    /**
     * The left title label.
     */
    protected JLabel leftTitleLabel = new JLabel();
    /**
     * The right hand title label for the subsection.
     */
    protected JLabel rightTitleLabel = new JLabel();
    /**
     * The default text field border to use.
     */
    protected Border defaultTextFieldBorder;

    public JPanel getRootComponent() { return rootComponent; }

    /**
     * initUI runs inside this constructor, before subclass field initializers have run.
     * defaultTextFieldBorder is also still null at that point.
     */
    public SubSection() {
        validateListener = new ValidationKeyListener(this);
        initUI();
        defaultTextFieldBorder = UIManager.getBorder("TextField.border");
    }

    public void setRequestSaveListener(AdminSection.RequestSaveListener
                                               listener) {
        this.saveListener = listener;
    }

    public void setSection(Section section) {
        this.section = section;
    }

    /**
     * Called before each validation and after each load, so subclasses can enable or disable
     * controls here.
     */
    public void checkEnabled() {};

    protected String getRightTitle() {
        return null;
    }

    protected abstract void initUI();

    /**
     * Returns the title of the section (which appears on the topmost left part
     * of the subsection).
     *
     * @return Section title.
     */
    public abstract String getTitle();

    public abstract void loadFrom(ServerConfig currentProperties);

    public abstract void saveTo(ServerConfig currentProperties);

    /**
     * When true, AdminSection replaces the root border with 10/15/10/15 padding.
     * overrideBorderForSubSection runs after that and can undo it.
     */
    public boolean insertDefaultPadding() {
        return true;
    }

    /**
     * Hook for subclasses to override the border of the subsection after
     * the default padding has been applied.
     */
    public void overrideBorderForSubSection() {

    }

    /**
     * When any visible subsection returns true, it receives the spare height and no filler panel
     * is added.
     */
    public boolean grabAllVerticalSpace() {
        return false;
    }

    public void saveComplete(ServerConfig config) {

    }

    /**
     * setSection must have been called first, or this throws.
     */
    public void contentChanged(boolean isValid) {
        section.setIsValidAndComplete(isValid);
    }

    public void setTechClient(TechClient techClient) {
        this.techClient = techClient;
    }

    /**
     * A null result means no validation is done. A non-null list holds the fields that failed.
     */
    protected ArrayList<JComponent> checkAndMarkValid() {
        return null;
    }

    /**
     * Failed fields are turned red here but never reset. An empty list counts as valid.
     */
    public boolean checkIfValid() {
        ArrayList<JComponent> list = checkAndMarkValid();
        if (list != null) {
            for (JComponent comp : list) {
                comp.setBorder(SHStyle.TEXTFIELDBORDER_RED);
            }
            return list.size() == 0;
        } else {
            return true;
        }
    }


    /**
     * Returns true if a port field is valid.
     *
     * @param portText Port field text to check.
     * @return True if the text is a valid port number (1-65535), false
     * otherwise.
     */
    public static boolean isValidPortField(String portText) {

        return isValidPortField(portText, false);
    }

    /**
     * With multiple set, "80, 443" is valid, but "80,,443" fails on the empty entry.
     */
    protected static boolean isValidPortField(String portText,
                                                boolean multiple) {
        String list[];
        if (multiple) {
            list = portText.split(",");
        } else {
            list = new String[] { portText };
        }
        try {
            for (String aList : list) {
                String port = aList.trim();
                if (port.length() == 0) {
                    return false;
                }
                // Non-numeric text or a number outside the int range throws, and the catch turns
                // that into false.
                int ii = Integer.parseInt(port);
                if (ii < 1 | ii > 65535) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public JLabel getRightTitleLabel() {
        return rightTitleLabel;
    }

    public JLabel getLeftTitleLabel() {
        return leftTitleLabel;
    }

    /**
     * The right label keeps its old text whenever getRightTitle returns null.
     */
    protected void updateTitleLabels() {
        if (leftTitleLabel == null) {
            return;
        }
        leftTitleLabel.setText(getTitle());
        if (rightTitleLabel != null) {
            if (getRightTitle() != null) {
                rightTitleLabel.setText(getRightTitle());
            }
        }
        leftTitleLabel.repaint();
        rightTitleLabel.repaint();
    }

    protected void setRightTitleGreen() {
        rightTitleLabel.setForeground(SHStyle.OK_TEXT_COLOR);
        rightTitleLabel.repaint();
    }

    protected void setRightTitleYellow() {
        rightTitleLabel.setForeground(SHStyle.WARNING_TEXT_COLOR);
        rightTitleLabel.repaint();
    }

    protected void setRightTitleRed() {
        rightTitleLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
        rightTitleLabel.repaint();
    }

    public void switchedTo() {};
    public void switchedAway() {};
    public void licenseChanged(LicenseSet licenseSet) {}

}
