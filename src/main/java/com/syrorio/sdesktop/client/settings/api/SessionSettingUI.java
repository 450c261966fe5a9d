package com.syrorio.sdesktop.client.settings.api;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

/**
 *
 * UI manipulation of a session setting
 */
public interface SessionSettingUI {

    /**
     * Check the state of the setting and reflect that in the UI
     */
    void update();

    JComponent getRootComponent();

    /**
     * SessionSetting uses this as the host for configuration dialogs.
     */
    RootPaneContainer getRpcForConfigurationUI();

    void setEnabled(boolean isEnabled);

    void setVisible(boolean visible);

    /**
     * The setting this UI displays and controls.
     */
    SessionSetting getTool();

}
