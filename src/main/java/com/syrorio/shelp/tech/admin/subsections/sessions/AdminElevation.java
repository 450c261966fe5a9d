/*
 * Shows a description and one checkbox that controls whether support sessions are elevated. The
 * value comes from ServerConfig.elevateSupportSessions and goes back to it. initUI builds a fresh
 * root panel and routes checkbox clicks through a ValidationKeyListener. loadFrom and saveTo copy
 * the boolean both ways.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.layout.GbPanelWrapper;

public class AdminElevation extends SubSection implements ValidationKeyListener.ValidationInterface {
    private JCheckBox elevationBox;
    private ValidationKeyListener keyListener;


    @Override
    public void checkEnabled() {
        // The checkbox depends on no other setting, so it is enabled on every call.
        elevationBox.setEnabled(true);
    }


    @Override
    protected void initUI() {
        keyListener = new ValidationKeyListener(this);
        // The inherited root component is replaced before layout, so initUI must run before the
        // root is used elsewhere.
        rootComponent = new ColorPropagatingPanel();
        GbPanelWrapper elevationWrapper = new GbPanelWrapper(rootComponent);
        JLabel desc = new JWrapLabel("<html>" + Language.get("WINDOWS_ELEVATION_DESC") + "</html>");
        elevationBox = new JCheckBox(Language.get("WINDOWS_ELEVATION_CHECKBOX"));
        elevationBox.addActionListener(keyListener);
        int Y = 0;
        // The 10-pixel bottom inset separates the description from the checkbox in the next row.
        elevationWrapper.add(desc, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0));
        elevationWrapper.add(elevationBox, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
    }


    @Override
    public String getTitle() {
        return Language.get("WINDOWS_ELEVATION");
    }


    @Override
    public void loadFrom(ServerConfig config) {
        // The checkbox mirrors the config flag directly; saveTo reverses the copy.
        elevationBox.setSelected(config.elevateSupportSessions);
    }


    @Override
    public void saveTo(ServerConfig config) {
        config.elevateSupportSessions = elevationBox.isSelected();
    }
}
