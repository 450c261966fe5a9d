/*
 * Builds and drives the admin panel for LDAP sign-in settings: initUI lays out connection,
 * search-account, authentication, SSL, directory-type and filter controls inside a bordered panel
 * that is shown only while the enable box is ticked. loadFrom copies a ServerConfig into the
 * controls and saveTo writes them back, so the controls hold the working copy between those calls.
 * checkEnabled and checkAndMarkValid keep control states and the test button in step with the
 * input. actionPerformed starts a background connection test, opens the SSL certificate dialog or
 * toggles the panel, and it shares the wait dialog field with the test thread.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.ssl.SSLUploadDialog;
import com.syrorio.shelp.util.PleaseWaitDialog;
import com.syrorio.utils.gui.verifiers.DigitDocument;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

/**
 * Implements ValidationKeyListener.ValidationInterface and acts as its own ActionListener; every
 * editable control also reports key or action events to the inherited validateListener.
 */
public class AdminLDAP extends SubSection implements ValidationKeyListener.ValidationInterface, ActionListener {
    JCheckBox enableBox;
    JLabel ldapHostnameLabel;
    JTextField ldapHostnameField;
    JLabel ldapPortLabel;
    JTextField ldapPortField;

    JLabel authenticationLabel;
    JTextField authenticationField;

    JButton manageSSLCertificates;
    JCheckBox enableSSL;

    JCheckBox isAD;


    JLabel ldapUsernameLabel;
    JTextField ldapUsernameField;

    JLabel ldapPasswordLabel;
    JPasswordField ldapPasswordField;

    JButton testLDAPConnection;

    JLabel groupObjectLabel;
    JLabel userIDAttributeLabel;
    JLabel userMemberAttributeLabel;

    JTextField groupObjectField;
    JTextField userIDAttributeField;
    JTextField userMemberAttributeField;

    private JWrapLabel authenticationDesc;

    /**
     * Created by actionPerformed just before the test thread starts and hidden by that thread when
     * the test ends; it is null until the first test click, which is why every user checks it
     * before hiding.
     */
    PleaseWaitDialog pleaseWaitDialog;

    private JWrapLabel ldapSearchDesc;
    /**
     * Bordered panel holding every LDAP setting; initLdapTab hides it, and loadFrom or a click on
     * enableBox shows it to match the enable state.
     */
    private RoundBorderPanel ldapConfiguration;
    private JLabel filtersLabel;

    @Override
    protected void initUI() {
        // initLdapTab fills the inherited rootComponent and assigns every control field, so
        // loadFrom, saveTo and the check methods rely on initUI having run first.
        initLdapTab(rootComponent);
    }

    private void initLdapTab(JPanel ldapPanel) {
        groupObjectLabel = new JLabel(Language.get("LDAP_GROUP_OBJECT"));
        userIDAttributeLabel = new JLabel(Language.get("LDAP_USER_ATTRIBUTE"));
        userMemberAttributeLabel = new JLabel(Language.get("LDAP_MEMBER_ATTRIBUTE"));

        groupObjectField = TextField.getTextFieldForType(0, "group");
        userIDAttributeField = TextField.getTextFieldForType(0, "uid,sAMAccountName,userPrincipalName,mail");
        userMemberAttributeField = TextField.getTextFieldForType(0, "memberof");

        // The three filter fields report keystrokes to validateListener even though
        // checkAndMarkValid never checks them.
        groupObjectField.addKeyListener(validateListener);
        userIDAttributeField.addKeyListener(validateListener);
        userMemberAttributeField.addKeyListener(validateListener);


        authenticationDesc = new JWrapLabel(
                "<html>" + Language.get("LDAP_AUTH_DESC") + "</html>");
        authenticationLabel = new JLabel(Language.get("LDAP_AUTH"));
        authenticationField = new JTextField();
        authenticationField.addKeyListener(validateListener);
        isAD = new JCheckBox(Language.get("LDAP_IS_AD"));

        enableSSL = new JCheckBox(Language.get("LDAP_ENABLE_SSL"));
        manageSSLCertificates = new JButton(Language.get("MANAGE_SSL"));

        isAD.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        enableSSL.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

        isAD.addActionListener(validateListener);
        enableSSL.addActionListener(validateListener);
        // This button, and below testLDAPConnection and enableBox, route to actionPerformed, which
        // tells them apart by event source.
        manageSSLCertificates.addActionListener(this);

        GbPanelWrapper mainLdap = new GbPanelWrapper(ldapPanel);

        enableBox = new JCheckBox(Language.get("LDAP_ENABLE"));
        ldapConfiguration = new RoundBorderPanel();
        // Two layout wrappers: mainLdap places the description, enable box and settings panel on
        // the root, while wrapper lays out the rows inside ldapConfiguration.
        GbPanelWrapper wrapper = new GbPanelWrapper(ldapConfiguration, new Insets(3, 3, 3, 3));

        ldapHostnameLabel = new JLabel(Language.get("LDAP_HOSTNAME"));
        ldapHostnameField = new JTextField();
        ldapPortLabel = new JLabel(Language.get("LDAP_PORT"));
        ldapPortField = new JTextField();
        // The port field's document decides what text it accepts; saveTo still guards the parse
        // because an empty field throws NumberFormatException.
        ldapPortField.setDocument(new DigitDocument(false));

        ldapSearchDesc = new JWrapLabel(
                "<html>" + Language.get("LDAP_SEARCH_DESC") + "</html>"
        );
        ldapSearchDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        authenticationDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

        ldapUsernameLabel = new JLabel(Language.get("LDAP_SEARCH_USERNAME"));
        ldapPasswordLabel = new JLabel(Language.get("LDAP_SEARCH_PASSWORD"));
        ldapUsernameField = new JTextField();
        ldapPasswordField = new JPasswordField();

        SwingUtil.setWidth(ldapHostnameField, 200);
        SwingUtil.setWidth(ldapPortField, 60);
        SwingUtil.setWidth(ldapUsernameField, 200);
        SwingUtil.setWidth(authenticationField, 150);
        SwingUtil.setWidth(ldapPasswordField, 200);

        SwingUtil.setWidth(groupObjectField, 200);
        SwingUtil.setWidth(userIDAttributeField, 200);
        SwingUtil.setWidth(userMemberAttributeField, 200);

        testLDAPConnection = new JButton(Language.get("LDAP_TEST_CONNECTION"));
        testLDAPConnection.addActionListener(this);

        // enableBox feeds both this class and validateListener, so one click both toggles the
        // settings panel in actionPerformed and reaches validation.
        enableBox.addActionListener(this);

        ldapPortField.addKeyListener(validateListener);
        enableBox.addActionListener(validateListener);
        ldapHostnameField.addKeyListener(validateListener);
        ldapUsernameField.addKeyListener(validateListener);
        ldapPasswordField.addKeyListener(validateListener);
        ldapSearchDesc.setVerticalAlignment(JLabel.TOP);
        authenticationDesc.setVerticalAlignment(JLabel.TOP);
        // Y is the current grid row inside ldapConfiguration; each section advances it, and each
        // separator from getPaddyPanel takes a row of its own.
        int Y = 0;
        //
        // LDAP hostname and port:
        //
        wrapper.add(ldapHostnameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        wrapper.add(ldapHostnameField, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        wrapper.add(ldapPortLabel, 2, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        wrapper.add(ldapPortField, 3, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        wrapper.add(testLDAPConnection, 4, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        Y += 1;
        wrapper.add(RoundBorderPanel.getPaddyPanel(true), 0, Y, 4, 1,
                0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0));

        //
        // LDAP Username and password:
        //
        Y += 1;
        wrapper.add(ldapUsernameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        wrapper.add(ldapUsernameField, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        // The search description is added with a height of two, so it sits beside both the
        // username row and the password row added next.
        wrapper.add(ldapSearchDesc, 2, Y, 3, 2, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
        Y += 1;
        wrapper.add(ldapPasswordLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        wrapper.add(ldapPasswordField, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        Y += 1;
        wrapper.add(RoundBorderPanel.getPaddyPanel(true), 0, Y, 4, 1,
                0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0));

        //
        // Authentication:
        //
        Y += 1;
        wrapper.add(authenticationLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        wrapper.add(authenticationField, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        wrapper.add(authenticationDesc, 2, Y, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);


        //
        // SSL Options:
        //
        Y += 1;
        wrapper.add(enableSSL, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        Y += 1;
        wrapper.add(manageSSLCertificates, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        Y += 1;
        wrapper.add(RoundBorderPanel.getPaddyPanel(true), 0, Y, 4, 1,
                0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0));

        //
        // Options:
        //
        Y += 1;
        wrapper.add(isAD, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

        //
        // LDAP Filters:
        //
        Y += 1;
        filtersLabel = new JLabel(Language.get("LDAP_FILTER_SETTINGS"));
        filtersLabel.setFont(SHStyle.mediumFont);
        // Y++ puts the heading on its own row and moves past it, so the group object row lands
        // directly beneath.
        wrapper.add(filtersLabel, 0, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 3, 0));

        wrapper.add(groupObjectLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        wrapper.add(groupObjectField, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

        Y += 1;
        wrapper.add(userIDAttributeLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        wrapper.add(userIDAttributeField, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

        Y += 1;
        wrapper.add(userMemberAttributeLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        wrapper.add(userMemberAttributeField, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        Y += 1;

        // Starts hidden, so only the description and enable box show until loadFrom or the enable
        // box reveals the panel.
        ldapConfiguration.setVisible(false);
        // Y1 counts rows on the outer panel: description, enable box, then the settings panel.
        int Y1 = 0;
        JLabel desc = new JLabel(Language.get("LDAP_CONFIGURATION_DESC"));
        mainLdap.add(desc, 0, Y1++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0));
        mainLdap.add(enableBox, 0, Y1++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0));
        mainLdap.add(ldapConfiguration, 0, Y1++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0));
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_LDAP");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // Visibility is set from the same flag explicitly because setSelected does not fire an
        // ActionEvent, so actionPerformed would not toggle the panel here.
        enableBox.setSelected(config.ldapEnable);
        ldapConfiguration.setVisible(config.ldapEnable);

        ldapHostnameField.setText(config.ldapHostname);
        ldapUsernameField.setText(config.ldapUsername);
        // A missing stored password shows as an empty field instead of being decrypted.
        ldapPasswordField.setText(config.ldapPassword == null ? "" : config.ldapPassword.getDecryptedPassword());

        // ldapPort is an int, so the field always holds digits after loading, e.g. 389 becomes
        // "389".
        ldapPortField.setText(Integer.toString(config.ldapPort));

        authenticationField.setText(config.ldapAuthentication);
        enableSSL.setSelected(config.ldapEnableSSL);
        isAD.setSelected(config.ldapIsAD);

        // Filter values come through getters and go back through setters, unlike the directly
        // assigned connection fields.
        groupObjectField.setText(config.getLDAPGroupClass());
        userIDAttributeField.setText(config.getLDAPLogin());
        userMemberAttributeField.setText(config.getLDAPMemberAttribute());
    }

    @Override
    public void saveTo(ServerConfig config) {
        config.ldapEnable = enableBox.isSelected();
        config.ldapHostname = ldapHostnameField.getText();
        // If the port text does not parse, for example when empty or beyond int range such as
        // 99999999999, the stack trace is printed and config.ldapPort keeps its previous value
        // while the remaining settings are still saved.
        try {
            config.ldapPort = Integer.parseInt(ldapPortField.getText());
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        config.ldapUsername = ldapUsernameField.getText();
        // The stored password object is updated in place when present; a fresh LazyPassword is
        // created only when the config had none, and either way the field's char array is turned
        // into a String.
        if (config.ldapPassword == null)
            config.ldapPassword = new LazyPassword(new String(ldapPasswordField.getPassword()));
        else
            config.ldapPassword.setDecryptedPassword(new String(ldapPasswordField.getPassword()));

        config.ldapAuthentication = authenticationField.getText();
        config.ldapEnableSSL = enableSSL.isSelected();
        config.ldapIsAD = isAD.isSelected();

        config.setLDAPGroupClass(groupObjectField.getText());
        config.setLDAPLoginAttribute(userIDAttributeField.getText());
        config.setLDAPMemberAttribute(userMemberAttributeField.getText());
    }

    @Override
    public void checkEnabled() {
        // Each connection control is enabled only while LDAP is on; labels and descriptions are
        // greyed along with their fields.
        ldapHostnameLabel.setEnabled(enableBox.isSelected());
        ldapHostnameField.setEnabled(enableBox.isSelected());
        ldapPortLabel.setEnabled(enableBox.isSelected());
        ldapPortField.setEnabled(enableBox.isSelected());
        ldapPasswordField.setEnabled(enableBox.isSelected());
        ldapPasswordLabel.setEnabled(enableBox.isSelected());
        ldapUsernameField.setEnabled(enableBox.isSelected());
        ldapUsernameLabel.setEnabled(enableBox.isSelected());
        authenticationDesc.setEnabled(enableBox.isSelected());
        authenticationLabel.setEnabled(enableBox.isSelected());
        authenticationField.setEnabled(enableBox.isSelected());
        ldapSearchDesc.setEnabled(enableBox.isSelected());
        enableSSL.setEnabled(enableBox.isSelected());
        // The certificate button needs both flags, e.g. LDAP on with SSL off leaves it disabled.
        manageSSLCertificates.setEnabled(enableSSL.isSelected() && enableBox.isSelected());
        testLDAPConnection.setEnabled(enableBox.isSelected());

        isAD.setEnabled(enableBox.isSelected());
        // Filter rows are hidden, not disabled, when the directory is marked Active Directory;
        // this depends only on isAD, so they hide even while LDAP itself is switched off.
        filtersLabel.setVisible(!isAD.isSelected());
        groupObjectLabel.setVisible(!isAD.isSelected());
        userIDAttributeLabel.setVisible(!isAD.isSelected());
        userMemberAttributeLabel.setVisible(!isAD.isSelected());

        groupObjectField.setVisible(!isAD.isSelected());
        userIDAttributeField.setVisible(!isAD.isSelected());
        userMemberAttributeField.setVisible(!isAD.isSelected());
    }

    @Override
    public ArrayList checkAndMarkValid() {
        // Collects the fields that fail their rule and returns them; fields that pass have their
        // border reset to the look-and-feel TextField border.
        ArrayList list = new ArrayList();
        int diff;
        // list is new, so oldSize is 0 and diff below equals the number of failing fields.
        int oldSize = list.size();
        // With LDAP disabled no field is reported and all five borders are reset; the filter
        // fields are never checked here.
        if (enableBox.isSelected()) {
            if (ldapHostnameField.getText().length() == 0) {
                list.add(ldapHostnameField);
            } else {
                ldapHostnameField.setBorder(UIManager.getBorder("TextField.border"));
            }

            // A port must be non-empty and pass the inherited isValidPortField check.
            if (ldapPortField.getText().length() == 0 || !isValidPortField(ldapPortField.getText())) {
                list.add(ldapPortField);
            } else {
                ldapPortField.setBorder(UIManager.getBorder("TextField.border"));
            }
            if (authenticationField.getText().length() == 0) {
                list.add(authenticationField);
            } else {
                authenticationField.setBorder(UIManager.getBorder("TextField.border"));
            }

            if (ldapUsernameField.getText().length() == 0) {
                list.add(ldapUsernameField);
            } else {
                ldapUsernameField.setBorder(UIManager.getBorder("TextField.border"));
            }

            if (ldapPasswordField.getPassword().length == 0) {
                list.add(ldapPasswordField);
            } else {
                ldapPasswordField.setBorder(UIManager.getBorder("TextField.border"));
            }

        } else {
            ldapHostnameField.setBorder(UIManager.getBorder("TextField.border"));
            ldapPortField.setBorder(UIManager.getBorder("TextField.border"));
            authenticationField.setBorder(UIManager.getBorder("TextField.border"));
            ldapPasswordField.setBorder(UIManager.getBorder("TextField.border"));
            ldapUsernameField.setBorder(UIManager.getBorder("TextField.border"));
        }

        diff = list.size() - oldSize;
        // The test button is enabled only when LDAP is on and no field failed, e.g. a filled form
        // with an empty password gives diff 1 and a disabled button. This rule is stricter than
        // the one in checkEnabled, so whichever of the two runs last decides the button's state.
        testLDAPConnection.setEnabled(enableBox.isSelected() && diff == 0);

        return list;
    }

    /**
     * Runs the connection test off the calling thread so the button handler returns while the test
     * call blocks.
     */
    class TestLDAPThread extends Thread {
        public TestLDAPThread() {
            super("TestLDAPThread");
        }

        @Override
        public void run() {

            // Field values are read when the thread runs, so the test uses what is currently
            // typed, not what was last saved, and the port is passed as raw text.
            String port = ldapPortField.getText();
            String hostname = ldapHostnameField.getText();
            String authentication = authenticationField.getText();
            boolean ssl = enableSSL.isSelected();
            String username = ldapUsernameField.getText();
            String password = new String(ldapPasswordField.getPassword());

            try {
                // A normal return counts as success; any Throwable, including runtime errors and
                // Errors, takes the failure path.
                techClient.testLDAPConnectSoServer(hostname, port, authentication, ssl, username, password);
                // The wait dialog is hidden before the result dialog is shown.
                if (pleaseWaitDialog != null) {
                    pleaseWaitDialog.setVisible(false);
                }

                SHGlassOptionPane.showMessageDialog(
                        SwingUtil.getRootPaneContainer(rootComponent),
                        Language.get("ADMIN_LDAP_OK_MSG"),
                        Language.get("ADMIN_TEST_LDAP_TITLE"),
                        ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), Language.get("CLOSE"));
            } catch (Throwable t) {
                // The failure is printed, then the wait dialog is hidden and an error dialog shows
                // the throwable's message; a null message appears as the text null through string
                // concatenation.
                t.printStackTrace();

                if (pleaseWaitDialog != null) {
                    pleaseWaitDialog.setVisible(false);
                }

                SHGlassOptionPane.showErrorDialog(
                        SwingUtil.getRootPaneContainer(rootComponent),
                        Language.get("ADMIN_LDAP_ERR_MSG") + ": " +
                                t.getMessage(),
                        Language.get("ADMIN_TEST_LDAP_TITLE"),
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));

            }

        }
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // The source is compared with equals here and with == below; either way it is matched
        // against the component instances created in initLdapTab.
        if (e.getSource().equals(testLDAPConnection)) {
            try {
                // The dialog is stored in the shared field before the thread starts so run can
                // find and hide it; if construction or start throws, any dialog already assigned
                // is hidden here.
                pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent),
                        Language.get("PLEASE_WAIT_TITLE"),
                        Language.get("PLEASE_WAIT_LDAP"));
                new TestLDAPThread().start();
            } catch (Throwable t) {
                t.printStackTrace();
                if (pleaseWaitDialog != null) {
                    pleaseWaitDialog.setVisible(false);
                }
            }

        } else if (e.getSource() == enableBox) {
            // Only visibility changes here; enabling of the inner controls is left to
            // checkEnabled.
            ldapConfiguration.setVisible(enableBox.isSelected());

        } else if (e.getSource() == manageSSLCertificates) {
            try {
                // Errors from the certificate dialog are printed and otherwise ignored, leaving
                // the panel unchanged.
                SSLUploadDialog.showDialog(SwingUtil.getRootPaneContainer(manageSSLCertificates), techClient);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Standalone check of JTextField text under two threads: one keeps writing one of two values
     * chosen by clock parity, the other waits 20 seconds and then reads in a loop, printing and
     * exiting with status 1 as soon as it reads anything else. Neither thread ends on its own.
     */
    public static void main(String[] args) {
        final JTextField field = new JTextField();

        new Thread() {
            @Override
            public void run() {
                while (true) {
                    // Even milliseconds write "123", odd ones "456".
                    if (System.currentTimeMillis() % 2 == 0) {
                        field.setText("123");
                    } else
                        field.setText("456");
                }
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (true) {
                    String temp = field.getText();
                    if (!(temp.equals("123") || temp.equals("456"))) {
                        try {
                            throw new Exception(temp);
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.exit(1);
                        }
                    }
                }
            }
        }.start();
    }
}
