/*
 * Admin settings panel for the server's SSL keystore. It shows the configured keystore type, the
 * expiry date for LetsEncrypt keystores, a button to view keystore details, a renewal button, an
 * HTTP-to-HTTPS forwarding checkbox and a button that opens the new-certificate wizard. loadFrom
 * copies the keystore type and decrypted passwords from ServerConfig into fields,
 * setKeystoreAndSave replaces them, and saveTo writes them back. updateKeystoreSummary decides
 * which controls are visible from the stored type. Every techClient call runs on its own thread,
 * and the view and expiry threads first request an immediate save.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyEncryptedPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.KeystoreDescriptionPanel;
import com.syrorio.shelp.tech.admin.subsections.SubSection;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.ssl.KeyStoreUtility;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AdminNewSSL extends SubSection implements ActionListener
{
    private JButton keystoreView;
    private JButton leRenew;


    /**
     * These three fields carry the keystore choice from loadFrom or setKeystoreAndSave to saveTo.
     * A null type means no keystore is configured, and saveTo then writes nothing.
     */
    private String recentKeystoreType;
    private String recentKeystoreStorePassword;
    private String recentKeystoreKeyPassword;
    private JButton createNewCertificate;
    private JLabel summaryLabel;
    private JLabel expiresLabel;
    private JCheckBox forwardHTTPtoHTTPS;


    @Override
    protected void initUI()
    {
        initSslPanel(rootComponent);
    }

    /**
     * Builds the grid and leaves every label empty; updateKeystoreSummary fills in the texts and
     * visibility later.
     */
    private void initSslPanel(JPanel sslPanel)
    {
        sslPanel.setLayout(new BorderLayout());

        GbPanel main = new GbPanel(new ScaledInsets(2,2,2,2));
        sslPanel.add("Center",main);


        keystoreView = new JButton(Language.get("KEYSTORE_VIEW"));
        keystoreView.setIcon(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
        keystoreView.setFont(SHStyle.smallerFont);
        keystoreView.addActionListener(this);
        leRenew = new JButton(Language.get("LE_RENEW"));
        leRenew.setIcon(ImageLoader.getImageIcon("images/svg/arrows/refresh.svg,16"));
        leRenew.setFont(SHStyle.smallerFont);
        leRenew.addActionListener(this);


        createNewCertificate = new JButton(Language.get("SSL_ADD_CERTIFICATE"));
        createNewCertificate.setIcon(ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
        createNewCertificate.addActionListener(this);


        // Row counter for the grid. The summary label shares a row with the view button, and the
        // expiry label shares the next row with the renew button, so Y advances only after the
        // second item of each pair.
        int Y=0;
        JLabel importantNoteLabel = new JWrapLabel("<html><b>"+Language.get("IMPORTANT_PREFIX")+"</b> "+Language.get("ADMIN_SSL_WARNING_2")+"</html>");
        summaryLabel = new JLabel();
        expiresLabel = new JLabel();
        forwardHTTPtoHTTPS = new JCheckBox(Language.get("FORWARD_SSL"));

        main.add(importantNoteLabel,0,Y++,2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        main.add(summaryLabel,0,Y,1,1,0,1,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(10,2,0,2));
        main.add(keystoreView,1,Y++,2,1,1,1,GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10,40,0,2));
        main.add(expiresLabel,0,Y,1,1,0,1,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5,2,0,2));
        main.add(leRenew,1,Y++,2,1,1,1,GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5,40,0,2));
        main.add(forwardHTTPtoHTTPS,0,Y++,1,1,0,1,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(10,2,0,2));
        main.add(createNewCertificate,0,Y,1,2,0,1,GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(20,2,0,2));

    }


    @Override
    public String getTitle()
    {
        return Language.get("ADMIN_SSL");
    }

    @Override
    public void loadFrom(ServerConfig config)
    {
        recentKeystoreType = config.keystoreType;
        // Passwords are held decrypted in the fields until saveTo wraps them again. A missing
        // password stays null.
        recentKeystoreStorePassword = config.keystoreStorePassword!=null ? config.keystoreStorePassword.getDecryptedPassword() : null;
        recentKeystoreKeyPassword = config.keystoreKeyPassword!=null ? config.keystoreKeyPassword.getDecryptedPassword() : null;
        updateKeystoreSummary();

        // This check must follow updateKeystoreSummary, which sets the checkbox visibility. The
        // checkbox is hidden for no keystore and for self-signed keystores, and then it is forced
        // off whatever the config says.
        if (forwardHTTPtoHTTPS.isVisible())
            forwardHTTPtoHTTPS.setSelected(config.forwardToHTTPS);
        else
            forwardHTTPtoHTTPS.setSelected(false);
    }

    @Override
    public void saveTo(ServerConfig config)
    {
        // Without a keystore type nothing is written, including forwardToHTTPS, so the config
        // keeps its previous values.
        if (recentKeystoreType!=null)
        {
            // An existing LazyEncryptedPassword object is updated in place, and a new one is
            // created only when the config has none.
            if (config.keystoreStorePassword==null)
                config.keystoreStorePassword = new LazyEncryptedPassword(recentKeystoreStorePassword);
            else
                config.keystoreStorePassword.setDecryptedPassword(recentKeystoreStorePassword);

            if (config.keystoreKeyPassword==null)
                config.keystoreKeyPassword = new LazyEncryptedPassword(recentKeystoreKeyPassword);
            else
                config.keystoreKeyPassword.setDecryptedPassword(recentKeystoreKeyPassword);

            config.keystoreType = recentKeystoreType;

            if (forwardHTTPtoHTTPS.isVisible())
                config.forwardToHTTPS = forwardHTTPtoHTTPS.isSelected();
            else
                config.forwardToHTTPS = false;
        }
    }

    

    /**
     * expiryDate is compared with System.currentTimeMillis, so it is treated as epoch
     * milliseconds. The expiry label is made visible here, which undoes the hiding done in
     * updateKeystoreSummary.
     */
    public void setExpiryDate(long expiryDate)
    {
        // calculate days remaining for certificate
        expiresLabel.setVisible(true);
        if (expiryDate<System.currentTimeMillis())
        {
            expiresLabel.setText(Language.get("LE_IS_EXPIRED"));
            expiresLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));

        }
        else
        {
            // Integer division truncates to whole days. For example, 36 hours left is 129600000
            // ms, which divided by 86400000 gives 1 day.
            int days = (int)((expiryDate-System.currentTimeMillis())/24/60/60/1000);
            expiresLabel.setText(Language.get("LE_EXPIRE",Integer.toString(days)));
            expiresLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
        }
        expiresLabel.repaint();
    }
    /**
     * Started from updateKeystoreSummary for LetsEncrypt keystores. A failure is only printed, so
     * the expiry label stays hidden.
     */
    class KeystoreExpiryDateThread extends Thread
    {
        public void run()
        {
            saveListener.requestImmediateSave();
            try
            {
                long date = techClient.fetchKeystoreExpiryDate();
                setExpiryDate(date);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Fetches the keystore details and shows them in a KeystoreDescriptionPanel, or shows an error
     * dialog on failure. The finally block re-enables the view button that actionPerformed
     * disabled, whether or not the fetch succeeded.
     */
    class KeystoreViewThread extends Thread
    {
        public void run()
        {
            saveListener.requestImmediateSave();
            try
            {
                KeyStoreUtility.KeystoreValidationResult result = techClient.fetchKeystoreDetails();
                KeystoreDescriptionPanel.showValidationResult(SwingUtil.getRootPaneContainer(rootComponent),result);
            }
            catch (Exception e)
            {
                // The message is HTML. The exception text, when present, is appended after a blank
                // line.
                String error = "<html>"+Language.get("UNABLE_TO_LOAD_KEYSTORE")+".";
                String explanation = e.getMessage();
                if (explanation!=null)
                    error += "<BR><BR>"+explanation;
                SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent),error,Language.get("UNABLE_TO_LOAD_KEYSTORE"),ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),Language.get("CLOSE"));
            }
            finally
            {
                keystoreView.setEnabled(true);
            }
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        // The button stays disabled until KeystoreViewThread finishes, so a second click cannot
        // start another fetch in the meantime.
        if (e.getSource().equals(keystoreView))
        {
            keystoreView.setEnabled(false);
            new KeystoreViewThread().start();
        }
        else if (e.getSource()==createNewCertificate)
        {
            // The wizard is given the root pane container, techClient and this panel.
            NewSSLCertificateWizardDialog wizard = new NewSSLCertificateWizardDialog(SwingUtil.getRootPaneContainer(rootComponent), techClient, this);
            wizard.showDialog();

        }
        else if (e.getSource()==leRenew)
        {
            // The renew button stays disabled until RenewLEThread's finally block re-enables it.
            leRenew.setEnabled(false);
            leRenew.repaint();

            new RenewLEThread().start();

        }


    }

    /**
     * Standalone launcher that loads translations and opens the wizard in a test frame, with null
     * passed for both techClient and the panel.
     */
    public static void main(String[] args) throws IOException
    {
        Language.loadTranslations();

        JFrame frame = QuaneVikFrame.getTestFrame();
        frame.setVisible(true);
        NewSSLCertificateWizardDialog wizard = new NewSSLCertificateWizardDialog(SwingUtil.getRootPaneContainer(frame),null,null);
        wizard.showDialog();
    }


    /**
     * Renews the certificate and then refetches the expiry date. The fetch is skipped if the
     * renewal throws.
     */
    class RenewLEThread extends Thread
    {
        public void run()
        {
            try
            {
                techClient.renewLECertificate();
                long date = techClient.fetchKeystoreExpiryDate();
                setExpiryDate(date);

            }
            catch (Exception e)
            {
                // A failed renewal or expiry fetch is printed and shown in an error dialog. The
                // button is still re-enabled below.
                e.printStackTrace();
                String error = "<html>"+Language.get("LE_RENEW");
                String explanation = e.getMessage();
                if (explanation!=null)
                    error += "<BR><BR>"+explanation;
                SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent),error,Language.get("LE_RENEW"),ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),Language.get("CLOSE"));
            }
            finally
            {
                // The button is re-enabled through SwingUtilities.invokeLater, so the Swing change
                // runs on the event dispatch thread after either success or failure.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        leRenew.setEnabled(true);
                        leRenew.repaint();

                    }
                });
            }
        }
    }

    /**
     * Replaces all three keystore fields and refreshes the summary. It then reports the change to
     * contentChanged together with the result of checkIfValid.
     */
    public void setKeystoreAndSave(String keystoreType, String storePassword, String keyPassword)
    {
        recentKeystoreStorePassword = storePassword;
        recentKeystoreKeyPassword = keyPassword;
        recentKeystoreType = keystoreType;
        updateKeystoreSummary();
        contentChanged(checkIfValid());
    }

    /**
     * Starts by hiding the expiry label and renew button, and each branch then shows what its type
     * needs. A type that matches no branch leaves the summary text unchanged but still gets the
     * lock icon and the view button.
     */
    private void updateKeystoreSummary()
    {
        expiresLabel.setVisible(false);
        leRenew.setVisible(false);
        if (recentKeystoreType == null)
        {
            summaryLabel.setText(Language.get("SSL_SUMMARY_NONE"));
            summaryLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
            keystoreView.setVisible(false);
            forwardHTTPtoHTTPS.setVisible(false);
            // With no keystore the warning icon stays and the view button is hidden, so this
            // branch returns before the lock icon below is set.
            return;
        }
        else if ("LetsEncrypt".equals(recentKeystoreType))
        {
            summaryLabel.setText(Language.get("SSL_SUMMARY_LE"));
            leRenew.setVisible(true);
            forwardHTTPtoHTTPS.setVisible(true);

            // load the expiry date
            new KeystoreExpiryDateThread().start();

        }
        else if ("SelfSigned".equals(recentKeystoreType))
        {
            summaryLabel.setText(Language.get("SSL_SUMMARY_SELF_SIGNED"));
            forwardHTTPtoHTTPS.setVisible(false);
        }
        else if ("Uploaded".equals(recentKeystoreType))
        {
            summaryLabel.setText(Language.get("SSL_SUMMARY_UPLOADED"));
            forwardHTTPtoHTTPS.setVisible(true);
        }

        // Reached for every non-null type.
        summaryLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));
        keystoreView.setVisible(true);
    }

}
