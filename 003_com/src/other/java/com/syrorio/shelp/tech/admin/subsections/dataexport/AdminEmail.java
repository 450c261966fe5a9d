/*
 * Implements the admin subsection for outgoing SMTP email settings: it builds the form, copies
 * values between the form and a ServerConfig, and can send a test email. initUI builds every
 * control and must run before loadFrom, saveTo, checkEnabled or checkAndMarkValid, because those
 * methods use the fields it fills in. Each editable control reports edits to the inherited
 * validateListener, while checkEnabled and checkAndMarkValid enable, disable and check fields
 * according to the enable checkbox. A test send takes three steps: TestListener asks for a
 * recipient, stores a PleaseWaitDialog in the shared pleaseWaitDialog field, and starts an
 * EmailTestThread, which later hides that dialog.
 */
package com.syrorio.shelp.tech.admin.subsections.dataexport;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyEncryptedPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.ssl.SSLUploadDialog;
import com.syrorio.shelp.util.PleaseWaitDialog;
import com.syrorio.utils.gui.verifiers.DigitDocument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import utils.swing.JFixedWidthPasswordField;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AdminEmail extends SubSection implements ValidationKeyListener.ValidationInterface, ActionListener {
    JCheckBox emailBox;
    JTextField smtpHostField;
    JTextField smtpPortField;
    JTextField smtpUserField;
    JPasswordField smtpPasswordField;
    JTextField smtpFromEmailField;
    JTextField smtpFromNameField;
    JCheckBox smtpSSL;
    JCheckBox smtpTLS;
    JButton testConnection;
    JCheckBox sendAsTechnician;
    JButton manageSSLCertificates;

    /**
     * Shared between TestListener, which creates a dialog before each test, and EmailTestThread,
     * which hides it when the test ends; it is null until the first test is started.
     */
    private PleaseWaitDialog pleaseWaitDialog;
    TestListener testListener;

    @Override
    protected void initUI() {
        // The whole page is built directly into the inherited rootComponent panel.
        initEmailPanel(rootComponent);
    }

    private void initEmailPanel(JPanel emailPanel) {
        // Created before the controls so the listener exists when it is attached to the test
        // button at the end of this method.
        testListener = new TestListener();
        emailPanel.setBorder(SHBorderFactory.createEmptyBorder(3,3,3,3));

        emailBox = new JCheckBox(Language.get("ADMIN_EMAIL_ENABLE"));

        JWrapLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_EMAIL_DESC") + "</html>");

        JLabel smtpHostLabel = new JLabel(Language.get("ADMIN_EMAIL_HOSTNAME"));
        smtpHostField = new JTextField();
        JLabel smtpPortLabel = new JLabel(Language.get("ADMIN_EMAIL_PORT"));
        smtpPortField = new JTextField();
        smtpPortField.setDocument(new DigitDocument());
        JLabel smtpUserLabel = new JLabel(Language.get("ADMIN_EMAIL_USERNAME"));
        smtpUserField = new JTextField();
        JLabel smtpPasswordLabel = new JLabel(Language.get("ADMIN_EMAIL_PASSWORD"));
        smtpPasswordField = new JFixedWidthPasswordField();
        JLabel smtpFromEmailLabel = new JLabel(Language.get("ADMIN_EMAIL_FROM_EMAIL"));
        smtpFromEmailField = new JTextField();
        JLabel smtpFromNameLabel = new JLabel(Language.get("ADMIN_EMAIL_FROM_NAME"));
        smtpFromNameField = new JTextField();

        smtpSSL = new JCheckBox(Language.get("ADMIN_EMAIL_SSL"));
        smtpTLS = new JCheckBox(Language.get("ADMIN_EMAIL_TLS"));

        sendAsTechnician = new JCheckBox(Language.get("ADMIN_EMAIL_SEND_AS_TECHNICIAN"));

        testConnection = new JButton(Language.get("ADMIN_EMAIL_TEST_CONNECTION"));

        // An empty filler panel; it later gets a vertical weight of 1000 so it takes up the spare
        // height and keeps the form against the top edge.
        JPanel paddy = new JPanel();

        manageSSLCertificates = new JButton(Language.get("MANAGE_SSL"));

        // Resize components
        SwingUtil.setWidth(smtpHostField, QuaneVikLookAndFeel.scale(300));
        SwingUtil.setWidth(smtpPortField, QuaneVikLookAndFeel.scale(60));
        SwingUtil.setWidth(smtpUserField, QuaneVikLookAndFeel.scale(200));
        // The password field gets an explicit height, copied from the port field's preferred
        // height, so its row lines up with the plain text fields around it.
        SwingUtil.setSize(smtpPasswordField, QuaneVikLookAndFeel.scale(200), smtpPortField.getPreferredSize().height);
        SwingUtil.setWidth(smtpFromEmailField, QuaneVikLookAndFeel.scale(300));
        SwingUtil.setWidth(smtpFromNameField, QuaneVikLookAndFeel.scale(300));

        // Setup SMTP panel
        JPanel panel = new RoundBorderPanel(Language.get("ADMIN_EMAIL_TITLE"));
        GridBagLayout panelLayout = new GridBagLayout();
        panel.setLayout(panelLayout);

        int row = 0;

        // A small grid with the SSL checkbox and the certificate button on row 0, pushed to the
        // left and right, and the TLS checkbox on row 1; the outer insets add 10 units of space
        // above and below the pair.
        GbPanel sslPanel = new GbPanel();
        sslPanel.add(smtpSSL, 0, 0, 1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(10,0,3,0));
        sslPanel.add(manageSSLCertificates, 1, 0, 1,1, 0,1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(10,0,3,0));
        sslPanel.add(smtpTLS, 0, 1, 1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3,0,10,0));

        ColorPropagatingGBPanel sendAsTechPanel = new ColorPropagatingGBPanel();
        sendAsTechPanel.add(sendAsTechnician, 0, 0, 1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3,0,3,0));

        // The checkboxes and the send-as-technician wrapper are given the darker panel colour.
        smtpSSL.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        smtpTLS.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        sendAsTechPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

        // Each setting row puts its label in column 0, right-aligned with a 5-unit gap, and its
        // field in column 1, left-aligned; row++ on the field advances the row only after both are
        // placed. The rows are host 0, port 1, user 2, password 3, from-email 4, from-name 5,
        // send-as-technician 6, SSL/TLS 7 and test button 8.
        panelLayout.setConstraints(smtpHostLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5), 0, 0));
        panelLayout.setConstraints(smtpHostField, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 0), 0, 0));

        panelLayout.setConstraints(smtpPortLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5), 0, 0));
        panelLayout.setConstraints(smtpPortField, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 0), 0, 0));

        panelLayout.setConstraints(smtpUserLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5), 0, 0));
        panelLayout.setConstraints(smtpUserField, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 0), 0, 0));

        panelLayout.setConstraints(smtpPasswordLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5), 0, 0));
        panelLayout.setConstraints(smtpPasswordField, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 0), 0, 0));

        panelLayout.setConstraints(smtpFromEmailLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5), 0, 0));
        panelLayout.setConstraints(smtpFromEmailField, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 0), 0, 0));

        panelLayout.setConstraints(smtpFromNameLabel, new GridBagConstraints(0, row, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 5), 0, 0));
        panelLayout.setConstraints(smtpFromNameField, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 0), 0, 0));

        // The last three rows have nothing in column 0; the two wrapper panels get 20 units of
        // internal horizontal padding.
        panelLayout.setConstraints(sendAsTechPanel, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 0), 20, 0));

        panelLayout.setConstraints(sslPanel, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 3, 0), 20, 0));

        panelLayout.setConstraints(testConnection, new GridBagConstraints(1, row++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 0, 10, 50), 0, 0));

        // The order of add calls does not decide position, because each component already has
        // explicit grid constraints; sslPanel is added before sendAsTechPanel but still appears
        // one row below it.
        panel.add(smtpHostLabel);
        panel.add(smtpHostField);
        panel.add(smtpPortLabel);
        panel.add(smtpPortField);
        panel.add(smtpUserLabel);
        panel.add(smtpUserField);
        panel.add(smtpPasswordLabel);
        panel.add(smtpPasswordField);
        panel.add(smtpFromEmailLabel);
        panel.add(smtpFromEmailField);
        panel.add(smtpFromNameLabel);
        panel.add(smtpFromNameField);
        panel.add(sslPanel);
        panel.add(sendAsTechPanel);
        panel.add(testConnection);

        // Setup panel
        GridBagLayout emailLayout = new GridBagLayout();
        emailPanel.setLayout(emailLayout);

        int emailRow = 0;

        // Outer layout: the description spans two columns on row 0 and stretches horizontally, the
        // enable checkbox is on row 1, the bordered SMTP panel is on row 2, and the filler takes
        // row 3.
        emailLayout.setConstraints(desc, new GridBagConstraints(0, emailRow++, 2, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0), 0, 0));
        emailLayout.setConstraints(emailBox, new GridBagConstraints(0, emailRow++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 10, 5), 0, 0));
        emailLayout.setConstraints(panel, new GridBagConstraints(0, emailRow++, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0), 0, 0));
        emailLayout.setConstraints(paddy, new GridBagConstraints(0, emailRow++, 1, 1, 1.0, 1000.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0), 0, 0));

        emailPanel.add(desc);
        emailPanel.add(emailBox);
        emailPanel.add(panel);
        emailPanel.add(paddy);

        // Checkboxes report changes through action events and text fields through key events; the
        // user and password fields are wired here even though checkAndMarkValid never requires
        // them.
        emailBox.addActionListener(validateListener);
        smtpHostField.addKeyListener(validateListener);
        smtpPortField.addKeyListener(validateListener);
        smtpUserField.addKeyListener(validateListener);
        smtpPasswordField.addKeyListener(validateListener);
        smtpFromEmailField.addKeyListener(validateListener);
        smtpFromNameField.addKeyListener(validateListener);
        smtpSSL.addActionListener(validateListener);
        smtpTLS.addActionListener(validateListener);
        sendAsTechnician.addActionListener(validateListener);

        // The certificate button is handled by this class's actionPerformed and the test button by
        // TestListener, so actionPerformed needs only to check for the certificate button.
        manageSSLCertificates.addActionListener(this);
        testConnection.addActionListener(testListener);
    }

    /**
     * Reacts only to the certificate button and opens the SSL upload dialog for the current
     * techClient; any exception is printed to the error stream and the user sees no message.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src == manageSSLCertificates) {
            try {
                SSLUploadDialog.showDialog(SwingUtil.getRootPaneContainer(manageSSLCertificates), techClient);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs the test send away from the thread that handled the button click, so the server call
     * can block without freezing the UI; the recipient address is fixed when the thread is
     * created.
     */
    class EmailTestThread extends Thread
    {
        private String emailAddy;

        public EmailTestThread(String emailAddy)
        {
            super("EmailTestThread");
            this.emailAddy = emailAddy;
        }

        public void run()
        {
            // The connection values are read from the form when the thread runs, not from the
            // saved config, so a test uses whatever is typed in, even if it has not been saved.
            String host = smtpHostField.getText();
            String port = smtpPortField.getText();
            boolean tls = smtpTLS.isSelected();
            boolean ssl = smtpSSL.isSelected();
            String username = smtpUserField.getText();
            String password = new String(smtpPasswordField.getPassword());
            String fromEmail = smtpFromEmailField.getText();
            // Authentication is turned off when the username is empty or only whitespace; for
            // example "  " trims to length 0, so auth is false, but the password text is still
            // passed along.
            boolean auth = true;
            if (username == null || username.trim().length() == 0) {
                auth = false;
            }

            try {
                // The wait dialog is hidden before either result dialog is shown, so only the
                // outcome stays on screen.
                techClient.testEmail(host, port, tls, ssl, username, password, fromEmail, emailAddy, auth);
                pleaseWaitDialog.setVisible(false);
                SHGlassOptionPane.showMessageDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_EMAIL_OK_MSG"),
                        Language.get("ADMIN_TEST_EMAIL_TITLE"),
                        ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), Language.get("CLOSE"));
            }
            catch (Throwable e) {
                // Every failure, including Errors, ends here, and the error text shown is the
                // localized prefix, ": " and the exception message.
                e.printStackTrace();
                pleaseWaitDialog.setVisible(false);
                SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_EMAIL_ERR_MSG") + ": " + e.getMessage(),
                        Language.get("ADMIN_TEST_EMAIL_TITLE"),
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
            }
        }
    }

    /**
     * Handles the test button by asking for a recipient address and then starting an
     * EmailTestThread.
     */
    class TestListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            try {
                String input = SHGlassOptionPane.showInputDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_TEST_EMAIL_MSG"),
                        Language.get("ADMIN_TEST_EMAIL_TITLE"), ImageLoader.getImageIcon("images/svg/computing/email.svg,48"), Language.get("ADMIN_EMAIL_SEND_MSG"), "");
                // Only a null result stops the test; an empty entry is not null and still starts a
                // send with an empty recipient.
                if (input != null)
                {
                    // The dialog is assigned before the thread starts so that EmailTestThread
                    // always has a non-null dialog to hide.
                    pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("PLEASE_WAIT_TITLE"), Language.get("PLEASE_WAIT_EMAILING"));
                    (new EmailTestThread(input)).start();
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                // Needed because the failure may happen before a dialog has ever been created, and
                // then the field is still null.
                if (pleaseWaitDialog != null) {
                    pleaseWaitDialog.setVisible(false);
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_NOTIFY_EMAIL_TAB");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        // Fills every control from the config; the port is written as a plain decimal string, for
        // example 587 becomes "587".
        emailBox.setSelected(config.emailSettingsEnabled);
        smtpHostField.setText(config.smtpHost);
        smtpPortField.setText(Integer.toString(config.smtpPort));
        smtpUserField.setText(config.smtpUser);
        // A missing stored password shows as an empty field; otherwise the decrypted text is
        // shown.
        smtpPasswordField.setText(config.smtpPassword == null ? "" : config.smtpPassword.getDecryptedPassword());
        smtpFromEmailField.setText(config.smtpFromEmail);
        smtpFromNameField.setText(config.smtpFromName);
        smtpSSL.setSelected(config.smtpSSL);
        smtpTLS.setSelected(config.smtpTLS);
        sendAsTechnician.setSelected(config.smtpSendAsTechnicians);
    }

    @Override
    public void saveTo(ServerConfig config) {
        // Writes every control back into the config; the password is always saved, so an empty
        // field stores an empty string.
        config.emailSettingsEnabled = emailBox.isSelected();
        config.smtpHost = smtpHostField.getText();
        try {
            // If the port text does not parse, for example when it is empty, the exception is
            // printed and config.smtpPort keeps its previous value.
            config.smtpPort = Integer.parseInt(smtpPortField.getText());
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        config.smtpUser = smtpUserField.getText();
        // The config's password object is reused when one exists and created only when it is null.
        if (config.smtpPassword == null) {
            config.smtpPassword = new LazyEncryptedPassword(new String(smtpPasswordField.getPassword()));
        } else {
            config.smtpPassword.setDecryptedPassword(new String(smtpPasswordField.getPassword()));
        }
        config.smtpFromEmail = smtpFromEmailField.getText();
        config.smtpFromName = smtpFromNameField.getText();
        config.smtpSSL = smtpSSL.isSelected();
        config.smtpTLS = smtpTLS.isSelected();
        config.smtpSendAsTechnicians = sendAsTechnician.isSelected();
    }

    @Override
    public boolean insertDefaultPadding() {
        return true;
    }

    @Override
    public void checkEnabled() {
        // Each control follows the enable checkbox, so clearing it disables every field, both
        // checkboxes and both buttons.
        smtpHostField.setEnabled(emailBox.isSelected());
        smtpPortField.setEnabled(emailBox.isSelected());
        smtpUserField.setEnabled(emailBox.isSelected());
        smtpPasswordField.setEnabled(emailBox.isSelected());
        smtpFromEmailField.setEnabled(emailBox.isSelected());
        smtpFromNameField.setEnabled(emailBox.isSelected());
        smtpSSL.setEnabled(emailBox.isSelected());
        smtpTLS.setEnabled(emailBox.isSelected());
        sendAsTechnician.setEnabled(emailBox.isSelected());
        testConnection.setEnabled(emailBox.isSelected());
        manageSSLCertificates.setEnabled(emailBox.isSelected());
    }

    @Override
    public ArrayList<JComponent> checkAndMarkValid() {
        // Returns the fields that fail their check; fields that pass get defaultTextFieldBorder
        // back, and failing fields are only added to the list and are not restyled here.
        ArrayList<JComponent> list = new ArrayList<>();

        // The list is new, so oldSize is always 0 and the later comparison only checks whether the
        // list is empty.
        int oldSize = list.size();

        if (emailBox.isSelected()) {
            // Host, port, from-email and from-name are required while email is enabled; username
            // and password are optional.
            if (smtpHostField.getText().length() == 0) {
                list.add(smtpHostField);
            } else {
                smtpHostField.setBorder(defaultTextFieldBorder);
            }

            // The empty check runs first; non-empty text must also pass isValidPortField.
            if (smtpPortField.getText().length() == 0 || !isValidPortField(smtpPortField.getText())) {
                list.add(smtpPortField);
            } else {
                smtpPortField.setBorder(defaultTextFieldBorder);
            }

            if (smtpFromEmailField.getText().length() == 0) {
                list.add(smtpFromEmailField);
            } else {
                smtpFromEmailField.setBorder(defaultTextFieldBorder);
            }

            if (smtpFromNameField.getText().length() == 0) {
                list.add(smtpFromNameField);
            } else {
                smtpFromNameField.setBorder(defaultTextFieldBorder);
            }
        } else {
           // With email disabled nothing is reported, and all six text fields get their default
           // border back, including user and password.
           smtpHostField.setBorder(defaultTextFieldBorder);
           smtpPortField.setBorder(defaultTextFieldBorder);
           smtpUserField.setBorder(defaultTextFieldBorder);
           smtpPasswordField.setBorder(defaultTextFieldBorder);
           smtpFromEmailField.setBorder(defaultTextFieldBorder);
           smtpFromNameField.setBorder(defaultTextFieldBorder);
        }

        boolean emailConfigComplete = (list.size() == oldSize);
        // The test button is enabled only when email is on and none of the required fields failed;
        // this decides the button's state whenever it runs after checkEnabled.
        testConnection.setEnabled(emailBox.isSelected() && emailConfigComplete);

        return list;
    }
}
