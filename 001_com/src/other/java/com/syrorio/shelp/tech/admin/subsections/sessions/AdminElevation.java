/*
 * Sub-section with one checkbox bound to config.elevateSupportSessions, shown below a wrapped
 * description. loadFrom and saveTo copy the flag in each direction, and every click on the box is
 * reported to validateListener.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanelWrapper;

public class AdminElevation extends SubSection {
    private JCheckBox elevationBox;

    @Override
    public void checkEnabled() {
        // Enables the box unconditionally, whatever the loaded configuration says.
        elevationBox.setEnabled(true);
    }

    @Override
    protected void initUI() {
        GbPanelWrapper elevationWrapper = new GbPanelWrapper(rootComponent);
        JLabel desc = new JWrapLabel("<html>" + Language.get("WINDOWS_ELEVATION_DESC") + "</html>");
        elevationBox = new JCheckBox(Language.get("WINDOWS_ELEVATION_CHECKBOX"));
        elevationBox.addActionListener(validateListener);

        // Y counts grid rows, and the post-increment places the description in row 0 and the
        // checkbox in row 1.
        int Y = 0;
        elevationWrapper.add(desc, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0));
        elevationWrapper.add(elevationBox, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
    }

    @Override
    public String getTitle() {
        return Language.get("WINDOWS_ELEVATION");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        elevationBox.setSelected(config.elevateSupportSessions);
    }

    @Override
    public void saveTo(ServerConfig config) {
        config.elevateSupportSessions = elevationBox.isSelected();
    }
}
