/*
 * Lets an administrator give the server an SSL certificate in one of three ways: generate a
 * self-signed one, request one from Let's Encrypt, or upload an existing keystore. Every view is
 * built once in the constructor and placed in its own config on one sliding panel. Button clicks
 * go through actionPerformed, which slides between views, and modeCurrent records the current
 * view. Field change listeners enable each submit button, and each submission runs on a worker
 * thread that calls the TechClient, saves the keystore through AdminNewSSL, and then slides to the
 * finished view or shows an error label. A keystore check opens a verification view, and canClose
 * backs out of it to the upload form.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.KeystoreDescriptionPanel;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;
import com.syrorio.shelp.tech.utils.IconAndText;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.utils.KeyStoreUtility;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.JWrapTextAreaLabel;
import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.LabelField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.FileChooserField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class NewSSLCertificateWizard implements ActionListener {

    /**
     * A one-by-one GridLayout makes the sliding container, its only child, fill the whole area
     * handed out by getRootComponent.
     */
    private JPanel root = new JPanel(new GridLayout(1, 1));

    private JPanel certificateChoicePanel, selfSignedPanel, letsEncryptPanel, uploadPanel,
            finishedPanel;

    private SLPanel containerSliding = new SLPanel();

    private SLConfig certificateChoiceConfig, selfSignedConfig, leConfig, uploadConfig, finishedConfig,
            verificationConfig;
    private JButton selfSignedButton, leButton, uploadButton;
    private TextField organisationName, domainName;

    private TextField leDomainName;
    private CheckBoxField leAgreement;
    private TextField leEmail;
    private JButton createSelfSigned, createLE;
    private JButton uploadKeystoreButton, checkKeystore;
    private TechClient client;
    private AdminNewSSL adminSSL;
    private IconAndText finishedIconAndText;
    private Component finishedTitle;
    private JLabel selfSignedErrorLabel;
    private JLabel leErrorLabel;
    private JLabel uploadErrorLabel;
    private FileChooserField uploadKeystoreLocation;
    private TextField uploadKeystoreKeyPassword;
    private TextField uploadKeystoreStorePassword;
    private JButton uploadHelpButton;
    private JPanel verificationPanel;

    /**
     * Default agreement link shown by the checkbox. LEAgreementURLLoader may replace it with the
     * value the client reports.
     */
    private String leAgreementURL = "https://letsencrypt.org/documents/LE-SA-v1.2-November-15-2017.pdf";

    public JPanel getRootComponent() {
        return root;
    }

    /**
     * The loader thread starts before the panels exist and runs alongside them. If it finishes
     * before getLEPanel runs, the checkbox is built with the updated field. If it finishes later,
     * it pushes the URL into the checkbox itself. The panels must be built before
     * initSlidingConfigs, because each config places one of them.
     */
    public NewSSLCertificateWizard(TechClient client, AdminNewSSL adminSSL) {
        this.client = client;
        this.adminSSL = adminSSL;
        new LEAgreementURLLoader(client);

        certificateChoicePanel = getCertificateChoicePanel();
        selfSignedPanel = getSelfSignedPanel();
        letsEncryptPanel = getLEPanel();
        uploadPanel = getUploadPanel();
        finishedPanel = initFinishedPanel();
        verificationPanel = getVerificationPanel();

        root.add(containerSliding);
        initSlidingConfigs();
    }

    private JPanel initFinishedPanel() {
        // The finished view is made once. switchToFinished later changes only its icon and text.
        finishedIconAndText = new IconAndText(ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"), Language.get("SELF_SIGNED_OK"));
        SwingUtil.setWidth(finishedIconAndText, 200);

        GbPanel finishedPanel = new GbPanel();
        finishedPanel.setBorder(SHBorderFactory.createEmptyBorder(50, 0, 0, 0));
        finishedPanel.add(finishedIconAndText, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, 3);
        return finishedPanel;
    }

    private JPanel getUploadPanel() {
        JLabel title = new JLabel(Language.get("EXISTING_SSL_TITLE"));
        title.setFont(SHStyle.largeFont);

        // row is incremented after each full-width entry, so the entries stack top to bottom. The
        // two buttons share one row, and only the second of them advances row.
        int row = 0;
        GbPanel panel = new GbPanel(new ScaledInsets(8, 0, 8, 0));
        panel.setBorder(SHBorderFactory.createEmptyBorder(15, 15, 15, 15));

        panel.add(title, 0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, 2);

        JLabel desc = new JWrapLabel("<html>" + Language.get("CERT_UPLOAD_DESC"));
        panel.add(desc, 0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, 2);

        CUIHorizontalPanel cuiPanel = new CUIHorizontalPanel(new Insets(3, 3, 3, 3), false);

        // One listener is attached to the file field and to both password fields, so it runs again
        // after any of them changes. Only the keystore path decides the buttons: a null or empty
        // choice disables both Check and Upload, whatever the passwords hold.
        AbstractField.ChangeListener listener = new AbstractField.ChangeListener() {
            @Override
            public void changed(AbstractField source) {
                if (uploadKeystoreLocation.getFileChoice() != null && uploadKeystoreLocation.getFileChoice().length() > 0) {
                    uploadKeystoreButton.setEnabled(true);
                    checkKeystore.setEnabled(true);
                } else {
                    uploadKeystoreButton.setEnabled(false);
                    checkKeystore.setEnabled(false);
                }
                uploadKeystoreButton.repaint();
                checkKeystore.repaint();
            }
        };

        uploadKeystoreLocation = new FileChooserField(Language.get("CERT_KEYSTORE"), listener, "");
        uploadKeystoreLocation.setTransientButtonImage(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
        uploadKeystoreStorePassword = new TextField(Language.get("CERT_STOREPASS"), listener, 7);
        uploadKeystoreKeyPassword = new TextField(Language.get("CERT_KEYPASS"), listener, 7);

        cuiPanel.add(uploadKeystoreLocation);
        cuiPanel.add(uploadKeystoreStorePassword);
        cuiPanel.add(uploadKeystoreKeyPassword);

        panel.add(cuiPanel.getRootComponent(), 0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, 1);

        uploadErrorLabel = new JWrapLabel();
        uploadErrorLabel.setVisible(false);
        uploadErrorLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
        panel.add(uploadErrorLabel, 0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, 1);


        // The help button is created only under this branding flag. Its clicks reach
        // actionPerformed, which opens the SSL help page.
        if (OemBranding.OEM_IS_SH) {
            uploadHelpButton = new JButton(ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16"));
            uploadHelpButton.addActionListener(this);
        }

        checkKeystore = new JButton(Language.get("CHECK_KEYSTORE"));
        checkKeystore.addActionListener(this);
        checkKeystore.setEnabled(false);
        panel.add(checkKeystore, 0, row, 1, 1, 1, 0, GridBagConstraints.WEST, 0);

        uploadKeystoreButton = new JButton(Language.get("UPLOAD_KEYSTORE"));
        uploadKeystoreButton.setEnabled(false);
        panel.add(uploadKeystoreButton, 1, row++, 1, 1, 1, 0, GridBagConstraints.EAST, 0);
        uploadKeystoreButton.addActionListener(this);

        // An empty panel in the last row, given a far larger weight than the rows above it, takes
        // up the leftover height so the form stays at the top.
        panel.add(new JPanel(), 0, row++, 2, 1, 1, 10000, GridBagConstraints.WEST, 2);


        return panel;
    }

    private JPanel getLEPanel() {
        JLabel title = new JLabel(Language.get("LE_TITLE"));
        title.setFont(SHStyle.largeFont);

        int row = 0;
        GbPanel panel = new GbPanel(new ScaledInsets(8, 0, 8, 0));
        panel.setBorder(SHBorderFactory.createEmptyBorder(15, 15, 15, 15));

        panel.add(title, 0, row++, 1, 1, 1, 0, GridBagConstraints.WEST, 2);

        JLabel desc = new JWrapLabel("<html>" + Language.get("LE_INPUT_DESC"));
        panel.add(desc, 0, row++, 1, 1, 1, 0, GridBagConstraints.WEST, 2);

        CUIHorizontalPanel cuiPanel = new CUIHorizontalPanel(new Insets(3, 3, 3, 3), false);

        AbstractField.ChangeListener listener = new AbstractField.ChangeListener() {
            @Override
            public void changed(AbstractField source) {
                if (leDomainName.getTextFieldValue().length() > 0 && leEmail.getTextFieldValue().length() > 0 && leAgreement.isChecked()) {
                    createLE.setEnabled(true);
                } else {
                    createLE.setEnabled(false);
                }
                createLE.repaint();
            }
        };

        leDomainName = new TextField(Language.get("CERT_DOMAIN"), listener);
        leEmail = new TextField(Language.get("EMAIL_ADDRESS"), listener);
        // The checkbox takes leAgreementURL as it stands at this moment. A later change by the
        // loader reaches it only through setURL.
        leAgreement = new CheckBoxField(Language.get("LE_AGREEMENT"), listener, leAgreementURL);
        leDomainName.setExampleValue("www.example.com");
        leEmail.setExampleValue("mail@domain.com");

        cuiPanel.add(leDomainName);
        cuiPanel.add(new LabelField(Language.get("LE_NOTE2")));
        cuiPanel.add(leEmail);
        cuiPanel.add(leAgreement);

        panel.add(cuiPanel.getRootComponent(), 0, row++, 1, 1, 1, 0, GridBagConstraints.WEST, 1);

        JWrapLabel note = new JWrapLabel("<html>" + Language.get("LE_NOTE"));
        panel.add(note, 0, row++, 1, 1, 1, 0, GridBagConstraints.WEST, 1);

        leErrorLabel = new JWrapLabel();
        leErrorLabel.setVisible(false);
        leErrorLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
        panel.add(leErrorLabel, 0, row++, 1, 1, 1, 0, GridBagConstraints.WEST, 1);

        createLE = new JButton(Language.get("GEN_LE"));
        createLE.setEnabled(false);
        panel.add(createLE, 0, row++, 1, 1, 1, 0, GridBagConstraints.EAST, 0);
        createLE.addActionListener(this);

        // Same trailing filler as in the upload form, so this form's content also stays at the
        // top.
        panel.add(new JPanel(), 0, row++, 1, 1, 1, 10000, GridBagConstraints.WEST, 2);


        return panel;
    }


    /**
     * The message is prefixed with html so the wrap label renders and wraps it. The label stays
     * hidden until the first error, and each later error replaces the text, giving "title -
     * message".
     */
    private void showSelfSignedError(String title, String msg) {
        selfSignedErrorLabel.setVisible(true);
        selfSignedErrorLabel.setText("<html>" + title + " - " + msg);
    }

    private void showLEError(String title, String msg) {
        leErrorLabel.setVisible(true);
        leErrorLabel.setText("<html>" + title + " - " + msg);
    }

    private void showUploadError(String title, String msg) {
        uploadErrorLabel.setVisible(true);
        uploadErrorLabel.setText("<html>" + title + " - " + msg);
    }

    /**
     * Starts empty. switchToVerificationPanel fills it with the latest keystore check result.
     */
    private JPanel getVerificationPanel() {
        JPanel blah = new JPanel(new GridLayout(1, 1));

        return blah;
    }

    private JPanel getSelfSignedPanel() {
        JLabel title = new JLabel(Language.get("SELF_SIGNED_TITLE"));
        title.setFont(SHStyle.largeFont);

        int row = 0;
        GbPanel panel = new GbPanel(new ScaledInsets(8, 0, 8, 0));
        panel.setBorder(SHBorderFactory.createEmptyBorder(15, 15, 15, 15));

        panel.add(title, 0, row++, 1, 1, 1, 0, GridBagConstraints.WEST, 2);

        JLabel desc = new JWrapLabel("<html>" + Language.get("SELF_SIGNED_INPUT_DESC"));
        panel.add(desc, 0, row++, 1, 1, 1, 0, GridBagConstraints.WEST, 2);

        CUIHorizontalPanel cuiPanel = new CUIHorizontalPanel(new Insets(3, 3, 3, 3), false);

        AbstractField.ChangeListener listener = new AbstractField.ChangeListener() {
            @Override
            public void changed(AbstractField source) {
                // Both the domain and the organisation must be non-empty before Generate is
                // enabled. The domain check comes first, but either field being empty disables the
                // button.
                if (domainName.getTextFieldValue().length() > 0 && organisationName.getTextFieldValue().length() > 0) {
                    createSelfSigned.setEnabled(true);
                } else {
                    createSelfSigned.setEnabled(false);
                }
                createSelfSigned.repaint();
            }
        };

        domainName = new TextField(Language.get("CERT_DOMAIN"), listener);
        organisationName = new TextField(Language.get("CERT_ORGANISATION"), listener);
        domainName.setExampleValue("www.example.com");
        organisationName.setExampleValue(OemBranding.OEM_COMPANY_NAME);

        cuiPanel.add(domainName);
        cuiPanel.add(organisationName);

        panel.add(cuiPanel.getRootComponent(), 0, row++, 1, 1, 1, 0, GridBagConstraints.WEST, 1);

        selfSignedErrorLabel = new JWrapLabel();
        selfSignedErrorLabel.setVisible(false);
        selfSignedErrorLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
        panel.add(selfSignedErrorLabel, 0, row++, 1, 1, 1, 0, GridBagConstraints.WEST, 1);

        createSelfSigned = new JButton(Language.get("GEN_SELF_SIGNED"));
        createSelfSigned.setEnabled(false);
        panel.add(createSelfSigned, 0, row++, 1, 1, 1, 0, GridBagConstraints.EAST, 0);
        createSelfSigned.addActionListener(this);

        panel.add(new JPanel(), 0, row++, 1, 1, 1, 10000, GridBagConstraints.WEST, 2);


        return panel;
    }


    /**
     * Each config is a single cell with no gap that holds exactly one view, so a transition swaps
     * one whole view for another. The container starts on the choice view, which matches the
     * initial mode_CHOICE.
     */
    private void initSlidingConfigs() {
        certificateChoiceConfig = new SLConfig(containerSliding).gap(0, 0).col(1).row(1).place(0, 0, certificateChoicePanel);
        selfSignedConfig = new SLConfig(containerSliding).gap(0, 0).col(1).row(1).place(0, 0, selfSignedPanel);
        leConfig = new SLConfig(containerSliding).gap(0, 0).col(1).row(1).place(0, 0, letsEncryptPanel);
        uploadConfig = new SLConfig(containerSliding).gap(0, 0).col(1).row(1).place(0, 0, uploadPanel);
        finishedConfig = new SLConfig(containerSliding).gap(0, 0).col(1).row(1).place(0, 0, finishedPanel);
        verificationConfig = new SLConfig(containerSliding).gap(0, 0).col(1).row(1).place(0, 0, verificationPanel);


        containerSliding.setTweenManager(SLAnimator.createTweenManager());
        containerSliding.initialize(certificateChoiceConfig);
    }

    /**
     * The numeric order of these modes sets the slide direction in switchToNewView, so renumbering
     * them changes which side views enter from.
     */
    private final int mode_CHOICE = 0, mode_OTHER = 1, mode_FINISHED = 2, mode_VERIFY = 3;
    private int modeCurrent = mode_CHOICE;

    /**
     * A request for the mode already showing does nothing. For example, going from the self-signed
     * form to the upload form, both mode_OTHER, causes no transition. The new mode is recorded as
     * soon as the transition starts, not when it ends.
     */
    private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent) {
        if (modeCurrent != myMode) {
            // Moving to a higher mode slides in from the right, going back slides in from the left
            SLSide mySide = (myMode > modeCurrent) ? SLSide.RIGHT : SLSide.LEFT;
            SLTransition trans = containerSliding.createTransition().push(new SLKeyframe(myConfig, 0.5f).setStartSide(mySide, myComponent));

            new DoTransition(trans).start();

            modeCurrent = myMode;
        }
    }

    /**
     * The work is queued on the Swing event thread. removeAll drops any earlier result, so
     * repeated checks show only the latest one, wrapped in a scroll pane for long descriptions.
     * Revalidate and repaint let the reused panel lay out its new child before it slides in.
     */
    public void switchToVerificationPanel(JPanel result) {

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                verificationPanel.removeAll();
                verificationPanel.add(new JScrollPane(result));
                verificationPanel.revalidate();
                verificationPanel.repaint();
                switchToNewView(verificationConfig, mode_VERIFY, verificationPanel);
            }
        });
    }

    /**
     * The icon is always reset to the OK image, and only title reaches the visible text.
     */
    public void switchToFinished(String title, String message, boolean success) {
        finishedIconAndText.setImage(ImageLoader.getImageIcon("images/svg/dialogs/ok.svg,48"));
        finishedIconAndText.setText(title);

        switchToNewView(finishedConfig, mode_FINISHED, finishedPanel);
    }

    /**
     * The three form switches all use mode_OTHER, which is higher than mode_CHOICE, so coming from
     * the choice view they slide in from the right.
     */
    public void switchToSelfSigned() {
        switchToNewView(selfSignedConfig, mode_OTHER, selfSignedPanel);
    }

    public void switchToLE() {
        switchToNewView(leConfig, mode_OTHER, letsEncryptPanel);
    }

    public void switchToUpload() {
        switchToNewView(uploadConfig, mode_OTHER, uploadPanel);
    }

    private JPanel getCertificateChoicePanel() {
        GbPanel panel = new GbPanel(new ScaledInsets(10, 10, 10, 10));

        // The rows are added through the StrippedContentPanel, each with a translated heading.
        // Each row puts a description above its button, and the buttons route back into
        // actionPerformed.
        final StrippedContentPanel cp = new StrippedContentPanel(panel, false);

        JWrapTextAreaLabel selfSignedDescription = new JWrapTextAreaLabel(Language.get("CERT_SELF_SIGN_WARNING"));
        selfSignedButton = new JButton(Language.get("CREATE"));
        selfSignedButton.addActionListener(this);

        GbPanel line = new GbPanel(new ScaledInsets(5, 0, 5, 5));
        line.add(selfSignedDescription, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        line.add(selfSignedButton, 0, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, 0);
        cp.addContent(line, Language.get("SELF_SIGNED_TITLE"));

        JWrapTextAreaLabel leDescription = new JWrapTextAreaLabel(Language.get("LE_DESC"));
        leButton = new JButton(Language.get("CREATE"));
        leButton.addActionListener(this);
        GbPanel line1 = new GbPanel(new ScaledInsets(5, 0, 5, 5));
        line1.add(leDescription, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        line1.add(leButton, 0, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, 0);
        cp.addContent(line1, Language.get("LE_TITLE"));

        JWrapTextAreaLabel existingDescription = new JWrapTextAreaLabel(Language.get("EXISTING_SSL_DESC"));
        uploadButton = new JButton(Language.get("UPLOAD"));
        uploadButton.addActionListener(this);
        GbPanel line2 = new GbPanel(new ScaledInsets(5, 0, 5, 5));
        line2.add(existingDescription, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        line2.add(uploadButton, 0, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, 0);
        cp.addContent(line2, Language.get("EXISTING_SSL_TITLE"));

        cp.addVerticalFiller();
        cp.setBackgroundColours();

        // Runs after the rows and filler are added. Every JComponent directly inside the panel at
        // this point gets a 15-pixel empty border as padding.
        for (Component c : panel.getComponents()) {
            if (c instanceof JComponent) {
                ((JComponent) c).setBorder(SHBorderFactory.createEmptyBorder(15, 15, 15, 15));
            }
        }

        return panel;
    }


    /**
     * Shows the wizard on its own in a 500 by 500 frame. Translations are loaded first because the
     * constructor looks up every label through Language.
     */
    public static void main(String[] args) throws IOException {
        Language.loadTranslations();

        QuaneVikFrame frame = new QuaneVikFrame();
        frame.setSize(500, 500);
        frame.setLocationRelativeTo(null);

        NewSSLCertificateWizard wiz = new NewSSLCertificateWizard(null, null);
        frame.getContentPane().add(wiz.getRootComponent());

        frame.setVisible(true);


    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The source is compared by identity against the buttons stored in fields. For that reason
        // each button must be assigned to its field before this listener can fire.
        if (e.getSource() == leButton) {
            switchToLE();
        } else if (e.getSource() == uploadButton) {
            switchToUpload();
        } else if (e.getSource() == selfSignedButton) {
            switchToSelfSigned();
        } else if (e.getSource() == checkKeystore) {
            // The keystore check runs on the event thread with the entered passwords. Its result
            // is shown in the verification view, and any exception is only printed.
            File keystore = new File(uploadKeystoreLocation.getFileChoice());
            String storePassword = uploadKeystoreStorePassword.getTextFieldValue();
            String keyPassword = uploadKeystoreKeyPassword.getTextFieldValue();

            try {
                // The root pane container is passed along with the keystore and passwords,
                // presumably so the check can attach its UI to this window.
                KeyStoreUtility.KeystoreValidationResult keystoreValidationResult = KeystoreDescriptionPanel.getKeystoreValidationResult(
                        SwingUtil.getRootPaneContainer(root),
                        keystore,
                        storePassword,
                        keyPassword);


                KeystoreDescriptionPanel panel = new KeystoreDescriptionPanel(keystoreValidationResult);

                panel.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));

                switchToVerificationPanel(panel.getRootComponent());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (e.getSource() == createSelfSigned) {
            // Disabling the button first stops a second click from starting another request while
            // this one runs. The worker's finally block turns it back on.
            createSelfSigned.setEnabled(false);
            createSelfSigned.repaint();

            new RequestSelfSignedCertificate().start();
        } else if (e.getSource() == createLE) {
            createLE.setEnabled(false);
            // Besides being disabled, the Let's Encrypt button shows an animated icon and wait
            // text. RequestLECertificate restores the original label when it finishes.
            createLE.setIcon(new ArrowAnimatedIcon());
            createLE.setText(Language.get("PLEASE_WAIT_TITLE") + "...");
            createLE.repaint();

            new RequestLECertificate().start();
        } else if (e.getSource() == uploadKeystoreButton) {
            uploadKeystoreButton.setEnabled(false);
            uploadKeystoreButton.repaint();

            new UploadCertificate().start();
        } else if (e.getSource() == uploadHelpButton) {
            SHWebsiteURLUtil.launchSSLHelpPage();
        }
    }

    /**
     * Runs the upload off the event thread. It reads the same three fields that the Check button
     * validated.
     */
    public class UploadCertificate extends Thread {
        public void run() {
            try {
                File keystore = new File(uploadKeystoreLocation.getFileChoice());
                String storePassword = uploadKeystoreStorePassword.getTextFieldValue();
                String keyPassword = uploadKeystoreKeyPassword.getTextFieldValue();

                KeytoolUtil.KeyStoreResult result = client.uploadKeystoreWithCertificate(keystore, storePassword, keyPassword);

                // A result code of 0 means success and saves the keystore under the label Uploaded
                // with the user's passwords. Code 1 reports a store-password failure, and any
                // other non-zero code, such as 2, reports a key-password failure.
                if (result.success == 0) {
                    adminSSL.setKeystoreAndSave("Uploaded", storePassword, keyPassword);
                    switchToFinished(Language.get("UPLOAD_CERT_SUCCESS_MSG"), "", true);
                } else {
                    String title = Language.get("UPLOAD_CERT_FAILURE_TITLE");
                    String message;
                    if (result.success == 1) {
                        message = Language.get("UPLOAD_CERT_FAILURE_MSG_STORE");
                    } else {
                        message = Language.get("UPLOAD_CERT_FAILURE_MSG_KEY");
                    }
                    showUploadError(title, message);
                }

            } catch (final Exception ex) {
                // A thrown exception shows its own message instead of one of the fixed failure
                // texts.
                showUploadError(Language.get("UPLOAD_CERT_FAILURE_TITLE"), ex.getMessage());

            } finally {
                // Runs on every outcome, success, failure code or exception, so the user can
                // always retry. It is queued on the event thread because this is a worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        uploadKeystoreButton.setEnabled(true);
                        uploadKeystoreButton.repaint();
                    }
                });
            }
        }

    }

    /**
     * The organisation name passes through SSLUtil.sanitiseForSsl before it is sent, while the
     * domain is sent unchanged.
     */
    private class RequestSelfSignedCertificate extends Thread {
        public void run() {
            try {
                KeytoolUtil.KeyStoreResult result = client.requestSelfSignedCertificate(domainName.getTextFieldValue(), SSLUtil.sanitiseForSsl(organisationName.getTextFieldValue()));

                if (result.success == 0) {
                    // A self-signed keystore is saved with the same fixed literal as both its
                    // store and key password.
                    adminSSL.setKeystoreAndSave("SelfSigned", "changeit", "changeit");
                    switchToFinished(Language.get("SELF_SIGNED_OK"), "", true);
                } else {
                    // A failure code adds the client's errorMessage in parentheses. The exception
                    // path below shows only the generic text.
                    showSelfSignedError(Language.get("GEN_CERT_FAILURE_TITLE"), Language.get("GEN_CERT_FAILURE_MSG") + " (" + result.errorMessage + ")");
                }

            } catch (final Exception ex) {
                showSelfSignedError(Language.get("GEN_CERT_FAILURE_TITLE"), Language.get("GEN_CERT_FAILURE_MSG"));

            } finally {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        createSelfSigned.setEnabled(true);
                        createSelfSigned.repaint();
                    }
                });
            }
        }
    }

    public class RequestLECertificate extends Thread {
        public void run() {
            try {
                // This one literal is used as both the store and the key password when the Let's
                // Encrypt keystore is saved.
                String password = "changeit";
                KeytoolUtil.KeyStoreResult result = client.requestLetsEncryptCertificate(leDomainName.getTextFieldValue(), leEmail.getTextFieldValue());

                if (result.success == 0) {
                    adminSSL.setKeystoreAndSave("LetsEncrypt", password, password);
                    // On success the finished view reuses the self-signed OK text key.
                    switchToFinished(Language.get("SELF_SIGNED_OK"), "", true);
                } else {
                    showLEError(Language.get("GEN_CERT_FAILURE_TITLE"), Language.get("GEN_CERT_FAILURE_MSG") + " (" + result.errorMessage + ")");
                }

            } catch (final Exception ex) {
                showLEError(Language.get("GEN_CERT_FAILURE_TITLE"), Language.get("GEN_CERT_FAILURE_MSG"));

            } finally {
                // Restores the button's enabled state, clears the animated icon and resets the
                // label, undoing all three changes made in actionPerformed.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        createLE.setEnabled(true);
                        createLE.setIcon(null);
                        createLE.setText(Language.get("GEN_LE"));
                        createLE.repaint();
                    }
                });
            }
        }
    }

    /**
     * While a check result is showing, a close request is taken as Back: the upload form slides
     * back in from the left, because mode_OTHER is lower than mode_VERIFY, and false is returned.
     * In every other mode closing is allowed.
     */
    public boolean canClose() {
        if (modeCurrent == mode_VERIFY) {
            switchToUpload();
            return false;
        } else {
            return true;
        }
    }


    /**
     * Fetches the agreement URL in the background as soon as it is constructed. A null reply keeps
     * the default. Any Throwable is caught and printed, so a failed lookup leaves the wizard
     * working with the default link.
     */
    private class LEAgreementURLLoader extends Thread {

        private final TechClient client;

        LEAgreementURLLoader(final TechClient client) {
            this.client = client;
            this.start();
        }

        @Override
        public void run() {
            try {
                final String newURL = client.getLEAgreementURL();
                if (newURL != null) {
                    leAgreementURL = newURL;
                    // The checkbox may not be built yet if this finishes first. In that case the
                    // updated leAgreementURL field is what getLEPanel later reads.
                    if (leAgreement != null) {
                        leAgreement.setURL(leAgreementURL);
                    }
                }
            } catch (final Throwable t) {
                t.printStackTrace();
            }

        }

    }

}
