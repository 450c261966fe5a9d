/*
 * Edits the optional password for the customer queue, stored in ServerConfig.enabledQueuePassword
 * and queuePassword. initUI builds a new root panel with a description, an enable checkbox and a
 * bordered row holding the password field. Typing and checkbox clicks go through a
 * ValidationKeyListener. checkEnabled enables the label and field only while the checkbox is
 * ticked. saveTo stores the password only when it is enabled.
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
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminQueuePassword extends SubSection implements ValidationKeyListener.ValidationInterface {
    private JCheckBox queuePasswordCheckbox;
    private JTextField queuePasswordField;
    private JLabel queuePasswordLabel;
    private ValidationKeyListener keyListener;


    @Override
    protected void initUI() {
        keyListener = new ValidationKeyListener(this);

        // The inherited root component is replaced with a new panel before any layout is added to
        // it.
        rootComponent = new JPanel();

        JLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_CUST_AUTH_DESC") + "</html>");
        queuePasswordCheckbox = new JCheckBox(Language.get("ADMIN_QPASS_ENABLE"));
        queuePasswordLabel = new JLabel(Language.get("ADMIN_QPASS_PASSWORD") + ":");
        queuePasswordField = new JTextField();
        // Both keystrokes in the field and checkbox clicks reach the same validation listener.
        queuePasswordField.addKeyListener(keyListener);
        SwingUtil.setWidth(queuePasswordField, 300);
        // The field's width is fixed at 300 pixels, and it is added with fill NONE so the layout
        // does not stretch it.
        queuePasswordCheckbox.addActionListener(keyListener);

        // The label and field share one row inside a bordered panel, with the label pushed right
        // by a 30-pixel left inset.
        JPanel passwordPanel = new RoundBorderPanel(false);
        GbPanelWrapper gbl2 = new GbPanelWrapper(passwordPanel);
        int YY = 0;
        gbl2.add(queuePasswordLabel, 0, YY, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 30, 0, 10));
        gbl2.add(queuePasswordField, 1, YY++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0));

        GbPanelWrapper queueWrapper = new GbPanelWrapper(rootComponent);
        int Y = 0;
        // Each root row spans two columns and is stacked by the post-incremented Y.
        queueWrapper.add(desc, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0));
        queueWrapper.add(queuePasswordCheckbox, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
        queueWrapper.add(passwordPanel, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
    }


    @Override
    public String getTitle() {
        return Language.get("ADMIN_CUSTOMER_QUEUE_2");
    }


    @Override
    public void loadFrom(ServerConfig config) {
        queuePasswordCheckbox.setSelected(config.enabledQueuePassword);
        // The field is filled even when the password is disabled, so a stored password stays
        // visible once it is re-enabled.
        queuePasswordField.setText(config.queuePassword);
    }


    @Override
    public void saveTo(ServerConfig config) {
        config.enabledQueuePassword = queuePasswordCheckbox.isSelected();
        // When the checkbox is off, the stored password is replaced by an empty string and the
        // field text is ignored.
        if (config.enabledQueuePassword)
            config.queuePassword = queuePasswordField.getText();
        else
            config.queuePassword = "";
    }


    @Override
    public void checkEnabled() {
        // The label and field follow the checkbox together, so both are disabled while it is
        // unticked.
        queuePasswordLabel.setEnabled(queuePasswordCheckbox.isSelected());
        queuePasswordField.setEnabled(queuePasswordCheckbox.isSelected());
    }
}
