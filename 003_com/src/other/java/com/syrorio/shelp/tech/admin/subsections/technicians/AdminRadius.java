/*
 * Provides the admin section for RADIUS login: a checkbox turns RADIUS on, and a server list panel
 * below it is shown only while the box is checked. loadFrom copies the config's server array into
 * radiusConfigs and hands that list to RadiusServerPanel. saveTo writes the checkbox state and the
 * list back as an array. RadiusEditPanel writes its field values straight into the RadiusConfig it
 * was given after each key release or protocol change. Connection tests run on a TestRadiusThread,
 * and the license check decides whether the checkbox and its description can be used.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.multiserver.MultiServerPanel;
import com.syrorio.shelp.tech.admin.multiserver.ServerEditInterface;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.PleaseWaitDialog;
import com.syrorio.utils.authentication.RadiusProperties;
import com.syrorio.utils.gui.verifiers.DigitDocument;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminRadius extends SubSection implements ValidationKeyListener.ValidationInterface, ActionListener {
    private JCheckBox enableBox;
    /**
     * Working copy of the server entries: loadFrom clears and refills it, serverPanel edits it,
     * and saveTo converts it back to an array.
     */
    private ArrayList<ServerConfig.RadiusConfig> radiusConfigs = new ArrayList<>();
    private RoundBorderPanel radiusConfiguration;
    private RadiusServerPanel serverPanel;
    /**
     * Read-once flag: requestSave sets it and forceSave() returns it and clears it.
     */
    private boolean forceSave = false;
    private JLabel desc;

    @Override
    protected void initUI() {
        initRadiusTab(rootComponent);
    }

    /**
     * Only enables or disables the controls; unlike initRadiusTab, it never clears the checkbox,
     * so a previously checked box stays checked but cannot be changed.
     */
    public void licenseChanged() {
        boolean radiusAllowed = false;
        if (AdminPanel.LOADED_LICENSES != null && AdminPanel.LOADED_LICENSES.allowsRADIUS()) radiusAllowed = true;

        if (radiusAllowed) {
            enableBox.setEnabled(true);
            desc.setEnabled(true);
        } else {
            enableBox.setEnabled(false);
            desc.setEnabled(false);
        }
    }

    /**
     * Builds three rows: the description, the enable checkbox, then the bordered server panel,
     * which starts hidden until loadFrom or a click selects the box.
     */
    private void initRadiusTab(JPanel radiusPanel) {
        serverPanel = new RadiusServerPanel();

        GbPanelWrapper mainRadius = new GbPanelWrapper(radiusPanel);
        enableBox = new JCheckBox(Language.get("RADIUS_ENABLE"));
        boolean radiusAllowed = false;
        if (AdminPanel.LOADED_LICENSES != null && AdminPanel.LOADED_LICENSES.allowsRADIUS()) radiusAllowed = true;
        if (!radiusAllowed) {
            enableBox.setSelected(false);
            enableBox.setEnabled(false);
        }
        // Two listeners: this class toggles the server panel's visibility, and validateListener is
        // also told about each click.
        enableBox.addActionListener(this);
        enableBox.addActionListener(validateListener);
        radiusConfiguration = new RoundBorderPanel();
        radiusConfiguration.setLayout(new GridLayout(1, 1));
        radiusConfiguration.add(serverPanel.getRootComponent());
        serverPanel.getRootComponent().setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        radiusConfiguration.setVisible(false);

        int Y = 0;
        desc = new JLabel(Language.get("RADIUS_CONFIGURATION_DESC"));
        if (!radiusAllowed) desc.setEnabled(false);
        mainRadius.add(desc, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 0));
        mainRadius.add(enableBox, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));
        mainRadius.add(radiusConfiguration, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 3, 0));
    }

    @Override
    public String getTitle() {
        // With no licenses loaded at all, RADIUS counts as not allowed, so the title gets the
        // enterprise-only suffix.
        boolean radiusAllowed = false;
        if (AdminPanel.LOADED_LICENSES != null && AdminPanel.LOADED_LICENSES.allowsRADIUS()) radiusAllowed = true;
        if (!radiusAllowed) return Language.get("ADMIN_TEST_RADIUS_TITLE") + " " + Language.get("ENTERPRISE_ONLY");
        else return Language.get("ADMIN_TEST_RADIUS_TITLE");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // Must run after initUI, because the checkbox and panels are created there.
        enableBox.setSelected(config.radiusEnable);
        radiusConfiguration.setVisible(config.radiusEnable);

        // Clearing first means a second load replaces the entries instead of adding to them; a
        // null array leaves the list empty.
        radiusConfigs.clear();
        if (config.radiusConfigs != null)
            Collections.addAll(radiusConfigs, config.radiusConfigs);
        serverPanel.loadAll(radiusConfigs);
    }

    @Override
    public void checkEnabled() {

    }

    @Override
    public void saveTo(ServerConfig config) {
        config.radiusEnable = enableBox.isSelected();
        // An empty list gives an empty array, never null.
        config.radiusConfigs = radiusConfigs.toArray(new ServerConfig.RadiusConfig[0]);
    }

    @Override
    public ArrayList checkAndMarkValid() {
        return null;
    }

    /**
     * Starts itself in the constructor, so creating one is enough to run a test; run hides the
     * wait dialog and then shows either a success or an error dialog.
     */
    public static class TestRadiusThread extends Thread {
        private final String hostname;
        private final String port;
        private final String authentication;
        private final String secret;
        private final PleaseWaitDialog pleaseWaitDialog;
        private final TechClient techClient;
        private final RootPaneContainer rpc;

        public TestRadiusThread(RootPaneContainer rpc, TechClient techClient, PleaseWaitDialog pleaseWaitDialog, String hostname, String port, String authentication, String secret) {
            super("TestRadiusThread");
            this.hostname = hostname;
            this.port = port;
            this.authentication = authentication;
            this.secret = secret;
            this.pleaseWaitDialog = pleaseWaitDialog;
            this.techClient = techClient;
            this.rpc = rpc;
            start();
        }

        @Override
        public void run() {
            try {
                // The port arrives as text and is parsed here, so non-numeric text such as ""
                // throws NumberFormatException and takes the error path below.
                techClient.testRadiusConnectSoServer(hostname, Integer.parseInt(port), authentication, secret);
                if (pleaseWaitDialog != null) pleaseWaitDialog.setVisible(false);
                SHGlassOptionPane.showMessageDialog(rpc, Language.get("RADIUS_SERVER_CONNECT_OK"), Language.get("ADMIN_TEST_RADIUS_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), Language.get("CLOSE"));
            } catch (Throwable t) {
                t.printStackTrace();
                if (pleaseWaitDialog != null) pleaseWaitDialog.setVisible(false);
                SHGlassOptionPane.showErrorDialog(rpc, Language.get("ADMIN_LDAP_ERR_MSG") + ": " + t.getMessage(), Language.get("ADMIN_TEST_RADIUS_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Keeps the server panel's visibility in line with the checkbox after each click.
        if (e.getSource() == enableBox) {
            radiusConfiguration.setVisible(enableBox.isSelected());
        }
    }

    /**
     * Edit form for one RadiusConfig. Each key release or protocol change re-checks the fields and
     * writes all of them back into that same object.
     */
    public static class RadiusEditPanel extends GbPanel implements ActionListener, KeyListener {
        private final TechClient techClient;
        private final ServerEditInterface editInterface;
        private final ServerConfig.RadiusConfig config;
        private JLabel radiusAuthenticationLabel;
        private JComboBox radiusAuthenticationBox;
        private JLabel radiusHostnameLabel;
        private JTextField radiusHostnameField;
        private JLabel authPortLabel;
        private JTextField authPortField;
        private JLabel radiusSecretLabel;
        private JTextField radiusSecretField;
        private JButton testRadiusConnection;
        private PleaseWaitDialog pleaseWaitDialog;

        public RadiusEditPanel(TechClient client, ServerConfig.RadiusConfig config, ServerEditInterface editInterface) {
            super(new ScaledInsets(3, 3, 3, 3));
            this.techClient = client;
            this.editInterface = editInterface;
            this.config = config;
            initUI();
            // load must follow initUI, because it fills the fields that initUI creates.
            load(config);
        }

        private void load(ServerConfig.RadiusConfig config) {
            radiusHostnameField.setText(config.radiusHostname);
            radiusSecretField.setText(config.radiusSecret);
            authPortField.setText(Integer.toString(config.radiusPort));
            radiusAuthenticationBox.setSelectedItem(config.radiusAuthProtocol);
            // If the stored protocol leaves nothing selected, the first mode is used, so
            // updateEnabled and save see a real choice.
            if (radiusAuthenticationBox.getSelectedIndex() == -1) radiusAuthenticationBox.setSelectedIndex(0);
            updateEnabled();
        }

        public void initUI() {
            testRadiusConnection = new JButton(Language.get("LDAP_TEST_CONNECTION"));
            testRadiusConnection.addActionListener(this);

            radiusAuthenticationLabel = new JLabel(Language.get("RADIUS_AUTHENTICATION"));
            radiusAuthenticationBox = new JComboBox(RadiusProperties.ALL_AUTHENTICATION_MODES);
            radiusHostnameLabel = new JLabel(Language.get("RADIUS_HOSTNAME"));
            radiusHostnameField = new JTextField();
            radiusSecretLabel = new JLabel(Language.get("RADIUS_SECRET"));
            radiusSecretField = new JTextField();
            authPortLabel = new JLabel(Language.get("RADIUS_AUTH_PORT"));
            authPortField = new JTextField();
            authPortField.setDocument(new DigitDocument(false));

            SwingUtil.setWidth(radiusHostnameField, QuaneVikLookAndFeel.scale(200));
            SwingUtil.setWidth(authPortField, QuaneVikLookAndFeel.scale(60));
            SwingUtil.setWidth(radiusSecretField, QuaneVikLookAndFeel.scale(200));

            // This is set before the action listener is added, so this default selection does not
            // trigger updateEnabled or save.
            radiusAuthenticationBox.setSelectedIndex(0);

            radiusHostnameField.addKeyListener(this);
            radiusAuthenticationBox.addActionListener(this);
            authPortField.addKeyListener(this);
            radiusSecretField.addKeyListener(this);

            int Y = 0;
            add(radiusAuthenticationLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
            add(radiusAuthenticationBox, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
            // The test button spans two columns and two rows in the top-right corner, beside the
            // protocol and host rows.
            add(testRadiusConnection, 2, Y, 2, 2, 1, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
            Y++;
            add(radiusHostnameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
            add(radiusHostnameField, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
            add(authPortLabel, 2, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
            add(authPortField, 3, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
            Y++;
            add(radiusSecretLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
            add(radiusSecretField, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        }

        @Override
        public void keyTyped(KeyEvent e) {

        }

        @Override
        public void keyPressed(KeyEvent e) {

        }

        @Override
        public void keyReleased(KeyEvent e) {
            // Runs on every key release, so the config and the button states follow the text as it
            // is typed.
            updateEnabled();
            save();
        }

        /**
         * Writes all four values into the shared config object at once, not just the field that
         * changed.
         */
        private void save() {
            config.radiusHostname = radiusHostnameField.getText();
            config.radiusSecret = this.radiusSecretField.getText();
            config.radiusAuthProtocol = String.valueOf(radiusAuthenticationBox.getSelectedItem());
            // Text that does not parse as an int falls back to 1812. For example, "" or
            // "99999999999", which overflows int, both store 1812.
            try {
                config.radiusPort = Integer.parseInt(authPortField.getText());
            } catch (NumberFormatException e) {
                config.radiusPort = 1812;
            }
        }

        private void updateEnabled() {
            // Any empty text field, or no selected protocol, counts as invalid. For example, a
            // host and port with an empty secret disables both the test button and the edit
            // interface.
            boolean invalid = this.radiusAuthenticationBox.getSelectedIndex() == -1 || radiusHostnameField.getText().length() == 0 || authPortField.getText().length() == 0 || radiusSecretField.getText().length() == 0;
            testRadiusConnection.setEnabled(!invalid);
            editInterface.setEnabled(!invalid);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(testRadiusConnection)) {
                try {
                    // The dialog is created before the thread so the thread can hide it when it
                    // finishes; both use the same root pane container.
                    pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(this), Language.get("PLEASE_WAIT_TITLE"), Language.get("PLEASE_WAIT_RADIUS"));
                    new TestRadiusThread(SwingUtil.getRootPaneContainer(this), techClient, pleaseWaitDialog, radiusHostnameField.getText(), authPortField.getText(), String.valueOf(radiusAuthenticationBox.getSelectedItem()), radiusSecretField.getText());
                } catch (Throwable t) {
                    t.printStackTrace();
                    if (pleaseWaitDialog != null) pleaseWaitDialog.setVisible(false);
                }
            } else if (e.getSource() == radiusAuthenticationBox) {
                // A protocol change is handled the same way as a key release in the text fields.
                updateEnabled();
                save();
            }
        }
    }

    @Override
    public boolean forceSave() {
        // Returns true only on the first call after requestSave; later calls return false until
        // the next request.
        boolean state = forceSave;
        forceSave = false;
        return state;
    }

    /**
     * Non-static inner class, so it can set the outer forceSave flag and reach saveListener and
     * techClient.
     */
    public class RadiusServerPanel extends MultiServerPanel<ServerConfig.RadiusConfig> {

        @Override
        public ServerConfig.RadiusConfig newConfiguration() {
            return new ServerConfig.RadiusConfig();
        }

        @Override
        public JPanel getEditPanel(ServerConfig.RadiusConfig config, ServerEditInterface editInterface) {
            return new RadiusEditPanel(techClient, config, editInterface);
        }

        @Override
        public String getNewButtonText() {
            return Language.get("NEW_RADIUS_SERVER");
        }

        @Override
        public void requestSave() {
            // The flag is set before saveListener fires, so a save that checks forceSave() during
            // this call sees true.
            forceSave = true;
            saveListener.actionPerformed(null);
        }
    }

}
