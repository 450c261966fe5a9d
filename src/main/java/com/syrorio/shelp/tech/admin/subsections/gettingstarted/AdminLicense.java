/*
 * Shows the server's current license, its support or trial status and any offers for trialled
 * features, and lets the admin install a license file or open the purchase, upgrade or renewal
 * pages. initUI builds the fixed layout once, and it must run before setLicense or updateLicenseUI
 * because both use the panels it creates. updateLicenseUI rebuilds the details card, summary
 * labels, button visibility and trial offers from the license field. Installing a license reads a
 * chosen file and passes its text to SaveLicenseThread, which uploads it, reads the licenses back
 * from the server and calls setLicense. All server calls go through the TechClient given by
 * setTechClient.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.util.PleaseWaitDialog;
import utils.stream.StreamUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import utils.progtools.date.DateUtil;
import utils.site.transact.TrialUtil;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.LinePanel;

public class AdminLicense extends SubSection implements ActionListener {
	/**
	 * Set by the constructor, so it refers to the most recently created pane.
	 */
	public static AdminLicense INSTANCE = null;

	/**
	 * A null license means the pane shows the no-license state, with only the purchase button.
	 */
	private License license = new License();
	private JButton addLicenseButton;
	private JButton updateButton;
	private JButton upgradeButton;
	private JButton purchaseButton;
	private RoundBorderPanel licensesPanel;
	private JLabel licenseSummaryLabel1;
	private JLabel licenseSummaryLabel2;
	private LinePanel trialPanel;
	/**
	 * Created in actionPerformed and hidden by SaveLicenseThread when the save ends, whether it
	 * succeeded or failed.
	 */
	private PleaseWaitDialog pleaseWaitDialog;
	int currentIndex = 0;

	private TechClient client;

	/**
	 * Its single-cell grid holds one child at a time, either the license details grid or the
	 * no-license label, and updateLicenseUI clears and refills it.
	 */
	private JPanel cardsPanel;

	public AdminLicense() {
		AdminLicense.INSTANCE = this;
	}

	/**
	 * Also called from SaveLicenseThread on its background thread once the server has returned the
	 * installed license.
	 */
	public void setLicense(License newLicense) {
		this.license = newLicense;
		updateLicenseUI();
	}

	@Override
	protected void initUI() {
		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
		GridBagLayout masterLayout = new GridBagLayout();
		rootComponent.setLayout(masterLayout);

		licenseSummaryLabel1 = new JWrapLabel();
		licenseSummaryLabel1.setHorizontalAlignment(SwingConstants.CENTER);

		licenseSummaryLabel2 = new JWrapLabel();
		licenseSummaryLabel2.setHorizontalAlignment(SwingConstants.CENTER);
		// Holds one row per trialled-feature offer, and updateLicenseUI sets its visibility.
		trialPanel = new LinePanel(0, true, false);
		trialPanel.setOpaque(false);

		licensesPanel = new RoundBorderPanel(Language.get("ADMIN_LICENSE_TITLE"));
		GridBagLayout licenseLayout = new GridBagLayout();
		licensesPanel.setLayout(licenseLayout);

		cardsPanel = new JPanel(new GridLayout(1, 1));
		cardsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		// The inner grid stacks the card in row 0, the two summary labels in rows 1 and 2 and the
		// trial offers in row 3, each spanning both columns.
		licenseLayout.setConstraints(cardsPanel, new GridBagConstraints(0, 0, 2, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		licenseLayout.setConstraints(licenseSummaryLabel1, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0));
		licenseLayout.setConstraints(licenseSummaryLabel2, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0));
		licenseLayout.setConstraints(trialPanel, new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0));

		licensesPanel.add(cardsPanel);
		licensesPanel.add(licenseSummaryLabel1);
		licensesPanel.add(licenseSummaryLabel2);
		licensesPanel.add(trialPanel);

		addLicenseButton = new JButton(Language.get("LIC_INSTALL"), ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
		updateButton = new JButton(Language.get("RENEW_SUPPORT"), ImageLoader.getImageIcon("images/svg/commerce/basket-add.svg,16"));
		// The update, upgrade and purchase buttons stay hidden until updateLicenseUI picks the
		// ones that fit the license state.
		updateButton.setVisible(false);
		upgradeButton = new JButton(Language.get("INCREASE_SESSION_COUNT"), ImageLoader.getImageIcon("images/svg/commerce/basket-add.svg,16"));
		upgradeButton.setVisible(false);

		purchaseButton = new JButton(Language.get("PURCHASE_LICENSE"), ImageLoader.getImageIcon("images/svg/commerce/basket-add.svg,16"));
		purchaseButton.setVisible(false);

		SwingUtil.setSizesToWidest(new JComponent[] { purchaseButton, upgradeButton, updateButton, addLicenseButton });

		JPanel paddy = new JPanel();
		// YY gives each component the next row, so the column follows the order of these calls:
		// license panel, then add, update, upgrade and purchase.
		int YY = 0;
		masterLayout.setConstraints(licensesPanel, new GridBagConstraints(0, YY++, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		masterLayout.setConstraints(addLicenseButton, new GridBagConstraints(0, YY++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
		masterLayout.setConstraints(updateButton, new GridBagConstraints(0, YY++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
		masterLayout.setConstraints(upgradeButton, new GridBagConstraints(0, YY++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
		masterLayout.setConstraints(purchaseButton, new GridBagConstraints(0, YY++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
		masterLayout.setConstraints(paddy, new GridBagConstraints(0, YY++, 2, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

		rootComponent.add(licensesPanel);
		rootComponent.add(addLicenseButton);
		rootComponent.add(updateButton);
		rootComponent.add(upgradeButton);
		rootComponent.add(purchaseButton);

		// All four buttons share one listener, and actionPerformed tells them apart by the event
		// source.
		addLicenseButton.addActionListener(this);
		updateButton.addActionListener(this);
		upgradeButton.addActionListener(this);
		purchaseButton.addActionListener(this);
	}

	/**
	 * Adds one right-aligned title and value pair at row Y. Both labels get the width of the wider
	 * one so the two columns balance: for a title 80 px wide and a value 120 px wide, both become
	 * 120 px.
	 */
	private void addLicenseLine(int Y, GbPanel parent, String title, String value) {
		JLabel titleLabel = new JLabel(title + "  ");
		titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		JLabel valueLabel = new JLabel("  " + value);

		titleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		int height = titleLabel.getPreferredSize().height;
		int maxWidth = Math.max(titleLabel.getPreferredSize().width, valueLabel.getPreferredSize().width);
		titleLabel.setPreferredSize(new Dimension(maxWidth, height));
		valueLabel.setPreferredSize(new Dimension(maxWidth, height));
		parent.add(titleLabel, 0, Y, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
		parent.add(valueLabel, 1, Y, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
	}

	/**
	 * Returns the number as text below the limit and the localized unlimited word at or above it:
	 * (5, 1000) gives "5", and (1000, 1000) gives UNLIMITED.
	 */
	public String getAmountOrUnlimited(int amount, int unlimitedAmount) {
		if (amount < unlimitedAmount) {
			return amount + "";
		} else {
			return Language.get("UNLIMITED");
		}
	}

	/**
	 * Rebuilds the whole pane from the license field, replacing the card contents and trial offers
	 * each time it is called.
	 */
	public void updateLicenseUI() {
		Date shExpiryDate = null;
		Date sgExpiryDate = null;
		Date shIssueDate = null;
		Date sgIssueDate = null;

		cardsPanel.removeAll();
		GbPanel currentLicensePanel = new GbPanel();
		currentLicensePanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		boolean haveLicense = false;

		// Set when the license is a business or enterprise plan
		boolean amBusinessOrEnt = false;

		if (license != null) {
			haveLicense = true;

			// Product is fixed here, so the product check below always takes its first branch and
			// sets both the sh and sg dates.
			String product = "SimpleSuite";
			String name = license.getName();
			String company = license.getCompany();
			String date = license.getSupportStartFormattedYMD();
			String expiry = license.getExpiryFormattedYMD();
			// Trial licenses show commercial use as No and all others as Yes.
			String commercialUse = license.isTrial() ? "false" : "true";
			String sessions = license.getSessions() + "";
			String notes = license.getNotes();
			String type = "";
			int demoAttendees = license.getDemoAttendees();

			// Each line that is shown takes the next row, so skipped empty fields leave no gaps.
			int Y = 0;

			if (name != null && name.length() != 0) addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_NAME"), name);
			if (company != null && company.length() != 0) addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_COMPANY"), company);
			if (sessions != null && sessions.length() != 0) addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_SESSIONS"), sessions);
			if (date != null && date.length() != 0) addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_DATE"), date);
			if (product != null && product.length() != 0) addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_PRODUCT"), product);
			// The first matching plan wins, in the order version 2 enterprise, business, standard,
			// then version 1 management, and otherwise version 1 standard. Only enterprise and
			// business set amBusinessOrEnt, and that flag suppresses the business trial offer
			// further down.
			if (license.isVersion2Enterprise()) {
				addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_PLAN"), Language.get("LIC_PLAN_ENT") + " (P2)");
				amBusinessOrEnt = true;
			} else if (license.isVersion2Business()) {
				addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_PLAN"), Language.get("LIC_PLAN_BIZ") + " (P2)");
				amBusinessOrEnt = true;
			} else if (license.isVersion2Standard()) {
				addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_PLAN"), Language.get("LIC_PLAN_STD") + " (P2)");
			} else if (license.allowsV1Management()) {
				addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_PLAN"), Language.get("LIC_PLAN_MGMT") + " (P1)");
			} else {
				addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_PLAN"), Language.get("LIC_PLAN_STD") + " (P1)");
			}
			if (type != null && type.length() != 0) addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_TYPE"), type);
			if (expiry != null && expiry.length() != 0) addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_EXPIRY"), expiry);
			if (commercialUse != null && commercialUse.length() != 0) {
				addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_COMMERCIALUSE"), Boolean.parseBoolean(commercialUse) ? Language.get("YES") : Language.get("NO"));
			}
			if (notes != null && notes.length() != 0) addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_NOTES"), notes);
			// Counts of one million or more are shown as unlimited.
			if (demoAttendees >= 1000000) {
				addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_DEMO_ATTENDEES"), Language.get("UNLIMITED"));
			} else {
				addLicenseLine(Y++, currentLicensePanel, Language.get("LIC_DEMO_ATTENDEES"), "" + demoAttendees);
			}

			// Dates are parsed as yyyy/MM/dd. A missing or unparseable start date throws, and the
			// catch below only prints it, which leaves every date null. The trial summary then has
			// no expiry text.
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

				Date expiryDate = null;
				if (expiry != null && expiry.length() > 0) {
					expiryDate = sdf.parse(expiry);
				}
				Date issueDate = sdf.parse(date);
				int sessionsInt = 0;
				try {
					sessionsInt = Integer.parseInt(sessions);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (product.equals("SimpleSuite")) {
					// Both
					if (expiryDate != null) {
						shExpiryDate = expiryDate;
						sgExpiryDate = expiryDate;
					}
					shIssueDate = issueDate;
					sgIssueDate = issueDate;
				} else if (product.equals("QuaneVik")) {
					if (expiryDate != null) {
						shExpiryDate = expiryDate;
					}
					shIssueDate = issueDate;
				} else if (product.equals("SimpleGateway")) {
					if (expiryDate != null) {
						sgExpiryDate = expiryDate;
					}
					sgIssueDate = issueDate;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			cardsPanel.add(currentLicensePanel);
		} else {
			JLabel label = new JLabel(Language.get("ADMIN_NO_LICENSE"));
			label.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
			cardsPanel.add(label);
			currentIndex = 0;
		}

		// A trial gets a red expiry notice and the purchase button. Any other license gets a
		// support status: in support shows the end date and the upgrade button, while out of
		// support also shows the renewal button.
		if (haveLicense) {
			boolean isTrial = license.isTrial();
			if (isTrial) {
				StringBuffer trialExpires = new StringBuffer();
				if (shExpiryDate != null) {
					// A result of -1 from DateUtil is treated as an expired trial, and any other
					// value is shown as the number of days left.
					long days = DateUtil.getDaysBetween(System.currentTimeMillis(), shExpiryDate.getTime());
					if (days == -1) {
						trialExpires.append(Language.get("ADMIN_LICENSE_TRIAL_EXPIRED"));
					} else {
						trialExpires.append(Language.get("ADMIN_LICENSE_EXPIRES_IN") + " " + days + " " + Language.get("ADMIN_LICENSE_EXPIRES_DAYS") + ".");
					}
				}
				licenseSummaryLabel1.setForeground(Color.red.darker());
				// The HTML prefix makes the label render its text as HTML. If no expiry date was
				// parsed, the text is empty.
				licenseSummaryLabel1.setText("<html>" + trialExpires.toString());

				purchaseButton.setVisible(true);
			} else {
				boolean inSupport = !license.isOutOfSupport();
				purchaseButton.setVisible(false);

				if (inSupport) {
					Date endOfSupportDate = new Date(license.getSupportFinishMs());
					licenseSummaryLabel1.setText(Language.get("LICENSE_SUPPORT_OK"));
					licenseSummaryLabel1.setForeground(Color.green.darker().darker());
					licenseSummaryLabel2.setVisible(true);

					// The end of support is formatted in the default locale's long date style.
					licenseSummaryLabel2.setText(Language.get("LICENSE_MAINTENANCE") + " " + DateFormat.getDateInstance(DateFormat.LONG).format(endOfSupportDate) + ".");
					updateButton.setVisible(false);
					upgradeButton.setVisible(true);
				} else {
					licenseSummaryLabel1.setText(Language.get("LICENSE_SUPPORT_FINISHED"));
					licenseSummaryLabel1.setForeground(Color.red.darker().darker());
					licenseSummaryLabel2.setVisible(true);
					licenseSummaryLabel2.setText(Language.get("LICENSE_MAINTENANCE_UPDATE"));
					updateButton.setVisible(true);
					upgradeButton.setVisible(true);
				}
			}
		} else {
			// With no license, only purchasing is offered.
			updateButton.setVisible(false);
			upgradeButton.setVisible(false);
			purchaseButton.setVisible(true);
		}

		// Ask the server for the source of the license in use
		String licenseSource = null;
		// Any failure, including an unset client, leaves licenseSource null, and the upgrade
		// buttons below still receive it.
		try {
			licenseSource = client.getLicenseSource();
		} catch (Exception e) {
		}

		// Remove any panels
		trialPanel.removeAll();

		// Add upgrade controls for trialled features
		TrialUtil tu = TrialUtils.getTU();
		System.out.println("[Trial] Loading trialled features");
		// Only the business feature is handled, and other features are only logged. The offer row
		// appears when the license is neither business nor enterprise.
		final ArrayList<String> feats = tu.getTrialledFeatures();
		for (final String feat : feats) {
			System.out.println("[Trial] Feature: " + feat);

			// Business features on trial that the license doesn't include
			if (feat.equals(TrialUtil.FEATURE_BIZ) && !amBusinessOrEnt) {
				JPanel tmp = new JPanel();
				tmp.setLayout(new FlowLayout());
				tmp.setOpaque(false);

				// The message switches to the trial-done text once the trial has ended, and both
				// forms take the days left as their argument.
				String text = Language.get("MANAGEMENT_TRIAL_IN", new Object[] { tu.trialDaysLeft(feat) });
				if (tu.hasTrialEnded(feat)) {
					text = Language.get("MANAGEMENT_TRIAL_DONE", new Object[] { tu.trialDaysLeft(feat) });
				}
				JLabel desc = new JLabel(text, SwingConstants.CENTER);
				JButton buy = TrialUtils.getUpgradeButton(Language.get("TRIAL_INFO_UPGRADE"), licenseSource);

				tmp.add(desc);
				tmp.add(buy);
				trialPanel.add(tmp);
			} else {
				System.out.println("***Unhandled feature in AdminLicense pane: " + feat);
			}
		}
		// Visibility follows the size of the feature list, not the number of rows added. A
		// business trial under a business license therefore leaves a visible but empty panel.
		if (feats.size() > 0) {
			trialPanel.setVisible(true);
		} else {
			trialPanel.setVisible(false);
		}

		// Resets the panel's border title to the localized license title.
		setBorderTitle();
	}

	public void save(Object saveToObject) {
		// Not part of the server's config info so do nothing here.
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A null file means the chooser was cancelled and nothing happens. The file is read fully
		// and closed before the wait dialog is created, so the save thread can hide that dialog
		// when it finishes.
		if (e.getSource().equals(addLicenseButton)) {
			File licenseFile = SafeJFileChooser.pickFile(rootComponent, new String[] { "txt" });

			if (licenseFile != null) {
				try {
					FileInputStream fin = new FileInputStream(licenseFile);
					String licenseData = StreamUtils.readAllAsStringISO88951(fin);
					fin.close();

					pleaseWaitDialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("PLEASE_WAIT_TITLE"), Language.get("PLEASE_WAIT_SAVING_LICENSE"));
					new SaveLicenseThread(licenseData).start();
				} catch (Throwable t) {
					t.printStackTrace();
					if (pleaseWaitDialog != null) {
						pleaseWaitDialog.setVisible(false);
					}
				}
			}
		} else if (e.getSource() == purchaseButton) {
			SHWebsiteURLUtil.launchBuyPage();
		} else if (e.getSource() == upgradeButton) {
			// The license source is fetched fresh from the server each time. Failures are only
			// printed and no page opens.
			try {
				String source = client.getLicenseSource();
				SHWebsiteURLUtil.launchUpgradeForLicense(source);
			} catch (final Exception e2) {
				e2.printStackTrace();
			}
		} else if (e.getSource() == updateButton) {
			AdminLicense.showUpdateInBrowser(client);
		}
	}

	/**
	 * Static so callers holding only a TechClient can open the renewal page for the server's
	 * license. Errors are printed, not shown.
	 */
	public static void showUpdateInBrowser(TechClient client) {
		try {
			String source = client.getLicenseSource();
			SHWebsiteURLUtil.launchUpdateForLicense(source);
		} catch (final Exception e2) {
			e2.printStackTrace();
		}
	}

	private void setBorderTitle() {
		licensesPanel.setBorderText(Language.get("ADMIN_LICENSE_TITLE"));
	}

	/**
	 * Runs the install off the event thread: upload the text, read the server's licenses back into
	 * a list, show the first one (or none if the list is empty), then ask the server to update its
	 * management.
	 */
	class SaveLicenseThread extends Thread {
		private String data;

		public SaveLicenseThread(String licenseData) {
			this.data = licenseData;
		}

		@Override
		public void run() {
			String error = null;
			// Any exception stops the remaining steps. Its trimmed message, or an empty string if
			// it has none, becomes the error, so the failure dialog still opens.
			try {
				client.putServerLicense(data);

				ArrayList<License> licensesReadFromServer = new ArrayList<>();

				// The list is filled in place by the call.
				client.fetchServerConfiguration(null, licensesReadFromServer);

				// An empty result means no license is shown
				if (licensesReadFromServer.size() == 0) {
					setLicense(null);
				} else {
					setLicense(licensesReadFromServer.get(0));
				}

				client.updateServerManagement();
			} catch (final Exception e) {
				e.printStackTrace();
				if (e.getMessage() != null) {
					error = e.getMessage().trim();
				} else {
					error = "";
				}
				// Replaces the VALID_LICENSE_EXPIRED token in the server's message with its
				// localized text.
				error = error.replace("VALID_LICENSE_EXPIRED", Language.get("VALID_LICENSE_EXPIRED").trim());
			}

			// The wait dialog is hidden before any error dialog opens.
			if (pleaseWaitDialog != null) {
				pleaseWaitDialog.setVisible(false);
			}

			if (error != null) {
				String htmlError = Language.get("FAILED_SAVE_LICENSE_MSG") + "\n\n" + error;
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), htmlError, Language.get("FAILED_SAVE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
			}
		}
	}

	@Override
	public void setTechClient(TechClient client) {
		this.client = client;
	}

	@Override
	public String getTitle() {
		return Language.get("ADMIN_LICENSE");
	}

	@Override
	public void loadFrom(ServerConfig config) {
		// License stuff is not part of the server's config info so do nothing here.
	}

	@Override
	public void saveTo(ServerConfig config) {
		// License stuff is not part of the server's config info so do nothing here.
	}

	/**
	 * Returns false because the pane sets its own 3-pixel empty border in initUI.
	 */
	@Override
	public boolean insertDefaultPadding() {
		return false;
	}
}
