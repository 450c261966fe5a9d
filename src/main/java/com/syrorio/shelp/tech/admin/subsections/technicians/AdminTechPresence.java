/*
 * Shows two checkboxes that store, for remote customers and for remote machines, the
 * remoteCustomersTechPresence and remoteMachinesTechPresence settings. Both boxes are always
 * created, loaded and saved, but each is added to the panel only for the deployment types that
 * ServerManagement reports. A box that isn't added keeps its loaded value, so saving writes that
 * value back unchanged. Toggling either box notifies the ValidationKeyListener, which reports the
 * change.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.ServerManagement;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;

public class AdminTechPresence extends SubSection implements ValidationKeyListener.ValidationInterface {

    private ValidationKeyListener validationKeyListener;
    JCheckBox remoteCustomersBox;
    JCheckBox remoteMachinesBox;

    @Override
    protected void initUI() {

        // Must exist before initTechnicianDialogPanel, which registers it on both checkboxes.
        validationKeyListener = new ValidationKeyListener(this);
        initTechnicianDialogPanel(rootComponent);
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

    @Override
    public void checkEnabled() {

    }

    private void initTechnicianDialogPanel(JPanel loggingPanel) {

        loggingPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));

        JLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_TD_DESC") + "</html>");

        remoteCustomersBox = new JCheckBox(Language.get("ADMIN_TD_REMOTE_CUSTOMER"));
        remoteMachinesBox = new JCheckBox(Language.get("ADMIN_TD_REMOTE_MACHINE"));

        GridBagLayout gbl = new GridBagLayout();
        loggingPanel.setLayout(gbl);

        int Y = 0;
        // The description takes row 0; Y only advances for boxes that are actually added, so the
        // rows that remain have no gaps.
        gbl.setConstraints(desc, new GridBagConstraints(0,Y++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                0, 0, 10, 0), 0, 0));

        // In a server-suite deployment both boxes appear, in rows 1 and 2; in other deployments at
        // most one box appears, in row 1.
        if(ServerManagement.isServerSuite() || ServerManagement.isQuaneVik()) {
            gbl.setConstraints(remoteCustomersBox, new GridBagConstraints(0, Y++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                    0, 0, 5, 0), 0, 0));
            loggingPanel.add(remoteCustomersBox);
        }

        if(ServerManagement.isServerSuite() || ServerManagement.isSimpleGateway()) {
            gbl.setConstraints(remoteMachinesBox, new GridBagConstraints(0, Y++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
                    0, 0, 5, 0), 0, 0));
            loggingPanel.add(remoteMachinesBox);
        }

        // It is added last but still appears at the top, because its constraints, set above, place
        // it in row 0.
        loggingPanel.add(desc);

        remoteCustomersBox.addActionListener(validationKeyListener);
        remoteMachinesBox.addActionListener(validationKeyListener);
    }

};
