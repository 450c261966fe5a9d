/*
 * Sub-section editing config.privacyPolicyURL in a single text field taken from a CUI TextField
 * that carries an example default value. loadFrom and saveTo copy the text as is, with no
 * trimming.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanelWrapper;

public class AdminPrivacy extends SubSection {
    private JTextField privacyUrlField;
    private ValidationKeyListener keyListener;

    @Override
    protected void initUI() {
        // Created before initPrivacyPolicy, which attaches it to the field.
        keyListener = new ValidationKeyListener(this);
        initPrivacyPolicy(rootComponent);
    }

    private void initPrivacyPolicy(JPanel privacyPolicyPanel) {
        privacyPolicyPanel.setBorder(DEFAULT_BORDER);
        GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);

        TextField tf = new TextField(null, null);
        tf.setDefaultValue(Language.get("PRIVACY_EX"));
        // The cast requires the TextField's component to be a JTextField.
        privacyUrlField = (JTextField) tf.getComponent();
        privacyUrlField.addKeyListener(keyListener);
        JLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_PRIVACY_DESC") + "</html>");
        wrapper.add(desc, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        // Row 1 gets weighty 1 but fills only horizontally, so extra height becomes empty space
        // below the field; the field sits a scaled 10 pixels under the description.
        wrapper.add(privacyUrlField, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 0, 0));
    }


    @Override
    public String getTitle() {
        return Language.get("PRIVACY_POLICY");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        privacyUrlField.setText(config.privacyPolicyURL);
    }

    @Override
    public void saveTo(ServerConfig config) {
        config.privacyPolicyURL = privacyUrlField.getText();
    }
}
