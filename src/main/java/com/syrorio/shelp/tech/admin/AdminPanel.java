/*
 * Builds the server administration screen and keeps its settings in step with the shared server
 * configuration. The constructor creates every admin section, groups them into titled rows, and
 * the switch methods open single sections. setTechClient must run first: it stores the client and
 * configuration and wires every section, and loadConfig then pushes the server license into the
 * license-aware panels and calls loadProperties. loadProperties copies the configuration into each
 * section on the event thread while save requests are ignored. Edits call requestASave, which
 * hands off to a SaverUtil whose listener writes every section back under the configuration lock
 * and sends only when something changed.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.LicenseIcon;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.SHUpdateCheckDialog;
import com.syrorio.shelp.tech.TechServerConfig;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.admin.rows.AdminRow;
import com.syrorio.shelp.tech.admin.subsections.AdminBackup;
import com.syrorio.shelp.tech.admin.subsections.AdminRestore;
import com.syrorio.shelp.tech.admin.subsections.AdminSection;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.dataexport.AdminCluster;
import com.syrorio.shelp.tech.admin.subsections.dataexport.AdminEmail;
import com.syrorio.shelp.tech.admin.subsections.dataexport.AdminEnterprise;
import com.syrorio.shelp.tech.admin.subsections.dataexport.AdminStatus;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminBranding;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminLicense;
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
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminAuthentication;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminGroups;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminLDAP;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminRadius;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminTechPresence;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminTechRestrictions;
import com.syrorio.shelp.tech.admin.subsections.technicians.AdminTechnicians;
import com.syrorio.shelp.util.ErrorDialogs;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Color;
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

import utils.progtools.SaverUtil;
import utils.progtools.StackTracer;
import utils.swing.SwingUtil;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.sectionproperties.AllSectionsPanel;
import utils.swing.sectionproperties.Section;
import utils.switches.Switches;

/**
 * The JWAutomatable hooks are grabScreenShotsOfChildren and getChildComponents below, which expose
 * every section's root component.
 */
public class AdminPanel extends AllSectionsPanel implements JWAutomatable {

	/**
	 * Passed as the showDiff argument to differ, so the save check always uses its character scan
	 * instead of compareTo.
	 */
	private static final boolean
		DEBUG_PRINT_CHANGES = true;
	
	/**
	 * Set by loadConfig and read by updateSessionLimit; it is null before loadConfig runs and
	 * whenever the server returns no license.
	 */
	public static License LOADED_LICENSE = null;
	
	/**
	 * Fixed-width single-cell panel on the right of the header that holds the spinner while
	 * saving, a warning icon after a failed save, or nothing.
	 */
	private JPanel
		savingLanelPanel;
	private CircularProgressLabel
		savingLabel;
	
	/**
	 * Every AdminSection placed in a row, in construction order; it drives client wiring, loading,
	 * saving, error checks and the switchTo lookup. backupSection is not in it, so it gets only
	 * the client from setTechClient.
	 */
	private ArrayList<AdminSection>
		allSections = new ArrayList<>();
	private AdminServerVersion
		serverPanel;
	private AdminRadius
		radiusPanel;
	private AdminEnterprise
		adminEnterprise;
	private AdminCluster
		adminCluster;
	/**
	 * Kept so its large icon can be redrawn from the session limit and trial state once a license
	 * is known.
	 */
	private AdminSection
		licenseSection;
	private SaverUtil
		saveUtil;
	private AdminSection
		backupSection,
		loginSecuritySection,
		emailSection;
	/**
	 * True while loadProperties is pushing configuration into the sections, so change events fired
	 * by that load are dropped by requestASave instead of queueing a save.
	 */
	private boolean
		disableSaveListener = false;
	private AdminTechnicians
		techniciansPanel;
	private AdminGroups
		groupsPanel;
	private TechServerConfig
		serverConfig;

	/**
	 * Set by setTechClient; loadConfig and updateSessionLimit read it, so neither may run before
	 * that call.
	 */
	TechClient
		client;
	
	public AdminPanel() {
		
		savingLanelPanel = new JPanel(new GridLayout(1, 1));
		savingLanelPanel.setBackground(Color.white);
		SwingUtil.setWidth(this.savingLanelPanel, QuaneVikLookAndFeel.scale(48));
		// Placing the empty panel at once reserves its width, so the header does not shift when
		// the spinner appears later.
		setRightContents(savingLanelPanel);
		savingLabel = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_24);
		savingLabel.setToolTipText(Language.get("PLEASE_WAIT_SAVING"));
		
		// Field initializers run before the constructor body, so saveListener is already assigned
		// when it is handed to the saver here.
		saveUtil = new SaverUtil("AdminPanel", 1000, saveListener, false);
		
        // Server
		serverPanel = new AdminServerVersion(this);
		// The version panel goes in directly at the next grid row, spanning the width; it is not
		// an AdminSection, so the load and save loops never reach it.
		allSectionsPanel.add(serverPanel.getRootComponent(), 0, allSectionsPanel.getComponentCount(), 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
		// All settings
		AdminSection passwordSection = new AdminSection(new AdminPassword(), ImageLoader.getImageIcon("images/svg/general/lock.svg,48"));
		allSections.add(passwordSection);
		// Starts with the icon for a session limit of 1 in trial state; loadConfig replaces it
		// once the real license is fetched.
		licenseSection = new AdminSection(new AdminLicense(), LicenseIcon.getLicenseIcon(1, true));
		allSections.add(licenseSection);
		// Stays null unless the OEM flag is set; the row built for the other case leaves it out,
		// so no null entry reaches AdminRow.
		AdminSection brandingSection = null;
		if(OemBranding.OEM_IS_SH) {
			brandingSection = new AdminSection(new AdminBranding(), ImageLoader.getImageIcon("images/svg/general/palette.svg,48"));
			allSections.add(brandingSection);
		}
		AdminSection statusSection = new AdminSection(new AdminStatusTest(), ImageLoader.getImageIcon("images/svg/general/heartbeat.svg,48"));
		allSections.add(statusSection);
		
		// The two branches differ only in whether the branding section sits in the getting-started
		// row.
		if(OemBranding.OEM_IS_SH) { 
			AdminRow gettingStartedRow = new AdminRow(this, new Section[] { passwordSection, licenseSection, brandingSection, statusSection }, Language.get("ADMIN_ROW_STARTED"));
			addSectionRow(gettingStartedRow);
		} else {
			AdminRow gettingStartedRow = new AdminRow(this, new Section[] { passwordSection, licenseSection, statusSection }, Language.get("ADMIN_ROW_STARTED"));
			addSectionRow(gettingStartedRow);
		}
		
		// Technicians
		techniciansPanel = new AdminTechnicians();
		groupsPanel = new AdminGroups(this);
		AdminSection techniciansSection = new AdminSection(techniciansPanel, ImageLoader.getImageIcon("images/svg/users/technician.svg,48"));
		allSections.add(techniciansSection);
		AdminSection groupsSection = new AdminSection(groupsPanel, ImageLoader.getImageIcon("images/svg/users/queue.svg,48"));
		allSections.add(groupsSection);
		radiusPanel = new AdminRadius();
		// Four subsections share one section and icon under a single title; radiusPanel is kept so
		// loadConfig can tell it the license changed.
		loginSecuritySection = new AdminSection(new SubSection[] { 
				new AdminTechRestrictions(), 
				new AdminAuthentication(this), 
				new AdminLDAP(),
				radiusPanel
			}, ImageLoader.getImageIcon("images/svg/security/key.svg,48"), Language.get("ADMIN_LOGIN_SECURITY"));
		allSections.add(loginSecuritySection);
		
		// Layout technicians
		AdminRow techniciansRows = new AdminRow(this, new Section[] { techniciansSection, groupsSection, loginSecuritySection }, Language.get("ADMIN_ROW_TECHNICIANS"));
		addSectionRow(techniciansRows);
		
		// Session settings
		AdminSection sessionFeaturesSection = new AdminSection(new SubSection[] { 
				new AdminDisclaimer(), 
				new AdminTechPresence(), 
				new AdminQueuePassword(),
				new AdminElevation()
			}, ImageLoader.getImageIcon("images/svg/general/help.svg,48"), Language.get("ADMIN_SESSION_FEATURES"));
		allSections.add(sessionFeaturesSection);
		
		AdminSection customerDetailsSection = new AdminSection(new AdminCustomerDetails(), ImageLoader.getImageIcon("images/svg/users/profile.svg,48"));
		allSections.add(customerDetailsSection);
		AdminSection endOfSession = new AdminSection(new SubSection[] {
				new AdminEndOfSession(),
				new AdminSessionSummary()
			}, ImageLoader.getImageIcon("images/svg/general/disconnect.svg,48"), Language.get("POST_SESSION_TAB"));
		allSections.add(endOfSession);
		
		AdminRow sessionsRows = new AdminRow(this, new Section[] { sessionFeaturesSection, customerDetailsSection, endOfSession }, Language.get("ADMIN_ROW_SESSIONS"));
		addSectionRow(sessionsRows);
		
		// Server settings
		SubSection[] featureSections;
		// BusinessFeatureSet is shown only under the OEM flag; the rest of the feature list is the
		// same in both branches.
		if(OemBranding.OEM_IS_SH) {
			featureSections = new SubSection[] {
					new AdminLanguage(), 
					new AdminFeatures(),
					new BusinessFeatureSet(),					
					new AdminWelcomePage()
			};
		} else {
			featureSections = new SubSection[] {
					new AdminLanguage(),
					new AdminFeatures(),
					new AdminWelcomePage()
			};
		}
		AdminSection serverFeaturesSection = new AdminSection(featureSections, ImageLoader.getImageIcon("images/svg/general/switches.svg,48"), Language.get("ADMIN_SERVER_FEATURES"));

		allSections.add(serverFeaturesSection);
		AdminSection networkSection = new AdminSection(new SubSection[] { 
				new AdminHostname(), 
				new AdminPorts(), 
				Switches.SH_Lets_Encrypt_Support ? new AdminNewSSL() : new AdminSSL() 
			}, ImageLoader.getImageIcon("images/svg/computing/network.svg,48"), Language.get("ADMIN_NETWORK_SETTINGS"));
		allSections.add(networkSection);
		// Uses the shared AdminServerLog instance from getInstance rather than building a new one.
		AdminSection serverLogSection = new AdminSection(AdminServerLog.getInstance(), ImageLoader.getImageIcon("images/svg/files-folders/text.svg,48"));
		allSections.add(serverLogSection);
		SubSection[] advancedSubSections;
		// The auto-forget editor is listed only when its switch is on; recovery and blocked always
		// appear, in that order.
		if(Switches.SH_autoForgetServices) {
			advancedSubSections = new SubSection[] { new AdminRecovery(), new AdminAutoForget(), new AdminBlocked() };
		} else {
			advancedSubSections = new SubSection[] { new AdminRecovery(), new AdminBlocked() };
		}
		AdminSection advancedSection = new AdminSection(advancedSubSections, ImageLoader.getImageIcon("images/svg/security/shield.svg,48"), Language.get("ADMIN_ADVANCED_SECTION"));
		allSections.add(advancedSection);
		
		// Global
		AdminRow serverSettingsRows = new AdminRow(this, new Section[] { serverFeaturesSection, networkSection, serverLogSection, advancedSection }, Language.get("ADMIN_ROW_SERVER_SETTINGS"));
		addSectionRow(serverSettingsRows);

		emailSection = new AdminSection(new AdminEmail(), ImageLoader.getImageIcon("images/svg/computing/email.svg,48"));
		allSections.add(emailSection);
		AdminSection statusPageSection = new AdminSection(new AdminStatus(), ImageLoader.getImageIcon("images/svg/computing/window-code.svg,48"));
		allSections.add(statusPageSection);
		adminEnterprise = new AdminEnterprise();
		AdminSection entPageSection = new AdminSection(adminEnterprise, ImageLoader.getImageIcon("images/svg/computing/monolith.svg,48"));
		allSections.add(entPageSection);
		adminCluster = new AdminCluster();
		AdminSection clusterPageSection = new AdminSection(adminCluster, ImageLoader.getImageIcon("images/svg/computing/clustering.svg,48"));
		allSections.add(clusterPageSection);

		// Layout
		AdminRow serverSettingsRows1 = new AdminRow(this, new Section[] { emailSection, statusPageSection, entPageSection, clusterPageSection }, Language.get("ADMIN_ROW_SERVER_SETTINGS"));
		addSectionRow(serverSettingsRows1);
		
		// The backup section joins neither a row nor allSections; switchToBackupSection is the
		// only way to open it, and with restore allowed it holds backup and restore under one
		// title.
		if(Switches.SH_allowRestoreFromBackup) {
			backupSection = new AdminSection(new SubSection[] { new AdminBackup(this), new AdminRestore(this) }, null, Language.get("ADMIN_BACKUP_TITLE"));
		} else {
			backupSection = new AdminSection(new AdminBackup(this), null);
		}
		
		// Called only after every row has been added.
		finish();
    }


	public void switchToBackupSection() {
		selectSection(backupSection);
	}

	/**
	 * Opens the section that holds a subsection of the given class; nothing happens when no
	 * section does.
	 */
	public void switchTo(Class<? extends SubSection> subSectionClass) {
		// Returns on the first match, so if two sections hold the class, the one earlier in
		// allSections opens.
		for (AdminSection section : allSections) {
			if (section.contains(subSectionClass)) {
				selectSection(section);
				return;
			}
		}
	}
	
	public void switchToTechnicianGroup(TechGroup group) {
		// The group is selected before switching, so the section opens already showing it.
		groupsPanel.selectGroup(group);
		switchTo(AdminGroups.class);
	}

	public void switchToLoginSecuritySection() {
		selectSection(loginSecuritySection);
	}
	
	public void switchToEmailSection() {
		selectSection(emailSection);
	}
	
	@Override
	public void initBackButton() {
		// back is the inherited return button, relabelled to lead back to the full settings list.
		back.setText(Language.get("ALL_SETTINGS"));
		back.setIcon(ImageLoader.getImageIcon("images/svg/arrows/left.svg,16"));
	}
	
	/**
	 * All sections get the client before any of them attaches save listeners. Configuration is
	 * loaded here only if it has already been fetched; otherwise loadConfig is left to a later
	 * call.
	 */
	public void setTechClient(TechClient client, MachineTreeModel model) {
		this.client = client;
		// loadProperties and the save listener both use serverConfig, so neither may run before
		// this assignment.
		serverConfig = TechServerConfig.INSTANCE;
		techniciansPanel.setMachineTreeModel(model);
		groupsPanel.setMachineTreeModel(model);
		serverPanel.setTechClient(client);
		backupSection.setTechClient(client);
		for(AdminSection section : allSections) {
			section.setTechClient(client);
		}
		for(AdminSection section : allSections) {
			section.setAdminPanel(this);
			section.setupSaveListeners();
		}
		if(AdminBackup.INSTANCE != null) {
			// Creates the inner thread on the existing AdminBackup instance; nothing starts when
			// no backup panel was built.
			AdminBackup.INSTANCE.new CheckBackupThread().start();
		}
		if(TechServerConfig.INSTANCE.hasBeenFetched()) {
			loadConfig();
		}
	}
	
	public void loadConfig() {
		// These panels are reached through their static INSTANCE fields rather than through the
		// section list.
		AdminGroups.INSTANCE.reloadTwoTierEmailDefaults();
		AdminAuthentication.INSTANCE.reloadTwoTierEmailDefaults();
		
		AdminStatusTest.INSTANCE.setServerOSIsWindows(serverConfig.isWindows());
		// Branding is fetched on its own thread, so loadConfig does not wait for it; any exception
		// is printed and the fetch is dropped.
		new Thread() {
			public void run() {
				if(AdminBranding.INSTANCE != null) {
					try {
						AdminBranding.INSTANCE.fetchBrandingSettings();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
		License lic = client.getServerLicense();
		// With no license, the license panel, version panel, update dialog and static copy are all
		// cleared before radiusPanel is notified.
		if(lic == null){
			AdminLicense.INSTANCE.setLicense(null);
			serverPanel.setLicense(null);
			SHUpdateCheckDialog.setLicense(null);
			LOADED_LICENSE = null;
			radiusPanel.licenseChanged();
		} else {
			AdminLicense.INSTANCE.setLicense(lic);
			serverPanel.setLicense(lic);
			SHUpdateCheckDialog.setLicense(lic);
			LOADED_LICENSE = lic;
			radiusPanel.licenseChanged();
			adminEnterprise.licenseChanged();
			adminCluster.licenseChanged();
			lic.getExpiryFormattedYMD();
			boolean isTrial = lic.isTrial();
			// Rebuilds the license icon from the client's session limit and the trial flag.
			licenseSection.setLargeIcon(LicenseIcon.getLicenseIcon(client.getSessionLimit(), isTrial));
		}
		
		// Runs after the license is applied, so sections loading from configuration see the
		// current license state.
		loadProperties();
	}
	
	/**
	 * Any exception from the enterprise panel is ignored, so a peer update never reaches the
	 * caller.
	 */
	public void peersChanged() {
		try {
			adminEnterprise.peersChanged();
		} catch(Exception e) {
		}
	}
	
	public void updateSessionLimit() {
		try {
			// With no license loaded this call throws on null; the catch swallows it and the icon
			// stays unchanged.
			boolean isTrial = AdminPanel.LOADED_LICENSE.isTrial();
			licenseSection.setLargeIcon(LicenseIcon.getLicenseIcon(client.getSessionLimit(), isTrial));
			adminEnterprise.updateSessionLimit();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Off the event thread it re-enters itself through invokeAndWait and blocks until every
	 * section has loaded, so the lock held by loadProperties covers the whole load. An interrupt
	 * or failure is printed and the method returns.
	 */
	private void loadFromConfigOnEDT(final ServerConfig config) {
		if(SwingUtilities.isEventDispatchThread() == false) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					
					@Override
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
		for(AdminSection section : allSections) {
			section.loadFrom(config);
		}
	}
	
	protected void loadProperties() {
		// A saver holding the lock may be waiting on the event thread, so the lock is never taken
		// on the event thread itself; the load is moved to its own thread instead.
		if(SwingUtilities.isEventDispatchThread()) {
			new Thread() {
				public void run() {
					loadProperties();
				}
			}.start();
			return;
		}
		// Set before taking the lock and cleared in finally, so save requests resume even when
		// loading throws.
		disableSaveListener = true;
		try {
			// The same lock guards the save listener, so a load and a save never interleave on the
			// shared configuration.
			synchronized(serverConfig.getLock()) {
				ServerConfig config = serverConfig.getServerConfig();
				loadFromConfigOnEDT(config);
			}
		} finally {
			disableSaveListener = false;
		}
	}
	
	/** Request a save of properties. Will only be executed if nothing is stopping the save
	 * and if any queue and defer calls are finished. 
	 * @param actionType */
	public void requestASave(String actionType) {
		requestASave(actionType, false);
	}

	/** Request a save of properties. Will only be executed if nothing is stopping the save
	 * and if any queue and defer calls are finished. 
	 * @param actionType 
	 * @param immediate If the save should happen immediately */
	public void requestASave(String actionType, boolean immediate) {
		// One section reporting an error cancels any pending save instead of queueing one. While
		// disableSaveListener is true the request is dropped without cancelling anything.
		boolean hasError = false;
		for(AdminSection section : allSections) {
			if(section.hasError()) {
				hasError = true;
				break;
			}
		}
		if(hasError == false) {
			if(disableSaveListener == false) {
				System.out.println("[AdminPanel] Save requested (" + actionType + ")");
				// immediate asks the saver to save now; otherwise the save is only queued.
				if(immediate) {
					saveUtil.saveNow();
				} else {
					saveUtil.queueSave();
				}
			} 
		} else {
			System.out.println("[AdminPanel] Skipping save due to config error");
			saveUtil.cancelSave();
		}
	}
	
	/** Defer any property save */
	public void deferSave() {
		// Delegates to the saver; requestASave's doc says a queued save waits until such defer
		// calls are finished.
		saveUtil.deferSave();
	}
	
	/**
	 * Runs off the event thread, since it calls invokeAndWait. It shows the spinner, writes every
	 * section into the live configuration on the event thread, and sends only on a change or
	 * forced save, timing the whole pass for the spinner.
	 */
	private SaverUtil.SaveListener saveListener = new SaverUtil.SaveListener() {
		public void performSave() {
			try {
				long start = System.currentTimeMillis();
				final ServerConfig currentConfig;
				setSavingLabelOn();
				synchronized(serverConfig.getLock()) {
					currentConfig = serverConfig.getServerConfig();
					System.out.println("[AdminPanel] Saving configuration now");
					// The sections change currentConfig in place, so the before state must be
					// captured as text before they write.
					final String oldSettings = currentConfig.printConfig();
					final String oldDisclaimer = currentConfig.disclaimer;
					boolean forceSave = false;
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							for(AdminSection section : allSections) {
								section.saveTo(currentConfig);
							}
						}
					});
					
					// Is save required?
					for(AdminSection section : allSections) {
						// The short-circuit stops calling forceSave once any section has returned
						// true; later sections are not asked.
						if(!forceSave && section.forceSave()) {
							forceSave = true;
						}
					}
					String newSettings = currentConfig.printConfig();
					String newDisclaimer = currentConfig.disclaimer;
					// The disclaimer is compared on its own next to the printed settings; either
					// difference, or a forced save, sends the configuration.
					if(forceSave || differ(oldSettings, newSettings, DEBUG_PRINT_CHANGES) || differ(oldDisclaimer, newDisclaimer, DEBUG_PRINT_CHANGES)) {
						System.out.println("[AdminPanel] There is a config change. Sending configuration to server now.");
						if(CentralDebugging.PRINT_SERVER_CONFIG_ON_SAVE) {
							System.out.println(currentConfig.printConfig());
						}
						serverConfig.requestSave("Admin");
					} else {
						System.out.println("[AdminPanel] Config appears unchanged. Skipping save.");
					}
					// Every section is told the save finished whether or not anything was sent.
					for(AdminSection section : allSections) {
						section.saveComplete(currentConfig);
					}
				}
				// Keeps the spinner up for at least 500 ms: a save taking 120 ms starts a one-shot
				// 380 ms timer, while one over 500 ms turns it off at once.
				long timeTaken = System.currentTimeMillis() - start;
				if(timeTaken > 500) {
					setSavingLabelOff();
				} else {
					Timer timer = new Timer((int)(500 - timeTaken), new ActionListener() {
		                public void actionPerformed(ActionEvent e) {
		                	setSavingLabelOff();
		                }
		            });
				    timer.setRepeats(false);
				    timer.start();
				}
				
				
			} catch(Throwable t) {
				System.out.println("[AminPanel] SEVERE ERROR: unable to save server configuration");
				t.printStackTrace();
				setSavingLabelError(t);
			}
        }
	};
	
	public static boolean differ(String s1, String s2, boolean showDiff) {
		// Both modes return the same answer, true exactly when the strings differ; showDiff only
		// selects the character scan.
		if(showDiff == false) return s1.compareTo(s2) != 0;
		
		char[] s1Chars = s1.toCharArray();
		char[] s2Chars = s2.toCharArray();
		int s1Index = 0;
		int s2Index = 0;
		// Working from the start find out where the difference starts
		while((s1Index < s1Chars.length && s2Index < s2Chars.length) && s1Chars[s1Index] == s2Chars[s2Index]) {
			s1Index++;
			s2Index++;
		}
		// Both strings consumed together means they are equal, the only path returning false.
		if(s1Index == s1Chars.length && s2Index == s2Chars.length) return false;
		
		
		int changePoint = s1Index;
		
		// Reset 
		s1Index = s1Chars.length - 1;
		s2Index = s2Chars.length - 1;
		// Back up from the end of the string until we reach the start of the difference
		while((s1Index > changePoint && s2Index > changePoint) && s1Chars[s1Index] == s2Chars[s2Index]) {
			s1Index--;
			s2Index--;
		}
		return true;
	}
	

	public void setLastBackedUp(String lastBackupDate) {
		// A null date colours the backup button red; any non-null value clears it.
		if(lastBackupDate == null) {
			serverPanel.setBackupButtonRed(true);
		} else {
			serverPanel.setBackupButtonRed(false);
		}
	}
	
	@Override
	public boolean grabScreenShotsOfChildren() {
		// Returning true makes automation collect the screens from getChildComponents instead of
		// this panel alone.
		return true;
	}
	
	@Override
	public Component[] getChildComponents() {
		// Each section root is sized to the section area and laid out so it can be captured
		// without being shown; backupSection is not included.
		specificSectionPanel.setSize(getSize());
		ArrayList<Component> children = new ArrayList<Component>();
		for(AdminSection section : allSections) {
			JComponent component = section.getRootComponent();
			component.setSize(specificSectionPanel.getSize());
			component.setPreferredSize(specificSectionPanel.getSize());
			JWAutomate.layoutComponent(component);
			children.add(component);
		}
		return children.toArray(new Component[0]);
	}
	
	public JComponent getRootComponent() {
		return super.getRootComponent();
	}
	
	public void saveIfRequired() {
		// Asks the saver to run a scheduled save without waiting out its delay.
		saveUtil.skipDelayIfSaveScheduled();
	}

	public void setSavingLabelOn() {
		// The save listener runs off the event thread, so these label updates are posted to the
		// event thread with invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				savingLanelPanel.removeAll();
				savingLanelPanel.add(savingLabel);
				savingLabel.switchOn();
				// Re-installs the panel, in case a section view has replaced the header's right
				// side since the constructor.
				setRightContents(savingLanelPanel);
			}
		});
	}
	
	public void setSavingLabelOff() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Emptying the panel hides the spinner while keeping its fixed width.
				savingLanelPanel.removeAll();
				savingLanelPanel.revalidate();
				savingLanelPanel.repaint();
			}
		});
	}
	
	public void setSavingLabelError(final Throwable t) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				savingLanelPanel.removeAll();
				// The warning icon is clickable; releasing the mouse on it opens an error dialog
				// holding the stack trace of t.
				JLabel warningLabel = new JLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,24"));
				warningLabel.addMouseListener(new MouseAdapter() {
					public void mouseReleased(MouseEvent e) {
						ErrorDialogs.ErrorGlassDialog dialog = new ErrorDialogs.ErrorGlassDialog(SwingUtil.getRootPaneContainer(getRootComponent()), Language.get("FAILED_SAVE_MSG"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), true, false);
						dialog.setText(Language.get("FAILED_SAVE_MSG"), null, StackTracer.getStacktrace(t));
						dialog.showDialog();
					}
				});
				savingLanelPanel.add(warningLabel);
				savingLanelPanel.revalidate();
				savingLanelPanel.repaint();
			}
		});
	}

	public void showOnlyTechConfig() {
		// Replaces the whole panel with the technicians view alone and makes it keep at least one
		// group selected.
		this.removeAll();
		this.add(techniciansPanel.getRootComponent());
		techniciansPanel.forceAtLeastOneGroupSelected();
		this.revalidate();
		this.repaint();
	}
	
	public void loadTechnicians(TechUser[] usersToAdminister, TechGroup[] groupsToAdminister) {
		// Passes the users and groups straight to the technicians panel.
		techniciansPanel.loadTechnicians(usersToAdminister, groupsToAdminister);
	}

}
