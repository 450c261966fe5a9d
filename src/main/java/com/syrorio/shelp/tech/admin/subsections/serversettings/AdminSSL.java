/*
 * Builds an admin panel where the operator either has a self-signed certificate generated from a
 * domain and organisation, or supplies an existing keystore file with its store and key passwords,
 * and can view the keystore currently in use. Two radio buttons swap which of two forms fills a
 * single-cell container, and key listeners enable each form's action buttons only while its
 * required fields are non-empty. Generation, upload and viewing call techClient off the event
 * dispatch thread: the public methods start a thread when called on that thread and do the work
 * when called from any other. A successful result, or setKeystoreAndSave, records the keystore
 * path and passwords, and saveTo later copies the passwords into the server config.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.KeystoreDescriptionPanel;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.utils.KeyStoreUtility;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import utils.swing.JFixedWidthPasswordField;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * SSL certificate generation and management subsection.
 * Provides UI for generating self-signed certificates and importing existing keystores.
 */
public class AdminSSL extends SubSection implements ActionListener {
    
    // ==================== UI Components - Generation ====================
    private JButton selfGenerate;
    /**
     * Passed unchanged to certificate generation; together with organisation it decides whether
     * selfGenerate is enabled.
     */
    private JTextField domain;
    /**
     * Passed through SSLUtil.sanitiseForSsl before it is sent for generation.
     */
    private JTextField organisation;
    
    // ==================== UI Components - Upload ====================
    private JButton browse;
    /**
     * Filled by typing or by the browse chooser, and turned into a File when the keystore is
     * checked or uploaded.
     */
    private JTextField keystore;
    /**
     * Read with the key password and the path by the upload listener, which needs all three
     * non-empty.
     */
    private JPasswordField storepass;
    private JPasswordField keypass;
    /**
     * Starts disabled, is enabled only while all three upload fields are non-empty, and is also
     * disabled for the length of an upload and re-enabled in that upload's finally block.
     */
    private JButton uploadKeystore;
    private JButton checkKeystore;
    /**
     * Disabled while a KeystoreViewThread runs and re-enabled in that thread's finally block, so
     * only one fetch runs from this button at a time.
     */
    private JButton keystoreView;
    
    // ==================== State ====================
    private String recentKeystorePath;
    /**
     * Set only after a successful generation or upload, or by setKeystoreAndSave; saveTo uses a
     * non-null value as the sign that passwords are ready to store.
     */
    private String recentKeystoreStorePassword;
    /**
     * Held as plain strings until saveTo wraps both passwords in LazyPassword.
     */
    private String recentKeystoreKeyPassword;
    
    // ==================== UI Panels ====================
    private RoundBorderPanel uploadPanel;
    /**
     * Both radio buttons share one ButtonGroup, so selecting one deselects the other.
     */
    private JRadioButton selfSignedOption;
    private JRadioButton uploadOption;
    private GbPanel generateGbPanel;
    /**
     * Holds the form for an existing keystore, despite its name; the generation form is
     * generateGbPanel.
     */
    private GbPanel generateUploadPanel;
    
    /**
     * Builds everything into rootComponent, which SubSection supplies.
     */
    @Override
    protected void initUI() {
        initSslPanel(rootComponent);
    }
    
    /**
     * Initialize the SSL certificate management panel.
     */
    private void initSslPanel(JPanel sslPanel) {
        sslPanel.setLayout(new BorderLayout());
        GbPanel main = new GbPanel(new ScaledInsets(2, 2, 2, 2));
        sslPanel.add("Center", main);
        
        // Create options selection panel
        JLabel domainl = new JLabel(Language.get("CERT_DOMAIN"), JLabel.RIGHT);
        JLabel orgl = new JLabel(Language.get("CERT_ORGANISATION"), JLabel.RIGHT);
        
        domain = new JTextField(25);
        organisation = new JTextField(25);
        selfGenerate = new JButton(Language.get("GEN_SELF_SIGNED"));
        
        // Validate input fields
        KeyListener nonEmptyListener = new KeyListener() {
            @Override public void keyTyped(KeyEvent e) { }
            @Override public void keyPressed(KeyEvent e) { }
            
            @Override
            public void keyReleased(KeyEvent e) {
                // Text is trimmed, so a field holding only spaces counts as empty; the listener is
                // shared by both fields, so a key release in either recomputes the state from both
                // values.
                if (domain.getText().trim().length() == 0 || organisation.getText().trim().length() == 0) {
                    selfGenerate.setEnabled(false);
                }
                else {
                    selfGenerate.setEnabled(true);
                }
            }
        };
        // Only key releases recompute the button state, and setText below fires no key event, so
        // after construction selfGenerate keeps its default enabled state with the non-empty
        // default domain in place.
        domain.addKeyListener(nonEmptyListener);
        organisation.addKeyListener(nonEmptyListener);
        
        domain.setText("www.example.com");
        organisation.setText(Language.get("YOUR_ORG"));
        
        selfSignedOption = new JRadioButton(Language.get("CERT_SELF_SIGN_TITLE"));
        uploadOption = new JRadioButton(Language.get("CERT_UPLOAD_TITLE"));
        keystoreView = new JButton(Language.get("KEYSTORE_VIEW"));
        keystoreView.addActionListener(this);
        
        ButtonGroup bg = new ButtonGroup();
        bg.add(selfSignedOption);
        bg.add(uploadOption);
        
        // Create information panel
        int row = 0;
        
        // The warning spans all three columns of row 0; row then becomes 1.
        main.add(new JWrapLabel("<html><b>" + Language.get("IMPORTANT_PREFIX") + "</b> " + Language.get("ADMIN_SSL_WARNING_2") + "</html>"), 0, row++, 3, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        // Placed in column 2 at row 1 with a height of two rows, so it sits beside both radio
        // buttons (rows 1 and 2, columns 0 to 1); row is not incremented here.
        main.add(keystoreView, 2, row, 1, 2, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);

        main.add(selfSignedOption, 0, row++, 2, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        main.add(uploadOption, 0, row++, 2, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        // setSelected fires no action event, so no swap happens here; the initial selection
        // matches uploadPanel, which is first filled with the generation form.
        selfSignedOption.setSelected(true);
        selfSignedOption.addActionListener(this);
        uploadOption.addActionListener(this);
        
        // Create the keystore generation panel
        int generateRow = 0;
        generateGbPanel = new GbPanel(new ScaledInsets(2, 2, 2, 2));
        generateGbPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        
        // Resulting rows: warning 0, spacer 1, domain 2, organisation 3 and the generate button 4
        // in column 1.
        generateGbPanel.add(new JWrapLabel("<html>" + Language.get("CERT_SELF_SIGN_WARNING") + "</html>"), 0, generateRow++, 2, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        generateGbPanel.add(new JLabel(" "), 0, generateRow++, 2, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        // Weights of 25 and 75 split spare width between the label column and the field column.
        generateGbPanel.add(domainl, 0, generateRow, 1, 1, 25, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        generateGbPanel.add(domain, 1, generateRow++, 1, 1, 75, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        
        generateGbPanel.add(orgl, 0, generateRow, 1, 1, 25, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        generateGbPanel.add(organisation, 1, generateRow++, 1, 1, 75, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        
        generateGbPanel.add(selfGenerate, 1, generateRow++, 1, 1, 75, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        
        // Create the use existing keystore panel
        JLabel keystorel = new JLabel(Language.get("CERT_KEYSTORE"), JLabel.RIGHT);
        JLabel storepassl = new JLabel(Language.get("CERT_STOREPASS"), JLabel.RIGHT);
        JLabel keypassl = new JLabel(Language.get("CERT_KEYPASS"), JLabel.RIGHT);
        
        browse = new JButton(Language.get("BROWSE"));
        keystore = new JTextField(25);
        storepass = new JFixedWidthPasswordField(25);
        keypass = new JFixedWidthPasswordField(25);
        // Styled as the right segment of a joined control, since it is placed East of the path
        // field in the BorderLayout panel below.
        SHButtonUI.makeButtonSegmentedRight(browse);
        uploadKeystore = new JButton(Language.get("UPLOAD_KEYSTORE"));
        checkKeystore = new JButton(Language.get("CHECK_KEYSTORE"));
        
        int uploadRow = 0;
        generateUploadPanel = new GbPanel(new ScaledInsets(2, 2, 2, 2));
        generateUploadPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        
        generateUploadPanel.add(new JWrapLabel("<html>" + Language.get("CERT_UPLOAD_WARNING") + "</html>"), 0, uploadRow++, 2, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        generateUploadPanel.add(new JLabel(" "), 0, uploadRow++, 2, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        generateUploadPanel.add(keystorel, 0, uploadRow, 1, 1, 25, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        JPanel tmp = new JPanel();
        tmp.setLayout(new BorderLayout());
        tmp.add("Center", keystore);
        tmp.add("East", browse);
        generateUploadPanel.add(tmp, 1, uploadRow++, 1, 1, 75, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        
        generateUploadPanel.add(storepassl, 0, uploadRow, 1, 1, 25, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        generateUploadPanel.add(storepass, 1, uploadRow++, 1, 1, 75, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        
        generateUploadPanel.add(keypassl, 0, uploadRow, 1, 1, 25, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        generateUploadPanel.add(keypass, 1, uploadRow++, 1, 1, 75, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        
        // The check button's column has weight 1 and the upload button's has 0, so any spare width
        // in this panel goes to the first column.
        GbPanel buttonPanel = new GbPanel(new ScaledInsets(5, 0, 5, 5));
        buttonPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        buttonPanel.add(checkKeystore, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        buttonPanel.add(uploadKeystore, 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        // The buttons go in column 1 on the row after the key password, under the fields.
        generateUploadPanel.add(buttonPanel, 1, uploadRow, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        
        uploadPanel = new RoundBorderPanel();
        // A 1x1 GridLayout makes its single child fill the container; the two switch methods
        // replace that child.
        uploadPanel.setLayout(new GridLayout(1, 1));
        uploadPanel.add(generateGbPanel);
        // Row 3 of main, below the warning and the two radio rows; row becomes 4.
        main.add(uploadPanel, 0, row++, 3, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        // Setup event handlers
        selfGenerate.addActionListener(this);
        browse.addActionListener(this);
        uploadKeystore.addActionListener(this);
        checkKeystore.addActionListener(this);
        // The upload fields start empty, so both buttons start disabled to match the listener's
        // rule.
        uploadKeystore.setEnabled(false);
        checkKeystore.setEnabled(false);
        
        // Add validation listeners
        KeyListener nonEmptyUploadListener = new KeyListener() {
            @Override public void keyTyped(KeyEvent e) { }
            @Override public void keyPressed(KeyEvent e) { }
            
            @Override
            public void keyReleased(KeyEvent e) {
                // Password lengths are checked without trimming, so a password made of spaces
                // counts as present, while the path is trimmed.
                if (storepass.getPassword().length == 0 || keypass.getPassword().length == 0 || keystore.getText().trim().length() == 0) {
                    uploadKeystore.setEnabled(false);
                    checkKeystore.setEnabled(false);
                }
                else {
                    uploadKeystore.setEnabled(true);
                    checkKeystore.setEnabled(true);
                }
            }
        };
        storepass.addKeyListener(nonEmptyUploadListener);
        keypass.addKeyListener(nonEmptyUploadListener);
        keystore.addKeyListener(nonEmptyUploadListener);
    }
    
    @Override
    public String getTitle() {
        return Language.get("ADMIN_SSL");
    }
    
    /**
     * Nothing is read back from the config, so the forms always open with their built-in defaults.
     */
    @Override
    public void loadFrom(ServerConfig config) {
    }
    
    @Override
    public void saveTo(ServerConfig config) {
        // With no keystore recorded, the config is left untouched; the path itself only gates this
        // step and is not written here, only the two passwords.
        if (recentKeystorePath != null) {
            config.keystoreStorePassword = new LazyPassword(recentKeystoreStorePassword);
            config.keystoreKeyPassword = new LazyPassword(recentKeystoreKeyPassword);
        }
    }
    
    /**
     * Background thread for viewing keystore details.
     */
    class KeystoreViewThread extends Thread {
        @Override
        public void run() {
            saveListener.requestImmediateSave(); // Ensure any pending changes are saved before fetching keystore details
            try {
                // Runs on this background thread, so a slow server call does not block the UI.
                KeyStoreUtility.KeystoreValidationResult result = techClient.fetchKeystoreDetails();
                KeystoreDescriptionPanel.showValidationResult(SwingUtil.getRootPaneContainer(rootComponent), result);
            }
            catch (Exception e) {
                // With an exception message "m" the dialog text becomes the localised sentence, a
                // period, two line breaks and "m"; with a null message only the sentence is shown.
                String error = "<html>" + Language.get("UNABLE_TO_LOAD_KEYSTORE") + ".";
                String explanation = e.getMessage();
                if (explanation != null) {
                    error += "<BR><BR>" + explanation;
                }
                SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), error, Language.get("UNABLE_TO_LOAD_KEYSTORE"),
                        ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
            }
            finally {
                // Runs whether the fetch succeeded or threw, so the button never stays disabled.
                keystoreView.setEnabled(true);
            }
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Kept outside the else-if chain below; the view button matches none of those sources, so
        // only this branch acts for it.
        if (e.getSource().equals(keystoreView)) {
            keystoreView.setEnabled(false); // Disable button to prevent multiple clicks while processing
            new KeystoreViewThread().start();
        }
        
        if (e.getSource().equals(browse)) {
            // A null result means the chooser was cancelled and the path stays as it was; setText
            // fires no key event, so the upload buttons' state is recomputed only on a later key
            // release in a field.
            File selectedFile = SafeJFileChooser.pickFile(rootComponent);
            if (selectedFile != null) {
                keystore.setText(selectedFile.getAbsolutePath());
                keystore.repaint();
            }
        }
        else if (e.getSource().equals(selfGenerate)) {
            try {
                selfGenerate.setEnabled(false); // Disable button to prevent multiple clicks while processing
                selfGenerate.repaint();
                // Called on the event dispatch thread, so the request moves to a new thread and
                // the button is re-enabled in that thread's finally block; this catch only sees
                // exceptions raised before the thread starts.
                requestSelfSignedCertificate(domain.getText(), SSLUtil.sanitiseForSsl(organisation.getText()));
            }
            catch (Exception xx) {
                xx.printStackTrace();
            }
        }
        else if (e.getSource().equals(checkKeystore)) {
            // Runs on the event dispatch thread, reading both passwords as strings.
            File storefile = new File(keystore.getText());
            String store = storepass.getText();
            String key = keypass.getText();
            KeystoreDescriptionPanel.showDescriptionPanel(SwingUtil.getRootPaneContainer(rootComponent), storefile, store, key);
        }
        else if (e.getSource().equals(uploadKeystore)) {
            try {
                File storefile = new File(keystore.getText());
                String store = storepass.getText();
                String key = keypass.getText();
                uploadKeystore.setEnabled(false); // Disable button to prevent multiple clicks while processing
                uploadKeystore.repaint();
                // As with generation, this call on the event dispatch thread starts a worker
                // thread, which re-enables the button when it finishes.
                uploadKeystore(storefile, store, key);
            }
            catch (Exception xx) {
                xx.printStackTrace();
            }
        }
        else if (e.getSource().equals(uploadOption)) {
            switchToUploadOption();
        }
        else if (e.getSource().equals(selfSignedOption)) {
            switchToSelfSignedOption();
        }
    }
    
    /**
     * removeAll then add keeps exactly one form in the 1x1 grid; revalidate relays the changed
     * children out and repaint clears the old form.
     */
    private void switchToSelfSignedOption() {
        uploadPanel.removeAll();
        uploadPanel.add(generateGbPanel);
        uploadPanel.revalidate();
        uploadPanel.repaint();
    }
    
    private void switchToUploadOption() {
        uploadPanel.removeAll();
        uploadPanel.add(generateUploadPanel);
        uploadPanel.revalidate();
        uploadPanel.repaint();
    }
    
    /**
     * Upload a keystore file with given credentials.
     * When called on the event dispatch thread the work is moved to a background thread.
     */
    public void uploadKeystore(File file, String storepass, String keypass) 
    {
        // Clicking upload calls this on the event dispatch thread, which starts an UploadKeystore
        // thread; its run calls this method again, now off that thread, so the work happens here.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                KeytoolUtil.KeyStoreResult r = techClient.uploadKeystoreWithCertificate(file, storepass, keypass);
                // Result codes: 0 means success, 1 shows the store-password failure and 2 the
                // key-password failure; any other value shows no dialog and records nothing,
                // though finally still re-enables the button.
                if (r.success == 0) {
                    SHGlassOptionPane.showMessageDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("UPLOAD_CERT_SUCCESS_MSG"),
                            Language.get("UPLOAD_CERT_SUCCESS_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), Language.get("CLOSE"));
                    // State is recorded after the success dialog returns, then the change is
                    // reported with the result of checkIfValid.
                    recentKeystorePath = r.keystorePath;
                    recentKeystoreStorePassword = storepass;
                    recentKeystoreKeyPassword = keypass;
                    contentChanged(checkIfValid());
                }
                else if (r.success == 2) {
                    SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("UPLOAD_CERT_FAILURE_MSG_KEY"),
                            Language.get("UPLOAD_CERT_FAILURE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
                }
                else if (r.success == 1) {
                    SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("UPLOAD_CERT_FAILURE_MSG_STORE"),
                            Language.get("UPLOAD_CERT_FAILURE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE")); 
                }
            }
            catch (Exception x) {
                x.printStackTrace();
                // Any exception from the call, including one from a dialog above, ends here with a
                // generic failure dialog.
                SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("UPLOAD_CERT_FAILURE_MSG"),
                        Language.get("UPLOAD_CERT_FAILURE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
            }
            finally {
                uploadKeystore.setEnabled(true);
            }
        }
        else {
            new Thread(new UploadKeystore(file, storepass, keypass)).start();
        }
    }
    
    /**
     * Runnable for uploading keystore in background thread.
     */
    class UploadKeystore implements Runnable {
        /**
         * The arguments are captured when the click is handled, so later edits to the fields do
         * not change an upload already under way.
         */
        File file;
        String storepass;
        String keypass;
        
        public UploadKeystore(File file, String storepass, String keypass) {
            this.file = file;
            this.storepass = storepass;
            this.keypass = keypass;
        }
        
        @Override
        public void run() {
            // Runs off the event dispatch thread, so the call takes the branch that does the
            // upload.
            uploadKeystore(file, storepass, keypass);
        }
    }
    
    /**
     * Runnable for generating self-signed certificate in background thread.
     */
    class RequestSelfSignedCertificate implements Runnable {
        private String domain;
        private String organisation;
        
        public RequestSelfSignedCertificate(String domain, String organisation) {
            this.domain = domain;
            this.organisation = organisation;
        }
        
        @Override
        public void run() {
            // Runs off the event dispatch thread, so the call takes the branch that sends the
            // request.
            requestSelfSignedCertificate(domain, organisation);
        }
    }
    
    /**
     * Request generation of a self-signed certificate.
     * When called on the event dispatch thread the work is moved to a background thread.
     */
    public void requestSelfSignedCertificate(String domain, String organisation)
    {
        // Same dispatch as uploadKeystore: on the event dispatch thread it starts a
        // RequestSelfSignedCertificate thread, whose run calls back into this branch.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                KeytoolUtil.KeyStoreResult r = techClient.requestSelfSignedCertificate(domain, organisation);
                if (r.success == 0) {
                    recentKeystorePath = r.keystorePath;
                    // The generated keystore's store and key passwords are both recorded as this
                    // fixed literal, which saveTo later writes into the config.
                    recentKeystoreStorePassword = "changeit";
                    recentKeystoreKeyPassword = "changeit";
                    // Unlike the upload path, state is recorded and reported before the success
                    // dialog is shown.
                    contentChanged(checkIfValid());
                    SHGlassOptionPane.showMessageDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("GEN_CERT_SUCCESS_MSG"),
                            Language.get("GEN_CERT_SUCCESS_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), Language.get("CLOSE"));
                }
                else {
                    // Every non-zero code shows the same failure dialog and records nothing.
                    SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("GEN_CERT_FAILURE_MSG"),
                            Language.get("GEN_CERT_FAILURE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
                }
            }
            catch (Exception x) {
                x.printStackTrace();
                SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("GEN_CERT_FAILURE_MSG"),
                        Language.get("GEN_CERT_FAILURE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
            }
            finally {
                // Runs on success, failure or exception, so the generate button is always
                // re-enabled once the request ends.
                selfGenerate.setEnabled(true);
            }
        }
        else {
            new Thread(new RequestSelfSignedCertificate(domain, organisation)).start();
        }
    }
    
    /**
     * Set keystore path and passwords directly.
     */
    public void setKeystoreAndSave(String keystorePath, String storePassword, String keyPassword) {
        // Records the values without calling techClient or checking them, and reports the change;
        // the passwords reach the config only when saveTo is later called.
        recentKeystorePath = keystorePath;
        recentKeystoreStorePassword = storePassword;
        recentKeystoreKeyPassword = keyPassword;
        contentChanged(checkIfValid());
    }
}
