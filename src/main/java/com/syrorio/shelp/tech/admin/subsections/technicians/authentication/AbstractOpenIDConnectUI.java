/*
 * Provides the shared settings form for OpenID Connect login providers; subclasses supply the
 * example name and may add a warning row, extra fields or a different type label. The constructor
 * stores the titles, builds the grid with initUI, then fills it from the provider with load. Edits
 * reach validateListener, which through the base class rechecks the test button and saves the
 * values back into the provider. The test button starts a background thread that asks the server
 * to begin a test and polls its status once a second for up to three minutes. The thread then
 * shows either the returned ID token or an error.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians.authentication;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.authentication.AbstractOIDCAuthenticationProvider;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.subsections.AdminSection;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminAuthenticationServices;
import com.syrorio.shelp.tech.utils.DescriptionPopup;
import com.syrorio.shelp.util.PleaseWaitDialog;
import com.syrorio.shelp.util.swing.CopyToClipboardButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import utils.swing.SwingUtil;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public abstract class AbstractOpenIDConnectUI<T extends AbstractOIDCAuthenticationProvider> extends AuthenticationProviderUI<T> implements PleaseWaitDialog.PleaseWaitCancelListener {
	private JLabel nameLabel;
	protected TextField nameField;
	private JLabel cliendIDLabel;
	private JTextField clientIDField;
	private JLabel secretLabel;
	private JPasswordField secretField;
	private JLabel redirectURLContent;
	private PleaseWaitDialog pleaseWaitDialog;
	protected final TechClient techClient;
	private final String oidcTitle;
	private final String oidcSetD1;
	private final String oidcSetD2;
	
	private JCheckBox autoAssignTechniciansToTechnicianGroups;
	private DescriptionPopup autoAssignGroupsDesc;
	private JCheckBox matchTechniciansByEmail;
	private DescriptionPopup matchTechniciansByEmailDesc;
	public AbstractOpenIDConnectUI(TechClient techClient, AdminAuthenticationServices servicesPanel, T provider,
			AdminSection.RequestSaveListener saveListener,
			String oidcTitle, String oidcSetD1, String oidcSetD2) {
		super(servicesPanel, provider, saveListener);
		this.techClient = techClient;
		this.oidcTitle = oidcTitle;
		this.oidcSetD1 = oidcSetD1;
		this.oidcSetD2 = oidcSetD2;
		// initUI must run before load, because load writes into the fields that initUI creates.
		initUI();
		load();
	}


	@Override
	protected void testConnection() {
		try {
			// The wait dialog is titled with the current name field value, and this object is
			// passed as its cancel listener.
			pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent), 
					Language.get("OIDC_TITLE", nameField.getTextFieldValue()), Language.get("PLEASE_WAIT_OIDC", nameField.getTextFieldValue()), this);
			// An earlier test still running only gets its cancel flag set. It leaves its polling
			// loop at the next check, which can be up to one second later.
			if (testConnectThread != null) {
				testConnectThread.cancel();
			}
			// The thread starts itself in its constructor, so assigning it here is enough to begin
			// the test.
			testConnectThread = new TestConnectThread();
		} catch (Throwable t) {
			// A failure while building the dialog or the thread is printed, and the dialog is
			// hidden if it was already created.
			t.printStackTrace();
			if (pleaseWaitDialog != null) {
				pleaseWaitDialog.setVisible(false);
			}
		}
	}

	@Override
	protected int initUI() {
		// The base rows come first, with the enable box on row 0, and the returned index is where
		// this form continues.
		int row = super.initUI();

		nameLabel = new JLabel(Language.get("ADMIN_TECH_NAME"));
		nameField = new TextField(null, null);

		nameField.setExampleValue(getNameFieldExampleValue());
		
		cliendIDLabel = new JLabel(Language.get("ADMIN_EMAIL_CID"));
		clientIDField = new JTextField();
		secretLabel = new JLabel(Language.get("ADMIN_EMAIL_SEC"));
		secretField = new JPasswordField();
		
		autoAssignTechniciansToTechnicianGroups = new JCheckBox(Language.get("LDAP_AUTO_ASSIGN"));
		autoAssignGroupsDesc = new DescriptionPopup(Language.get("LDAP_AUTO_ASSIGN_DESC", getOIDCType()));
		matchTechniciansByEmail = new JCheckBox(Language.get("OIDC_MATCH_EMAIL"));
		matchTechniciansByEmailDesc = new DescriptionPopup(Language.get("OIDC_MATCH_EMAIL_DESC"), TechnicianIcons.WARNING_CIRCLE.get(), TechnicianIcons.WARNING_CIRCLE.getDisabled());

		// Both checkboxes, the name field and both text fields feed validateListener, so each edit
		// rechecks the test button and, through contentChanged, saves.
		autoAssignTechniciansToTechnicianGroups.addActionListener(validateListener);
		matchTechniciansByEmail.addActionListener(validateListener);
		nameField.addChangeListener(validateListener);
		// A name change also repaints the services panel's list.
		nameField.addChangeListener(e -> {
			servicesPanel.repaintList();
		});
		clientIDField.addKeyListener(validateListener);
		secretField.addKeyListener(validateListener);

		cliendIDLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		secretLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		nameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
		// Every field and the test button take the name field's preferred height. The name field
		// is 300 scaled pixels wide; the client ID and secret fields prefer 400 and are capped at
		// 500.
		int preferredHeight = nameField.getComponent().getPreferredSize().height;
		nameField.getComponent().setMaximumSize(new Dimension(SHLF.scale(300), preferredHeight));
		nameField.getComponent().setPreferredSize(new Dimension(SHLF.scale(300), preferredHeight));
		Dimension maxSize = new Dimension(SHLF.scale(500), preferredHeight);
		Dimension prefSize = new Dimension(SHLF.scale(400), preferredHeight);
		
		clientIDField.setMaximumSize(maxSize);
		clientIDField.setPreferredSize(prefSize);
		secretField.setMaximumSize(maxSize);
		secretField.setPreferredSize(prefSize);
		
		SwingUtil.setHeight(testConnectionButton, preferredHeight);
		
		// The subclass hook may insert rows here and returns the next free row.
		row = addWarning(row);

		rootComponent.add(nameLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		rootComponent.add(nameField.getComponent(), 1, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		// The test button goes in column 4 of row 0, beside the enable box.
		addTestButton(4);
		row++;
		rootComponent.add(autoAssignTechniciansToTechnicianGroups, 1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		// The row index moves forward inside the add call, so each checkbox and its description
		// share one row.
		rootComponent.add(autoAssignGroupsDesc, 2, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(matchTechniciansByEmail, 1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		rootComponent.add(matchTechniciansByEmailDesc, 2, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		row++;

		JLabel providerSettings = new JLabel(oidcTitle);
		providerSettings.setFont(SHStyle.largeFont);

		JLabel providerDesc = new JLabel(oidcSetD1);
		JLabel providerDesc2 = new JLabel(oidcSetD2);
		
		JLabel redirectURLLabel = new JLabel(Language.get("OIDC_URL"));
		redirectURLLabel.setHorizontalAlignment(JLabel.RIGHT);
		
		// The redirect URL is built from the services panel's hostname plus a fixed "/oidc" path.
		// The copy button reads the label's text when it is clicked.
		redirectURLContent = new JLabel("https://" + servicesPanel.getHostname() + "/oidc");
		redirectURLContent.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		rootComponent.add(providerSettings, 1, row++, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, rootComponent.getScaledInsets().cloneAndAdjustTop(20));
		rootComponent.add(providerDesc, 1, row++, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, rootComponent.getScaledInsets().cloneAndAdjustBottom(5));

		CopyToClipboardButton button = new CopyToClipboardButton(()->redirectURLContent.getText());
		SHButtonUI.makeButtonNaked(button.rootComponent);
		JPanel copyPanel = new JPanel(new BorderLayout(SHLF.scale(20), SHLF.scale(0)));
		copyPanel.add(redirectURLContent, BorderLayout.CENTER);
		copyPanel.add(button.rootComponent, BorderLayout.EAST);

		rootComponent.add(redirectURLLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		rootComponent.add(copyPanel, 1, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		row++;
		rootComponent.add(providerDesc2, 1, row++, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, rootComponent.getScaledInsets().cloneAndAdjustTop(10));
		

		ScaledInsets newInsets = rootComponent.getScaledInsets().cloneAndAdjustTop(5);
		rootComponent.add(cliendIDLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, newInsets);
		rootComponent.add(clientIDField, 1, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, newInsets);
		row++;
		rootComponent.add(secretLabel, 0, row, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		rootComponent.add(secretField, 1, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		row++;

		// Subclass fields are placed after the secret row.
		row = addAdditionalFields(row);

		// The spacer has a vertical weight of 1, so it takes the leftover height and pushes all
		// rows to the top.
		rootComponent.add(new GbPanel.SpacerPanel(), 0, row, 4, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL);
		return row;
	}
	/**
	 * By default no warning row is added and the row index comes back unchanged.
	 */
	protected int addWarning(int row) {
		return row;
	}
	/**
	 * Used in the auto-assign description text; subclasses can override it.
	 */
	protected String getOIDCType() {
		return "OIDC";
	}
	protected abstract String getNameFieldExampleValue();
	protected int addAdditionalFields(int row) {
		return row;
	}


	@Override
	public void load() {
		// The base load sets the enable box first.
		super.load();
		clientIDField.setText(provider.getClientID());
		secretField.setText(provider.getSecret());
		// The name is set as the TextField's default value, while save reads it back with
		// getTextFieldValue.
		nameField.setDefaultValue(provider.getName());
		autoAssignTechniciansToTechnicianGroups.setSelected(provider.autoAssignGroups());
		matchTechniciansByEmail.setSelected(provider.matchTechniciansByEmail());

		// Run after filling the fields so the test button matches the loaded client ID and secret.
		checkEnabled();
	}

	@Override
	public void save() {
		super.save();
		provider.setClientID(clientIDField.getText());
		provider.setSecret(secretField.getText());
		provider.setName(nameField.getTextFieldValue());
		provider.setAutoAssignGroups(autoAssignTechniciansToTechnicianGroups.isSelected());
		provider.setMatchTechniciansByEmail(matchTechniciansByEmail.isSelected());
	}


	@Override
	public boolean checkIfValid() {
		return true;
	}
	@Override
	public void checkEnabled() {
		// The test button is enabled only when both the client ID and the secret are non-empty.
		ArrayList<JComponent> failedComponents = checkAndMarkValid();
		this.testConnectionButton.setEnabled(failedComponents.isEmpty());
	}

	/**
	 * Returns the empty fields. A non-empty field has its border reset to the look-and-feel
	 * default; an empty one is only added to the list, and its border is left as it is here.
	 */
	public ArrayList<JComponent> checkAndMarkValid() {
		ArrayList<JComponent> list = new ArrayList<JComponent>();
		if (clientIDField.getText().isEmpty()) {
			list.add(clientIDField);
		} else {
			clientIDField.setBorder(UIManager.getBorder("TextField.border"));
		}

		if (secretField.getText().isEmpty()) {
			list.add(secretField);
		} else {
			secretField.setBorder(UIManager.getBorder("TextField.border"));
		}
		return list;
	}

	private TestConnectThread testConnectThread;

	class TestConnectThread extends Thread {
		private boolean cancel;
		public TestConnectThread() {
			super("TestConnectThread");
			start();
		}
		@Override
		public void run() {
			try {
				// The server returns a state string, which is the key for every status poll below.
				String state = techClient.testOIDCProvider(provider);
				long start = System.currentTimeMillis();
				TechClient.OIDCStatus status = null;
				// Poll the server for up to three minutes
				while ( !cancel && System.currentTimeMillis() < start + 1000L * 60 * 3) {
					Thread.sleep(1000);
					status = techClient.checkOIDCStatus(state);
					if (!status.isStillWaiting()) {
						break;
					}
				}
				// The wait dialog is hidden before any result dialog is shown.
				if (pleaseWaitDialog != null) {
					pleaseWaitDialog.setVisible(false);
				}


				// A good status carries the ID token, which is shown in an IDTokenPanel; any other
				// status gets the generic error message.
				if (status.isGood()) {
					IDTokenPanel tokenPanel = new IDTokenPanel(status.getToken());
					SHGlassOptionPane.showOkCancelPanelDialog(SwingUtil.getRootPaneContainer(rootComponent), tokenPanel.getRootComponent(), 
							Language.get("OIDC_TITLE", nameField.getTextFieldValue()), Language.get("CLOSE"), null);
				} else {
					SHGlassOptionPane.showMessageDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_LDAP_ERR_MSG"), 
							Language.get("OIDC_TITLE", nameField.getTextFieldValue()), ImageLoader.getImageIcon(TechnicianIcons.ERROR_DIALOG), Language.get("CLOSE"));
				}
			} catch (Throwable t) {
				// Any throwable from the server calls or the dialogs is printed. The wait dialog
				// is hidden and an error dialog shows the exception message after the generic
				// text.
				t.printStackTrace();
				if (pleaseWaitDialog != null) {
					pleaseWaitDialog.setVisible(false);
				}
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("ADMIN_LDAP_ERR_MSG")+": "+t.getMessage(), 
						Language.get("OIDC_TITLE", nameField.getTextFieldValue()), ImageLoader.getImageIcon(Icons.ERROR_DIALOG), Language.get("CLOSE"));
			}		
		}
		/**
		 * Only sets the flag, which the polling loop checks before each sleep.
		 */
		public void cancel() {
			cancel = true;
		}
	}
}
