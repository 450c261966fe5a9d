/*
 * Shows which kind of SSL keystore the server uses and lets the administrator view its details,
 * renew a LetsEncrypt certificate, or start a wizard for a new certificate. The keystore type and
 * its decrypted store and key passwords are held in three fields. loadFrom or setKeystoreAndSave
 * fill them, and saveTo writes them back. updateKeystoreSummary redraws the summary rows from the
 * type. Calls through techClient run on separate threads, some of which first ask for an immediate
 * save, and the view and renew buttons stay disabled until their thread finishes.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.LazyPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.KeystoreDescriptionPanel;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.utils.KeyStoreUtility;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AdminNewSSL extends SubSection implements ActionListener {
	private JButton keystoreView;
	private JButton leRenew;
	/**
	 * Null means no keystore is set; updateKeystoreSummary recognises LetsEncrypt, SelfSigned and
	 * Uploaded.
	 */
	private String recentKeystoreType;
	private String recentKeystoreStorePassword;
	private String recentKeystoreKeyPassword;

	private JButton createNewCertificate;
	private JLabel summaryLabel;
	private JLabel expiresLabel;

	protected void initUI() {
		initSslPanel(rootComponent);
	}

	private void initSslPanel(JPanel sslPanel) {
		sslPanel.setLayout(new BorderLayout());
		GbPanel main = new GbPanel(new ScaledInsets(2, 2, 2, 2));
		sslPanel.add("Center", main);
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

		int Y = 0;

		JLabel importantNoteLabel = new JWrapLabel(
				"<html><b>" + Language.get("IMPORTANT_PREFIX") + "</b> " + Language.get("ADMIN_SSL_WARNING_2") + "</html>");
		summaryLabel = new JLabel();
		expiresLabel = new JLabel();

		// Row 0 holds the note across two columns, row 1 the summary and view button, row 2 the
		// expiry text and renew button, and row 3 the add-certificate button.
		main.add(importantNoteLabel, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		main.add(summaryLabel, 0, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 5, 2));
		main.add(keystoreView, 1, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 40, 5, 2));

		main.add(expiresLabel, 0, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 2, 20, 2));
		main.add(leRenew, 1, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 40, 20, 2));

		main.add(createNewCertificate, 0, Y, 1, 2, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);

	}

	public String getTitle() {
		return Language.get("ADMIN_SSL");
	}

	public void loadFrom(ServerConfig config) {
		recentKeystoreType = config.keystoreType;
		// Passwords are held decrypted in memory between load and save; if there is no
		// LazyPassword, the field stays null.
		recentKeystoreStorePassword = config.keystoreStorePassword != null ?
				config.keystoreStorePassword.getDecryptedPassword() : null;
		recentKeystoreKeyPassword = config.keystoreKeyPassword != null ?
				config.keystoreKeyPassword.getDecryptedPassword() : null;
		updateKeystoreSummary();
	}

	public void saveTo(ServerConfig config) {
		// With no keystore type nothing is written, so the config keeps its earlier keystore
		// settings. Existing LazyPassword objects are updated in place, and new ones are created
		// only when the config has none.
		if (recentKeystoreType != null) {
			if (config.keystoreStorePassword == null)
				config.keystoreStorePassword = new LazyPassword(recentKeystoreStorePassword);
			else
				config.keystoreStorePassword.setDecryptedPassword(recentKeystoreStorePassword);
			if (config.keystoreKeyPassword == null)
				config.keystoreKeyPassword = new LazyPassword(recentKeystoreKeyPassword);
			else
				config.keystoreKeyPassword.setDecryptedPassword(recentKeystoreKeyPassword);
			config.keystoreType = recentKeystoreType;
		}
	}

	public void setExpiryDate(long expiryDate) {
		expiresLabel.setVisible(true);
		// For a future date the time left is rounded down to whole days: 36 hours left shows 1
		// day, and under 24 hours shows 0.
		if (expiryDate < System.currentTimeMillis()) {
			expiresLabel.setText(Language.get("LE_IS_EXPIRED"));
			expiresLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
		} else {
			int days = (int) ((expiryDate - System.currentTimeMillis()) / 86400000L);
			expiresLabel.setText(Language.get("LE_EXPIRE", new Object[] { Integer.toString(days) }));
			expiresLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
		}
		expiresLabel.repaint();
	}

	/**
	 * Asks for an immediate save before fetching the expiry date from the server. Failures are
	 * only printed, so the expiry label, which updateKeystoreSummary hid, stays hidden.
	 */
	class KeystoreExpiryDateThread extends Thread {
		public void run() {
			saveListener.requestImmediateSave(); // Don't wait for the regular save -- this info is important

			try {
				long date = techClient.fetchKeystoreExpiryDate();
				setExpiryDate(date);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches the keystore details for the dialog. actionPerformed disables the view button, and
	 * the finally block re-enables it after success and after the error dialog alike, because the
	 * return in catch still runs finally.
	 */
	class KeystoreViewThread extends Thread {
		public void run() {
			saveListener.requestImmediateSave(); // Don't wait for the regular save -- this info is important

			try {
				KeyStoreUtility.KeystoreValidationResult result = techClient.fetchKeystoreDetails();
				KeystoreDescriptionPanel.showValidationResult(SwingUtil.getRootPaneContainer(rootComponent), result);
			} catch (Exception e) {
				// The error text is the localized title plus a period, followed by two line breaks
				// and the exception message when there is one.
				String error = "<html>" + Language.get("UNABLE_TO_LOAD_KEYSTORE") + ".";
				String explanation = e.getMessage();
				if (explanation != null)
					error += "<BR><BR>" + explanation;
				
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent),
						error, Language.get("UNABLE_TO_LOAD_KEYSTORE"),
						ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));

				return;

			} finally {
				keystoreView.setEnabled(true);
			}
		}
	}

	/**
	 * createNewCertificate opens the wizard on the event thread and passes this section to it. The
	 * view and renew actions disable their button and move their server calls to worker threads.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(keystoreView)) {
			keystoreView.setEnabled(false);
			new KeystoreViewThread().start();
		} else if (e.getSource() == createNewCertificate) {
			NewSSLCertificateWizardDialog wizard = new NewSSLCertificateWizardDialog(SwingUtil.getRootPaneContainer(rootComponent), techClient, this);
			wizard.showDialog();
		} else if (e.getSource() == leRenew) {
			leRenew.setEnabled(false);
			leRenew.repaint();
			new RenewLEThread().start();
		}
	}

	/**
	 * Renews the certificate and then fetches the expiry date again so the label shows the new
	 * date; on failure it shows an error dialog with the exception message. Whatever the outcome,
	 * the renew button is re-enabled on the event thread through invokeLater.
	 */
	class RenewLEThread extends Thread {
		public void run() {
			try {
				techClient.renewLECertificate();
				long date = techClient.fetchKeystoreExpiryDate();
				setExpiryDate(date);
			} catch (Exception e) {
				e.printStackTrace();
				String error = "<html>" + Language.get("LE_RENEW");
				String explanation = e.getMessage();
				if (explanation != null)
					error += "<BR><BR>" + explanation;
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), error, Language.get("LE_RENEW"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
			} finally {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						leRenew.setEnabled(true);
						leRenew.repaint();
					}
				});

			}
		}
	}

	/**
	 * Stores the new keystore choice and redraws the summary; for LetsEncrypt that also starts the
	 * save-then-fetch-expiry thread. It then reports the content change with the current validity.
	 */
	public void setKeystoreAndSave(String keystoreType, String storePassword, String keyPassword) {
		this.recentKeystoreStorePassword = storePassword;
		this.recentKeystoreKeyPassword = keyPassword;
		this.recentKeystoreType = keystoreType;
		updateKeystoreSummary();

		contentChanged(checkIfValid());
	}

	/**
	 * Hides the expiry label and renew button first so an earlier LetsEncrypt state does not
	 * remain on screen. A null type shows a warning icon, hides the view button and returns early.
	 * Any non-null type ends with the lock icon and a visible view button, and a type that matches
	 * none of the three names keeps the previous summary text.
	 */
	private void updateKeystoreSummary() {
		expiresLabel.setVisible(false);
		leRenew.setVisible(false);
		if (recentKeystoreType == null) {
			summaryLabel.setText(Language.get("SSL_SUMMARY_NONE"));
			summaryLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
			keystoreView.setVisible(false);
			return;
		} else if ("LetsEncrypt".equals(recentKeystoreType)) {
			summaryLabel.setText(Language.get("SSL_SUMMARY_LE"));
			leRenew.setVisible(true);

			// Do this in worker thread (store passwords first)
			new KeystoreExpiryDateThread().start();
		} else if ("SelfSigned".equals(recentKeystoreType)) {
			summaryLabel.setText(Language.get("SSL_SUMMARY_SELF_SIGNED"));
		} else if ("Uploaded".equals(recentKeystoreType)) {
			summaryLabel.setText(Language.get("SSL_SUMMARY_UPLOADED"));
		}

		summaryLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));
		keystoreView.setVisible(true);
	}

}
