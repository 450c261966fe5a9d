/*
 * Shows a single checkbox whose checked state is the inverse of
 * ServerConfig.enabledServiceRecovery. loadFrom inverts the flag into the box, and saveTo inverts
 * it back. Toggling the box triggers revalidation through a ValidationKeyListener registered as
 * its action listener.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.ScaledInsets;

/**
 * This class allows to toggle the server's service recovery setting.
 */
public class AdminRecovery extends SubSection {

    private JCheckBox recoveryBox;

    /**
     * A ValidationKeyListener used here as the checkbox's action listener rather than a key
     * listener.
     */
    private ValidationKeyListener checkBoxListener;

    @Override
    protected void initUI() {
        checkBoxListener = new ValidationKeyListener(this);

        // Replaces the inherited rootComponent with a ColorPropagatingPanel before building the
        // layout on it.
        rootComponent = new ColorPropagatingPanel();
        GridBagLayout gbl = new GridBagLayout();
        rootComponent.setLayout(gbl);

        JWrapLabel descriptionLabel1 = new JWrapLabel("<html>" + Language.get("ADMIN_SERVER_RECOVERY_DESC_1") + "</html>");
        JWrapLabel descriptionLabel2 = new JWrapLabel("<html>" + Language.get("ADMIN_SERVER_RECOVERY_DESC_2") + "</html>");
        JWrapLabel descriptionLabel3 = new JWrapLabel("<html>" + Language.get("ADMIN_SERVER_RECOVERY_DESC_3") + "</html>");

        recoveryBox = new JCheckBox(Language.get("ADMIN_RECOVERY_BOX"));
        recoveryBox.addActionListener(checkBoxListener);

        // Each description label takes its own row with 14 of bottom spacing; the checkbox goes on
        // the row after the third label.
        int Y = 0;

        gbl.setConstraints(descriptionLabel1, new GridBagConstraints(0, Y++, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 14, 0), 0, 0));
        rootComponent.add(descriptionLabel1);

        gbl.setConstraints(descriptionLabel2, new GridBagConstraints(0, Y++, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 14, 0), 0, 0));
        rootComponent.add(descriptionLabel2);

        gbl.setConstraints(descriptionLabel3, new GridBagConstraints(0, Y++, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 14, 0), 0, 0));
        rootComponent.add(descriptionLabel3);

        gbl.setConstraints(recoveryBox, new GridBagConstraints(0, Y, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0), 0, 0));
        rootComponent.add(recoveryBox);
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_SERVER_RECOVERY");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // The box is checked when recovery is off, so enabledServiceRecovery true leaves it
        // unchecked.
        recoveryBox.setSelected(!config.enabledServiceRecovery);
        recoveryBox.setEnabled(true);
    }

    @Override
    public void saveTo(ServerConfig config) {
        // The config is written only when the box is enabled; loadFrom always enables it.
        if (recoveryBox.isEnabled()) {
            config.enabledServiceRecovery = !recoveryBox.isSelected();
        }
    }

}
