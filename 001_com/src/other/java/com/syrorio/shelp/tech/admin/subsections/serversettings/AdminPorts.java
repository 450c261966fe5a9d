/*
 * Lets an administrator choose the ports the server listens on, either as a plain port list or as
 * IP:port pairs, and set an optional mobile SSH port shown as the VNC port. loadFrom copies a
 * ServerConfig into comma-joined text, picks one of the two modes and stores the config. The radio
 * buttons and the checkbox refresh which fields are enabled and then report validity through
 * contentChanged. checkAndMarkValid flags bad fields, and saveTo parses the text back into the
 * config. Every Apply button requests an immediate save, and switchedTo reads the stored config,
 * so loadFrom must have run before it.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.swing.ExampleLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.documents.DigitDocument;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * This class allows to configure which ports the server will run on
 * and which IPs the port(s) will be exposed to.
 */
public class AdminPorts extends SubSection {

    /**
     * Plain port list text, used when the ports-only mode is selected; saveTo parses it whichever
     * mode is selected.
     */
    private IgnoreKeyListenerTextField portField;
    /**
     * Comma-separated IP:port pairs, stored into the config only while the IP/port mode is
     * selected.
     */
    private IgnoreKeyListenerTextField ipPortsField;
    /**
     * Mobile SSH port text, written back to ServerConfig.sshdPort as an absolute value.
     */
    private IgnoreKeyListenerTextField vncField;

    private JRadioButton portsOnly;
    private JRadioButton ipPortCombos;

    private JCheckBox vncPort;

    private JButton portsApply;
    private JButton ipApply;
    private JButton vncApply;

    private JWrapLabel ipWarningLabel;

    /**
     * Shared by all three text fields so that each keystroke triggers revalidation of this
     * subsection.
     */
    private ValidationKeyListener validationListener;

    private ActionListener testPortListeners = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            portsApply.setEnabled(false);
            ipApply.setEnabled(false);
            new TestPortsThread();
        }

    };

    class TestPortsThread extends Thread {

        @Override
        public void run() {

            SwingUtilities.invokeLater(() -> {
                portsApply.setEnabled(true);
                ipApply.setEnabled(true);
            });

        }

    }

    /**
     * Config last passed to loadFrom; switchedTo reads its mobile-access flag.
     */
    private ServerConfig config;

    @Override
    protected void initUI() {

        validationListener = new ValidationKeyListener(this);

        portsApply = new JButton(Language.get("APPLY"));
        ipApply = new JButton(Language.get("APPLY"));
        vncApply = new JButton(Language.get("APPLY"));

        // One shared listener for the three Apply buttons, asking the inherited saveListener to
        // save at once.
        ActionListener save = (e) -> {
            saveListener.requestImmediateSave();
        };

        portsApply.addActionListener(save);
        ipApply.addActionListener(save);
        vncApply.addActionListener(save);

        JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get("ADMIN_SERVER_DESC") + "</html>");

        portsOnly = new JRadioButton(Language.get("SPECIFY_PORTS_ONLY"));
        ipPortCombos = new JRadioButton(Language.get("SPECIFY_PORTS_AND_IPS"));

        vncPort = new JCheckBox(Language.get("ADMIN_MOBILE_VNC_PORT"));

        vncField = new IgnoreKeyListenerTextField();
        vncField.setDocument(new DigitDocument(false, false));

        portField = new IgnoreKeyListenerTextField();
        portField.setDocument(new DigitDocument(true));

        ipPortsField = new IgnoreKeyListenerTextField();

        ipWarningLabel = new JWrapLabel();
        ipWarningLabel.setVerticalTextPosition(SwingConstants.TOP);
        ipWarningLabel.setIconTextGap(8);
        // Starts hidden; checkAndMarkValid shows the warning whenever the IP/port mode is
        // selected.
        showIPWarning(false);

        SwingUtil.setWidth(ipPortsField, QuaneVikLookAndFeel.scale(300));
        SwingUtil.setWidth(portField, QuaneVikLookAndFeel.scale(100));
        SwingUtil.setWidth(vncField, QuaneVikLookAndFeel.scale(100));

        ipPortsField.addKeyListener(validationListener);
        portField.addKeyListener(validationListener);
        vncField.addKeyListener(validationListener);

        int YY = 0;
        GridBagLayout gbl2 = new GridBagLayout();
        rootComponent.setLayout(gbl2);

        // Grouping the two radio buttons makes the modes mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        bg.add(portsOnly);
        bg.add(ipPortCombos);

        SwingUtil.setHeight(ipApply, ipPortsField.getHeight());
        SwingUtil.setHeight(portsApply, portField.getHeight());
        SwingUtil.setHeight(vncApply, vncField.getHeight());

        SHButtonUI.makeButtonSegmentedRight(ipApply);
        SHButtonUI.makeButtonSegmentedRight(portsApply);
        SHButtonUI.makeButtonSegmentedRight(vncApply);

        JLabel portsExampleLabel = new ExampleLabel(Language.get("EXAMPLE") + ": 80, 443");
        JLabel ipPortExampleLabel = new ExampleLabel(Language.get("EXAMPLE") + ": 2.2.2.2:80, 4.4.4.4:443");
        JLabel vncExampleLabel = new ExampleLabel(Language.get("EXAMPLE") + ": 222");

        // Each row panel holds its field, the Apply button flush against its right edge, and an
        // example label that takes the leftover width (weightx 1).
        GbPanel portsPanel = new GbPanel();
        portsPanel.add(portField, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        portsPanel.add(portsApply, 1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));
        portsPanel.add(portsExampleLabel, 2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0));

        GbPanel ipPortsPanel = new GbPanel();
        ipPortsPanel.add(ipPortsField, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        ipPortsPanel.add(ipApply, 1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));
        ipPortsPanel.add(ipPortExampleLabel, 2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0));
        ipPortsPanel.add(ipWarningLabel, 0, 1, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 0, 0));

        GbPanel vncPortPanel = new GbPanel();
        vncPortPanel.add(vncField, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        vncPortPanel.add(vncApply, 1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));
        vncPortPanel.add(vncExampleLabel, 2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0));

        portsOnly.addActionListener(new PortOrIpsListener());
        ipPortCombos.addActionListener(new PortOrIpsListener());
        vncPort.addActionListener(new VncPortListener());

        // Rows run top to bottom: description, ports-only option and its panel, IP/port option and
        // its panel, then the VNC checkbox and its panel. YY gives each its own row, and the
        // panels get a 25 left inset so they sit under their option.
        gbl2.setConstraints(descriptionLabel, new GridBagConstraints(0, YY++, 3, 1, 1.0, 100.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 5, 0), 0, 0));

        gbl2.setConstraints(portsOnly, new GridBagConstraints(0, YY++, 3, 1, 1.0, 100.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0), 0, 0));
        gbl2.setConstraints(portsPanel, new GridBagConstraints(0, YY++, 1, 1, 100.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 25, 0, 0), 100, 0));

        gbl2.setConstraints(ipPortCombos, new GridBagConstraints(0, YY++, 3, 1, 1.0, 100.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 0, 0, 0), 0, 0));
        gbl2.setConstraints(ipPortsPanel, new GridBagConstraints(0, YY++, 1, 1, 100.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 25, 5, 0), 100, 0));

        gbl2.setConstraints(vncPort, new GridBagConstraints(0, YY++, 3, 1, 1.0, 100.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 0, 0, 0), 0, 0));
        gbl2.setConstraints(vncPortPanel, new GridBagConstraints(0, YY++, 1, 1, 100.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 25, 5, 0), 100, 0));

        // GridBagLayout places children by their constraints, so this add order does not change
        // where they appear.
        rootComponent.add(descriptionLabel);
        rootComponent.add(portsOnly);
        rootComponent.add(ipPortCombos);
        rootComponent.add(ipPortsPanel);
        rootComponent.add(portsPanel);
        rootComponent.add(vncPort);
        rootComponent.add(vncPortPanel);
    }

    /**
     * Returns the fields that fail validation and resets the others to the default border. Only
     * the field of the selected mode is checked, so the field of the unselected mode always gets
     * its border reset.
     */
    @Override
    public ArrayList<JComponent> checkAndMarkValid() {
        ArrayList<JComponent> list = new ArrayList<>();

        if (ipPortCombos.isSelected()) {
            showIPWarning(true);
        } else {
            showIPWarning(false);
        }

        // Empty port text counts as invalid even before isValidPortField is consulted.
        if (portsOnly.isSelected() && (portField.getText().length() == 0 || !isValidPortField(portField.getText(), true))) {
            list.add(portField);
        } else {
            portField.setBorder(defaultTextFieldBorder);
        }

        if (ipPortCombos.isSelected() == true && !isValidIpPortsField(ipPortsField.getText())) {
            list.add(ipPortsField);
        } else {
            ipPortsField.setBorder(defaultTextFieldBorder);
        }

        return list;
    }

    private void showIPWarning(boolean showit) {
        if (showit) {
            ipWarningLabel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
            ipWarningLabel.setText("<HTML>" + Language.get("SPECIFY_PORTS_AND_IPS_WARNING") + "</HTML>");
        } else {
            ipWarningLabel.setIcon(null);
            ipWarningLabel.setText(" ");
        }

        ipWarningLabel.setVisible(showit);
    }

    private boolean isValidIpPortsField(String ipText) {
        if (ipText.trim().length() == 0) {
            return false;
        }

        char[] ips = ipText.toCharArray();
        for (char ip : ips) {
            if (Character.isDigit(ip) || ip == '.' || ip == ':' || ip == ',') {
                continue;
            }
            return false;
        }
        return true;
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_SERVER_CONFIG");
    }

    /**
     * Joins the config arrays into comma text, so portList {80, 443} becomes "80,443" and a null
     * array gives "". The IP/port mode is selected exactly when the joined IP text is non-empty.
     */
    @Override
    public void loadFrom(ServerConfig config) {

        this.config = config;

        StringBuilder buffer = new StringBuilder();
        if (config.portList != null) {
            for (int i = 0; i < config.portList.length; i++) {

                if (i > 0) {
                    buffer.append(",");
                }

                buffer.append(config.portList[i]);
            }
        }
        portField.setText(buffer.toString());

        // IP Port List
        StringBuilder ipbuf = new StringBuilder();
        if (config.ipPortPairsList != null) {
            for (int i = 0; i < config.ipPortPairsList.length; i++) {
                if (i > 0) {
                    ipbuf.append(",");
                }
                ipbuf.append(config.ipPortPairsList[i]);
            }
        }
        ipPortsField.setText(ipbuf.toString());

        if (ipPortsField.getText().length() > 0) {
            portsOnly.setSelected(false);
            ipPortCombos.setSelected(true);
        } else {
            ipPortCombos.setSelected(false);
            portsOnly.setSelected(true);
        }

        // The field shows the absolute sshdPort, so -22 displays as 22. The whole mobile row is
        // enabled only when enabledMobileAccess is set.
        vncPort.setSelected(config.enabledMobileSshAccess);
        vncField.setText(Math.abs(config.sshdPort) + "");
        vncPort.setEnabled(config.enabledMobileAccess);
        vncField.setEnabled(config.enabledMobileAccess);
        vncApply.setEnabled(config.enabledMobileAccess);

        // Runs last so enabled states follow the just-set selections. updateVncEnabled then ties
        // the VNC field and its Apply button to the checkbox.
        updatePortOrIpsEnabled();
        updateVncEnabled();
    }

    /**
     * Re-derives the VNC enabled state, then reports the change together with the validity result.
     */
    private class VncPortListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            updateVncEnabled();
            contentChanged(checkIfValid());
        }
    }

    /**
     * Registered on both radio buttons, so either mode change re-enables the matching field and
     * revalidates.
     */
    private class PortOrIpsListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            updatePortOrIpsEnabled();
            contentChanged(checkIfValid());
        }
    }

    /**
     * Each field and its Apply button follow their own radio button, so only the selected mode can
     * be edited.
     */
    private void updatePortOrIpsEnabled() {
        portField.setEnabled(portsOnly.isSelected());
        ipPortsField.setEnabled(ipPortCombos.isSelected());
        portsApply.setEnabled(portsOnly.isSelected());
        ipApply.setEnabled(ipPortCombos.isSelected());
    }

    /**
     * Does nothing while the checkbox is disabled (no mobile access), leaving the field and its
     * Apply button in whatever state the caller set.
     */
    private void updateVncEnabled() {
        if (vncPort.isEnabled()) {
            vncField.setEnabled(vncPort.isSelected());
            vncApply.setEnabled(vncPort.isSelected());
        }
    }

    /**
     * portList is rebuilt from portField in both modes. Entries that Integer.parseInt rejects are
     * dropped silently, so "80,,443" gives [80, 443] and " 443" with a space is lost. Empty text
     * splits to [""] and gives an empty array.
     */
    @Override
    public void saveTo(ServerConfig config) {

        ArrayList<Integer> ports = new ArrayList<>();
        String[] parsedPorts = portField.getText().split(",");

        for (String parsedPort : parsedPorts) {
            try {
                ports.add(Integer.parseInt(parsedPort));
            } catch (NumberFormatException e) {

            }
        }

        config.portList = new int[ports.size()];
        for (int i = 0; i < ports.size(); i++) {
            config.portList[i] = ports.get(i);
        }

        // The pairs are stored untrimmed as split; blank text and ports-only mode both store null.
        if (ipPortCombos.isSelected()) {

            String[] allips = ipPortsField.getText().split(",");

            config.ipPortPairsList = allips;
            if (allips.length == 1 && allips[0].trim().length() == 0) {
                config.ipPortPairsList = null;
            }

        } else {
            config.ipPortPairsList = null;
        }

        // enabledMobileSshAccess is assigned before parsing, so it is saved even if the port text
        // fails to parse. In that case sshdPort keeps its old value and the stack trace is
        // printed.
        try {
            config.enabledMobileSshAccess = vncPort.isSelected();

            if (vncField.getText() != null && vncField.getText().length() > 0) {
                config.sshdPort = Math.abs(Integer.parseInt(vncField.getText()));
            }
        } catch (Exception x) {
            x.printStackTrace();
        }

        // Runs after portList and ipPortPairsList have both been assigned.
        config.recreateIpAndPortLists();

    }

    /**
     * Re-applies the mobile-access enabled state from the stored config each time the page is
     * shown.
     */
    @Override
    public void switchedTo() {
        vncPort.setEnabled(config.enabledMobileAccess);
        vncField.setEnabled(config.enabledMobileAccess);
        vncApply.setEnabled(config.enabledMobileAccess);

        updateVncEnabled();
    }

}
