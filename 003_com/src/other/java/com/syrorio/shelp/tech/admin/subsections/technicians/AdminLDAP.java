/*
 * Provides the administrator's LDAP settings panel: a Swing form for the directory server address,
 * search account, authentication string, SSL options and user/group filter attributes. initUI
 * builds the form into rootComponent, loadFrom copies a ServerConfig into the widgets, and saveTo
 * writes the widget values back into a ServerConfig. checkEnabled derives which controls are
 * enabled or visible from the enableBox, enableSSL and isAD check boxes. checkAndMarkValid lists
 * the required fields that are empty or invalid and enables the test button only when there are
 * none. The test button starts a TestLDAPThread that passes the current field values to techClient
 * and reports the result in a dialog; pleaseWaitDialog is shared between that thread and
 * actionPerformed.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyEncryptedPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.ssl.SSLUploadDialog;
import com.syrorio.shelp.util.PleaseWaitDialog;
import com.syrorio.utils.gui.verifiers.DigitDocument;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

/**
 * Acts as the validation target for the inherited validateListener, and as the ActionListener for
 * the test, enable and SSL-certificate buttons.
 */
public class AdminLDAP extends SubSection implements
        ValidationKeyListener.ValidationInterface, ActionListener {
    /**
     * Master switch for LDAP; its state drives whether ldapConfiguration is visible, which
     * controls checkEnabled enables, and whether checkAndMarkValid validates anything.
     */
    JCheckBox enableBox;
    JLabel ldapHostnameLabel;
    JTextField ldapHostnameField;
    JLabel ldapPortLabel;
    JTextField ldapPortField;
    JLabel authenticationLabel;
    JTextField authenticationField;
    JButton manageSSLCertificates;
    /**
     * Controls whether the SSL flag is saved and passed to the test, and whether
     * manageSSLCertificates can be enabled.
     */
    JCheckBox enableSSL;
    /**
     * When selected, checkEnabled hides the filter label and the three filter attribute rows.
     */
    JCheckBox isAD;
    JLabel ldapUsernameLabel;
    JTextField ldapUsernameField;
    JLabel ldapPasswordLabel;
    JPasswordField ldapPasswordField;
    JButton testLDAPConnection;
    /**
     * The three filter rows below are hidden in Active Directory mode and are not checked by
     * checkAndMarkValid.
     */
    JLabel groupObjectLabel;
    JLabel userIDAttributeLabel;
    JLabel userMemberAttributeLabel;
    JTextField groupObjectField;
    JTextField userIDAttributeField;
    JTextField userMemberAttributeField;

    private JWrapLabel authenticationDesc;

    /**
     * Set by actionPerformed before the test thread starts and hidden by that thread once the test
     * finishes, so both sides read this field.
     */
    PleaseWaitDialog pleaseWaitDialog;

    @Override
    protected void initUI() {
        // Builds every widget and the layout here, so the other methods can rely on the fields
        // being non-null once initUI has run.
        initLdapTab(rootComponent);
    }

    /**
     * Kept as fields because checkEnabled later toggles their enabled or visible state.
     */
    private JWrapLabel ldapSearchDesc;
    private RoundBorderPanel ldapConfiguration;
    private JLabel filtersLabel;

    private void initLdapTab(JPanel ldapPanel) {
        groupObjectLabel = new JLabel(Language
                .get("LDAP_GROUP_OBJECT"));
        userIDAttributeLabel = new JLabel(Language
                .get("LDAP_USER_ATTRIBUTE"));
        userMemberAttributeLabel = new JLabel(
                Language.get("LDAP_MEMBER_ATTRIBUTE"));
        // The strings passed here are common LDAP and Active Directory attribute names; loadFrom
        // later replaces the field text with the stored configuration values.
        groupObjectField = TextField.getTextFieldForType(0,
                "group");
        userIDAttributeField = TextField.getTextFieldForType(0,
                "uid,sAMAccountName,userPrincipalName,mail");
        userMemberAttributeField = TextField.getTextFieldForType(0,
                "memberof");
        // Key events on the filter fields go to the shared validateListener, like the connection
        // fields registered further down.
        groupObjectField.addKeyListener(validateListener);
        userIDAttributeField.addKeyListener(validateListener);
        userMemberAttributeField.addKeyListener(validateListener);
        authenticationDesc = new JWrapLabel(
                "<html>" + Language.get("LDAP_AUTH_DESC") + "</html>");
        authenticationLabel = new JLabel(
                Language.get("LDAP_AUTH"));
        authenticationField = new JTextField();
        authenticationField.addKeyListener(validateListener);
        isAD = new JCheckBox(
                Language.get("LDAP_IS_AD"));
        enableSSL = new JCheckBox(
                Language.get("LDAP_ENABLE_SSL"));
        // Only reachable when both SSL and LDAP are enabled; see checkEnabled.
        manageSSLCertificates = new JButton(
                Language.get("MANAGE_SSL"));
        isAD.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        enableSSL.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        isAD.addActionListener(validateListener);
        enableSSL.addActionListener(validateListener);
        // Clicks are handled by actionPerformed, which opens the SSL upload dialog.
        manageSSLCertificates.addActionListener(this);

        // mainLdap lays out the outer panel; wrapper lays out the bordered ldapConfiguration panel
        // that holds all connection settings.
        GbPanelWrapper mainLdap = new GbPanelWrapper(ldapPanel);
        enableBox = new JCheckBox(Language.get("LDAP_ENABLE"));
        ldapConfiguration = new RoundBorderPanel();
        GbPanelWrapper wrapper = new GbPanelWrapper(ldapConfiguration,
                new ScaledInsets(3, 3, 3, 3));
        ldapHostnameLabel = new JLabel(Language.get("LDAP_HOSTNAME"));
        ldapHostnameField = new JTextField();
        ldapPortLabel = new JLabel(Language.get("LDAP_PORT"));
        ldapPortField = new JTextField();
        ldapPortField.setDocument(new DigitDocument(false));
        ldapSearchDesc = new JWrapLabel("<html>"
                + Language.get("LDAP_SEARCH_DESC") + "</html>");
        ldapSearchDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        authenticationDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        ldapUsernameLabel = new JLabel(
                Language.get("LDAP_SEARCH_USERNAME"));
        ldapPasswordLabel = new JLabel(
                Language.get("LDAP_SEARCH_PASSWORD"));
        ldapUsernameField = new JTextField();
        ldapPasswordField = new JPasswordField();
        // Widths go through the look-and-feel scale factor so the fields keep their proportions on
        // scaled displays.
        SwingUtil.setWidth(ldapHostnameField, QuaneVikLookAndFeel.scale(200));
        SwingUtil.setWidth(ldapPortField, QuaneVikLookAndFeel.scale(60));
        SwingUtil.setWidth(ldapUsernameField, QuaneVikLookAndFeel.scale(200));
        SwingUtil.setWidth(authenticationField, QuaneVikLookAndFeel.scale(150));
        SwingUtil.setWidth(ldapPasswordField, QuaneVikLookAndFeel.scale(200));
        SwingUtil.setWidth(groupObjectField, QuaneVikLookAndFeel.scale(200));
        SwingUtil.setWidth(userIDAttributeField, QuaneVikLookAndFeel.scale(200));
        SwingUtil.setWidth(userMemberAttributeField, QuaneVikLookAndFeel.scale(200));
        testLDAPConnection = new JButton(
                Language.get("LDAP_TEST_CONNECTION"));
        testLDAPConnection.addActionListener(this);
        // enableBox has two listeners: this class shows or hides ldapConfiguration, and
        // validateListener handles validation.
        enableBox.addActionListener(this);
        ldapPortField.addKeyListener(validateListener);
        enableBox.addActionListener(validateListener);
        ldapHostnameField.addKeyListener(validateListener);
        ldapUsernameField.addKeyListener(validateListener);
        ldapPasswordField.addKeyListener(validateListener);
        ldapSearchDesc.setVerticalAlignment(SwingConstants.TOP);
        authenticationDesc.setVerticalAlignment(SwingConstants.TOP);
        // Y is the running grid row; each increment starts a new row, so inserting a row here
        // shifts every row below it.
        int Y=0;
        wrapper.add(ldapHostnameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        wrapper.add(ldapHostnameField, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        wrapper.add(ldapPortLabel, 2, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        wrapper.add(ldapPortField, 3, Y, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        // Row 0 holds hostname, port and the test button in columns 0 to 4.
        wrapper.add(testLDAPConnection, 4, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        Y++;
        // Spacer panels spanning four columns separate the groups of settings.
        wrapper.add(RoundBorderPanel.getPaddyPanel(true), 0, Y, 4, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(5, 0, 0, 0));
        Y ++;
        wrapper.add(ldapUsernameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        wrapper.add(ldapUsernameField, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        // The search description spans three columns and two rows, so it sits beside both the
        // username and the password rows; the next row therefore places only columns 0 and 1.
        wrapper.add(ldapSearchDesc, 2, Y, 3, 2, 1, 1, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH);
        Y ++;
        wrapper.add(ldapPasswordLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        wrapper.add(ldapPasswordField, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE);
        Y ++;
        wrapper.add(RoundBorderPanel.getPaddyPanel(true), 0, Y, 4, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new ScaledInsets(5, 0, 0, 0));
        Y ++;
        wrapper.add(authenticationLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        wrapper.add(authenticationField, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        // Weights of 1 let this description take up the extra horizontal space beside the
        // authentication field.
        wrapper.add(authenticationDesc, 2, Y, 3, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH);
        Y ++;
        wrapper.add(enableSSL, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        Y ++;
        wrapper.add(manageSSLCertificates, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        Y ++;
        wrapper.add(RoundBorderPanel.getPaddyPanel(true), 0, Y, 4, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new ScaledInsets(5, 0, 0, 0));
        Y ++;

        wrapper.add(isAD, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        Y ++;
        
        // A heading for the filter rows; Y++ in the call below moves to the next row after placing
        // it.
        filtersLabel = new JLabel(Language.get("LDAP_FILTER_SETTINGS"));
        filtersLabel.setFont(SHStyle.mediumFont);
        wrapper.add(filtersLabel, 0, Y++, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new ScaledInsets(5, 0, 3, 0));

        wrapper.add(groupObjectLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        wrapper.add(groupObjectField, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        Y ++;
        wrapper.add(userIDAttributeLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        wrapper.add(userIDAttributeField, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        Y ++;
        wrapper.add(userMemberAttributeLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE);
        wrapper.add(userMemberAttributeField, 1, Y, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL);
        Y ++;
        
        // Hidden until loadFrom or a click on enableBox shows it, so a fresh panel shows only the
        // description and the enable check box.
        ldapConfiguration.setVisible(false);
        int Y1=0;
        // Y1 lays out the outer panel: description, then enable check box, then the configuration
        // panel.
        JLabel desc = new JLabel(Language.get("LDAP_CONFIGURATION_DESC"));
        mainLdap.add( desc, 0, Y1++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 0));
        mainLdap.add(enableBox, 0, Y1++, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new ScaledInsets(0,0,0,0));
        mainLdap.add(ldapConfiguration, 0, Y1++, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 3, 0));
    }

    public String getTitle() {
        return Language.get("ADMIN_LDAP");
    }

    /**
     * Sets ldapConfiguration's visibility from the stored flag directly, because setSelected does
     * not fire the enableBox action that would otherwise toggle it.
     */
    public void loadFrom(ServerConfig config) {
        enableBox.setSelected(config.ldapEnable);
        ldapConfiguration.setVisible(config.ldapEnable);
        ldapHostnameField.setText(config.ldapHostname);
        ldapUsernameField.setText(config.ldapUsername);
        // A null stored password shows as an empty field rather than failing on the decrypt call.
        ldapPasswordField.setText(config.ldapPassword == null ? ""
                : config.ldapPassword.getDecryptedPassword());
        // The int port is shown as decimal text, for example 389 becomes "389".
        ldapPortField.setText(Integer.toString(config.ldapPort));
        authenticationField.setText(config.ldapAuthentication);
        enableSSL.setSelected(config.ldapEnableSSL);
        isAD.setSelected(config.ldapIsAD);
        groupObjectField.setText(config.getLDAPGroupClass());
        userIDAttributeField.setText(config.getLDAPLogin());
        userMemberAttributeField.setText(config.getLDAPMemberAttribute());
    }

    /**
     * Writes every widget value back into the config, including the filter attributes even when
     * they are hidden in Active Directory mode.
     */
    public void saveTo(ServerConfig config) {
        config.ldapEnable = enableBox.isSelected();

        config.ldapHostname = ldapHostnameField.getText();
        // If the port text is not a valid integer, for example an empty field, the exception is
        // printed and config.ldapPort keeps its previous value.
        try {
            config.ldapPort = Integer.parseInt(ldapPortField
                    .getText());
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        config.ldapUsername = ldapUsernameField.getText();
        // A missing password object is created from the field text; an existing one is updated in
        // place. An empty field yields an empty password either way.
        if (config.ldapPassword == null) {
            config.ldapPassword = new LazyEncryptedPassword(
                    new String(ldapPasswordField.getPassword()));
        } else {
            config.ldapPassword
                    .setDecryptedPassword(new String(ldapPasswordField
                            .getPassword()));
        }
        config.ldapAuthentication = authenticationField.getText();
        config.ldapEnableSSL = enableSSL.isSelected();
        config.ldapIsAD = isAD.isSelected();

        config.setLDAPGroupClass(groupObjectField.getText());
        config.setLDAPLoginAttribute(userIDAttributeField.getText());
        config.setLDAPMemberAttribute(userMemberAttributeField.getText());
    }

    /**
     * Each control follows enableBox, except the SSL button, which needs both LDAP and SSL
     * enabled, and the filter rows, whose visibility depends only on isAD and ignores enableBox.
     */
    public void checkEnabled() {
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
        manageSSLCertificates.setEnabled(enableSSL.isSelected()&&enableBox.isSelected());
        testLDAPConnection.setEnabled(enableBox.isSelected());
        isAD.setEnabled(enableBox.isSelected());
        filtersLabel.setVisible(!isAD.isSelected());
        groupObjectLabel.setVisible(!isAD.isSelected());
        userIDAttributeLabel.setVisible(!isAD.isSelected());
        userMemberAttributeLabel.setVisible(!isAD.isSelected());
        groupObjectField.setVisible(!isAD.isSelected());
        userIDAttributeField.setVisible(!isAD.isSelected());
        userMemberAttributeField.setVisible(!isAD.isSelected());
    }

    /**
     * Returns the required fields that fail validation, which is empty when LDAP is disabled or
     * all fields pass. Valid fields get the look-and-feel default border back; invalid ones are
     * only added to the list and their border is left unchanged here.
     */
    public ArrayList checkAndMarkValid() {
        ArrayList list = new ArrayList<>();

        // The list is new, so oldSize is always 0 and diff equals the number of invalid fields.
        int oldSize = list.size();
        if (enableBox.isSelected()) {
            if (ldapHostnameField.getText().length() == 0) {
                list.add(ldapHostnameField);
            } else {
                ldapHostnameField.setBorder(UIManager.getBorder("TextField.border"));
            }

            // Empty port text is rejected before isValidPortField is called.
            if (ldapPortField.getText().length() == 0
                    || !isValidPortField(ldapPortField.getText())) {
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
        int diff = list.size() - oldSize;
        // Example: LDAP enabled with an empty hostname and all other fields filled gives one list
        // entry, so diff is 1 and the test button is disabled.
        testLDAPConnection.setEnabled(enableBox.isSelected() && diff == 0);

        return list;
    }

    /**
     * Runs the connection test away from the thread that handled the click; the inner class reads
     * the outer panel's fields and pleaseWaitDialog.
     */
    class TestLDAPThread extends Thread {

        public TestLDAPThread() {
            super("TestLDAPThread");
        }

        public void run() {

            // The current field values are used as they are, not the saved ServerConfig, so
            // settings can be tested before they are saved.
            String port = ldapPortField.getText();
            String hostname = ldapHostnameField.getText();
            String authentication = authenticationField.getText();
            boolean ssl = enableSSL.isSelected();
            String username = ldapUsernameField.getText();
            String password = new String(ldapPasswordField.getPassword());

            try {
                // Either returns normally, which is taken as success, or throws; any Throwable
                // counts as failure.
                techClient.testLDAPConnectSoServer(hostname, port,
                        authentication, ssl, username, password);

                // Hide the wait dialog before showing the result so the two dialogs do not stack.
                if (pleaseWaitDialog != null) {
                    pleaseWaitDialog.setVisible(false);
                }
                SHGlassOptionPane.showMessageDialog(
                        SwingUtil.getRootPaneContainer(rootComponent),
                        Language.get("ADMIN_LDAP_OK_MSG"),
                        Language.get("ADMIN_TEST_LDAP_TITLE"),
                        ImageLoader
                                .getImageIcon("images/svg/dialogs/ok.svg,48"),
                        Language.get("CLOSE"));
            } catch (Throwable t) {
                t.printStackTrace();
                if (pleaseWaitDialog != null) {
                    pleaseWaitDialog.setVisible(false);
                }
                // The exception message is appended after a colon; a null message becomes the text
                // "null" through string concatenation.
                SHGlassOptionPane.showErrorDialog(
                        SwingUtil.getRootPaneContainer(rootComponent),
                        Language.get("ADMIN_LDAP_ERR_MSG") + ": "
                                + t.getMessage(),
                        Language.get("ADMIN_TEST_LDAP_TITLE"),
                        ImageLoader
                                .getImageIcon("images/svg/dialogs/error.svg,48"),
                        Language.get("CLOSE"));
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The test button is matched with equals, while the other sources are matched by
        // reference.
        if (e.getSource().equals(testLDAPConnection)) {
            try {
                // Stored in the field before the thread starts, so the thread can hide this dialog
                // when it finishes.
                pleaseWaitDialog = new PleaseWaitDialog(
                        SwingUtil.getRootPaneContainer(rootComponent),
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
            // Shows or hides the whole configuration panel to match the check box.
            ldapConfiguration.setVisible(enableBox.isSelected());
        } else if (e.getSource() == manageSSLCertificates){
            try{
                // The dialog is parented to the window that holds the button and is given the same
                // techClient used for the connection test.
                SSLUploadDialog.showDialog(SwingUtil.getRootPaneContainer(manageSSLCertificates), techClient);
            } catch (Exception e1){
                e1.printStackTrace();
            }
        }
    }

    // Writes and reads a text field from two threads and exits if an unexpected value is read.
    public static void main(String[] args){
        // The field is never added to a window; both threads below share only this one instance.
        final JTextField field = new JTextField();
        new Thread(){
            public void run(){
                while (true){
                    // Chooses the text from the parity of the current millisecond, so the written
                    // value keeps switching between the two strings.
                    if(System.currentTimeMillis()%2 ==0){
                        field.setText("123");
                    } else {
                        field.setText("456");
                    }
                }
            }
        }.start();
        new Thread(){
            public void run(){
                try{
                // Waits 20000 ms, that is 20 seconds, before reading so the writer has been
                // running for a while.
                Thread.sleep(20000);
                } catch (InterruptedException e){
                    e.printStackTrace();
                }
                while (true){
                    String value = field.getText();
                    // Any text other than the two written strings is printed as an exception
                    // message and ends the process with exit status 1.
                    if(!value.equals("123")&&!value.equals("456")){
                        try{
                            throw new Exception(value);
                        } catch (Exception e){
                            e.printStackTrace();
                            System.exit(1);
                        }
                    }
                }
            }
        }.start();
    }
}
