/*
 * Settings form with one checkbox for the config's enabledServiceRecovery flag, shown beneath
 * three wrapped description paragraphs. The checkbox is the inverse of the flag: checked means
 * enabledServiceRecovery is false. initUI builds the form on a new ColorPropagatingPanel. loadFrom
 * copies the inverted flag in and enables the box, and saveTo copies it back only while the box is
 * enabled.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapLabel;

public class AdminRecovery extends SubSection implements ValidationKeyListener.ValidationInterface {

    private JCheckBox recoveryBox;
    /**
     * A ValidationKeyListener bound to this panel. Here it is attached as an action listener, so
     * each checkbox click reaches it.
     */
    private ValidationKeyListener checkBoxListener;

    @Override
    protected void initUI() {
        checkBoxListener = new ValidationKeyListener(this);

        // Replaces the inherited rootComponent with a new ColorPropagatingPanel before anything is
        // laid out in it.
        rootComponent = new ColorPropagatingPanel();
        GridBagLayout gbl = new GridBagLayout();
        rootComponent.setLayout(gbl);

        JWrapLabel descriptionLabel1 = new JWrapLabel("<html>" + Language.get("ADMIN_SERVER_RECOVERY_DESC_1") + "</html>");
        JWrapLabel descriptionLabel2 = new JWrapLabel("<html>" + Language.get("ADMIN_SERVER_RECOVERY_DESC_2") + "</html>");
        JWrapLabel descriptionLabel3 = new JWrapLabel("<html>" + Language.get("ADMIN_SERVER_RECOVERY_DESC_3") + "</html>");

        recoveryBox = new JCheckBox(Language.get("ADMIN_RECOVERY_BOX"));
        recoveryBox.addActionListener(checkBoxListener);

        int Y = 0;

        gbl.setConstraints(descriptionLabel1, new GridBagConstraints(0, Y++, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 14, 0), 0, 0));
        rootComponent.add(descriptionLabel1);
        gbl.setConstraints(descriptionLabel2, new GridBagConstraints(0, Y++, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 14, 0), 0, 0));
        rootComponent.add(descriptionLabel2);
        gbl.setConstraints(descriptionLabel3, new GridBagConstraints(0, Y++, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 14, 0), 0, 0));
        rootComponent.add(descriptionLabel3);
        // Y is not incremented here. The checkbox takes row 3 and, unlike the labels, spans only
        // one of the two columns.
        gbl.setConstraints(recoveryBox, new GridBagConstraints(0, Y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        rootComponent.add(recoveryBox);
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_SERVER_RECOVERY");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // Inverted copy: enabledServiceRecovery true leaves the box unchecked, and checking it
        // later makes saveTo write false.
        recoveryBox.setSelected(!config.enabledServiceRecovery);
        recoveryBox.setEnabled(true);
    }

    @Override
    public void saveTo(ServerConfig config) {
        // Writes only while the box is enabled. Since loadFrom enables it, a value loaded and left
        // untouched is written back unchanged.
        if (recoveryBox.isEnabled())
            config.enabledServiceRecovery = !recoveryBox.isSelected();
    }

    @Override
    public void checkEnabled() {
    }

}
