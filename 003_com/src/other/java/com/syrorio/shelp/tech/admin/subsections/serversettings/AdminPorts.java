/*
 * Settings page for the server's listening ports and the mobile VNC port, kept in a ServerConfig.
 * initUI builds two exclusive modes: a plain comma-separated port list, or comma-separated IP:port
 * pairs. It also builds a checkbox with a field for the VNC port, and each row has an Apply button
 * that asks saveListener for an immediate save. loadFrom turns the config's arrays and signed
 * sshdPort into field text and selections, and saveTo parses them back and then calls
 * recreateIpAndPortLists. Key presses and mode toggles run validation, which returns the fields
 * that fail, and the enable state of fields and buttons follows the selected mode and
 * config.enabledMobileAccess.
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
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * This section allows configuring the server's listening ports:<br>
 * <li>Ports only</li>
 * <li>IP and port combinations</li>
 * <li>Mobile VNC port</li>
 */
public class AdminPorts extends SubSection implements ValidationKeyListener.ValidationInterface {

    /**
     * Holds the ports as comma-separated digits, as produced by loadFrom and split again by
     * saveTo.
     */
    private IgnoreKeyListenerTextField portField;

    /**
     * Holds comma-separated IP:port pairs, stored back into ipPortPairsList as split pieces.
     */
    private IgnoreKeyListenerTextField ipPortsField;

    /**
     * Always shows the absolute VNC port; whether it is active is carried by vncPort's selection,
     * not by a sign in the text.
     */
    private IgnoreKeyListenerTextField vncField;

    private JRadioButton portsOnly;

    private JRadioButton ipPortCombos;

    private JCheckBox vncPort;

    private JButton portsApply, ipApply, vncApply;

    private JWrapLabel ipWarningLabel;

    private ValidationKeyListener validationListener;

    private ActionListener testPortListeners = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            portsApply.setEnabled(false);
            ipApply.setEnabled(false);
            new TestPortsThread();
        }
    };

    /**
     * Kept from loadFrom so that switchedTo can re-read enabledMobileAccess; switchedTo therefore
     * needs loadFrom to have run first.
     */
    private ServerConfig config;

    @Override
    protected void initUI() {
        validationListener = new ValidationKeyListener(this);

        portsApply = new JButton(Language.get("APPLY"));
        ipApply = new JButton(Language.get("APPLY"));
        vncApply = new JButton(Language.get("APPLY"));
        {
            // One shared listener, so all three Apply buttons save the whole page, not just their
            // own row.
            ActionListener save = new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    saveListener.requestImmediateSave();
                }
            };
            portsApply.addActionListener(save);
            ipApply.addActionListener(save);
            vncApply.addActionListener(save);
        }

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
        // Starts hidden, with a blank text rather than no text; checkAndMarkValid toggles it as
        // the IP mode is selected or cleared.
        showIPWarning(false);

        SwingUtil.setWidth(ipPortsField, QuaneVikLookAndFeel.scale(300));
        SwingUtil.setWidth(portField, QuaneVikLookAndFeel.scale(100));

        SwingUtil.setWidth(vncField, QuaneVikLookAndFeel.scale(100));

        // Each key press in any of the three fields goes to validationListener, which calls back
        // into checkAndMarkValid through the ValidationInterface.
        ipPortsField.addKeyListener(validationListener);
        portField.addKeyListener(validationListener);
        vncField.addKeyListener(validationListener);

        int YY = 0;

        GridBagLayout gbl2 = new GridBagLayout();
        rootComponent.setLayout(gbl2);

        // Grouping the two radio buttons makes the modes exclusive, which updatePortOrIpsEnabled
        // and saveTo rely on.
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

        // YY gives each component its own row: description, ports radio, ports row, IP radio, IP
        // row, VNC checkbox, VNC row. The panel rows use a left inset of 25 to indent them under
        // their toggle.
        gbl2.setConstraints(descriptionLabel, new GridBagConstraints(0, YY++, 3, 1, 1, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 5, 0), 0, 0));
        gbl2.setConstraints(portsOnly, new GridBagConstraints(0, YY++, 3, 1, 1, 100, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0), 0, 0));
        gbl2.setConstraints(portsPanel, new GridBagConstraints(0, YY++, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 25, 0, 0), 100, 0));
        gbl2.setConstraints(ipPortCombos, new GridBagConstraints(0, YY++, 3, 1, 1, 100, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 0, 0, 0), 0, 0));
        gbl2.setConstraints(ipPortsPanel, new GridBagConstraints(0, YY++, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 25, 5, 0), 100, 0));
        gbl2.setConstraints(vncPort, new GridBagConstraints(0, YY++, 3, 1, 1, 100, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 0, 0, 0), 0, 0));
        gbl2.setConstraints(vncPortPanel, new GridBagConstraints(0, YY++, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 25, 5, 0), 100, 0));

        // The add order differs from the row order without effect, because each component's row
        // was already stored with setConstraints and add without constraints keeps it.
        rootComponent.add(descriptionLabel);
        rootComponent.add(portsOnly);
        rootComponent.add(ipPortCombos);
        rootComponent.add(ipPortsPanel);
        rootComponent.add(portsPanel);
        rootComponent.add(vncPort);
        rootComponent.add(vncPortPanel);
    }

    @Override
    public ArrayList<JComponent> checkAndMarkValid() {
        ArrayList<JComponent> list = new ArrayList<JComponent>();

        if (ipPortCombos.isSelected()) {
            showIPWarning(true);
        } else {
            showIPWarning(false);
        }

        // An empty port text fails before isValidPortField is consulted.
        if (portsOnly.isSelected() && (portField.getText().length() == 0 || !isValidPortField(portField.getText(), true))) {
            list.add(portField);
        } else {
            portField.setBorder(defaultTextFieldBorder);
        }

        // The IP field only counts while its mode is selected, so stale text left in it in
        // ports-only mode never blocks saving.
        if (ipPortCombos.isSelected() && !isValidIpPortsField(ipPortsField.getText())) {
            list.add(ipPortsField);
        } else {
            ipPortsField.setBorder(defaultTextFieldBorder);
        }

        return list;
    }

    private void showIPWarning(boolean showit) {
        if (showit) {

            ipWarningLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
            ipWarningLabel.setText("<HTML>" + Language.get("SPECIFY_PORTS_AND_IPS_WARNING") + "</HTML>");
        } else {
            ipWarningLabel.setIcon(null);
            ipWarningLabel.setText(" ");
        }
        ipWarningLabel.setVisible(showit);
    }

    private boolean isValidIpPortsField(String ipText) {
        if (ipText.trim().length() == 0) return false;
        char[] ips = ipText.toCharArray();
        for (char ip: ips) {
            if (!Character.isDigit(ip) && ip != '.' && ip != ':' && ip != ',') {
                return false;
            }
        }
        return true;
    }

    class TestPortsThread extends Thread {

        @Override
        public void run() {
            // run hands the re-enabling back to the Swing event thread through invokeLater,
            // because the buttons must not be touched from this thread.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    portsApply.setEnabled(true);
                    ipApply.setEnabled(true);
                }
            });
        }
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_SERVER_CONFIG");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        this.config = config;

        // Joins the ports with commas; for example, {80, 443} becomes "80,443", and a null array
        // leaves the field empty.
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

        // The mode is derived from the data: any stored IP:port pair selects the IP mode,
        // otherwise ports-only is selected.
        if (ipPortsField.getText().length() > 0) {
            portsOnly.setSelected(false);
            ipPortCombos.setSelected(true);
        } else {
            ipPortCombos.setSelected(false);
            portsOnly.setSelected(true);
        }

        // a negative port means the VNC port is configured but switched off
        if (config.sshdPort < 0) {
            vncPort.setSelected(false);
            vncField.setText("" + (-config.sshdPort));
        } else {
            vncPort.setSelected(true);
            vncField.setText(config.sshdPort + "");
        }

        // Mobile access off disables the whole VNC row. updateVncEnabled, called below, then sees
        // a disabled checkbox and leaves the row off.
        vncPort.setEnabled(config.enabledMobileAccess);
        vncField.setEnabled(config.enabledMobileAccess);
        vncApply.setEnabled(config.enabledMobileAccess);

        // These must run after the selections above, since both read the radio and checkbox state
        // just set.
        updatePortOrIpsEnabled();
        updateVncEnabled();
    }

    private class VncPortListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            updateVncEnabled();
            // Re-runs validation through checkIfValid and passes the result to contentChanged, the
            // same path PortOrIpsListener uses.
            contentChanged(checkIfValid());
        }
    }

    /**
     * Separate instances serve both radio buttons; either toggle refreshes both fields, since
     * selecting one deselects the other.
     */
    private class PortOrIpsListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            updatePortOrIpsEnabled();
            contentChanged(checkIfValid());
        }
    }

    private void updatePortOrIpsEnabled() {
        portField.setEnabled(portsOnly.isSelected());
        ipPortsField.setEnabled(ipPortCombos.isSelected());

        portsApply.setEnabled(portsOnly.isSelected());
        ipApply.setEnabled(ipPortCombos.isSelected());
    }

    private void updateVncEnabled() {
        // Only narrows the state when the checkbox itself is enabled; with mobile access off the
        // field and button keep the disabled state set by loadFrom or switchedTo.
        if (vncPort.isEnabled()) {
            vncField.setEnabled(vncPort.isSelected());
            vncApply.setEnabled(vncPort.isSelected());
        }
    }

    @Override
    public void saveTo(ServerConfig config) {
        // The port list is written back whatever the mode. Pieces that do not parse are dropped
        // silently, so "80,,443" gives {80, 443}. Integer.parseInt does not trim, so "80, 443"
        // keeps only 80.
        ArrayList<Integer> ports = new ArrayList<>();
        String[] parsedPorts = portField.getText().split(",");
        for (String parsedPort: parsedPorts) {
            try {
                ports.add(Integer.parseInt(parsedPort));
            } catch (NumberFormatException x) {
                // ignored
            }
        }

        config.portList = new int[ports.size()];
        for (int i = 0; i < ports.size(); i++) {
            config.portList[i] = ports.get(i).intValue();
        }

        // Pieces are stored untrimmed as split. Blank text splits into one empty piece, which is
        // stored as null, the same value used for ports-only mode.
        if (ipPortCombos.isSelected()) {
            String[] allips = ipPortsField.getText().split(",");
            config.ipPortPairsList = allips;
            if (allips.length == 1 && allips[0].trim().length() == 0) {
                config.ipPortPairsList = null;
            }
        } else {
            config.ipPortPairsList = null;
        }

        // Untouched when mobile access is off. An unticked box stores the negated absolute value,
        // so "222" becomes -222 and loadFrom will read it back as configured but off. If the text
        // fails to parse, the trace is printed and sshdPort keeps its previous value.
        if (config.enabledMobileAccess) {
            try {
                if (vncPort.isSelected()) {
                    config.sshdPort = Integer.parseInt(vncField.getText());
                } else {
                    config.sshdPort = -Math.abs(Integer.parseInt(vncField.getText()));
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }

        config.recreateIpAndPortLists();
    }

    @Override
    public void switchedTo() {
        vncPort.setEnabled(config.enabledMobileAccess);
        vncField.setEnabled(config.enabledMobileAccess);
        vncApply.setEnabled(config.enabledMobileAccess);

        updateVncEnabled();
    }

    @Override
    public void checkEnabled() {
        // do nothing
    }

}
