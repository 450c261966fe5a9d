/*
 * Edits the default session settings shown as simulated tools. The constructor marks each given
 * SessionSetting as simulated, wraps them all in a SessionSettingsPanel whose change callback
 * reruns the page's validity check, and lays that panel out. load copies values from a Properties
 * object into every setting, and save writes them back, so both must be passed a Properties
 * instance.
 */
package com.syrorio.shelp.tech.properties;

import com.syrorio.sdesktop.client.gui.east.SessionSettingsPanel;
import com.syrorio.sdesktop.client.settings.api.SessionSetting;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JLabel;

import utils.ostools.OSAny;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.swing.pagedproperties.PageListener;
import utils.swing.pagedproperties.PropertiesPage;

/**
 * page for configuring the default session settings, shown as simulated tools
 *
 */
public class SessionSettingsPropertiesPanel extends PropertiesPage implements ActionListener {

    private SessionSettingsPanel sessionSettingsPanel;
    /**
     * The same array is shared with the settings panel and with load and save, so whatever the
     * user changes in the panel is exactly what save writes out.
     */
    private SessionSetting[] allSessionSettings;

    // ================ Constructors =====================================

    public SessionSettingsPropertiesPanel(PageListener listener, SessionSetting[] allSessionSettings) {
        super(listener);
        this.allSessionSettings = allSessionSettings;
        initUI();
    }

    // ================ initUI  =====================================

    private void initUI() {
        GbPanel panel = new GbPanel();
        panel.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
        StrippedContentPanel contentsPanel = new SHStrippedContentPanel(panel);
        ColorPropagatingGBPanel mainPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 10, 3, 0));
        JLabel description = new JWrapLabel("<html>" + Language.get("TOOLS_CONFIGURE") + "</html>");
        // Every setting is switched to simulated mode before the panel is built around it.
        for (SessionSetting allSessionSetting : allSessionSettings) {
            allSessionSetting.setSimulateTool(true);
        }
        // Each change in the panel triggers recheckValidity on this page.
        sessionSettingsPanel = new SessionSettingsPanel(allSessionSettings, e -> recheckValidity());
        // Uses the OSAny instance rather than one specific remote system.
        sessionSettingsPanel.setRemoteOS(OSAny.INSTANCE);
        sessionSettingsPanel.getRootComponent().setBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR));
        // The width is fixed at 350 units, scaled by the look and feel.
        SwingUtil.setWidth(sessionSettingsPanel.getRootComponent(), QuaneVikLookAndFeel.scale(350));
        mainPanel.add(description, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        mainPanel.add(sessionSettingsPanel.getRootComponent(), 0, 1, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new ScaledInsets(10, 10, 3, 0));
		contentsPanel.addContentGrabVertical(mainPanel, Language.get("TOOLS_DETAILS"), true);

		contentsPanel.setBackgroundColours();

        GbPanelWrapper mainWrapper = new GbPanelWrapper(this);
        mainWrapper.add(panel, 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH);
    }


    // ================ Load / Save =====================================

    @Override
    public void load(Object loadFromObject) {

        // The cast throws a ClassCastException if the caller passes anything other than
        // Properties.
        Properties props = (Properties) loadFromObject;

        for (SessionSetting allSessionSetting : allSessionSettings) {
            allSessionSetting.loadFrom(props, false);
        }
    }

    @Override
    public void save(Object saveToObject) {

        Properties props = (Properties) saveToObject;

        // Each setting writes its own entries into the shared Properties object, in array order.
        for (SessionSetting allSessionSetting : allSessionSettings) {
            allSessionSetting.saveTo(props);
        }
    }

    // ================ Action Listener =====================================

    @Override
    public void actionPerformed(ActionEvent e) {


    }

    @Override
    public boolean checkIfValid() {

        return true;
    }

}
