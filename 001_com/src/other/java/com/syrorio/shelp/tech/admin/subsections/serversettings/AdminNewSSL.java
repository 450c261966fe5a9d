/*
 * Swing admin sub-section for the server's SSL settings. It shows which kind of certificate is
 * configured and when it expires, and it can open keystore details, renew a Let's Encrypt
 * certificate, edit protocols and ciphers, start a new-certificate wizard and switch HTTP-to-HTTPS
 * forwarding. loadFrom copies the SSL fields of a ServerConfig into the recent* fields and
 * refreshes the summary, and saveTo writes those fields back. loadFrom relies on the components
 * that initUI creates. Calls to techClient run on separate threads, started from actionPerformed
 * or from the summary refresh.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.LazyEncryptedPassword;
import com.syrorio.shelp.proxy.config.SSLConfig.CertificateType;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.KeystoreDescriptionPanel;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.ssl.SSLConfiguratorPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.ssl.KeyStoreUtility.KeystoreValidationResult;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

@SuppressWarnings("serial")
public class AdminNewSSL extends SubSection implements ActionListener {

    private JButton keystoreView;
    private JButton leRenew;
    /**
     * The recent* fields hold the SSL settings last read by loadFrom, with both passwords kept
     * decrypted until saveTo wraps them again.
     */
    private String recentCertificateDir;
    private CertificateType recentKeystoreType;
    private String recentKeystoreStorePassword;
    private String recentKeystoreKeyPassword;
    private String recentLERenewalChallenge;
    private JButton createNewCertificate;
    private JButton configureProtocolsAndCiphers;
    private JLabel summaryLabel;
    private JLabel expiresLabel;
    private JCheckBox forwardHTTPtoHTTPS;

    public AdminNewSSL() {
    }

    @Override
    protected void initUI() {
        initSslPanel(rootComponent);
    }

    /**
     * Column 0 holds the labels and the checkbox, and column 1 holds the buttons placed beside
     * them.
     */
    private void initSslPanel(JPanel sslPanel) {
        sslPanel.setLayout(new BorderLayout());

        GbPanel main = new ColorPropagatingGBPanel(new ScaledInsets(2, 2, 2, 2));
        sslPanel.add(BorderLayout.CENTER, main);

        keystoreView = new JButton(Language.get("KEYSTORE_VIEW"));
        keystoreView.setIcon(ImageLoader.getImageIcon(TechnicianIcons.CERT_SEARCH));
        keystoreView.setFont(SHStyle.smallerFont);
        keystoreView.addActionListener(this);

        leRenew = new JButton(Language.get("LE_RENEW"));
        leRenew.setIcon(ImageLoader.getImageIcon(TechnicianIcons.CERT_RENEW));
        leRenew.setFont(SHStyle.smallerFont);
        leRenew.addActionListener(this);

        createNewCertificate = new JButton(Language.get("SSL_ADD_CERTIFICATE"));
        createNewCertificate.setIcon(ImageLoader.getImageIcon(TechnicianIcons.CERT_ADD));
        createNewCertificate.addActionListener(this);

        configureProtocolsAndCiphers = new JButton(Language.get("LDAP_ADVANCED"));
        configureProtocolsAndCiphers.setFont(SHStyle.smallerFont);
        configureProtocolsAndCiphers.setIcon(ImageLoader.getImageIcon(TechnicianIcons.SSL_CONF));
        configureProtocolsAndCiphers.addActionListener(this);

        // Row counter: the note takes row 0, summary and view row 1, expiry and renew row 2, the
        // advanced button row 3, the checkbox row 4, and the create button row 5.
        int Y = 0;
        JLabel importantNoteLabel = new JWrapLabel("<html><b>" + Language.get("IMPORTANT_PREFIX") + "</b> " + Language.get("ADMIN_SSL_WARNING_2") + "</html>");
        summaryLabel = new JLabel();
        expiresLabel = new JLabel();

        forwardHTTPtoHTTPS = new JCheckBox(Language.get("FORWARD_SSL"));

        main.add(importantNoteLabel, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        // The summary label and keystoreView share one row, so Y advances only after the second
        // add; the expiry row below works the same way.
        main.add(summaryLabel, 0, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 2, 0, 2));
        main.add(keystoreView, 1, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 40, 0, 2));

        main.add(expiresLabel, 0, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 2, 0, 2));
        main.add(leRenew, 1, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 40, 0, 2));

        main.add(configureProtocolsAndCiphers, 1, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 40, 0, 2));

        main.add(forwardHTTPtoHTTPS, 0, Y++, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 2, 0, 2));

        main.add(createNewCertificate, 0, Y, 1, 2, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(20, 2, 0, 2));
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_SSL");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        recentCertificateDir = config.sslConfig.certificateDir;
        recentKeystoreType = config.sslConfig.keystoreType;
        // A missing password stays null here and is passed on as null by saveTo.
        recentKeystoreStorePassword = config.sslConfig.keystoreStorePassword != null ? config.sslConfig.keystoreStorePassword.getDecryptedPassword() : null;
        recentKeystoreKeyPassword = config.sslConfig.keystoreKeyPassword != null ? config.sslConfig.keystoreKeyPassword.getDecryptedPassword() : null;
        recentLERenewalChallenge = config.sslConfig.letsEncryptRenewalChallenge;
        // The summary has to be refreshed before the visibility check below, because it decides
        // whether the checkbox is shown for the loaded type. A hidden checkbox (no keystore, or
        // self-signed) is cleared rather than taking the config value.
        updateKeystoreSummary();
        if (forwardHTTPtoHTTPS.isVisible()) {
            forwardHTTPtoHTTPS.setSelected(config.forwardToHTTPS);
        } else {
            forwardHTTPtoHTTPS.setSelected(false);
        }
    }

    @Override
    public void saveTo(ServerConfig config) {
        // With no keystore type loaded nothing is written, so the config keeps its SSL settings
        // and its forwardToHTTPS flag unchanged.
        if (recentKeystoreType != null) {
            // An existing LazyEncryptedPassword object is updated in place; a new one is created
            // only when the config has none.
            if (config.sslConfig.keystoreStorePassword == null) {
                config.sslConfig.keystoreStorePassword = new LazyEncryptedPassword(recentKeystoreStorePassword);
            } else {
                config.sslConfig.keystoreStorePassword.setDecryptedPassword(recentKeystoreStorePassword);
            }
            if (config.sslConfig.keystoreKeyPassword == null) {
                config.sslConfig.keystoreKeyPassword = new LazyEncryptedPassword(recentKeystoreKeyPassword);
            } else {
                config.sslConfig.keystoreKeyPassword.setDecryptedPassword(recentKeystoreKeyPassword);
            }

            config.sslConfig.letsEncryptRenewalChallenge = recentLERenewalChallenge;
            config.sslConfig.keystoreType = recentKeystoreType;
            config.sslConfig.certificateDir = recentCertificateDir;
            // This mirrors loadFrom: while the checkbox is hidden, forwarding is always saved as
            // off.
            if (forwardHTTPtoHTTPS.isVisible()) {
                config.forwardToHTTPS = forwardHTTPtoHTTPS.isSelected();
            } else {
                config.forwardToHTTPS = false;
            }
        }
    }

    /**
     * Shows the expiry label, which updateKeystoreSummary hid, as either expired with a warning
     * icon or as the number of days left.
     */
    public void setExpiryDate(long expiryDate) {
        expiresLabel.setVisible(true);
        if (expiryDate < System.currentTimeMillis()) {
            expiresLabel.setText(Language.get("LE_IS_EXPIRED"));
            expiresLabel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
        } else {
            // Integer division by 86,400,000 ms per day truncates. For example, an expiry 36 hours
            // ahead gives 129,600,000 / 86,400,000 = 1 day, and anything under 24 hours gives 0.
            int days = (int) ((expiryDate - System.currentTimeMillis()) / (24 * 60 * 60 * 1000));
            expiresLabel.setText(Language.get("LE_EXPIRE", Integer.toString(days)));
            expiresLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.SAVED));
        }
        expiresLabel.repaint();
    }

    /**
     * Asks for an immediate save when a save listener is set, then fetches the expiry date from
     * the server and shows it. A failure is only printed, so the expiry label stays hidden.
     */
    class KeystoreExpiryDateThread extends Thread {

        @Override
        public void run() {
            if (saveListener != null) {
                saveListener.requestImmediateSave();
            }

            try {
                long date = techClient.fetchKeystoreExpiryDate();
                setExpiryDate(date);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Started by the view button, which actionPerformed disables first. The finally block enables
     * the button again whether the details dialog or the error dialog was shown.
     */
    class KeystoreViewThread extends Thread {

        @Override
        public void run() {
            saveListener.requestImmediateSave();

            try {
                KeystoreValidationResult result = techClient.fetchKeystoreDetails();
                KeystoreDescriptionPanel.showValidationResult(SwingUtil.getRootPaneContainer(rootComponent), result);
            } catch (Exception e) {
                // The error is built as HTML, with the exception message appended after two line
                // breaks only when it is not null.
                String error = "<html>" + Language.get("UNABLE_TO_LOAD_KEYSTORE") + ".";
                String explanation = e.getMessage();
                if (explanation != null) {
                    error += "<BR><BR>" + explanation;
                }
                SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent),
                        error,
                        Language.get("UNABLE_TO_LOAD_KEYSTORE"),
                        ImageLoader.getImageIcon(Icons.ERROR_DIALOG),
                        Language.get("CLOSE"));
            } finally {
                keystoreView.setEnabled(true);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(keystoreView)) {
            // Disabling the button keeps a second click from starting another fetch while this one
            // runs.
            keystoreView.setEnabled(false);
            new KeystoreViewThread().start();
        } else if (e.getSource() == configureProtocolsAndCiphers) {
            SSLConfiguratorPanel panel = new SSLConfiguratorPanel();

            Frame parentFrame = SwingUtil.getParentFrame(rootComponent);
            Dimension frameSize = parentFrame.getSize();

            // The dialog height is capped at 500 scaled pixels, and at 100 scaled pixels less than
            // the parent frame. At scale 1 with a 550-pixel frame: min(500, 450) = 450.
            int maxHeight = SHLF.scale(500);
            maxHeight = Math.min(maxHeight, frameSize.height - SHLF.scale(100));
            SwingUtil.setHeight(panel.getRootComponent(), maxHeight);

            panel.setTechClient(techClient);
            if (SHGlassOptionPane.showOkCancelPanelDialog(SwingUtil.getRootPaneContainer(rootComponent),
                    panel.getRootComponent(), Language.get("SSL_PROT_T"), 600, Language.get("DONE"), Language.get("CANCEL"))) {
                // Settings are saved only when the dialog returns true for the Done button; Cancel
                // discards the panel.
                panel.save();
            }
        } else if (e.getSource() == createNewCertificate) {
            NewSSLCertificateWizardDialog wizard = new NewSSLCertificateWizardDialog(SwingUtil.getRootPaneContainer(rootComponent), techClient);
            wizard.showDialog();
        } else if (e.getSource() == leRenew) {
            // The button stays disabled until RenewLEThread finishes, so only one renewal runs
            // from this panel at a time.
            leRenew.setEnabled(false);
            leRenew.repaint();
            new RenewLEThread().start();
        }
    }

    /**
     * Renews the certificate, then fetches the new expiry date so the label shows it. Any
     * exception is printed and shown in an error dialog. The finally block enables the renew
     * button again on the Swing event thread, whatever the outcome.
     */
    class RenewLEThread extends Thread {

        @Override
        public void run() {
            try {
                techClient.renewLECertificate();
                long date = techClient.fetchKeystoreExpiryDate();
                setExpiryDate(date);
            } catch (Exception e) {
                e.printStackTrace();
                String error = "<html>" + Language.get("LE_RENEW");
                String explanation = e.getMessage();
                if (explanation != null) {
                    error += "<BR><BR>" + explanation;
                }
                SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), error, Language.get("LE_RENEW"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
            } finally {
                SwingUtilities.invokeLater(() -> {
                    leRenew.setEnabled(true);
                    leRenew.repaint();
                });
            }
        }
    }

    /**
     * Expiry and renew are hidden first, so only the Let's Encrypt branch can bring them back. The
     * expiry label reappears only when setExpiryDate runs.
     */
    private void updateKeystoreSummary() {
        expiresLabel.setVisible(false);
        leRenew.setVisible(false);

        if (recentKeystoreType == null) {
            summaryLabel.setText(Language.get("SSL_SUMMARY_NONE"));
            summaryLabel.setIcon(ImageLoader.getImageIcon(Icons.WARNING_DIALOG_SMALL));
            keystoreView.setVisible(false);
            forwardHTTPtoHTTPS.setVisible(false);
        } else {
            if (CertificateType.LETS_ENCRYPT == recentKeystoreType) {
                summaryLabel.setText(Language.get("SSL_SUMMARY_LE"));
                // manual renewal is not offered for the DNS challenge
                leRenew.setVisible(recentLERenewalChallenge == null || !recentLERenewalChallenge.equalsIgnoreCase("DNS"));
                forwardHTTPtoHTTPS.setVisible(true);
                // The expiry date is fetched in the background, so the label appears after this
                // method has returned.
                new KeystoreExpiryDateThread().start();
            } else if (CertificateType.SELF_SIGNED == recentKeystoreType) {
                summaryLabel.setText(Language.get("SSL_SUMMARY_SELF_SIGNED"));
                // Self-signed certificates show neither the forwarding checkbox nor expiry or
                // renew controls; only the view button stays.
                forwardHTTPtoHTTPS.setVisible(false);
            } else if (CertificateType.UPLOADED == recentKeystoreType) {
                summaryLabel.setText(Language.get("SSL_SUMMARY_UPLOADED"));
                forwardHTTPtoHTTPS.setVisible(true);
            }

            // Every non-null type gets the secure icon and the view button. A type that matches
            // none of the three branches keeps the previous summary text and checkbox visibility.
            summaryLabel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.SECURE_16));
            keystoreView.setVisible(true);
        }
    }
}
