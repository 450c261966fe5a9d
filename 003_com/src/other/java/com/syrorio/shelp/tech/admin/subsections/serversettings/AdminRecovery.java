/*
 * Settings page with one checkbox for the server's service recovery option. The box shows the
 * inverse of config.enabledServiceRecovery: loadFrom ticks it when recovery is off, and saveTo
 * writes the negation back. Ticking the box notifies a ValidationKeyListener attached as its
 * action listener.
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
 * This section allows configuring the server's service recovery setting.
 */
public class AdminRecovery extends SubSection implements ValidationKeyListener.ValidationInterface {

    private JCheckBox recoveryBox;

    private ValidationKeyListener checkBoxListener;

    @Override
    protected void initUI() {
        // Attached to the checkbox as an action listener, so each tick or untick triggers the
        // shared validation callback.
        checkBoxListener = new ValidationKeyListener(this);

        // Replaces the inherited rootComponent before any child is added, so all the components
        // below go into the new panel.
        rootComponent = new ColorPropagatingPanel();
        GridBagLayout gbl = new GridBagLayout();
        rootComponent.setLayout(gbl);

        JWrapLabel descriptionLabel1 = new JWrapLabel("<html>" + Language.get("ADMIN_SERVER_RECOVERY_DESC_1") + "</html>");
        JWrapLabel descriptionLabel2 = new JWrapLabel("<html>" + Language.get("ADMIN_SERVER_RECOVERY_DESC_2") + "</html>");
        JWrapLabel descriptionLabel3 = new JWrapLabel("<html>" + Language.get("ADMIN_SERVER_RECOVERY_DESC_3") + "</html>");

        recoveryBox = new JCheckBox(Language.get("ADMIN_RECOVERY_BOX"));
        recoveryBox.addActionListener(checkBoxListener);

        int Y = 0;

        // Each description takes its own row across two columns, with a 14-unit gap below.
        gbl.setConstraints(descriptionLabel1, new GridBagConstraints(0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 14, 0), 0, 0));
        rootComponent.add(descriptionLabel1);

        gbl.setConstraints(descriptionLabel2, new GridBagConstraints(0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 14, 0), 0, 0));
        rootComponent.add(descriptionLabel2);

        gbl.setConstraints(descriptionLabel3, new GridBagConstraints(0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 14, 0), 0, 0));
        rootComponent.add(descriptionLabel3);

        // The checkbox sits on the final row and spans one column, so Y is not advanced after it.
        gbl.setConstraints(recoveryBox, new GridBagConstraints(0, Y, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0), 0, 0));
        rootComponent.add(recoveryBox);
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_SERVER_RECOVERY");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // the box is ticked when service recovery is switched off
        recoveryBox.setSelected(!config.enabledServiceRecovery);
        // Always enabled here, so after loadFrom the isEnabled check in saveTo passes and the
        // box's value is written back.
        recoveryBox.setEnabled(true);
    }

    @Override
    public void saveTo(ServerConfig config) {
        // For example, a ticked box stores enabledServiceRecovery = false. While the box is
        // disabled, the config value is left as it was.
        if (recoveryBox.isEnabled()) {
            config.enabledServiceRecovery = !recoveryBox.isSelected();
        }
    }

    @Override
    public void checkEnabled() {
        //do nothing
    }
}
