/*
 * Builds the administration settings screen as rows of sections, each wrapping one or more
 * subsections, and keeps them in step with the shared server configuration. setTechClient must run
 * first: it hands the client to the sections and wires their save listeners. Once the
 * configuration has been fetched, loadConfig pushes licenses to the panels that use them, and
 * loadProperties copies the configuration into every section on the event thread. Edits reach
 * requestASave, which hands a request to a SaverUtil. Its listener copies every section back into
 * the configuration under the configuration lock, and sends it only when the printed
 * configuration, the disclaimer or some section's forceSave shows a change. A small area at the
 * right of the header shows a spinner while saving and a clickable warning icon on failure.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.CentralDebugging;
import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.LicenseIcon;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.LicenseSet;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.SHUpdateCheckDialog;
import com.syrorio.shelp.tech.TechServerConfig;
import com.syrorio.shelp.tech.TechServerConfigManager;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.admin.rows.AdminRow;
import com.syrorio.shelp.tech.admin.subsections.AdminBackup;
import com.syrorio.shelp.tech.admin.subsections.AdminRestore;
import com.syrorio.shelp.tech.admin.subsections.AdminSection;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.dataexport.AdminAPI;
import com.syrorio.shelp.tech.admin.subsections.dataexport.AdminCluster;
import com.syrorio.shelp.tech.admin.subsections.dataexport.AdminEmail;
import com.syrorio.shelp.tech.admin.subsections.dataexport.AdminEnterprise;
import com.syrorio.shelp.tech.admin.subsections.dataexport.AdminStatus;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminBranding;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminDiskCleanup;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminLicense;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminMemory;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminPassword;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminStatusTest;
import com.syrorio.shelp.tech.admin.subsections.serversettings.AdminAutoForget;
import com.syrorio.shelp.tech.admin.subsections.serversettings.AdminBlocked;
import com.syrorio.shelp.tech.admin.subsections.serversettings.AdminFeatures;
import com.syrorio.shelp.tech.admin.subsections.serversettings.AdminHostname;
import com.syrorio.shelp.tech.admin.subsections.serversettings.AdminLanguage;
import com.syrorio.shelp.tech.admin.subsections.serversettings.AdminNewSSL;
import com.syrorio.shelp.tech.admin.subsections.serversettings.AdminPorts;
import com.syrorio.shelp.tech.admin.subsections.serversettings.AdminRecovery;
import com.syrorio.shelp.tech.admin.subsections.serversettings.AdminSSL;
import com.syrorio.shelp.tech.admin.subsections.serversettings.AdminServerLog;
import com.syrorio.shelp.tech.admin.subsections.serversettings.AdminWelcomePage;
import com.syrorio.shelp.tech.admin.subsections.serversettings.BusinessFeatureSet;
import com.syrorio.shelp.tech.admin.subsections.sessions.AdminCustomerDetails;
import com.syrorio.shelp.tech.admin.subsections.sessions.AdminDisclaimer;
import com.syrorio.shelp.tech.admin.subsections.sessions.AdminElevation;
import com.syrorio.shelp.tech.admin.subsections.sessions.AdminEndOfSession;
import com.syrorio.shelp.tech.admin.subsections.sessions.AdminQueuePassword;
import com.syrorio.shelp.tech.admin.subsections.sessions.AdminSessionSummary;
import com.syrorio.shelp.tech.admin.subsections.simulation.AdminSimulation;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminAuthentication;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminGroups;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminLDAP;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminRadius;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminTechPresence;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminTechRestrictions;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminTechnicians;
import com.syrorio.shelp.util.ErrorDialogs;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import dortanix.jwutils.swing.JWAutomatable;
import dortanix.jwutils.swing.JWAutomate;

import utils.progtools.OnDemandThreadPool;
import utils.progtools.SaverUtil;
import utils.progtools.StackTracer;
import utils.swing.SwingUtil;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.sectionproperties.AllSectionsPanel;
import utils.swing.sectionproperties.Section;
import utils.switches.Switches;
import utils.switches.oem.OEMSwitches;

public class AdminPanel extends AllSectionsPanel implements JWAutomatable,
		TechServerConfig.TechServerConfigListener {
	/**
	 * Always true, so performSave compares the configuration text before and after and sends only
	 * on a change; the branches that send unconditionally are not taken while this stays true.
	 */
	private static final boolean DEBUG_PRINT_CHANGES = true;
	
	/**
	 * Last license set loaded by loadConfig, shared statically; null before the first load or when
	 * the server returned none. updateSessionLimit reads it.
	 */
	public static LicenseSet LOADED_LICENSES = null;

	/**
	 * Section holding the status test, memory and disk cleanup subsections; this is what
	 * switchToAdministrationTabMemoryConfig opens.
	 */
	final private AdminSection statusSection;
	/**
	 * Fixed-width holder on the header's right; the setSavingLabel methods swap its single child
	 * between the spinner, nothing and a warning icon.
	 */
	private JPanel savingLanelPanel;
	private CircularProgressLabel savingLabel;

	/**
	 * Sections that take part in loading, saving, error checks and screenshots, in the order they
	 * are loaded and saved. backupSection is never added here, so it only receives the tech
	 * client.
	 */
	private ArrayList<AdminSection> allSections = new ArrayList<AdminSection>();
	private AdminServerVersion serverPanel;
	private AdminRadius radiusPanel;
	private AdminEnterprise adminEnterprise;
	private AdminCluster adminCluster;
	private AdminSimulation adminSimulation;
	private AdminSection licenseSection;
	private SaverUtil saveUtil;
	private AdminSection backupSection;
	private AdminSection loginSecuritySection;
	private AdminSection emailSection;
	private final AdminSection serverLogSection;
	
	/**
	 * Set only by disableSaves and enableSaves. forceDisableSaveListener below is set only while
	 * loadFromConfigOnEDT fills the sections, so loading never clears a disable that a caller
	 * asked for.
	 */
	private boolean disableSaveListener = false;
	private boolean forceDisableSaveListener = false;
	
	private final AdminSection groupsSection;

	private AdminTechnicians techniciansPanel;
	private AdminGroups groupsPanel;

	private TechServerConfig serverConfig;
	private TechClient client;
	
	/**
	 * Used by requestASave so a request made on the event thread does its locking on another
	 * thread.
	 */
	private OnDemandThreadPool onDemandThreadPool = new OnDemandThreadPool("AdminPanelSaver", 1, 1, 5);

	public AdminPanel() {
		savingLanelPanel = new JPanel(new GridLayout(1, 1));
		SwingUtil.setWidth(savingLanelPanel, QuaneVikLookAndFeel.scale(48));
		setRightContents(savingLanelPanel);

		savingLabel = SHProgressIcons
				.getCircularInfiniteLabel(SHProgressIcons.SIZE_24);
		savingLabel.setToolTipText(Language.get("PLEASE_WAIT_SAVING"));

		// saveListener is a field initializer, so it is already set here although it is declared
		// further down; its performSave is what the SaverUtil runs when a save falls due.
		this.saveUtil = new SaverUtil("AdminPanel", 1000, this.saveListener,
				false);

		serverPanel = new AdminServerVersion(this);
		// Added before any section row, with the current component count as its row index, so it
		// sits above the rows.
		allSectionsPanel.add(serverPanel.getRootComponent(), 0,
				allSectionsPanel.getComponentCount(), 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		/*
		 * Create pages
		 */

		AdminSection passwordSection = new AdminSection(new AdminPassword(),
				ImageLoader.getImageIcon("images/svg/general/lock.svg,48"));
		allSections.add(passwordSection);

		licenseSection = new AdminSection(new AdminLicense(),
				LicenseIcon.getLicenseIcon(1, true));
		allSections.add(licenseSection);

		// Branding is built only when OemBranding.OEM_IS_SH is set; otherwise it stays null and
		// the row below is built without it, so no null enters the row.
		AdminSection brandingSection = null;
		if (OemBranding.OEM_IS_SH) {
			brandingSection = new AdminSection(
					new AdminBranding(),
					OEMSwitches.DARK_THEME ? ImageLoader
							.getImageIconLighter("images/svg/general/palette.svg,48")
							: ImageLoader.getImageIcon("images/svg/general/palette.svg,48"));
			allSections.add(brandingSection);
		}

		statusSection = new AdminSection(new SubSection[] { new AdminStatusTest(), new AdminMemory(), new AdminDiskCleanup() },
				ImageLoader.getImageIcon("images/svg/general/heartbeat.svg,48"), Language.get("SERVER_STATUS_TEST_2"));
		allSections.add(statusSection);

		AdminRow gettingStartedRow;
		if (OemBranding.OEM_IS_SH) {
			gettingStartedRow = new AdminRow(this, new Section[] {
					passwordSection, licenseSection, brandingSection, statusSection },
					Language.get("ADMIN_ROW_STARTED"));
		} else {
			gettingStartedRow = new AdminRow(this, new Section[] {
					passwordSection, licenseSection, statusSection },
					Language.get("ADMIN_ROW_STARTED"));
		}
		addSectionRow(gettingStartedRow);

		// Kept in fields because setTechClient, loadTechnicians, showOnlyTechConfig and
		// switchToTechnicianGroup reach these panels directly.
		techniciansPanel = new AdminTechnicians();
		groupsPanel = new AdminGroups(this);
		AdminSection techniciansSection = new AdminSection(techniciansPanel,
				ImageLoader.getImageIcon("images/svg/users/technician.svg,48"));
		allSections.add(techniciansSection);

		groupsSection = new AdminSection(groupsPanel, ImageLoader.getImageIcon("images/svg/users/group.svg,48"));
		allSections.add(groupsSection);

		// Kept so loadConfig can tell this panel about license changes, including when no license
		// set was returned.
		radiusPanel = new AdminRadius();
		loginSecuritySection = new AdminSection(
				new SubSection[] { new AdminTechRestrictions(),
						new AdminAuthentication(this), new AdminLDAP(),
						radiusPanel },
				ImageLoader.getImageIcon("images/svg/security/key.svg,48"),
				Language.get("ADMIN_LOGIN_SECURITY"));
		allSections.add(loginSecuritySection);

		AdminRow techniciansRows;
		techniciansRows = new AdminRow(this, new Section[] { techniciansSection,
				groupsSection, loginSecuritySection },
				Language.get("ADMIN_ROW_TECHNICIANS"));
		addSectionRow(techniciansRows);

		AdminSection sessionFeaturesSection = new AdminSection(new SubSection[] { new AdminDisclaimer(),
				new AdminTechPresence(), new AdminQueuePassword(), new AdminElevation() },
				ImageLoader.getImageIcon("images/svg/general/help.svg,48"), Language.get("ADMIN_SESSION_FEATURES"));
		allSections.add(sessionFeaturesSection);

		AdminSection customerDetailsSection = new AdminSection(
				new AdminCustomerDetails(),
				ImageLoader.getImageIcon("images/svg/users/profile.svg,48"));
		allSections.add(customerDetailsSection);

		AdminSection endOfSession = new AdminSection(new SubSection[] { new AdminEndOfSession(),
				new AdminSessionSummary() },
				ImageLoader.getImageIcon("images/svg/general/disconnect.svg,48"), Language.get("POST_SESSION_TAB"));
		allSections.add(endOfSession);

		AdminRow sessionsRows = new AdminRow(this, new Section[] { sessionFeaturesSection,
				customerDetailsSection, endOfSession },
				Language.get("ADMIN_ROW_SESSIONS"));
		addSectionRow(sessionsRows);

		SubSection[] featureSections;
		if (OemBranding.OEM_IS_SH) {
			featureSections = new SubSection[] { new AdminLanguage(),
			new AdminFeatures(), new BusinessFeatureSet(),
			new AdminWelcomePage() };
		} else {
			featureSections = new SubSection[] { new AdminLanguage(),
			new AdminFeatures(), new AdminWelcomePage() };
		}
		AdminSection serverFeaturesSection = new AdminSection(
				featureSections,
				ImageLoader.getImageIcon("images/svg/general/switches.svg,48"),
				Language.get("ADMIN_SERVER_FEATURES"));
		allSections.add(serverFeaturesSection);

		AdminSection networkSection = new AdminSection(new SubSection[] {
				new AdminHostname(), new AdminPorts(),
				Switches.SH_Lets_Encrypt_Support ? new AdminNewSSL()
						: new AdminSSL() },
				ImageLoader.getImageIcon("images/svg/computing/network.svg,48"), Language.get("ADMIN_NETWORK_SETTINGS"));
		allSections.add(networkSection);

		// AdminServerLog comes from getInstance rather than a new object.
		serverLogSection = new AdminSection(AdminServerLog.getInstance(),
				ImageLoader.getImageIcon("images/svg/files-folders/text.svg,48"));
		allSections.add(serverLogSection);

		SubSection[] advancedSubSections;
		
		if (Switches.SH_autoForgetServices) {
			advancedSubSections = new SubSection[] {
					new AdminRecovery(), new AdminAutoForget(), new AdminBlocked() };
		} else {
			advancedSubSections = new SubSection[] { new AdminRecovery(), new AdminBlocked() };
		}

		AdminSection advancedSection = new AdminSection(
				advancedSubSections,
				ImageLoader.getImageIcon("images/svg/security/shield.svg,48"), Language.get("ADMIN_ADVANCED_SECTION"));
		allSections.add(advancedSection);

		AdminRow serverSettingsRows;

		serverSettingsRows = new AdminRow(this, new Section[] { serverFeaturesSection,
				networkSection, serverLogSection, advancedSection },
				Language.get("ADMIN_ROW_SERVER_SETTINGS"));
		addSectionRow(serverSettingsRows);

		emailSection = new AdminSection(new AdminEmail(),
				ImageLoader.getImageIcon("images/svg/computing/email.svg,48"));
		allSections.add(emailSection);

		// This local shadows the statusSection field, so the field keeps the status-test section
		// built above; this local is the integrations or status page.
		AdminSection statusSection;
		if (Switches.API) {
			statusSection = new AdminSection(new SubSection[] { new AdminAPI(),
					new AdminStatus() },
					ImageLoader.getImageIcon("images/svg/computing/window-code.svg,48"),
					Language.get("INTEGRATIONS"));
			allSections.add(statusSection);
		} else {
			statusSection = new AdminSection(
					new AdminStatus(),
					ImageLoader.getImageIcon("images/svg/computing/window-code.svg,48"));
			allSections.add(statusSection);
		}

		// These panels are kept in fields because loadConfig, peersChanged and updateSessionLimit
		// notify them of license, peer and session-limit changes.
		adminEnterprise = new AdminEnterprise();
		AdminSection entPageSection = new AdminSection(
				adminEnterprise,
				OEMSwitches.DARK_THEME ? ImageLoader
						.getImageIconLighter("images/svg/computing/monolith.svg,48")
						: ImageLoader.getImageIcon("images/svg/computing/monolith.svg,48"));
		allSections.add(entPageSection);

		adminCluster = new AdminCluster();
		AdminSection clusterPageSection = new AdminSection(adminCluster,
				ImageLoader.getImageIcon("images/svg/computing/clustering.svg,48"));
		allSections.add(clusterPageSection);
		
		// The simulation panel is always built and told of license changes, but its section joins
		// allSections and the row only when Switches.SH_enterpriseSimulations is set.
		adminSimulation = new AdminSimulation();
		AdminSection simulationPageSection = new AdminSection(
				adminSimulation,
				OEMSwitches.DARK_THEME ? ImageLoader
						.getImageIconLighter("images/svg/computing/design-color_code-editor.svg,48")
						: ImageLoader.getImageIcon("images/svg/computing/design-color_code-editor.svg,48"));
		
		if (Switches.SH_enterpriseSimulations) {
			allSections.add(simulationPageSection);
			
			// Reuses the serverSettingsRows variable and its title key for a second row; the first
			// row was already added.
			serverSettingsRows = new AdminRow(this, new Section[] { emailSection,
					statusSection, entPageSection, clusterPageSection, simulationPageSection },
					Language.get("ADMIN_ROW_SERVER_SETTINGS"));
			addSectionRow(serverSettingsRows);
		} else {
			serverSettingsRows = new AdminRow(this, new Section[] { emailSection,
					statusSection, entPageSection, clusterPageSection },
					Language.get("ADMIN_ROW_SERVER_SETTINGS"));
			addSectionRow(serverSettingsRows);
		}

		// The backup section is placed in no row and not in allSections; it is reached through
		// switchToBackupSection and gets the tech client separately in setTechClient.
		if (Switches.SH_allowRestoreFromBackup) {
			backupSection = new AdminSection(new SubSection[] {
					new AdminBackup(this), new AdminRestore(this) }, null,
					Language.get("ADMIN_BACKUP_TITLE"));
		} else {
			backupSection = new AdminSection(new AdminBackup(this), null);
		}

		finish();
	}

	public void switchToBackupSection() {
		selectSection(backupSection);
	}

	public void switchToAdministrationTabMemoryConfig() {
		selectSection(this.statusSection);
	}

	/**
	 * The group is selected in the groups panel before the section is shown, so the section opens
	 * on that group.
	 */
	public void switchToTechnicianGroup(TechGroup group) {
		this.groupsPanel.selectGroup(group);
		selectSection(this.groupsSection);
	}

	public void switchToLoginSecuritySection() {
		selectSection(loginSecuritySection);
	}

	public void switchToEmailSection() {
		selectSection(this.emailSection);
	}

	@Override
	public void initBackButton() {
		back.setText(Language.get("ALL_SETTINGS"));
		back.setIcon(ImageLoader.getImageIcon("images/svg/arrows/left.svg,16"));
	}

	/**
	 * Must run before loadConfig or any save, since both use the client and serverConfig set here.
	 * Every section gets the client in a first pass, and save listeners are wired in a second pass
	 * only after all have it. If the configuration was already fetched it is loaded now; otherwise
	 * serverConfigFetched loads it when it arrives.
	 */
	public void setTechClient(TechClient client, MachineTreeModel model) {
		this.client = client;
		TechServerConfig.INSTANCE.addTechServerConfigListener(this);
		this.serverConfig = TechServerConfig.INSTANCE;
		techniciansPanel.setMachineTreeModel(model);
		groupsPanel.setMachineTreeModel(model);

		serverPanel.setTechClient(client);

		backupSection.setTechClient(client);

		for (AdminSection section : allSections) {
			section.setTechClient(client);
		}
		for (AdminSection section : allSections) {
			section.setAdminPanel(this);
			section.setupSaveListeners();
		}

		// Runs the backup check on its own thread, only when an AdminBackup instance exists.
		if (AdminBackup.INSTANCE != null) {
			AdminBackup.INSTANCE.new CheckBackupThread().start();
		}

		if (TechServerConfig.INSTANCE.hasBeenFetched()) {
			loadConfig();
		}
	}

	/**
	 * Called on the first fetch and whenever another source changes the configuration. Branding is
	 * fetched on a new thread so this call does not wait for it; a failure there is only printed.
	 * Licenses go to the license page, server panel, update dialog and radius panel in both cases.
	 * The enterprise, cluster and simulation panels and the license icon update only when the
	 * server returned a set. loadProperties then fills the sections.
	 */
	public void loadConfig() {
		AdminGroups.INSTANCE.reloadTwoTierEmailDefaults();
		AdminAuthentication.INSTANCE.reloadTwoTierEmailDefaults();
		AdminStatusTest.INSTANCE
				.setServerOSIsWindows(this.serverConfig.isWindows());

		new Thread() {
			@Override
			public void run() {
				if (AdminBranding.INSTANCE != null) {
					try {
						AdminBranding.INSTANCE.fetchBrandingSettings();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

		LicenseSet licenseSet = client.getServerLicenses();
		if (licenseSet == null) {
			AdminLicense.INSTANCE.setLicenses(null);
			serverPanel.setLicenses(null);
			SHUpdateCheckDialog.setLicenses(null);
			
			AdminPanel.LOADED_LICENSES = null;
			this.radiusPanel.licenseChanged();
		} else {
			AdminLicense.INSTANCE.setLicenses(licenseSet);
			serverPanel.setLicenses(licenseSet);
			SHUpdateCheckDialog.setLicenses(licenseSet);

			AdminPanel.LOADED_LICENSES = licenseSet;

			this.radiusPanel.licenseChanged();
			this.adminEnterprise.licenseChanged();
			this.adminCluster.licenseChanged();
			this.adminSimulation.licenseChanged();

			// Update the license tab icon
			boolean isTrial = licenseSet.isTrial();

			this.licenseSection.setLargeIcon(LicenseIcon.getLicenseIcon(
					client.getSessionLimit(), isTrial));
		}
		
		loadProperties();
	}

	/**
	 * Any exception from the enterprise panel is swallowed, so a peer update never reaches the
	 * caller as an error.
	 */
	public void peersChanged() {
		try {
			this.adminEnterprise.peersChanged();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Rebuilds the license icon from LOADED_LICENSES and the client's current session limit.
	 * Before any license set is loaded, LOADED_LICENSES is null; the exception is caught, and the
	 * enterprise panel is not updated either.
	 */
	public void updateSessionLimit() {
		try {
			boolean isTrial = AdminPanel.LOADED_LICENSES.isTrial();

			this.licenseSection.setLargeIcon(LicenseIcon.getLicenseIcon(
					client.getSessionLimit(), isTrial));

			this.adminEnterprise.updateSessionLimit();
		} catch (Exception e) {
			// carry on
		}
	}

	/**
	 * Called from loadProperties while that thread holds the configuration lock. Off the event
	 * thread it re-enters itself through invokeAndWait and returns, so filling always happens on
	 * the event thread and the caller waits for it. If the wait is interrupted or filling throws,
	 * the error is printed and the method returns normally.
	 */
	private void loadFromConfigOnEDT(final ServerConfig config) {
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						loadFromConfigOnEDT(config);
					}
				});
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return;
		}

		try {
			// Raised for the whole fill, so listener events from sections setting their own fields
			// are ignored by requestASave; finally clears it even if a section throws.
			this.forceDisableSaveListener = true;

			for (final AdminSection section : allSections) {
				section.loadFrom(config);
			}
		} finally {
			this.forceDisableSaveListener = false;
		}
	}

	public void disableSaves() {
		this.disableSaveListener = true;
	}

	public void enableSaves() {
		this.disableSaveListener = false;
	}

	protected void loadProperties() {
		// A saver holding the lock may be waiting on the event thread, so the lock is never taken
		// on the event thread itself; the load is moved to its own thread instead.
		if (SwingUtilities.isEventDispatchThread()) {
			new Thread() {
				@Override
				public void run() {
					loadProperties();
				}
			}.start();
			return;
		}

		// The lock is held until the event thread has filled every section, so a save cannot
		// change this configuration mid-load.
		synchronized (this.serverConfig.getLock()) {
			final ServerConfig config = this.serverConfig.getServerConfig();

			loadFromConfigOnEDT(config);
		}
	}

	public void requestASave(String actionType) {
		requestASave(actionType, false);
	}

	/**
	 * When any section reports an error, nothing is queued and a pending save is cancelled.
	 * Otherwise, unless either disable flag is set, the worker holds the manager's config lock
	 * while it marks the configuration to be saved and either saves now or queues a save. On the
	 * event thread the worker goes to the pool, so the event thread does not wait on that lock
	 * here; from other threads it runs inline.
	 */
	public void requestASave(String actionType, boolean immediate) {
		boolean hasError = false;
		for (AdminSection section : allSections) {
			if (section.hasError()) {
				hasError = true;
				break;
			}
		}
		if (!hasError) {
			if (!forceDisableSaveListener) {
				if (!this.disableSaveListener) {
					final String fActionType = actionType;
					final boolean fImmediate = immediate;

					Runnable worker = new Runnable() {
						@Override
						public void run() {
							synchronized (TechServerConfigManager.INSTANCE.SERVER_CONFIG_LOCK) {
								TechServerConfigManager.INSTANCE
										.markConfigIDToBeSaved();
								
								System.out.println("[AdminPanel] Save requested (" + fActionType + ")");

								if (fImmediate) {
									saveUtil.saveNow();
								} else {
									saveUtil.queueSave();
								}
							}
						}
					};

					if (SwingUtilities.isEventDispatchThread()) {
						onDemandThreadPool.runAsync(worker);
					} else {
						worker.run();
					}
				}
			}
		} else {
			System.out.println("[AdminPanel] Skipping save due to config error");
			
			// even though currently invalid, we still don't want to save it
			this.saveUtil.cancelSave();
		}
	}

	/**
	 * Forwards to the SaverUtil; saveIfRequired likewise asks it to run an already scheduled save
	 * without the rest of its delay.
	 */
	public void deferSave() {
		this.saveUtil.deferSave();
	}

	/**
	 * Run by the SaverUtil. It holds the configuration lock while it snapshots the printed
	 * configuration and the disclaimer. It then has every section write into that same
	 * ServerConfig on the event thread and waits. The config is sent with source "Admin" only when
	 * a section forces it or the text or disclaimer changed; otherwise the save mark from
	 * requestASave is cleared. Every section gets saveComplete either way.
	 */
	private SaverUtil.SaveListener saveListener = new SaverUtil.SaveListener() {
		@Override
		public void performSave() {
			try {
				long start = System.currentTimeMillis();

				setSavingLabelOn();

				synchronized (serverConfig.getLock()) {
					final ServerConfig currentConfig = serverConfig
							.getServerConfig();

					System.out
							.println("[AdminPanel] Saving configuration now");
					
					final String oldSettings;
					if (DEBUG_PRINT_CHANGES) {
						oldSettings = currentConfig.printConfig();
					} else {
						oldSettings = "";
					}
					
					// The disclaimer is compared on its own, apart from the printed configuration.
					String oldDisclaimer = currentConfig.disclaimer;
					boolean forceSave = false;

					// Sections are Swing components, so they are read on the event thread while
					// this thread holds the lock; this is why loadProperties never takes that lock
					// on the event thread.
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							for (AdminSection section : allSections) {
								section.saveTo(currentConfig);
							}
						}
					});

					for (AdminSection section : allSections) {
						// Sections are asked in order until one returns true; later ones are not
						// asked.
						if (!forceSave && section.forceSave()) {
							forceSave = true;
						}
					}

					if (DEBUG_PRINT_CHANGES) {
						final String newSettings = currentConfig.printConfig();
						String newDisclaimer = currentConfig.disclaimer;
						if (!forceSave && !differ(oldSettings, newSettings, true)
								&& !differ(oldDisclaimer, newDisclaimer, true)) {
							System.out
									.println("[AdminPanel] There is no config change. Skipping...");
	
							// Config hasn't changed, no need to
							// request a server save
							TechServerConfigManager.INSTANCE
									.clearRequestedSaveConfigInstanceID();
						} else {
							System.out
									.println("[AdminPanel] There is a config change. Sending configuration to server now.");
							
							if (CentralDebugging.PRINT_SERVER_CONFIG_ON_SAVE) {
								System.out.println(currentConfig.printConfig());
							}
	
							// The source "Admin" is what localServerConfigChanged ignores, so this
							// panel does not reload after its own save.
							serverConfig.requestSave("Admin");
						}
					} else {
						serverConfig.requestSave("Admin");
					}

					for (AdminSection section : allSections) {
						section.saveComplete(currentConfig);
					}
				}

				// Keeps the spinner up for at least 500 ms. A save taking 120 ms schedules a
				// one-shot Swing timer of 380 ms before the label clears; one taking 700 ms clears
				// it at once.
				long timeTaken = System.currentTimeMillis() - start;

				if (timeTaken > 500) {
					setSavingLabelOff();
				} else {
					Timer timer = new Timer((int) (500 - timeTaken),
							new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									setSavingLabelOff();
								}
							});
					timer.setRepeats(false);
					timer.start();
				}
			} catch (Throwable t) {
				System.out.println("[AminPanel] SEVERE ERROR: unable to save server configuration");
				t.printStackTrace();
				setSavingLabelError(t);
			}
		}
	};

	/**
	 * Returns whether two strings differ; neither may be null. Without showDiff it is a plain
	 * compareTo test. With showDiff it walks both strings from the start to the first differing
	 * character. "abc" and "abc" reach both ends and give false. "abc" and "abd" stop at index 2,
	 * and "abc" and "ab" stop with only the second string used up; both give true.
	 */
	public static boolean differ(final String s1, final String s2, boolean showDiff) {
		if (!showDiff) {
			return (s1.compareTo(s2) != 0);
		}

		final char[] s1Chars = s1.toCharArray();
		final char[] s2Chars = s2.toCharArray();

		int s1Index = 0;
		int s2Index = 0;
		for (; s1Index < s1Chars.length && s2Index < s2Chars.length; s1Index++, s2Index++) {
			char c1 = s1Chars[s1Index];
			char c2 = s2Chars[s2Index];
			
			boolean diff = (c1 != c2);
			
			if (diff) {
				break;
			}
		}

		// Only when both strings are used up with no mismatch are they equal; for a prefix, one
		// index stops short of its end.
		if (s1Index == s1Chars.length && s2Index == s2Chars.length) {
			return false;
		}

		final int changePoint = s1Index;

		s1Index = s1Chars.length - 1;
		s2Index = s2Chars.length - 1;

		for (; s1Index > changePoint && s2Index > changePoint; s1Index--, s2Index--) {
			char c1 = s1Chars[s1Index];
			char c2 = s2Chars[s2Index];
			
			boolean diff = (c1 != c2);
			if (diff) {
				break;
			}
		}

		return true;
	}

	/**
	 * A null date turns the server panel's backup button red; any other value clears the red.
	 */
	public void setLastBackedUp(String lastBackupDate) {
		if (lastBackupDate == null) {
			this.serverPanel.setBackupButtonRed(true);
		} else {
			this.serverPanel.setBackupButtonRed(false);
		}
	}

	public boolean grabScreenShotsOfChildren() {
		return true;
	}

	/**
	 * Each section in allSections is sized to the section panel and laid out, so its contents can
	 * be captured even if it was never shown; backupSection is not included.
	 */
	public Component[] getChildComponents() {
		// the specificSectionPanel might be 0 by now, because it is fetched
		// lazily
		// so we do however need to fetch the image
		// of a particular dialog, it needs to have a good size
		
		specificSectionPanel.setSize(getSize());

		ArrayList<Component> children = new ArrayList<Component>();
		for (AdminSection section : allSections) {
			JComponent component = section.getRootComponent();
			component.setSize(specificSectionPanel.getSize());
			component.setPreferredSize(specificSectionPanel.getSize());
			
			JWAutomate.layoutComponent(component);

			children.add(component);
		}

		return children.toArray(new Component[0]);
	}

	@Override
	public JComponent getRootComponent() {
		return super.getRootComponent();
	}

	@Override
	public void loadedNewConfig(ServerConfig config) {
		// Nothing
	}

	@Override
	public void configMismatchHandled() {
		// Nothing
	}

	@Override
	public void failedToBind(String[] failedAddresses) {
		// Nothing
	}

	/**
	 * Covers the case where setTechClient ran before the configuration had been fetched.
	 */
	@Override
	public void serverConfigFetched() {
		System.out.println("[AdminPanel] Server Config Fetched");
		loadConfig();
	}

	@Override
	public void localServerConfigChanged(String sourceID) {
		// Skips reloads caused by this panel's own saves, which use the source "Admin"; sourceID
		// must not be null.
		if (!sourceID.equals("Admin")) {
			System.out.println("[AdminPanel] Server Config Changed");
			loadConfig();
		}
	}

	/**
	 * Every mismatch reason gets a handler built with both flags false.
	 */
	@Override
	public TechServerConfig.ServerConfigMismatchHandler configMismatch(String reason) {
		return new TechServerConfig.ServerConfigMismatchHandler(false, false);
	}

	public void saveIfRequired() {
		this.saveUtil.skipDelayIfSaveScheduled();
	}

	/**
	 * The three label methods post their work to the event thread, so the saving thread can call
	 * them.
	 */
	public void setSavingLabelOn() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				savingLanelPanel.removeAll();
				savingLanelPanel.add(savingLabel);
				savingLabel.switchOn();
				AdminPanel.this.setRightContents(savingLanelPanel);
			}
		});
	}

	public void setSavingLabelOff() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				savingLanelPanel.removeAll();
				savingLanelPanel.revalidate();
				savingLanelPanel.repaint();
			}
		});
	}

	/**
	 * The click listener keeps the Throwable; releasing the mouse over the warning icon opens an
	 * error dialog with its stack trace.
	 */
	public void setSavingLabelError(final Throwable t) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				savingLanelPanel.removeAll();
				JLabel warningLabel = new JLabel(
						ImageLoader
								.getImageIcon("images/svg/dialogs/warning.svg,24"));
				warningLabel.addMouseListener(new MouseAdapter() {
					public void mouseReleased(MouseEvent e) {
						ErrorDialogs.ErrorGlassDialog dialog = new ErrorDialogs.ErrorGlassDialog(
								SwingUtil.getRootPaneContainer(getRootComponent()),
								Language.get("FAILED_SAVE_MSG"),
								ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), true, false);
						dialog.setText(Language.get("FAILED_SAVE_MSG"), null,
								StackTracer.getStacktrace(t));

						dialog.showDialog();
					}
				});
				savingLanelPanel.add(warningLabel);
				savingLanelPanel.revalidate();
				savingLanelPanel.repaint();
			}
		});
	}

	/**
	 * Replaces all of this panel's content with the technicians page alone, so none of the section
	 * rows remain in it.
	 */
	public void showOnlyTechConfig() {
		removeAll();
		add(techniciansPanel.getRootComponent());

		techniciansPanel.forceAtLeastOneGroupSelected();

		revalidate();
		repaint();
	}

	public void loadTechnicians(TechUser[] usersToAdminister,
			TechGroup[] groupsToAdminister) {
		this.techniciansPanel.loadTechnicians(usersToAdminister,
				groupsToAdminister);
	}

	public void removeGroupAssociatedWith(AppProfile app, boolean saveConfig) {
		this.groupsPanel.removeGroupAssociatedWith(app, saveConfig);
	}

}
