/*
 * Provides two checkboxes that control technician presence for remote customers and remote
 * machines; loadFrom and saveTo copy them to and from ServerConfig. Server-type checks decide
 * which boxes are added to the panel. A box that is not shown is still created, loaded and saved,
 * so its stored value is kept. Clicks on either box go to a ValidationKeyListener.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.ServerManagement;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;

public class AdminTechPresence extends SubSection implements ValidationKeyListener.ValidationInterface {
    private ValidationKeyListener validationKeyListener;
    JCheckBox remoteCustomersBox;
    JCheckBox remoteMachinesBox;

    @Override
    protected void initUI() {
        // Created before the panel is built, because initTechnicianDialogPanel attaches it to both
        // checkboxes.
        validationKeyListener = new ValidationKeyListener(this);
        initTechnicianDialogPanel(rootComponent);
    }

    @Override
    public void checkEnabled() {

    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_NOTIFY_TECH_DIALOG_TAB");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        remoteCustomersBox.setSelected(config.remoteCustomersTechPresence);
        remoteMachinesBox.setSelected(config.remoteMachinesTechPresence);
    }

    @Override
    public void saveTo(ServerConfig config) {
        config.remoteCustomersTechPresence = remoteCustomersBox.isSelected();
        config.remoteMachinesTechPresence = remoteMachinesBox.isSelected();
    }

    private void initTechnicianDialogPanel(JPanel loggingPanel) {
        // The loggingPanel parameter is the section's rootComponent.
        loggingPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));

        JLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_TD_DESC") + "</html>");
        remoteCustomersBox = new JCheckBox(Language.get("ADMIN_TD_REMOTE_CUSTOMER"));
        remoteMachinesBox = new JCheckBox(Language.get("ADMIN_TD_REMOTE_MACHINE"));

        GridBagLayout gbl = new GridBagLayout();
        loggingPanel.setLayout(gbl);

        int Y = 0;
        // Constraints are registered for row 0 now, even though the label is added last;
        // GridBagLayout uses the stored constraints, so the description still appears at the top.
        gbl.setConstraints(desc, new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0), 0, 0));

        // Each box takes the next row only if it is added, so the rows stay contiguous. On a
        // server suite both boxes are shown.
        if (ServerManagement.isServerSuite() || ServerManagement.isQuaneVik()) {
            gbl.setConstraints(remoteCustomersBox, new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0), 0, 0));
            loggingPanel.add(remoteCustomersBox);
        }
        if (ServerManagement.isServerSuite() || ServerManagement.isSimpleGateway()) {
            gbl.setConstraints(remoteMachinesBox, new GridBagConstraints(0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0), 0, 0));
            loggingPanel.add(remoteMachinesBox);
        }

        loggingPanel.add(desc);
        remoteCustomersBox.addActionListener(validationKeyListener);
        remoteMachinesBox.addActionListener(validationKeyListener);
    }
}
