/*
 * Admin subsection for SMTP notification settings. It builds the form, copies values between the
 * form and ServerConfig, enables or disables the inputs from the enable checkbox, checks the
 * required fields and runs a test send. The enable checkbox, the text fields and the SSL/TLS boxes
 * are all wired to the inherited validateListener. Pressing the test button asks for a recipient
 * address, creates the wait dialog and starts EmailTestThread. That thread reads the form, calls
 * the tech client, hides the wait dialog and then shows the result. The password is stored in
 * ServerConfig as a LazyPassword and shown decrypted in the form.
 */
package com.syrorio.shelp.tech.admin.subsections.dataexport;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.ssl.SSLUploadDialog;
import com.syrorio.shelp.util.PleaseWaitDialog;
import com.syrorio.utils.gui.verifiers.DigitDocument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AdminEmail extends SubSection implements ValidationKeyListener.ValidationInterface, ActionListener {
   JCheckBox emailBox;
   JTextField smtpHostField;
   JTextField smtpPortField;
   JTextField smtpUserField;
   /**
    * Read through getPassword into a new String, both when saving and for the test send.
    */
   JPasswordField smtpPasswordField;
   JTextField smtpFromEmailField;
   JTextField smtpFromNameField;
   JCheckBox smtpSSL;
   JCheckBox smtpTLS;
   JButton testConnection;
   JButton manageSSLCertificates;
   /**
    * Created by TestListener for each test and hidden by EmailTestThread on success or failure; a
    * second test replaces the reference.
    */
   private PleaseWaitDialog pleaseWaitDialog;
   TestListener testListener;
   
   @Override
   protected void initUI() {
      initEmailPanel(rootComponent);
   }
   
   private void initEmailPanel(JPanel emailPanel) {
      testListener = new TestListener();
      emailPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
      emailBox = new JCheckBox(Language.get("ADMIN_EMAIL_ENABLE"));
      JWrapLabel desc = new JWrapLabel("<html>" + Language.get("ADMIN_EMAIL_DESC") + "</html>");
      
      JLabel smtpHostLabel = new JLabel(Language.get("ADMIN_EMAIL_HOSTNAME"));
      smtpHostField = new JTextField();
      
      JLabel smtpPortLabel = new JLabel(Language.get("ADMIN_EMAIL_PORT"));
      smtpPortField = new JTextField();
      // saveTo and checkAndMarkValid still check this text themselves, so the port is checked even
      // with this document set.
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
      testConnection = new JButton(Language.get("ADMIN_EMAIL_TEST_CONNECTION"));
      
      JPanel paddy = new JPanel();
      
      manageSSLCertificates = new JButton(Language.get("MANAGE_SSL"));
      
      utils.swing.SwingUtil.setWidth(smtpHostField, 300);
      utils.swing.SwingUtil.setWidth(smtpPortField, 60);
      utils.swing.SwingUtil.setWidth(smtpUserField, 200);
      // The password field takes its height from the port field's preferred height so it lines up
      // with the plain text fields.
      utils.swing.SwingUtil.setSize(smtpPasswordField, 200, smtpPortField.getPreferredSize().height);
      utils.swing.SwingUtil.setWidth(smtpFromEmailField, 300);
      utils.swing.SwingUtil.setWidth(smtpFromNameField, 300);
      
      JPanel p = new RoundBorderPanel(Language.get("ADMIN_EMAIL_TITLE"));
      GridBagLayout gbl = new GridBagLayout();
      p.setLayout(gbl);
      
      // Row counter for the inner grid: each label uses the current row and its field uses Y++, so
      // each pair shares a row; the six pairs fill rows 0 to 5, the SSL panel row 6 and the test
      // button row 7.
      int Y = 0;
      
      GbPanel sslPanel = new GbPanel();
      
      // SSL box and certificate button share row 0 of the small grid and TLS sits below; the box
      // has horizontal weight 1 and the button 0, so extra width goes to the box and the button
      // stays at the east edge.
      sslPanel.add(smtpSSL, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 3, 0));
      sslPanel.add(manageSSLCertificates, 1, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 3, 0));
      sslPanel.add(smtpTLS, 0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 10, 0));
      smtpSSL.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
      smtpTLS.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
      
      gbl.setConstraints(smtpHostLabel, new GridBagConstraints(0, Y, 1, 1, 1.0, 1.0,
                                                               GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                               new Insets(0, 0, 3, 5), 0, 0));
      
      gbl.setConstraints(smtpHostField, new GridBagConstraints(1, Y++, 1, 1, 1.0, 1.0,
                                                               GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                               new Insets(0, 0, 3, 0), 0, 0));
      
      gbl.setConstraints(smtpPortLabel, new GridBagConstraints(0, Y, 1, 1, 1.0, 1.0,
                                                               GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                               new Insets(0, 0, 3, 5), 0, 0));
      
      gbl.setConstraints(smtpPortField, new GridBagConstraints(1, Y++, 1, 1, 1.0, 1.0,
                                                               GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                               new Insets(0, 0, 3, 0), 0, 0));
      
      gbl.setConstraints(smtpUserLabel, new GridBagConstraints(0, Y, 1, 1, 1.0, 1.0,
                                                               GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                               new Insets(0, 0, 3, 5), 0, 0));
      
      gbl.setConstraints(smtpUserField, new GridBagConstraints(1, Y++, 1, 1, 1.0, 1.0,
                                                               GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                               new Insets(0, 0, 3, 0), 0, 0));
      
      gbl.setConstraints(smtpPasswordLabel, new GridBagConstraints(0, Y, 1, 1, 1.0, 1.0,
                                                                   GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                                   new Insets(0, 0, 3, 5), 0, 0));
      
      gbl.setConstraints(smtpPasswordField, new GridBagConstraints(1, Y++, 1, 1, 1.0, 1.0,
                                                                   GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                   new Insets(0, 0, 3, 0), 0, 0));
      
      gbl.setConstraints(smtpFromEmailLabel, new GridBagConstraints(0, Y, 1, 1, 1.0, 1.0,
                                                                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                                    new Insets(0, 0, 3, 5), 0, 0));
      
      gbl.setConstraints(smtpFromEmailField, new GridBagConstraints(1, Y++, 1, 1, 1.0, 1.0,
                                                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                    new Insets(0, 0, 3, 0), 0, 0));
      
      gbl.setConstraints(smtpFromNameLabel, new GridBagConstraints(0, Y, 1, 1, 1.0, 1.0,
                                                                   GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                                   new Insets(0, 0, 3, 5), 0, 0));
      
      gbl.setConstraints(smtpFromNameField, new GridBagConstraints(1, Y++, 1, 1, 1.0, 1.0,
                                                                   GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                   new Insets(0, 0, 3, 0), 0, 0));
      
      // The SSL panel and the test button have no label, so they go straight into column 1 under
      // the fields; ipadx 20 adds 20 pixels to the SSL panel's minimum width.
      gbl.setConstraints(sslPanel, new GridBagConstraints(1, Y++, 1, 1, 1.0, 1.0,
                                                          GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                          new Insets(0, 0, 3, 0), 20, 0));
      
      gbl.setConstraints(testConnection, new GridBagConstraints(1, Y++, 1, 1, 1.0, 1.0,
                                                                GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                new Insets(10, 0, 10, 50), 0, 0));
      
      // Constraints were already registered on the layout, so a plain add is enough and the order
      // of adds does not change placement.
      p.add(smtpHostLabel);
      p.add(smtpHostField);
      p.add(smtpPortLabel);
      p.add(smtpPortField);
      p.add(smtpUserLabel);
      p.add(smtpUserField);
      p.add(smtpPasswordLabel);
      p.add(smtpPasswordField);
      p.add(smtpFromEmailLabel);
      p.add(smtpFromEmailField);
      p.add(smtpFromNameLabel);
      p.add(smtpFromNameField);
      p.add(sslPanel);
      p.add(testConnection);
      
      GridBagLayout gbl1 = new GridBagLayout();
      
      emailPanel.setLayout(gbl1);
      int Y1 = 0;
      
      // Outer grid: the description spans two columns, then come the enable box, the bordered form
      // and a filler.
      gbl1.setConstraints(desc, new GridBagConstraints(0, Y1++, 2, 1, 1.0, 1.0,
                                                       GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                                                       new Insets(0, 0, 10, 0), 0, 0));
      
      gbl1.setConstraints(emailBox, new GridBagConstraints(0, Y1++, 1, 1, 1.0, 1.0,
                                                           GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                           new Insets(0, 0, 10, 5), 0, 0));
      
      gbl1.setConstraints(p, new GridBagConstraints(0, Y1++, 1, 1, 1.0, 1.0,
                                                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                    new Insets(0, 0, 10, 0), 0, 0));
      
      // The filler's vertical weight of 1000 against 1.0 for each of the three rows above gives it
      // 1000/1003 of any spare height, which keeps the content packed at the top.
      gbl1.setConstraints(paddy, new GridBagConstraints(0, Y1++, 1, 1, 1.0, 1000.0,
                                                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                        new Insets(0, 0, 0, 0), 0, 0));
      
      emailPanel.add(desc);
      emailPanel.add(emailBox);
      emailPanel.add(p);
      emailPanel.add(paddy);
      
      // Checkboxes report action events and text fields key events to the same listener; the two
      // buttons are wired separately below.
      emailBox.addActionListener(validateListener);
      smtpHostField.addKeyListener(validateListener);
      smtpPortField.addKeyListener(validateListener);
      smtpUserField.addKeyListener(validateListener);
      smtpPasswordField.addKeyListener(validateListener);
      smtpFromEmailField.addKeyListener(validateListener);
      smtpFromNameField.addKeyListener(validateListener);
      smtpSSL.addActionListener(validateListener);
      smtpTLS.addActionListener(validateListener);
      
      // The certificate button is handled by this class's own actionPerformed, and the test button
      // by TestListener.
      manageSSLCertificates.addActionListener(this);
      testConnection.addActionListener(testListener);
   }
   
   /**
    * Only the certificate button is routed here; an exception from the dialog is printed and the
    * form is left unchanged.
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == manageSSLCertificates) {
         try {
            SSLUploadDialog.showDialog(SwingUtil.getRootPaneContainer(manageSSLCertificates), techClient);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         
      }
   }
   
   //Sends a test e-mail to the given address using the settings currently in the form.
   class EmailTestThread extends Thread {
      private String emailAddy;
      
      public EmailTestThread(String emailAddy) {
         super("EmailTestThread");
         this.emailAddy = emailAddy;
      }
      
      @Override
      public void run() {
         // Form values are read when the thread runs, not when the button was pressed.
         String host = smtpHostField.getText();
         String port = smtpPortField.getText();
         boolean tls = smtpTLS.isSelected();
         boolean ssl = smtpSSL.isSelected();
         String username = smtpUserField.getText();
         String password = new String(smtpPasswordField.getPassword());
         String fromEmail = smtpFromEmailField.getText();
         // Authentication is requested only for a non-blank user name (a name of only spaces
         // counts as blank); the password is passed either way.
         boolean auth = true;
         if (username == null || username.trim().length() == 0) {
            auth = false;
         }
         
         try {
            techClient.testEmail(host, port, tls, ssl, username, password, fromEmail, emailAddy, auth);
            
            // The wait dialog is hidden before the result dialog opens, both here and in the catch
            // below.
            pleaseWaitDialog.setVisible(false);
            SHGlassOptionPane.showMessageDialog(SwingUtil.getRootPaneContainer(rootComponent),
                                                Language.get("ADMIN_EMAIL_OK_MSG"),
                                                Language.get("ADMIN_TEST_EMAIL_TITLE"),
                                                ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), Language.get("CLOSE"));
         } catch (Throwable e) {
            // Any Throwable from the send ends up here, and its message is appended to the error
            // text after a colon.
            e.printStackTrace();
            pleaseWaitDialog.setVisible(false);
            SHGlassOptionPane.showErrorDialog(
                  SwingUtil.getRootPaneContainer(rootComponent),
                    Language.get("ADMIN_EMAIL_ERR_MSG") + ": " + e.getMessage(),
                  Language.get("ADMIN_TEST_EMAIL_TITLE"),
                  ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
         }
         
      }
   }
   
   class TestListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         try {
            System.out.println("HERE");
            // A null result skips the test; an empty string is not null, so it still starts one.
            String input = SHGlassOptionPane.showInputDialog(SwingUtil.getRootPaneContainer(rootComponent),
                                                             Language.get("ADMIN_TEST_EMAIL_MSG"),
                                                             Language.get("ADMIN_TEST_EMAIL_TITLE"),
                                                             ImageLoader.getImageIcon("images/svg/computing/email.svg,48"),
                                                             Language.get("ADMIN_EMAIL_SEND_MSG"),
                                                             "");
            if (input != null) {
               pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent),
                                                       Language.get("PLEASE_WAIT_TITLE"),
                                                       Language.get("PLEASE_WAIT_EMAILING"));
               
               // The send runs on its own named thread so the click handler returns at once; from
               // here on the thread is responsible for hiding the wait dialog.
               new EmailTestThread(input).start();
            }
         } catch (Throwable t) {
            t.printStackTrace();
            // The null check covers a failure before any wait dialog existed; on later tests the
            // field may still hold the dialog from an earlier run.
            if (pleaseWaitDialog != null) {
               pleaseWaitDialog.setVisible(false);
            }
         }
         
      }
   }
   
   public String getTitle() {
      return Language.get("ADMIN_" + "NOTIFY" + "_EMAIL_TAB");
   }
   
   /**
    * Copies config into the form: a null LazyPassword shows as an empty password, and the int port
    * becomes text, e.g. 25 becomes "25".
    */
   public void loadFrom(ServerConfig c) {
      emailBox.setSelected(c.emailSettingsEnabled);
      smtpHostField.setText(c.smtpHost);
      smtpPortField.setText(Integer.toString(c.smtpPort));
      smtpUserField.setText(c.smtpUser);
      smtpPasswordField.setText(c.smtpPassword == null ? "" : c.smtpPassword.getDecryptedPassword());
      smtpFromEmailField.setText(c.smtpFromEmail);
      smtpFromNameField.setText(c.smtpFromName);
      smtpSSL.setSelected(c.smtpSSL);
      smtpTLS.setSelected(c.smtpTLS);
   }
   
   public void saveTo(ServerConfig c) {
      c.emailSettingsEnabled = emailBox.isSelected();
      c.smtpHost = smtpHostField.getText();
      
      try {
         // If the text is not a number, e.g. empty or too large for an int, the exception is
         // printed, c.smtpPort keeps its earlier value, and the remaining fields are still saved.
         c.smtpPort = Integer.parseInt(smtpPortField.getText());
      } catch (NumberFormatException ex) {
         ex.printStackTrace(); //swallow
      }
      
      c.smtpUser = smtpUserField.getText();
      // A new LazyPassword is created only when the config has none; otherwise the existing object
      // is updated in place.
      if (c.smtpPassword == null) {
         c.smtpPassword = new LazyPassword(new String(smtpPasswordField.getPassword()));
      } else {
         c.smtpPassword.setDecryptedPassword(new String(smtpPasswordField.getPassword()));
      }
      
      c.smtpFromEmail = smtpFromEmailField.getText();
      c.smtpFromName = smtpFromNameField.getText();
      c.smtpSSL = smtpSSL.isSelected();
      c.smtpTLS = smtpTLS.isSelected();
   }
   
   @Override
   public boolean insertDefaultPadding() {
      return true;
   }
   
   /**
    * Every input and both buttons follow the enable box; checkAndMarkValid also sets the test
    * button, so whichever of the two runs last decides its state.
    */
   public void checkEnabled() {
      smtpHostField.setEnabled(emailBox.isSelected());
      smtpPortField.setEnabled(emailBox.isSelected());
      smtpUserField.setEnabled(emailBox.isSelected());
      smtpPasswordField.setEnabled(emailBox.isSelected());
      smtpFromEmailField.setEnabled(emailBox.isSelected());
      smtpFromNameField.setEnabled(emailBox.isSelected());
      smtpSSL.setEnabled(emailBox.isSelected());
      smtpTLS.setEnabled(emailBox.isSelected());
      testConnection.setEnabled(emailBox.isSelected());
      manageSSLCertificates.setEnabled(emailBox.isSelected());
   }
   
   public ArrayList<JComponent> checkAndMarkValid() {
      //Disables the TEST CONNECTION button unless all required fields are
      //filled in, and returns the fields that are missing or invalid.
      ArrayList<JComponent> list = new ArrayList<JComponent>();
      // The list was just created, so oldSize is 0 and emailConfigComplete is true exactly when no
      // field was added below.
      int oldSize = list.size();
      
      //Email notification section
      if (emailBox.isSelected()) {
         // A field that passes gets the default border back; a failing field is only added to the
         // returned list, and its border is not changed here.
         if (smtpHostField.getText().length() == 0) {
            list.add(smtpHostField);
         } else {
            smtpHostField.setBorder(defaultTextFieldBorder);
         }
         
         // Empty text is rejected before the inherited isValidPortField is called.
         if (smtpPortField.getText().length() == 0 || !isValidPortField(smtpPortField.getText())) {
            list.add(smtpPortField);
         } else {
            smtpPortField.setBorder(defaultTextFieldBorder);
         }
         
         //user and password can both be empty. password not required.
         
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
         // With notifications off nothing is required, so all six text fields get the default
         // border back and the list stays empty.
         smtpHostField.setBorder(defaultTextFieldBorder);
         smtpPortField.setBorder(defaultTextFieldBorder);
         smtpUserField.setBorder(defaultTextFieldBorder);
         smtpPasswordField.setBorder(defaultTextFieldBorder);
         smtpFromEmailField.setBorder(defaultTextFieldBorder);
         smtpFromNameField.setBorder(defaultTextFieldBorder);
      }
      
      boolean emailConfigComplete = list.size() == oldSize;
      // E.g. box ticked but the from-name empty: the list has one entry, so the button is disabled
      // and the caller gets that field back.
      testConnection.setEnabled(emailBox.isSelected() && emailConfigComplete);
      return list;
   }
}
