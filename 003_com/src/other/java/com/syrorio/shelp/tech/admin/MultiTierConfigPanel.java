/*
 * Builds a Swing panel where a user turns on email-code and app-based sign-in checks, and leaves
 * saving to a subclass through abstract hooks. Checkbox toggles, key releases in the email fields,
 * slider moves and closing the email dialog all end in saveSettings, which the subclass
 * implements. Setters such as setTwoTierSettings load stored values back into the widgets.
 * updateVisible works out which buttons are enabled or shown from the two checkboxes and the
 * email-server flag, and runs after each of those changes. The nested EmailDialogPanel holds the
 * code length, subject, body and admin address fields that the getters read, and FetchKeysThread
 * loads keys from the TechClient off the event thread before showing them.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TwoTierKey;
import com.syrorio.shelp.util.security.SecurityUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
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
import utils.swing.components.JWrapLabel;
import utils.swing.components.SHComboBox;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.layout.GbPanel;

/**
 * Panel for configuring Two-Tier and APP based authentication
 */
public abstract class MultiTierConfigPanel implements ActionListener {
    
    /**
     * Names offered in the substitution combo box; the insert button wraps the chosen one as
     * ${name}, for example ${code}.
     */
    private static final String[] EMAIL_VARIABLES= {"code", "technician", "email", "username"};
    /**
     * Root layout panel, filled by initUI on a three-column grid. The setBackground override
     * passes the same colour to the checkboxes and the warning panel. The null checks cover calls
     * made before those fields are assigned, since this field is initialised before them.
     */
    private GbPanel rootComponent = new GbPanel() {

        @Override
        public void setBackground(Color c) {
            super.setBackground(c);
            if (appCheckBox != null) {
                appCheckBox.setBackground(c);
            }
            if (emailCheckBox != null) {
                emailCheckBox.setBackground(c);
            }
            if (rememberBox != null) {
                rememberBox.setBackground(c);
            }
            if (emailWarning != null) {
                emailWarning.setBackground(c);
            }
        }
        
    };
    /**
     * Turns on email-code verification; its checkbox fires actionPerformed, which refreshes the
     * dependent widgets and saves.
     */
    private JWrapCheckBox emailCheckBox = new JWrapCheckBox("<html>" + Language.get("TWO_TIER_DESCRIPTION") + "</html>");
    private GbPanel emailWarning;
    private JButton configureEmailServerButton;
    private JButton configureEmailButton;
    /**
     * Set from outside. When false, emailWarning with its server setup button is shown; when true,
     * the configure email button is shown instead.
     */
    private boolean emailServerConfigured;
    /**
     * Created in initUI; all email getters read from it, so they only work once construction has
     * finished.
     */
    private EmailDialogPanel emailConfigPanel;
    
    private JLabel appInfo;
    private JWrapCheckBox appCheckBox = new JWrapCheckBox("<html>"+Language.get("APP_AUTHENTICATION_DESC")+"</html>");
    private JButton configureAppNow = new JButton(Language.get("CONFIGURE_APP"));
    
    public JCheckBox rememberBox;
    /**
     * Last value passed to setRememberMachine; the three-argument setTwoTierSettings applies it to
     * rememberBox again.
     */
    private boolean twoTierRememberMachine;
    private JButton manageKeysButton;
    /**
     * Handles the remember box and the keys button apart from actionPerformed. A remember toggle
     * saves at once. The keys button is disabled until FetchKeysThread finishes, so a repeated
     * click cannot start a second fetch.
     */
    private ActionListener twoTierActionListener = new ActionListener() {
        
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == rememberBox) {
                saveSettings();
            } 
            else if (e.getSource() == manageKeysButton) {
                manageKeysButton.setEnabled(false);
                manageKeysButton.repaint();
                FetchKeysThread thread = new FetchKeysThread();
                thread.start();
            }
        }
        
    };
    
    /**
     * Called after user changes; implementations read the current values through the getters.
     */
    public abstract void saveSettings();
    
    
    public void setRememberMachine(boolean rememberMachine) {
        this.twoTierRememberMachine = rememberMachine;
        rememberBox.setSelected(twoTierRememberMachine);
    }
    
    public boolean getUseAppAuthentication() {
        return appCheckBox.isSelected();
    }

    /**
     * Refreshes the dependent widgets but does not call saveSettings, so loading stored values
     * does not itself trigger a save.
     */
    public void setUseAppAuthentication(boolean use) {
        this.appCheckBox.setSelected(use);
        updateVisible();
    }
    
    public boolean getUseEmailAuthentication() {
        return emailCheckBox.isSelected();
    }

    public void setUseEmailAuthentication(boolean use) {
        this.emailCheckBox.setSelected(use);
        updateVisible();
    }
    
    public void setEmailServerConfigured(boolean configured) {
        this.emailServerConfigured = configured;
        updateVisible();
    }

    /**
     * Reads the slider directly, so the value lies between 6 and 20.
     */
    public int getEmailCodeLength() {
        return emailConfigPanel.getCodeLength();
    }

    public String getEmailSubject() {
        return emailConfigPanel.subjectField.getText();
    }

    public String getEmailBody() {
        return emailConfigPanel.bodyArea.getText();
    }

    public String getEmailAddress() {
        return emailConfigPanel.emailField.getText();
    }

    /**
     * Runs the key lookup on its own thread. It needs setTechClient to have been called; with no
     * client the call throws, the Throwable is printed, and the finally block still re-enables the
     * button. An empty key array shows an information message instead of the keys dialog.
     */
    class FetchKeysThread extends Thread {
        public void run() {
            try {
                TwoTierKey [] keys = client.getTwoTierKeys();
                if (keys.length == 0) {
                    SHGlassOptionPane.showMessageDialog(
                                SwingUtil.getRootPaneContainer(rootComponent),
                                Language.get("MANAGE_KEYS_DESC")+"<BR><BR>"+Language.get("NO_KEYS_EXIST"), 
                                Language.get("TWO_TIER_AUTHENTICATION_KEYS"), 
                                null,
                                Language.get("CLOSE"));
                }
                else {
                    TwoTierKeysDialog.showDialog(SwingUtil.getRootPaneContainer(rootComponent), keys, client);    
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            finally {
                // Re-enabling is posted to the event thread, where Swing components are changed,
                // and it happens whether the fetch succeeded or failed.
                SwingUtilities.invokeLater(new Runnable() {
                    
                    public void run() {
                        manageKeysButton.setEnabled(true);
                        manageKeysButton.repaint();
                    }
                    
                });
            }
        }
    }
    
    

    /**
     * initUI calls the abstract isAdmin, so that method runs before subclass constructors and
     * field initialisers. The email panel exists only after initUI, which is why the defaults are
     * passed afterwards.
     */
    public MultiTierConfigPanel(String defaultSubject, String defaultContent, boolean collectEmailAddress) {
        initUI();
        emailConfigPanel.setDefaultEmailSettings(defaultSubject, defaultContent, collectEmailAddress);
    }

    /**
     * Handles events from the components this object registered itself on. The two checkboxes are
     * matched on their inner checkbox component, which is the event source for the listener added
     * through the wrapper.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == appCheckBox.getCheckBoxComponent() || e.getSource() == emailCheckBox.getCheckBoxComponent()) {
            updateVisible();
            saveSettings();
        }
        else if (e.getSource() == configureAppNow) {
            launchAppBasedConfiguration();
        }
        else if (e.getSource() == configureEmailButton) {
            // Shows the shared email panel inside a glass dialog 600 wide; saveSettings runs again
            // once showDialog returns.
            PanelGlassDialog dialog = new PanelGlassDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("CONFIGURE_EMAIL"), 600, Language.get("CLOSE"), null);
            dialog.setContentPanel(emailConfigPanel.rootComponent);
            dialog.showDialog();
            saveSettings();
        }
        else if (e.getSource() == configureEmailServerButton) {
            switchToEmailServerConfig();
        }
    }
    
    public abstract void switchToEmailServerConfig();
    public abstract boolean isAdmin();
    
    /**
     * Lays out rows from top to bottom, with Y advanced on the last cell of each row. For admins
     * the app checkbox spans two columns and the configure app button takes the third. Otherwise
     * the checkbox spans all three, and Y is advanced by hand because no button ends the row.
     */
    private void initUI() {
        int Y=0;
        int width = 3;
        if (isAdmin()) {
            width = 2;
        }
        
        
        rootComponent.add(appCheckBox.getRootComponent(), 0,Y,width,1,0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,0,0));
        if (isAdmin()) {    
            rootComponent.add(configureAppNow, width,Y++,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0,0,0,0));
            configureAppNow.addActionListener(this);
            configureAppNow.setEnabled(false);
        }
        else {
            Y++;
        }
        // Hint text under the app checkbox, indented 23 scaled units and shown only while app mode
        // is ticked.
        appInfo =  new JWrapLabel("<html>"+Language.get("APP_AUTH_INFO"));
        appInfo.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
        rootComponent.add(appInfo, 0,Y++,3,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3,23,5,0));
        appCheckBox.addActionListener(this);
        configureEmailServerButton = new JButton(Language.get("CONFIGURE_EMAIL_SERVER"));
        configureEmailServerButton.addActionListener(this);
        configureEmailButton = new JButton(Language.get("CONFIGURE_EMAIL"));
        configureEmailButton.addActionListener(this);
        
        emailWarning = new GbPanel();
        emailWarning.add(new JLabel(Language.get("EMAIL_WARNING")),0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(5,5,5,5));
        emailWarning.add(configureEmailServerButton, 1,0,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(5,5,5,0));
        
        emailCheckBox.addActionListener(this);
        rootComponent.add(emailCheckBox.getRootComponent(), 0,Y,2,1,1,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5,0,0,0));
        rootComponent.add(configureEmailButton, 2,Y++,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0,0,0,0));
        rootComponent.add(emailWarning, 0,Y++,3,1,0,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,0,0));
        
        // Each change the email panel reports is passed straight to saveSettings; the event it
        // sends may be null, and this listener never reads it.
        this.emailConfigPanel = new EmailDialogPanel(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }
            
        },EMAIL_VARIABLES,isAdmin());
        
        manageKeysButton = new JButton(Language.get("MANAGE_KEY"));
        manageKeysButton.addActionListener(twoTierActionListener);
        
        this.rememberBox = new JCheckBox(Language.get("ADMIN_TWO_TIER_REMEMBER_MACHINE"));
        rememberBox.addActionListener(twoTierActionListener);
        rootComponent.add(rememberBox, 0,Y,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(10,0,0,0));
        rootComponent.add(manageKeysButton, 2,Y++,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(10,0,0,0));
        
        // Gives the four buttons one common size, taken from the widest.
        SwingUtil.setSizesToWidest(new JComponent [] {manageKeysButton, configureEmailButton, configureEmailServerButton, configureAppNow});
        
        // Sets the first enabled and visible state before any setter runs.
        updateVisible();
    }
    
    /**
     * Remember machine and manage keys need at least one method ticked, so email off and app on
     * still enables both. The email button and the warning swap on emailServerConfigured alone,
     * while their enabled state follows the email checkbox.
     */
    private void updateVisible() {
        rememberBox.setEnabled(emailCheckBox.isSelected() || appCheckBox.isSelected());
        manageKeysButton.setEnabled(emailCheckBox.isSelected() || appCheckBox.isSelected());
        configureAppNow.setEnabled(appCheckBox.isSelected());
        appInfo.setVisible(appCheckBox.isSelected());
        this.configureEmailButton.setVisible(emailServerConfigured);
        emailWarning.setVisible(!emailServerConfigured);
        configureEmailButton.setEnabled(emailCheckBox.isSelected());
        configureEmailServerButton.setEnabled(emailCheckBox.isSelected());
    }
    
    public JComponent getRootComponent() {
        return rootComponent;
    }
    
    public abstract void launchAppBasedConfiguration();
    
    /**
     * Passes null for the admin address, so the email field keeps its current text. It then
     * applies the remembered machine flag to rememberBox again.
     */
    public void setTwoTierSettings(int codeLength, String subject, String body) {
        setTwoTierSettings(codeLength, subject, body, null);
        this.rememberBox.setSelected(twoTierRememberMachine);
        this.rememberBox.repaint();
    }
    
    public void setTwoTierSettings(int codeLength, String subject, String body, String adminEmail) {
        this.emailConfigPanel.setTwoTierSettings(codeLength, subject, body, adminEmail);
    }
    
    /**
     * Switches only the email panel fields, the root panel and rememberBox; the other children
     * keep their own enabled state.
     */
    public void setEnabled(boolean selected) {
        this.emailConfigPanel.setEnabled(selected);
        rootComponent.setEnabled(selected);
        rememberBox.setEnabled(selected);
        rootComponent.repaint();
    }

    public void setBackground(Color c) {
        rootComponent.setBackground(c);
    }

    /**
     * Clears rememberBox on screen without changing twoTierRememberMachine.
     */
    public void setEmailAuthenticationEmailDefaults(String twoTierSubject, String twoTierBody) {
        this.emailConfigPanel.setEmailAuthenticationEmailDefaults(twoTierSubject, twoTierBody);       
        rememberBox.setSelected(false);
    }

    private TechClient client;
    public void setTechClient(TechClient techClient) {
        this.client = techClient;
    }
    
    /**
     * Edits the code length, subject, body and, for admins, the address of the verification email.
     * Key releases in the text fields and slider moves report to changeListener with a null event.
     * Loaded values are kept in the twoTier fields and copied to the widgets on the event thread.
     */
    private static class EmailDialogPanel implements ChangeListener, ActionListener, FocusListener {
        
        private final ActionListener changeListener;
        public GbPanel rootComponent = new GbPanel();
        
        /**
         * Random code shown in part as a preview. Its substring calls need at least
         * twoTierCodeLength characters, and it is requested with 20, the slider maximum.
         */
        private String exampleCode;
        private JLabel exampleLabel;
        public JTextField subjectField;
        public JTextArea bodyArea;
        private JSlider codeLengthSlider;
        /**
         * Copy of the slider value used by the preview label, updated in stateChanged and
         * setTwoTierSettings.
         */
        public int twoTierCodeLength = 6;
        private String twoTierSubject;
        private String twoTierBody;
        /**
         * Fallbacks that setTwoTierSettings uses when the stored subject or body is null or empty.
         */
        private String defaultContent;
        private String defaultSubject;
        private JComboBox variablesBox = new SHComboBox();
        private JButton insertButton = new JButton();
        private JLabel emailLabel;
        public JTextField emailField;
        private String twoTierEmail;

        public EmailDialogPanel(ActionListener changeListener, String[] variables, boolean isAdmin) {
            this.changeListener = changeListener;
            initUI(variables, isAdmin);
        }
        
        public void initUI(String [] variables, boolean isAdmin) {
            exampleCode = SecurityUtil.generateNonAmbiguousCode(20);
        
            JLabel codeLengthLabel = new JLabel(Language.get("TWO_TIER_CODE_LENGTH"));
            JLabel subjectLabel = new JLabel(Language.get("EMAIL_SUBJECT"));
            subjectField = new JTextField();
            SwingUtil.setWidth(subjectField, QuaneVikLookAndFeel.scale(300));
            
            emailLabel = new JLabel(Language.get("ADMIN_EMAIL"));
            emailField = new JTextField();
            SwingUtil.setWidth(emailField, QuaneVikLookAndFeel.scale(300));
            
            JLabel bodyLabel = new JLabel(Language.get("EMAIL_BODY"));
            bodyArea = new JTextArea();
            bodyArea.setBackground(subjectField.getBackground());
            bodyArea.setFont(subjectField.getFont());
            JScrollPane pane = new JScrollPane(bodyArea);
            SwingUtil.setHeight(pane, QuaneVikLookAndFeel.scale(150));
            // Reports every key release in subject, body and address, so typing saves as it goes.
            KeyListener saveKeyListener = new KeyAdapter() {
                
                public void keyReleased(KeyEvent e) {
                    EmailDialogPanel.this.changeListener.actionPerformed(null);
                }
            };
            this.subjectField.addKeyListener(saveKeyListener);
            this.bodyArea.addKeyListener(saveKeyListener);
            this.emailField.addKeyListener(saveKeyListener);
            exampleLabel = new JLabel(Language.get("EXAMPLE")+": "+exampleCode.substring(0,twoTierCodeLength));
            exampleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
            exampleLabel.setFont(SHStyle.smallerFont);
                        
            // Allowed code lengths run from 6 to 20, starting at 8; with labels every 2, the scale
            // reads 6, 8, and so on up to 20.
            codeLengthSlider = new JSlider(JSlider.HORIZONTAL, 6, 20, 8);
            codeLengthSlider.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
            Font currentFont = codeLengthSlider.getFont();
            if (currentFont != null) {
                try {
                    // Calls setFont through reflection with a font 2 points smaller; on failure
                    // the exception is printed and the current font stays.
                    Method m = JSlider.class.getMethod("setFont",Font.class);
                    m.invoke(codeLengthSlider,currentFont.deriveFont(currentFont.getSize2D()-2));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            codeLengthSlider.addChangeListener(this);
            codeLengthSlider.setMajorTickSpacing(2);
            codeLengthSlider.setPaintTicks(false);
            codeLengthSlider.setPaintLabels(true);
            SwingUtil.setWidth(codeLengthSlider, QuaneVikLookAndFeel.scale(150));
            
            
            JLabel variablesLabel = new JLabel(Language.get("SUBSTITUTIONS"));
            insertButton = new JButton(Language.get("TARGET_UI_EMAIL_INSERT"));
            insertButton.addActionListener(this);
            variablesBox.setModel(new DefaultComboBoxModel(variables));
            
            // Both stay disabled until the subject or body field first gains focus, so an insert
            // always has a target field.
            insertButton.setEnabled(false);
            variablesBox.setEnabled(false);
            
            SwingUtil.setSizesToTallest(new JComponent [] {insertButton, variablesBox});
            ColorPropagatingGBPanel variablesPanel = new ColorPropagatingGBPanel(new ScaledInsets(3,3,3,3));
            variablesPanel.add(variablesLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
            variablesPanel.add(variablesBox, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
            variablesPanel.add(insertButton, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 3, 3, 0));
            
            
            int YY=0;
            rootComponent.add(codeLengthLabel, 0,YY,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(10,0,0,0));
            rootComponent.add(codeLengthSlider, 1,YY,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10,10,0,0));
            rootComponent.add(exampleLabel, 2,YY++,1,1,1000,0,GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10,15,0,0));
            
            
            // The address row is added only for admins. The field exists in every case, so
            // getEmailAddress returns its text either way.
            if (isAdmin) {
                rootComponent.add(emailLabel,0,YY,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(5,0,0,0));
                rootComponent.add(emailField,1,YY++,2,1,1000,0,GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5,10,0,0));
            }
            
            rootComponent.add(subjectLabel,0,YY,1,1,0,0,GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(5,0,0,0));
            rootComponent.add(subjectField,1,YY++,2,1,1000,0,GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5,10,0,0));
            
            rootComponent.add(bodyLabel,0,YY++,3,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(15,0,0,0));
            rootComponent.add(pane,0,YY++,3,1,1000,10000,GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(10,0,0,0));
            rootComponent.add(variablesPanel,0,YY++,3,1,100,1,GridBagConstraints.EAST, GridBagConstraints.NONE);

            // Only these two fields report focus, and that decides where insert places the
            // variable.
            subjectField.addFocusListener(this);
            bodyArea.addFocusListener(this);
        }
        
        public int getCodeLength() {
            return codeLengthSlider.getValue();
        }
        
        /**
         * Draws a new example code and stores the fallback subject and body for later loads.
         */
        public void setDefaultEmailSettings(String defaultSubject, String defaultContent, boolean collectEmailAddress) {
            exampleCode = SecurityUtil.generateNonAmbiguousCode(20);
            this.defaultSubject = defaultSubject;
            this.defaultContent = defaultContent;
        }
        
        /**
         * Reads twoTierCodeLength when the posted task runs; for example, a length of 10 shows the
         * first 10 characters of exampleCode.
         */
        private void updateTwoTierExample() {
            SwingUtilities.invokeLater(new Runnable() {
                
                public void run() {
                    exampleLabel.setText(Language.get("EXAMPLE")+": "+exampleCode.substring(0,twoTierCodeLength));
                    exampleLabel.repaint();
                }
                
            });
        }

        /**
         * Copies the slider into twoTierCodeLength before refreshing the preview, then reports the
         * change so the outer panel saves.
         */
        public void stateChanged(ChangeEvent e) {
            twoTierCodeLength = getCodeLength();
            updateTwoTierExample();
            changeListener.actionPerformed(null);
        }

        public void setEmailAuthenticationEmailDefaults(String twoTierSubject, String twoTierBody) {
            this.twoTierSubject = twoTierSubject;
            this.twoTierBody = twoTierBody;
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
         * Lengths of 6 or less become 6, so 4 gives 6 and 9 stays 9. A null or empty subject or
         * body falls back to the defaults from setDefaultEmailSettings, and a null address leaves
         * the email field as it is.
         */
        public void setTwoTierSettings(int codeLength, String subject, String body, String adminEmail) {
            this.twoTierCodeLength = codeLength;
            if (this.twoTierCodeLength <= 6) {
                this.twoTierCodeLength = 6;
            }
            this.twoTierSubject = subject;
            this.twoTierBody = body;
            this.twoTierEmail = adminEmail;
            if (this.twoTierSubject == null || this.twoTierSubject.length() == 0) {
                this.twoTierSubject = defaultSubject;
            }
            if (this.twoTierBody == null || this.twoTierBody.length() == 0) {
                this.twoTierBody = defaultContent;
            }
            SwingUtilities.invokeLater(new Runnable() {
                
                public void run() {
                    // The change listener is removed around setValue so loading does not fire
                    // stateChanged, which would call changeListener and save while fields are
                    // still being filled. The preview is refreshed by hand instead.
                    codeLengthSlider.removeChangeListener(EmailDialogPanel.this);
                    codeLengthSlider.setValue(twoTierCodeLength);
                    codeLengthSlider.addChangeListener(EmailDialogPanel.this);
                    updateTwoTierExample();
                    subjectField.setText(twoTierSubject);
                    bodyArea.setText(twoTierBody);
                    if (twoTierEmail != null) {
                        emailField.setText(twoTierEmail);
                    }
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
            this.emailField.setEnabled(selected);
        }

        /**
         * Inserts ${name} into whichever of body or subject had focus last. The body uses insert
         * at the caret. The subject is rebuilt from its text: for example, text Hi with caret 2
         * and code gives Hi${code}, and the caret moves to 9, just after the insert.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == insertButton) {
                String selectedVariable = "${"+variablesBox.getSelectedItem()+"}";
                if (contentWasLastFocused) {
                    this.bodyArea.insert(selectedVariable, bodyArea.getCaretPosition());
                    bodyArea.requestFocusInWindow();
                }
                else {
                    int pos = this.subjectField.getCaretPosition();
                    subjectField.setText(this.subjectField.getText().substring(0, pos) + selectedVariable + this.subjectField.getText().substring(pos));
                    subjectField.setCaretPosition(pos+selectedVariable.length());
                    subjectField.requestFocusInWindow();
                }
            }
        }
        /**
         * Starts true, so the body is the target before any focus change; focusLost then sets it
         * from the field being left.
         */
        boolean contentWasLastFocused=true;
        public void focusGained(FocusEvent arg0) {
            variablesBox.setEnabled(true);
            insertButton.setEnabled(true);
        }
        /**
         * Clicking the insert button takes focus from the field in use, so the source records
         * which one it was. Here any source other than bodyArea can only be subjectField.
         */
        public void focusLost(FocusEvent arg0) {
            if (arg0.getSource()==bodyArea) {
                contentWasLastFocused = true;
            }
            else {
                contentWasLastFocused = false;
            }
        }
    }
    
}
