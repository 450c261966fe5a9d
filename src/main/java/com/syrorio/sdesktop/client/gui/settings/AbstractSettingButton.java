/*
 * Base class for session setting widgets. The constructor binds a SessionSetting to this UI by
 * registering itself on the setting. Visibility and root-pane lookup are implemented through the
 * subclass's getRootComponent. A shared hover listener swaps a HoverLabel between its normal and
 * hover icons.
 */
package com.syrorio.sdesktop.client.gui.settings;

import com.syrorio.sdesktop.client.settings.api.SessionSetting;
import com.syrorio.sdesktop.client.settings.api.SessionSettingUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;

public abstract class AbstractSettingButton implements SessionSettingUI {

    protected final SessionSetting sessionSetting;

    public AbstractSettingButton(SessionSetting sessionSetting) {
        this.sessionSetting = sessionSetting;
        // Registration happens in the base constructor, before any subclass constructor body has
        // run.
        sessionSetting.setSessionSettingUI(this);
    }

    @Override
    public SessionSetting getTool() {
        return sessionSetting;
    }

    /**
     * A single listener instance is shared by all labels. It casts the event source, so attaching
     * it to anything other than a HoverLabel throws ClassCastException on hover.
     */
    static final MouseListener hoverMouseListener = new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
            HoverLabel label = (HoverLabel) e.getSource();
            label.setIcon(label.hoverIcon);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            HoverLabel label = (HoverLabel) e.getSource();
            label.setIcon(label.icon);
        }
    };

    static class HoverLabel extends JLabel
    {
        private Icon icon;
        private Icon hoverIcon;
    }

    @Override
    public void setVisible(boolean isPermitted) {
        getRootComponent().setVisible(isPermitted);
    }

    /**
     * The container is resolved from the subclass's root component, so the result depends on where
     * that component is currently placed.
     */
    @Override
    public RootPaneContainer getRpcForConfigurationUI() {
        return SwingUtil.getRootPaneContainer(getRootComponent());
    }
}
