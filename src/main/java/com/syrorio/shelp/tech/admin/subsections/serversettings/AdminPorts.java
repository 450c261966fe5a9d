/*
 * Settings form that stores either a comma-separated list of ports or a list of ip:port pairs in a
 * ServerConfig. The choice between the two is made with radio buttons. initUI must run first,
 * because it creates every field, button and listener the other methods use. loadFrom fills both
 * text fields and picks the mode from whether any pairs exist. checkAndMarkValid validates only
 * the selected mode. saveTo parses the fields back into the config and then calls
 * recreateIpAndPortLists.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.swing.ExampleLabel;
import com.syrorio.utils.gui.verifiers.DigitDocument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AdminPorts extends SubSection implements ValidationKeyListener.ValidationInterface {

    IgnoreKeyListenerTextField portField;
    IgnoreKeyListenerTextField ipPortsField;

    JRadioButton portsOnly;
    JRadioButton ipPortCombos;

    JButton portsApply;
    JButton ipApply;

    JWrapLabel ipWarningLabel;

    /**
     * Built with this panel as its ValidationInterface and attached to both text fields, so every
     * key typed in either field reaches the same listener.
     */
    private ValidationKeyListener validationListener;

    @Override
    protected void initUI() {

        validationListener = new ValidationKeyListener(this);

        portsApply = new JButton(Language.get("APPLY"));
        ipApply = new JButton(Language.get("APPLY"));

        // Both Apply buttons share this one listener, so pressing either one makes the same
        // saveListener.requestImmediateSave() call.
        ActionListener save = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveListener.requestImmediateSave();
            }
        };
        portsApply.addActionListener(save);
        ipApply.addActionListener(save);

        String desc = "<html>" + Language.get("ADMIN_SERVER_DESC") + "</html>";

        JWrapLabel descriptionLabel = new JWrapLabel(desc);
        JLabel portcustomLabel = new JLabel(Language.get("ADMIN_CUSTOM_PORT"));
        JLabel ipcustomLabel = new JLabel(Language.get("ADMIN_CUSTOM_IP"));

        portsOnly = new JRadioButton(Language.get("SPECIFY_PORTS_ONLY"));
        ipPortCombos = new JRadioButton(Language.get("SPECIFY_PORTS_AND_IPS"));

        portField = new IgnoreKeyListenerTextField();
        // Only the port field gets a DigitDocument; the ip:port field has none, so
        // isValidIpPortsField is what limits its content.
        portField.setDocument(new DigitDocument(true));

        ipPortsField = new IgnoreKeyListenerTextField();

        ipWarningLabel = new JWrapLabel();
        JLabel unitox = new JLabel("");
        ipWarningLabel.setVerticalTextPosition(SwingConstants.TOP);
        ipWarningLabel.setIconTextGap(8);
        // The label starts blank and hidden. It only appears once checkAndMarkValid runs while the
        // ip:port mode is selected.
        showIPWarning(false);

        SwingUtil.setWidth(ipPortsField, 300);
        SwingUtil.setWidth(portField, 100);

        ipPortsField.addKeyListener(validationListener);
        portField.addKeyListener(validationListener);

        int YY = 0;

        GridBagLayout gbl2 = new GridBagLayout();
        rootComponent.setLayout(gbl2);

        // group the radio buttons
        ButtonGroup bg = new ButtonGroup();
        // The ButtonGroup keeps exactly one mode selected once either button is set, which
        // loadFrom does from the config.
        bg.add(portsOnly);
        bg.add(ipPortCombos);

        // layout
        /*
         * . port field and apply button and gap.... example label
         */

        // apply button heights
        SwingUtil.setHeight(ipApply, ipPortsField.getHeight());
        SwingUtil.setHeight(portsApply, portField.getHeight());

        SHButtonUI.makeButtonSegmentedRight(ipApply);
        SHButtonUI.makeButtonSegmentedRight(portsApply);

        JLabel portsExampleLabel = new ExampleLabel(Language.get("EXAMPLE") + ": 80, 443");
        JLabel ipPortExampleLabel = new ExampleLabel(Language.get("EXAMPLE") + ": 2.2.2.2:80, 4.4.4.4:443");

        GbPanel portsPanel = new GbPanel();
        portsPanel.add(portField, 0, 0, 1, 1, 0, 1, 17, 2);
        portsPanel.add(portsApply, 1, 0, 1, 1, 0, 1, 17, 0, new Insets(0, 0, 0, 0));
        portsPanel.add(portsExampleLabel, 2, 0, 1, 1, 1, 1, 17, 2, new Insets(0, 10, 0, 0));

        GbPanel ipPortsPanel = new GbPanel();
        ipPortsPanel.add(ipPortsField, 0, 0, 1, 1, 0, 1, 17, 2);
        ipPortsPanel.add(ipApply, 1, 0, 1, 1, 0, 1, 17, 0, new Insets(0, 0, 0, 0));
        ipPortsPanel.add(ipPortExampleLabel, 2, 0, 1, 1, 1, 1, 17, 2, new Insets(0, 10, 0, 0));
        ipPortsPanel.add(ipWarningLabel, 0, 1, 3, 1, 1, 1, 17, 2, new Insets(5, 0, 0, 0));

        // add action listeners to radio buttons
        portsOnly.addActionListener(new PortOrIpsListener());
        // Each radio button gets its own PortOrIpsListener instance, but both do the same work, so
        // clicking either one refreshes enabling and validation.
        ipPortCombos.addActionListener(new PortOrIpsListener());

        /** position elements */
        gbl2.setConstraints(descriptionLabel,
                new GridBagConstraints(0, YY++, 3, 1, 1.0, 100, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        // Rows come from YY++: description 0, ports radio 1, ports panel 2, pairs radio 3, pairs
        // panel 4. The 25-pixel left inset on each panel indents it under its radio button.
        gbl2.setConstraints(portsOnly, new GridBagConstraints(0, YY++, 3, 1, 1.0, 100, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        gbl2.setConstraints(portsPanel,
                new GridBagConstraints(0, YY++, 1, 1, 100, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(2, 25, 0, 0), 100, 0));

        gbl2.setConstraints(ipPortCombos,
                new GridBagConstraints(0, YY++, 3, 1, 1.0, 100, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 0, 0, 0), 0, 0));
        gbl2.setConstraints(ipPortsPanel,
                new GridBagConstraints(0, YY++, 1, 1, 100, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(2, 25, 5, 0), 100, 0));

        /** add elements */
        rootComponent.add(descriptionLabel);
        // The add order differs from the row order. This has no effect on placement, because
        // GridBagLayout uses the constraints stored for each component by setConstraints above.
        rootComponent.add(portsOnly);
        rootComponent.add(ipPortCombos);
        rootComponent.add(ipPortsPanel);
        rootComponent.add(portsPanel);
    }

    @Override
    public ArrayList<JComponent> checkAndMarkValid() {
        // Collects the fields that fail validation. A field that passes, or whose mode is not
        // selected, has its border reset to defaultTextFieldBorder, so switching modes clears the
        // other field's look. The ports field fails when it is empty or when the inherited
        // isValidPortField rejects it; the pairs field fails when isValidIpPortsField rejects it.
        ArrayList<JComponent> list = new ArrayList<JComponent>();
        if (ipPortCombos.isSelected()) {
            showIPWarning(true);
        } else {
            showIPWarning(false);
        }

        // check ports field
        if (portsOnly.isSelected()
                && (portField.getText().length() == 0 || !isValidPortField(portField.getText(), true)))
            list.add(portField);
        else
            portField.setBorder(defaultTextFieldBorder);

        // check ip-port field
        if (ipPortCombos.isSelected() && !isValidIpPortsField(ipPortsField.getText()))
            list.add(ipPortsField);
        else
            ipPortsField.setBorder(defaultTextFieldBorder);

        // An empty list means every selected-mode field passed.
        return list;
    }

    /**
     * When hiding, the text is set to a single space and the icon is removed, in addition to
     * making the label invisible.
     */
    private void showIPWarning(boolean showit) {
        if (showit) {
            // they selected ip-port based, show the warning
            ipWarningLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
            ipWarningLabel.setText("<HTML>" + Language.get("SPECIFY_PORTS_AND_IPS_WARNING") + "</HTML>");
        } else {
            ipWarningLabel.setIcon(null);
            ipWarningLabel.setText(" ");
        }
        ipWarningLabel.setVisible(showit);
    }

    private boolean isValidIpPortsField(String ipText) {
        // only checks that it is not blank and has allowed characters only
        if (ipText.trim().length() == 0) {
            return false;
        }
        char[] ips = ipText.toCharArray();
        for (int i = 0; i < ips.length; i++) {
            if (!Character.isDigit(ips[i]) && ips[i] != '.' && ips[i] != ':' && ips[i] != ',') {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_SERVER_CONFIG");
    }

    @Override
    public void loadFrom(ServerConfig config) {

        // Joins the ports with commas: portList {80, 443} becomes "80,443". A null portList leaves
        // the field empty.
        StringBuffer buffer = new StringBuffer();
        if (config.portList != null) {
            for (int i = 0; i < config.portList.length; i++) {
                if (i > 0) {
                    buffer.append(',');
                }
                buffer.append(config.portList[i]);
            }
        }
        portField.setText(buffer.toString());

        StringBuffer ipbuf = new StringBuffer();
        if (config.ipPortPairsList != null) {
            for (int i = 0; i < config.ipPortPairsList.length; i++) {
                if (i > 0) {
                    ipbuf.append(',');
                }
                ipbuf.append(config.ipPortPairsList[i]);
            }
        }
        ipPortsField.setText(ipbuf.toString());

        // Pairs win over ports. If any pair text exists, the ip:port mode is selected even when
        // portList also has values.
        if (ipPortsField.getText().length() > 0) {
            portsOnly.setSelected(false);
            ipPortCombos.setSelected(true);
        } else {
            ipPortCombos.setSelected(false);
            portsOnly.setSelected(true);
        }

        // This explicit call is needed because setSelected on a radio button fires no ActionEvent,
        // so PortOrIpsListener does not run on a load.
        updatePortOrIpsEnabled();
    }

    // listener that enables and disables fields based on the selections
    private class PortOrIpsListener implements ActionListener {
        /**
         * Runs on a radio click. It first enables the matching controls, then passes the
         * checkIfValid result to contentChanged.
         */
        public void actionPerformed(ActionEvent e) {
            updatePortOrIpsEnabled();
            contentChanged(checkIfValid());
        }
    }

    /**
     * Each field and its Apply button follow their own radio button, so only the selected mode can
     * be edited or applied.
     */
    private void updatePortOrIpsEnabled() {
        portField.setEnabled(portsOnly.isSelected());
        ipPortsField.setEnabled(ipPortCombos.isSelected());
        portsApply.setEnabled(portsOnly.isSelected());
        ipApply.setEnabled(ipPortCombos.isSelected());
    }

    @Override
    public void saveTo(ServerConfig config) {
        // Ports are parsed from the field even when the ip:port mode is selected.
        ArrayList<Integer> ports = new ArrayList<Integer>();

        // Entries that fail Integer.parseInt are dropped. For example, "80,,443" yields [80, 443],
        // and an empty field splits to [""], which gives a zero-length portList.
        String[] parsedPorts = portField.getText().split(",");
        for (String parsedPort : parsedPorts) {
            try {
                ports.add(Integer.parseInt(parsedPort));
            } catch (NumberFormatException e) {
                // skip entries that are not numbers
            }
        }

        // convert list of ports to int array
        config.portList = new int[ports.size()];
        for (int i = 0; i < ports.size(); i++) {
            config.portList[i] = ports.get(i);
        }

        if (ipPortCombos.isSelected()) {
            String[] allips = ipPortsField.getText().split(",");
            // The pairs are stored exactly as split, without trimming or per-pair checks.
            config.ipPortPairsList = allips;
            // no ipaddresses specified, other then an empty string, use null
            if (allips.length == 1 && allips[0].trim().length() == 0) {
                config.ipPortPairsList = null;
            }
        } else {
            config.ipPortPairsList = null;
        }

        // Called last, after both portList and ipPortPairsList have been replaced.
        config.recreateIpAndPortLists();
    }

    @Override
    public void checkEnabled() {
    }
}
