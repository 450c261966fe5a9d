/*
 * Builds a Swing settings panel for two second-factor sign-in methods: an emailed one-time code
 * and an authenticator app. Check boxes and buttons in the outer class call the abstract
 * saveSettings, switchToEmailServerConfig and launchAppBasedConfiguration hooks that a subclass
 * supplies, while updateVisible keeps button states in step with the selections and the
 * email-server flag. The nested EmailDialogPanel holds the code length, subject, body and admin
 * address fields and is shown inside a glass dialog on demand. It reports each edit back through a
 * listener that calls saveSettings. Key management fetches keys on a separate thread and
 * re-enables its button on the event thread afterwards.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TwoTierKey;
import com.syrorio.shelp.util.security.SecurityUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Method;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapCheckBox;
import utils.swing.components.SHComboBox;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.layout.GbPanel;

/**
 * Panel that can be used to configure a two-tier (for which a one-time password is sent via email)
 * and App authentication (Authenticator)
 */
public abstract class MultiTierConfigPanel  implements ActionListener {
  /**
   * Names offered in the substitution combo box; the insert action wraps the chosen one as
   * ${name}, so "code" becomes ${code} in the subject or body.
   */
  private static final String[] EMAIL_VARIABLES = new String[] {"code", "technician", "email", "username"};

  /**
   * Root container returned by getRootComponent; the outer setBackground delegates here so one
   * call recolours the whole panel.
   */
  private GbPanel rootComponent = new GbPanel() {
    /**
     * Propagate the background color to the check boxes and the email warning panel
     */
    @Override
    public void setBackground(Color c) {
      super.setBackground(c);

      // The check box fields are initialized after this field and emailWarning stays null until
      // initUI runs, so each target is null-checked before it is recoloured.
      if (MultiTierConfigPanel.this.appCheckBox != null) {
        MultiTierConfigPanel.this.appCheckBox.setBackground(c);
      }

      if (MultiTierConfigPanel.this.emailCheckBox != null) {
        MultiTierConfigPanel.this.emailCheckBox.setBackground(c);
      }

      if (MultiTierConfigPanel.this.rememberBox != null) {
        MultiTierConfigPanel.this.rememberBox.setBackground(c);
      }

      if (MultiTierConfigPanel.this.emailWarning != null) {
        MultiTierConfigPanel.this.emailWarning.setBackground(c);
      }
    }
  };

  private JWrapCheckBox emailCheckBox = new JWrapCheckBox("<html>" + Language.get("TWO_TIER_DESCRIPTION") + "</html>");
  private GbPanel emailWarning;
  private JButton configureEmailServerButton;
  private JButton configureEmailButton;
  /**
   * Set only through setEmailServerConfigured; it decides whether the configure-email button or
   * the server warning is visible.
   */
  private boolean emailServerConfigured;
  private EmailDialogPanel emailConfigPanel;

  private JWrapCheckBox appCheckBox = new JWrapCheckBox("<html>" + Language.get("APP_AUTHENTICATION_DESC") + "</html>");
  private JButton configureAppNow = new JButton(Language.get("CONFIGURE_APP"));

  public JCheckBox rememberBox;
  /**
   * Remembered value that the three-argument setTwoTierSettings writes back into rememberBox.
   */
  private boolean twoTierRememberMachine;

  private JButton manageKeysButton;

  public abstract void saveSettings();

  /**
   * Shared by rememberBox and manageKeysButton only; the app and email check boxes use the outer
   * actionPerformed instead.
   */
  private ActionListener twoTierActionListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == rememberBox) {
        // A user click on the remember box is saved at once; setSelected calls elsewhere fire no
        // action event, so they do not reach this save.
        saveSettings();
      }
      else if (e.getSource() == manageKeysButton) {
        // Disabling before the thread starts stops a second fetch while one is running;
        // FetchKeysThread re-enables the button when it ends.
        manageKeysButton.setEnabled(false);
        manageKeysButton.repaint();

        new FetchKeysThread().start();
      }
    }
  };

  public void setRememberMachine(boolean rememberMachine) {
    twoTierRememberMachine = rememberMachine;
    // setSelected on a JCheckBox fires no ActionEvent, so this restores the box without triggering
    // saveSettings.
    rememberBox.setSelected(twoTierRememberMachine);
  }

  public boolean getUseAppAuthentication() {
    return appCheckBox.isSelected();
  }

  public void setUseAppAuthentication(boolean use) {
    appCheckBox.setSelected(use);
    // Each setter that changes a selection or the server flag calls updateVisible so dependent
    // buttons follow the new state.
    updateVisible();
  }

  public boolean getUseEmailAuthentication() {
    return this.emailCheckBox.isSelected();
  }
  public void setUseEmailAuthentication(boolean use) {
    this.emailCheckBox.setSelected(use);
    updateVisible();
  }

  public void setEmailServerConfigured(boolean emailServerConfigured) {
    this.emailServerConfigured = emailServerConfigured;
    updateVisible();
  }

  public int getEmailCodeLength() {
    // Reads the slider directly, so the value is the one currently shown, within the slider's 6 to
    // 20 range.
    return emailConfigPanel.getCodeLength();
  }

  /**
   * Runs the key lookup through the TechClient off the event thread; setTechClient must have been
   * called first or the lookup throws.
   */
  class FetchKeysThread extends Thread {
    public void run() {
      try {
        TwoTierKey[] keys = client.getTwoTierKeys();

        // An empty key array shows an information message instead of the key management dialog.
        if (keys.length == 0) {
          SHGlassOptionPane.showMessageDialog(
                  SwingUtil.getRootPaneContainer(rootComponent),
                  Language.get("MANAGE_KEYS_DESC") + "<BR><BR>" + Language.get("NO_KEYS_EXIST"), Language.get("TWO_TIER_AUTHENTICATION_KEYS"),
                  null,
                  Language.get("CLOSE")
          );
        } else {
          TwoTierKeysDialog.showDialog(
                  SwingUtil.getRootPaneContainer(rootComponent),
                  keys,
                  client
          );
        }
      } catch (Throwable t) {
        // Any Throwable, including a failed client call, is printed and the finally block still
        // restores the button.
        t.printStackTrace();
      } finally {
        // The button is touched from this worker thread only through invokeLater, which hands the
        // change to the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            manageKeysButton.setEnabled(true);
            manageKeysButton.repaint();
          }
        });
      }
    }
  }

  public String getEmailSubject() {
    // The three getters read the nested panel's fields directly, giving the text as currently
    // typed, not the last saved value.
    return emailConfigPanel.subjectField.getText();
  }

  public String getEmailBody() {
    return emailConfigPanel.bodyArea.getText();
  }

  public String getEmailAddress() {
    return emailConfigPanel.emailField.getText();
  }

  /**
   *
   * @param defaultSubject is used if someone clears the subject entirely
   * @param defaultContent is used if someone clears the body entirely
   */
  public MultiTierConfigPanel(String defaultSubject, String defaultContent, boolean collectEmailAddress) {
    // initUI calls the abstract isAdmin while the superclass constructor runs, before subclass
    // field initializers, so an override must not rely on subclass instance fields.
    initUI();
    // Stores the defaults that setTwoTierSettings later falls back to for an empty subject or
    // body.
    emailConfigPanel.setDefaultEmailSettings(defaultSubject, defaultContent, collectEmailAddress);
  }

  public void actionPerformed(ActionEvent e) {
    // Listeners are attached to the inner check box of each JWrapCheckBox, so the source is
    // compared with getCheckBoxComponent, not the wrapper.
    if (e.getSource() == appCheckBox.getCheckBoxComponent() || e.getSource() == emailCheckBox.getCheckBoxComponent()) {
      updateVisible();
      // updateVisible runs before saveSettings so the enabled states already match the new
      // selection when settings are saved.
      saveSettings();
    }
    else if (e.getSource() == configureAppNow) {
      launchAppBasedConfiguration();
    }

    else if (e.getSource() == configureEmailButton) {
      PanelGlassDialog dialog = new PanelGlassDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("CONFIGURE_EMAIL"),
              600,Language.get("CLOSE"),null);
      // The nested panel's root is reused as dialog content each time, so fields keep their text
      // between openings.
      dialog.setContentPanel(emailConfigPanel.rootComponent);
      dialog.showDialog();
      // Saves once showDialog returns, in addition to the saves triggered by each keystroke inside
      // the panel.
      saveSettings();
    }


    else if (e.getSource() == configureEmailServerButton) {
      switchToEmailServerConfig();
    }

  }

  public abstract void switchToEmailServerConfig();

  public abstract boolean isAdmin();
  public abstract void launchAppBasedConfiguration();

  private void initUI() {
    // Y is the next free grid row; each row's last add uses Y++ to move on.
    int Y = 0;
    int width = 3;
    // Admin layout uses columns 0 and 1 for the app check box and column 2 for configureAppNow;
    // others let the check box span all three columns.
    if (isAdmin()) {
      width = 2;
    }

    //----------------------------
    rootComponent.add(appCheckBox.getRootComponent(), 0, Y, width, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));
    if (isAdmin()) {
      rootComponent.add(configureAppNow, width, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,0));
      configureAppNow.addActionListener(this);
      configureAppNow.setEnabled(false);
    }
    else {
      // Without the button row's Y++, the row counter must be advanced here so the email row does
      // not overlap the app row.
      Y++;
    }

    appCheckBox.addActionListener(this);

    //---------------------------------------------------------------------------------------------------------------------------------
    // Email
    //---------------------------------------------------------------------------------------------------------------------------------
    this.configureEmailServerButton = new JButton(Language.get("CONFIGURE_EMAIL_SERVER"));
    this.configureEmailServerButton.addActionListener(this);


    this.configureEmailButton = new JButton(Language.get("CONFIGURE_EMAIL"));
    this.configureEmailButton.addActionListener(this);

    // Warning that the email server is not configured
    emailWarning = new GbPanel();
    // The label takes all horizontal weight and the server button none, so the label stretches and
    // the button keeps its size.
    emailWarning.add(((new JLabel(Language.get("EMAIL_WARNING")))), 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5));
    emailWarning.add(configureEmailServerButton, 1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,0));

    this.emailCheckBox.addActionListener(this);
    // Email check box spans columns 0 and 1, leaving column 2 for the configure-email button on
    // the same row.
    rootComponent.add(emailCheckBox.getRootComponent(), 0, Y, 2, 1,
            1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0));

    rootComponent.add(configureEmailButton, 2, Y++, 1, 1,
            0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,0,0,0));

    // The warning spans all three columns on its own row; updateVisible shows it only while no
    // email server is configured.
    rootComponent.add(emailWarning, 0, Y++, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0));

    // Every edit in the nested panel, keystroke or slider move, reaches saveSettings through this
    // listener.
    emailConfigPanel = new EmailDialogPanel(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveSettings();
      }
    }, EMAIL_VARIABLES, isAdmin());


    // Manage and remember keys
    manageKeysButton = new JButton(Language.get("MANAGE_KEY"));
    manageKeysButton.addActionListener(twoTierActionListener);

    rememberBox = new JCheckBox(Language.get("ADMIN_TWO_TIER_REMEMBER_MACHINE"));
    rememberBox.addActionListener(twoTierActionListener);


    {

      {
        // Remember box and manage-keys button share one row, laid out like the email row above.
        rootComponent.add(rememberBox, 0, Y, 2, 1,
                1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0));
        rootComponent.add(manageKeysButton, 2, Y++, 1, 1,
                0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0));
      }

    }

    // configureAppNow is sized with the others even when it was never added to the layout for
    // non-admins.
    SwingUtil.setSizesToWidest(new JComponent[]{manageKeysButton, configureEmailButton, configureEmailServerButton,  configureAppNow} );

    // Applies the initial enabled and visible states before the panel is shown.
    updateVisible();
  }

  private void updateVisible() {
    // Remembering the machine and managing keys only make sense while at least one method is
    // selected, so both follow the OR of the two boxes.
    this.rememberBox.setEnabled(this.emailCheckBox.isSelected() || this.appCheckBox.isSelected());
    this.manageKeysButton.setEnabled(this.emailCheckBox.isSelected() || this.appCheckBox.isSelected());
    this.configureAppNow.setEnabled(this.appCheckBox.isSelected());

    // Show the email configuration button only once the email server is configured, otherwise the warning
    this.configureEmailButton.setVisible(emailServerConfigured);

    // Exactly one of the configure-email button and the warning is visible at a time.
    this.emailWarning.setVisible(!emailServerConfigured);

    // Email buttons are only usable while email authentication is selected
    this.configureEmailButton.setEnabled(this.emailCheckBox.isSelected());
    this.configureEmailServerButton.setEnabled(this.emailCheckBox.isSelected());
  }


  public JComponent getRootComponent() {
    return rootComponent;
  }




  public void setTwoTierSettings(int codeLength, String subject, String body) {
    setTwoTierSettings(codeLength, subject, body, null);
    // The four-argument overload with a null address leaves the email field untouched, then the
    // stored remember flag is reapplied.
    rememberBox.setSelected(twoTierRememberMachine);
    rememberBox.repaint();
  }

  public void setTwoTierSettings(int codeLength, String subject, String body, String adminEmail) {
    emailConfigPanel.setTwoTierSettings(codeLength, subject, body, adminEmail);
  }



  /**
   * Passes the flag to the nested fields and the remember box; the outer check boxes and buttons
   * are not changed here.
   */
  public void setEnabled(boolean selected) {
    emailConfigPanel.setEnabled(selected);
    rootComponent.setEnabled(selected);
    rememberBox.setEnabled(selected);
    rootComponent.repaint();
  }

  /**
   * Sets the background color of the panel.
   */
  public void setBackground(Color c) {
    rootComponent.setBackground(c);
  }


  public void setEmailAuthenticationEmailDefaults(String twoTierSubject, String twoTierBody) {
    // Also clears the remember box without firing an action event, so nothing is saved by this
    // call.
    emailConfigPanel.setEmailAuthenticationEmailDefaults(twoTierSubject, twoTierBody);
    rememberBox.setSelected(false);
  }

  public void setTechClient(TechClient techClient) {
    this.client = techClient;
  }

  private TechClient client;



  /**
   * Holds the email code settings; it writes the shown values into its Swing fields and keeps
   * copies in its own fields for asynchronous updates.
   */
  private static class EmailDialogPanel implements ChangeListener, ActionListener, FocusListener {
    private final ActionListener changeListener;
    public GbPanel rootComponent = new GbPanel();
    private String exampleCode;
    private JLabel exampleLabel;
    public JTextField subjectField;
    public JTextArea bodyArea;
    private JSlider codeLengthSlider;

    /**
     * Starts at 6 so the first example shows 6 characters, although the slider itself starts at 8
     * until settings are applied.
     */
    public int twoTierCodeLength = 6;
    private String twoTierSubject;
    private String twoTierBody;

    private String defaultContent;
    private String defaultSubject;


    private JComboBox variablesBox = new SHComboBox();
    private JButton insertButton = new JButton();
    private JLabel emailLabel;
    public JTextField emailField;
    /**
     * Address passed to the last setTwoTierSettings call; null there leaves the field's current
     * text in place.
     */
    private String twoTierEmail;

    public EmailDialogPanel(ActionListener changeListener, String[] variables, boolean isAdmin) {
      this.changeListener = changeListener;

      initUI(variables, isAdmin);
    }


    public void initUI(String[] variables, boolean isAdmin) {
      rootComponent.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));

      // Random code used to show an example of the generated code
      this.exampleCode = SecurityUtil.generateNonAmbiguousCode(20);

      JLabel codeLengthLabel = new JLabel(Language.get("TWO_TIER_CODE_LENGTH"));

      JLabel subjectLabel = new JLabel(Language.get("EMAIL_SUBJECT"));
      subjectField = new JTextField();
      SwingUtil.setWidth(subjectField, 300);

      emailLabel = new JLabel(Language.get("ADMIN_EMAIL"));
      emailField = new JTextField();
      SwingUtil.setWidth(emailField, 300);

      JLabel bodyLabel = new JLabel(Language.get("EMAIL_BODY"));
      bodyArea = new JTextArea();
      // Giving the text area the text field's colours and font makes the body match the subject
      // visually.
      bodyArea.setBackground(subjectField.getBackground());
      bodyArea.setFont(subjectField.getFont());
      JScrollPane pane = new JScrollPane(bodyArea);
      SwingUtil.setHeight(pane, QuaneVikLookAndFeel.scale(150));

      KeyListener saveKeyListener = new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
          // Null is passed as the event; the outer listener only calls saveSettings and does not
          // inspect it.
          changeListener.actionPerformed(null);
        }
      };

      subjectField.addKeyListener(saveKeyListener);
      bodyArea.addKeyListener(saveKeyListener);
      emailField.addKeyListener(saveKeyListener);


      // With twoTierCodeLength at 6, the label shows the first six characters of exampleCode.
      this.exampleLabel = new JLabel(Language.get("EXAMPLE") + ": " + exampleCode.substring(0, twoTierCodeLength));
      exampleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
      exampleLabel.setFont(SHStyle.smallerFont);

      // Range 6 to 20 bounds the code length a user can choose; setValue clamps out-of-range
      // values to these limits.
      codeLengthSlider = new JSlider(JSlider.HORIZONTAL, 6, 20, 8);
      codeLengthSlider.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
      Font currentFont = codeLengthSlider.getFont();
      if (currentFont != null) {
        // Use a slightly smaller font for the slider labels
        try {
          // Calls setFont through reflection with a font two points smaller; any failure is
          // printed and the slider keeps its current font.
          Method m = JSlider.class.getMethod("setFont", new Class[]{Font.class});
          m.invoke(codeLengthSlider, new Object[] {currentFont.deriveFont(currentFont.getSize2D()-2)});
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      codeLengthSlider.addChangeListener(this);
      // Labels at every second value give 6, 8 and so on up to 20 under the slider.
      codeLengthSlider.setMajorTickSpacing(2);
      codeLengthSlider.setPaintTicks(false);
      codeLengthSlider.setPaintLabels(true);
      SwingUtil.setWidth(codeLengthSlider, 150);

      // Support for variables
      { // What variables do we support?
        JLabel variablesLabel = new JLabel(Language.get("SUBSTITUTIONS"));
        insertButton = new JButton(Language.get("TARGET_UI_EMAIL_INSERT"));
        insertButton.addActionListener(this);

        // The combo box lists the variable names without the ${} wrapper, which is added on
        // insert.
        this.variablesBox.setModel(new DefaultComboBoxModel<String>(variables));


        // Only enable on focus
        insertButton.setEnabled(false);
        variablesBox.setEnabled(false);

        ColorPropagatingGBPanel variablesPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
        variablesPanel.add(variablesLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        variablesPanel.add(variablesBox, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        variablesPanel.add(insertButton, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);

      {
        // YY is this panel's own row counter, separate from the outer Y.
        int YY = 0;

        rootComponent.add(codeLengthLabel, 0, YY, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(10, 0, 0, 0));
        rootComponent.add(codeLengthSlider, 1, YY, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 10, 0, 0));
        rootComponent.add(exampleLabel, 2, YY++, 1, 1, 1000, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 15, 0, 0));

        // The admin address row is added only for admins; emailField still exists and is updated
        // for others but not shown.
        if (isAdmin) {
          rootComponent.add(emailLabel, 0, YY, 1, 1, 0, 0, GridBagConstraints.EAST,
                  GridBagConstraints.NONE, new Insets(5, 0, 0, 0));
          rootComponent.add(emailField, 1, YY++, 2, 1, 1000, 0, GridBagConstraints.WEST,
                  GridBagConstraints.NONE, new Insets(5, 10, 0, 0));
        }

        rootComponent.add(subjectLabel, 0, YY, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 0));
        rootComponent.add(subjectField, 1, YY++, 2, 1, 1000, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 10, 0, 0));
        rootComponent.add(bodyLabel, 0, YY++, 3, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(15, 0, 0, 0));
        // The much larger vertical weight makes the body scroll pane take almost all extra height
        // when the dialog grows.
        rootComponent.add(pane, 0, YY++, 3, 1, 1000, 10000, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(10, 0, 0, 0));
        rootComponent.add(variablesPanel, 0, YY++, 3, 1, 100, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);


        // Only these two fields track focus, so contentWasLastFocused always refers to the subject
        // or the body.
        subjectField.addFocusListener(this);
        bodyArea.addFocusListener(this);


      }
      }

    }


    public int getCodeLength() {
      return codeLengthSlider.getValue();
    }

    /**
     * Creates a fresh example string and stores the fallback texts; collectEmailAddress is not
     * read here.
     */
    public void setDefaultEmailSettings(String defaultSubject, String defaultContent, boolean collectEmailAddress) {
      // Random code used to show an example of the generated code
      this.exampleCode = SecurityUtil.generateNonAmbiguousCode(20);
      this.defaultSubject = defaultSubject;
      this.defaultContent = defaultContent;

    }


    /**
     * Deferred to the event thread because callers such as setTwoTierSettings may run elsewhere;
     * the label reads twoTierCodeLength when the task runs.
     */
    private void updateTwoTierExample() {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          exampleLabel.setText(Language.get("EXAMPLE") + ": " + exampleCode.substring(0, twoTierCodeLength));
          exampleLabel.repaint();
        }
      });
    }

    public void stateChanged(ChangeEvent e) {
      // Copies the slider value into the field first, because updateTwoTierExample reads the
      // field, not the slider.
      this.twoTierCodeLength = getCodeLength();
      updateTwoTierExample();

      // Any slider move, including dragging through intermediate values, triggers a save.
      changeListener.actionPerformed(null);
    }










    public void setEmailAuthenticationEmailDefaults(String twoTierSubject, String twoTierBody) {
      this.twoTierSubject = twoTierSubject;
      this.twoTierBody = twoTierBody;
      
      // Null checks allow this to run before initUI creates the fields.
      if (subjectField != null) {
        subjectField.setText(twoTierSubject);
        subjectField.repaint();
      }
      if (bodyArea != null) {
        bodyArea.setText(twoTierBody);
        bodyArea.repaint();
      }
    }

    /**
     * Applies the two-tier settings, falling back to the defaults for an empty subject or body.
     */
    public void setTwoTierSettings(int codeLength, String subject, String body, String adminEmail) {
      // Field values are set on the calling thread and applied to the widgets later on the event
      // thread.
      this.twoTierCodeLength = codeLength;
      // A length of 4 becomes 6, and 6 stays 6; larger values pass through unchanged.
      if (twoTierCodeLength <= 6) { // Enforce a minimum code length
        twoTierCodeLength = 6;
      }

      this.twoTierSubject = subject;
      this.twoTierBody = body;

      twoTierEmail = adminEmail;

      // Null or empty subject and body fall back to the defaults from setDefaultEmailSettings, so
      // an empty saved subject shows the default again.
      if (twoTierSubject == null || twoTierSubject.length() == 0) {
        twoTierSubject = defaultSubject;
      }

      if (twoTierBody == null || twoTierBody.length() == 0) {
        twoTierBody = defaultContent;
      }


      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // The listener is removed around setValue so loading settings does not call stateChanged
          // and save the values being loaded.
          codeLengthSlider.removeChangeListener(EmailDialogPanel.this);
          codeLengthSlider.setValue(twoTierCodeLength);
          codeLengthSlider.addChangeListener(EmailDialogPanel.this);

          // Called explicitly because stateChanged, which normally refreshes the example, was
          // detached during setValue.
          updateTwoTierExample();
          subjectField.setText(twoTierSubject);
          bodyArea.setText(twoTierBody);
          if (twoTierEmail != null) {
            emailField.setText(twoTierEmail);
          }

          // Force repaint of the updated components
          codeLengthSlider.repaint();
          subjectField.repaint();
          emailField.repaint();
          bodyArea.repaint();
        }
      });
    }

    public void setEnabled(boolean selected) {
      subjectField.setEnabled(selected);
      exampleLabel.setEnabled(selected);
      bodyArea.setEnabled(selected);
      codeLengthSlider.setEnabled(selected);
      // The combo box and insert button are left as they are; only focus changes them.
      emailField.setEnabled(selected);
    }


    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == insertButton) {
        // Example: item "code" gives ${code}.
        String selectedVariable = "${" + variablesBox.getSelectedItem() + "}";
        if (contentWasLastFocused) {
          // Body insertion uses the text area's insert at the caret.
          bodyArea.insert(selectedVariable, bodyArea.getCaretPosition());
          bodyArea.requestFocusInWindow();
        }
        else {
          int pos = subjectField.getCaretPosition();
          // Subject insertion rebuilds the text around the caret: "Code " with the caret at 5
          // becomes "Code ${code}", and the caret moves to 5 plus 7, that is 12.
          subjectField.setText(subjectField.getText().substring(0, pos) + selectedVariable + subjectField.getText().substring(pos));
          subjectField.setCaretPosition(pos + selectedVariable.length());
          subjectField.requestFocusInWindow();
        }
      }
    }

    /**
     * Starts true so an insert before any focus loss goes into the body.
     */
    boolean contentWasLastFocused = true;
    public void focusGained(FocusEvent event) {
      // Once enabled here, the combo box and insert button stay enabled; focusLost only records
      // which field was left.
      variablesBox.setEnabled(true);
      insertButton.setEnabled(true);
    }

    public void focusLost(FocusEvent event) {
      // Clicking the insert button moves focus off the text field first, so this records which of
      // the two fields the insert should target.
      if (event.getSource() == bodyArea) {
        contentWasLastFocused = true;
      }
      else {
        contentWasLastFocused = false;
      }
    }




  }
}
