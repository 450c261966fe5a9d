/*
 * Edits the server-wide RADIUS login settings: one checkbox switches RADIUS on, and below it a
 * list of server entries, each edited in its own RadiusEditPanel, appears only while the box is
 * ticked. loadFrom copies the configured entries into the radiusConfigs list, and saveTo writes
 * the checkbox and that list back into the ServerConfig. Each RadiusEditPanel writes field changes
 * straight into the RadiusConfig object it was given, on every key release or protocol change. The
 * "test connection" button starts a TestRadiusThread, which runs the check off the event thread
 * and then reports success or the error message in a dialog. Whether RADIUS can be enabled depends
 * on AdminPanel.LOADED_LICENSE.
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
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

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
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminRadius extends SubSection implements ValidationKeyListener.ValidationInterface, ActionListener  {

    private JCheckBox enableBox;
    /**
     * Working list of server entries: loadFrom appends to it, serverPanel displays it, and saveTo
     * turns it into the array stored in the config.
     */
    private ArrayList<ServerConfig.RadiusConfig> radiusConfigs = new ArrayList<ServerConfig.RadiusConfig>();
    private RoundBorderPanel radiusConfiguration;
    private RadiusServerPanel serverPanel;
    /**
     * One-shot flag: RadiusServerPanel.requestSave sets it, and forceSave() clears it the first
     * time it is read.
     */
    private boolean forceSave = false;
    private JLabel desc;

    @Override
    protected void initUI() {

        initRadiusTab(rootComponent);
    }

    public void licenseChanged() {
        // A missing license (null) counts as not allowed; only the enabled state changes here, so
        // a ticked box stays ticked but locked when the license is lost.
        boolean radiusAllowed = AdminPanel.LOADED_LICENSE != null && AdminPanel.LOADED_LICENSE.allowsRadius();
        if(radiusAllowed) {
            enableBox.setEnabled(true);
            desc.setEnabled(true);
        } else {
            enableBox.setEnabled(false);
            desc.setEnabled(false);
        }
    }

    private void initRadiusTab(JPanel radiusPanel) {
        serverPanel = new RadiusServerPanel();
        GbPanelWrapper mainRadius = new GbPanelWrapper(radiusPanel);
        enableBox = new JCheckBox(Language.get("RADIUS_ENABLE"));
        // Same license test as licenseChanged, run once at build time; without the license the box
        // is also unticked, so the server list can't be opened.
        boolean radiusAllowed = AdminPanel.LOADED_LICENSE != null && AdminPanel.LOADED_LICENSE.allowsRadius();
        if(!radiusAllowed) {
            enableBox.setSelected(false);
            enableBox.setEnabled(false);
        }
        enableBox.addActionListener(this);
        // The inherited validateListener also receives the toggle, so switching RADIUS on or off
        // is reported like any other edit.
        enableBox.addActionListener(validateListener);

        radiusConfiguration = new RoundBorderPanel();

        radiusConfiguration.setLayout(new GridLayout(1,1));
        radiusConfiguration.add(serverPanel.getRootComponent());
        serverPanel.getRootComponent().setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        // Starts hidden; loadFrom and actionPerformed then keep its visibility equal to the
        // checkbox state.
        radiusConfiguration.setVisible(false);
        int Y = 0;
        desc = new JLabel(Language.get("RADIUS_CONFIGURATION_DESC"));
        if(!radiusAllowed) desc.setEnabled(false);
        // Y runs 0, 1, 2, which stacks the description, the checkbox and the server list in one
        // column.
        mainRadius.add(desc, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, 0, new Insets(0, 0, 3, 0));
        mainRadius.add(enableBox, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, 0, new Insets(0, 0, 0, 0));
        mainRadius.add(radiusConfiguration, 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0,3, 0));
    }

    @Override
    public String getTitle() {

        boolean radiusAllowed = AdminPanel.LOADED_LICENSE != null && AdminPanel.LOADED_LICENSE.allowsRadius();

        // Without a license the title gets the enterprise-only suffix appended after a space.
        if(!radiusAllowed) return Language.get("ADMIN_TEST_RADIUS_TITLE") + " " + Language.get("ENTERPRISE_ONLY");

        return Language.get("ADMIN_TEST_RADIUS_TITLE");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        enableBox.setSelected(config.radiusEnable);
        radiusConfiguration.setVisible(config.radiusEnable);

        // A null list loads nothing, so the panel keeps whatever entries it already had.
        if(config.radiusConfigs != null) {
            for(ServerConfig.RadiusConfig c: config.radiusConfigs) {
                radiusConfigs.add(c);
            }
            serverPanel.loadAll(radiusConfigs);
        }
    }

    @Override
    public void saveTo(ServerConfig config) {
        config.radiusEnable = enableBox.isSelected();
        // The zero-length array argument only fixes the element type; an empty list is saved as an
        // empty array, not null.
        config.radiusConfigs = radiusConfigs.toArray(new ServerConfig.RadiusConfig[0]);
    }

    @Override
    public void checkEnabled() {

    }

    @Override
    public ArrayList checkAndMarkValid() {
        return null;
    }

    /**
     * Runs one connection test in the background; the constructor calls start() itself, so
     * creating it is enough, and calling start() again would throw IllegalThreadStateException.
     */
    public static class TestRadiusThread extends Thread {

        private final String hostname;
        private final String port;
        private final String authentication;
        private final String secret;
        private final PleaseWaitDialog pleaseWaitDialog;
        private final TechClient techClient;
        private final RootPaneContainer rpc;

        public TestRadiusThread(RootPaneContainer rpc , TechClient techClient, PleaseWaitDialog pleaseWaitDialog, String hostname, String port, String authentication, String secret) {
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
                // The port arrives as text and is parsed here, so an empty or out-of-range value
                // (for example "99999999999") throws NumberFormatException and takes the error
                // path below.
                techClient.testRadiusConnectSoServer(hostname, Integer.parseInt(port), authentication, secret);
                // The wait dialog is hidden before either result dialog appears; it may be null,
                // in which case only the result is shown.
                if(pleaseWaitDialog != null) pleaseWaitDialog.setVisible(false);

                SHGlassOptionPane.showMessageDialog(rpc, Language.get("RADIUS_SERVER_CONNECT_OK"),
                        Language.get("ADMIN_TEST_RADIUS_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"),
                        Language.get("CLOSE"));
            } catch (Throwable t) {
                t.printStackTrace();
                // Any Throwable, including a bad port, is printed and its message is appended to
                // the error text shown to the user.
                if(pleaseWaitDialog != null) pleaseWaitDialog.setVisible(false);
                SHGlassOptionPane.showErrorDialog(rpc, Language.get("ADMIN_LDAP_ERR_MSG") + ": " + t.getMessage(),
                        Language.get("ADMIN_TEST_RADIUS_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
                        Language.get("CLOSE"));
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the enable checkbox is registered with this listener, and it only toggles the
        // visibility of the server list.
        if(e.getSource() == enableBox) {
            radiusConfiguration.setVisible(enableBox.isSelected());
        }
    }


    /**
     * Form for one RadiusConfig: protocol, hostname, port and secret. It writes edits into that
     * config immediately and enables the test button and the edit interface only while every field
     * is filled in.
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
            super(new Insets(3, 3, 3, 3));
            this.techClient = client;
            this.editInterface = editInterface;
            this.config = config;

            initUI();
            // load must run after initUI, because it fills the fields that initUI creates.
            load(config);
        }

        private void load(ServerConfig.RadiusConfig config) {
            radiusHostnameField.setText(config.radiusHostname);
            radiusSecretField.setText(config.radiusSecret);
            authPortField.setText(Integer.toString(config.radiusPort));
            radiusAuthenticationBox.setSelectedItem(config.radiusAuthProtocol);
            // For example, a stored protocol of null clears the combo selection to index -1 under
            // Swing rules, so the first mode is chosen instead.
            if(radiusAuthenticationBox.getSelectedIndex() == -1) radiusAuthenticationBox.setSelectedIndex(0);
            // Sets the enabled state to match the loaded values; this does not save, so the config
            // stays unchanged until the user edits something.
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

            // DigitDocument restricts what the port field accepts; save() still handles text that
            // doesn't parse.
            authPortField.setDocument(new DigitDocument(false));
            SwingUtil.setWidth(radiusHostnameField,200);
            SwingUtil.setWidth(authPortField, 60);
            SwingUtil.setWidth(radiusSecretField,200);
            // Gives the combo a default selection, which load() may then replace.
            radiusAuthenticationBox.setSelectedIndex(0);

            radiusHostnameField.addKeyListener(this);
            radiusAuthenticationBox.addActionListener(this);
            authPortField.addKeyListener(this);
            radiusSecretField.addKeyListener(this);

            int Y = 0;
            add(radiusAuthenticationLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, 0);
            add(radiusAuthenticationBox, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST, 0);
            // The test button spans two columns and two rows, anchored top-right beside the first
            // two rows of fields.
            add(testRadiusConnection, 2, Y, 2,2,1,1,GridBagConstraints.NORTHEAST, 0);
            Y++;
            add(radiusHostnameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, 0);
            add(radiusHostnameField, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST, 0);
            add(authPortLabel, 2, Y, 1, 1, 0, 0, GridBagConstraints.EAST, 0);
            add(authPortField, 3, Y, 1, 1, 0,0,GridBagConstraints.WEST, 0);
            Y++;
            add(radiusSecretLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, 0);
            add(radiusSecretField, 1, Y, 1, 1, 0,0,GridBagConstraints.WEST, 0);
        }


        @Override
        public void keyReleased(KeyEvent e) {
            // Each key release re-checks validity and copies all fields into the config, so there
            // is no separate apply step.
            updateEnabled();
            save();
        }

        private void save() {
            config.radiusHostname = radiusHostnameField.getText();
            config.radiusSecret = radiusSecretField.getText();
            config.radiusAuthProtocol = String.valueOf(radiusAuthenticationBox.getSelectedItem());
            try {
                config.radiusPort = Integer.parseInt(authPortField.getText());
            } catch (NumberFormatException e) {
                // Fallback when the text doesn't parse, for example an empty field or
                // "99999999999", which overflows int; 1812 is the standard RADIUS authentication
                // port.
                config.radiusPort = 1812;
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {

        }

        @Override
        public void keyPressed(KeyEvent e) {

        }

        private void updateEnabled() {
            // The form is invalid if no protocol is selected or if the hostname, port or secret
            // field is empty; whitespace counts as content.
            boolean invalid = radiusAuthenticationBox.getSelectedIndex() == -1 ||
                        radiusHostnameField.getText().length()== 0 || authPortField.getText().length() == 0 ||
                    radiusSecretField.getText().length() == 0;
            testRadiusConnection.setEnabled(!invalid);
            // The same validity flag is passed to the surrounding edit interface.
            editInterface.setEnabled(!invalid);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Events from the protocol combo also arrive here and save the new mode.
            if(e.getSource().equals(testRadiusConnection)) {
                try {
                    pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(this), Language.get("PLEASE_WAIT_TITLE"),
                            Language.get("PLEASE_WAIT_RADIUS"));

                    // The thread starts itself; the port is passed as raw text and parsed inside
                    // the thread.
                    new AdminRadius.TestRadiusThread(SwingUtil.getRootPaneContainer(this), techClient, pleaseWaitDialog, radiusHostnameField.getText(),
                            authPortField.getText(),
                            String.valueOf(radiusAuthenticationBox.getSelectedItem()), radiusSecretField.getText());
                } catch (Throwable t) {
                    t.printStackTrace();
                    // This only catches failures while setting up the test; failures during the
                    // test itself are handled inside the thread.
                    if(pleaseWaitDialog != null) pleaseWaitDialog.setVisible(false);
                }
            } else if(e.getSource() == radiusAuthenticationBox) {
                updateEnabled();
                save();
            }
        }
    }

    @Override
    public boolean forceSave() {
        // Returns whether a save was requested and resets the flag, so a second call returns false
        // until requestSave runs again.
        boolean state = forceSave;
        forceSave = false;
        return state;
    }


    /**
     * An inner class, so that it can reach the enclosing panel's techClient, saveListener and
     * forceSave flag.
     */
    public class RadiusServerPanel extends MultiServerPanel<ServerConfig.RadiusConfig> {

        @Override
        public ServerConfig.RadiusConfig newConfiguration() {
            return new ServerConfig.RadiusConfig();
        }

        @Override
        public JPanel getEditPanel(ServerConfig.RadiusConfig config, ServerEditInterface editInterface) {
            return new RadiusEditPanel(AdminRadius.this.techClient, config, editInterface);
        }

        @Override
        public String getNewButtonText() {
            return Language.get("NEW_RADIUS_SERVER");
        }

        @Override
        public void requestSave() {
            AdminRadius.this.forceSave = true;
            // Sets the flag before notifying the save listener with a null event, so a forceSave()
            // call made during that save sees true.
            AdminRadius.this.saveListener.actionPerformed(null);
        }
    };

};
