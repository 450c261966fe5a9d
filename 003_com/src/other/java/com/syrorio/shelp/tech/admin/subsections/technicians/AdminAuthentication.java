/*
 * Swing settings section for the server administrator's second-factor login. It wraps a
 * MultiTierConfigPanel: loadFrom copies the admin group settings and the admin's TOTP key from a
 * ServerConfig into it, and saveTo writes them back. App-based setup runs on its own thread. It
 * asks the tech client for a new key, shows a registration panel in a glass dialog, and reads
 * codes until one validates or the user backs out. It then keeps the key and requests an immediate
 * save. Every other method uses adminTwoTierConfig, which only initUI creates, so initUI must run
 * first.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.Templates;
import com.syrorio.shelp.proxy.authentication.TOTPAuthenticator;
import com.syrorio.shelp.proxy.config.LazyEncryptedPassword;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.MultiTierConfigPanel;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.authentication.TOTPRegistrationPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.layout.GbPanelWrapper;

public class AdminAuthentication extends SubSection {
	/**
	 * Each constructor call overwrites this, so it refers to the most recently built instance.
	 */
	public static AdminAuthentication INSTANCE;

	private final AdminPanel adminPanel;
	
	private MultiTierConfigPanel adminTwoTierConfig;

	
	/**
	 * Set from the config in loadFrom and updated by a successful app registration; saveTo writes
	 * it back, null included.
	 */
	private LazyEncryptedPassword quaneVikAdminTOTPKey = null;

	/**
	 * Raised by the inner panel's saveSettings and cleared again by forceSave.
	 */
	private boolean force=false;
	
	public AdminAuthentication(AdminPanel adminPanel) {
		INSTANCE = this;
		this.adminPanel = adminPanel;
	}

	/**
	 * Read-and-clear: after each saveSettings call this returns true once, then false until the
	 * next call.
	 */
	public boolean forceSave() {
		if(force) {
			force = false;
			return true;
		}
		return false;
	}

	@Override
	protected void initUI() {
		GbPanelWrapper tierWrapper = new GbPanelWrapper(rootComponent);

		JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get("ADMIN_AUTHENTICATION_DESC_2") + "</html>");

		adminTwoTierConfig = new MultiTierConfigPanel(Templates.adminTwoTierActivationSubject,Templates.adminTwoTierActivationContent,true) {

			@Override
			public void saveSettings() {
				// Validity is reported and the flag raised before the save is requested, so the
				// save sees both.
				AdminAuthentication.this.contentChanged(AdminAuthentication.this.checkIfValid());
				force = true;
				AdminAuthentication.this.saveListener.requestImmediateSave();

			}

			@Override
			public void switchToEmailServerConfig(){
				adminPanel.switchToEmailSection();
			}

			@Override
			public boolean isAdmin() {
				return true;
			}

			@Override
			public void launchAppBasedConfiguration() {
				// Runs the key request, the server validation calls and the code-entry loop on a
				// separate thread rather than the caller's.
				new Thread() {
					public void run() {
						try {
							TOTPAuthenticator.TOTPRequest request = AdminAuthentication.this.techClient.requestNewTOTPKey();
							PanelGlassDialog totpAuthenticationPanelHandle = new PanelGlassDialog(SwingUtil.getRootPaneContainer(AdminAuthentication.this.rootComponent), Language.get("GROUP_APP"), 650, null, null);
							TOTPRegistrationPanel panel = new TOTPRegistrationPanel(request.key, request.digits, request.username, request.hostname, request.issuer);
							totpAuthenticationPanelHandle.setContentPanel(panel.getRootComponent());
							totpAuthenticationPanelHandle.showDialog(false);
							
							boolean success = false;
							
							// A null code closes the dialog and returns without storing the key; a
							// wrong code marks the panel as an error and the loop asks again.
							while(!success) {
								String codeString = panel.getEnteredCode();
								if(codeString == null) {
									totpAuthenticationPanelHandle.okPressed();
									return;
								}
								long code = Long.parseLong(codeString);
								success = AdminAuthentication.this.techClient.validateTOTPCode(code, request.key);
								if(success) {
									// The first registration creates the wrapper; later ones reuse
									// the existing object and only replace its key.
									if(quaneVikAdminTOTPKey == null) {
										quaneVikAdminTOTPKey = new LazyEncryptedPassword(request.key);
									} else {
										quaneVikAdminTOTPKey.setDecryptedPassword(request.key);
									}
									// Goes through the overridden saveSettings, so the force flag
									// is raised and saveTo picks up the new key.
									saveSettings();
									panel.setOK();
									// Keeps the success state visible for one second before the
									// dialog is closed below.
									Thread.sleep(1000);
								} else {
									panel.setError();
								}
							}
							
							totpAuthenticationPanelHandle.okPressed();

						} catch(Throwable t) {
							t.printStackTrace();
						}
					}
				}.start();
			}
		};
		adminTwoTierConfig.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 0));

		// Y advances once per component: the description goes in row 0 and the config panel in row
		// 1, which alone gets vertical weight.
		int Y = 0;
		tierWrapper.add(descriptionLabel, 0, Y++, 1, 1, 1, 0, 10, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0));
		tierWrapper.add(adminTwoTierConfig.getRootComponent(), 0, Y++, 1, 1, 1, 1, 10, GridBagConstraints.HORIZONTAL);
	}

	public void setBackground(Color c) {
		adminTwoTierConfig.setBackground(c);
	}

	public void setTechClient(TechClient techClient) {
		super.setTechClient(techClient);
		adminTwoTierConfig.setTechClient(techClient);
	}

	public void reloadTwoTierEmailDefaults() {
		adminTwoTierConfig.setEmailAuthenticationEmailDefaults(Templates.adminTwoTierActivationSubject,Templates.adminTwoTierActivationContent);
	}

	public String getTitle() {
		return Language.get("ADMIN_AUTHENTICATION_2");
	}


	public void checkEnabled() {
	}

	public void loadFrom(ServerConfig config) {
		adminTwoTierConfig.setUseAppAuthentication(config.serverAdminGroup.isMultiTierApp());
		adminTwoTierConfig.setUseEmailAuthentication(config.serverAdminGroup.isMultiTierEmail());
		// Email subject, body, code length and address are loaded whether or not email
		// authentication is on, as saveTo writes them back in both cases.
		adminTwoTierConfig.setTwoTierSettings(config.serverAdminGroup.getTwoTierCodeLength(), config.serverAdminGroup.getTwoTierSubject(), config.serverAdminGroup.getTwoTierBody(), config.serverAdmin.getEmail());	
		adminTwoTierConfig.setRememberMachine(config.serverAdminGroup.getMultiTierRememberMachine());
		adminTwoTierConfig.setEmailServerConfigured(config.emailSettingsEnabled);
		
		quaneVikAdminTOTPKey = config.serverAdmin.getTOTPKey();
	}

	/**
	 * Mirrors loadFrom, except the remember-machine choice is read straight from the panel's
	 * checkbox.
	 */
	public void saveTo(ServerConfig config) {

		config.serverAdminGroup.setMultiTierApp(adminTwoTierConfig.getUseAppAuthentication());
		config.serverAdminGroup.setMultiTierEmail(adminTwoTierConfig.getUseEmailAuthentication());
		config.serverAdminGroup.setTwoTierCodeLength(adminTwoTierConfig.getEmailCodeLength());
		config.serverAdminGroup.setTwoTierEmail(adminTwoTierConfig.getEmailSubject(), adminTwoTierConfig.getEmailBody());
		config.serverAdmin.setEmail(adminTwoTierConfig.getEmailAddress());
		config.serverAdminGroup.setMultiTierRememberMachine(adminTwoTierConfig.rememberBox.isSelected());

		config.serverAdmin.setTOTPKey(quaneVikAdminTOTPKey);

	}
	
	/**
	 * After a save, only the email-server state is refreshed from the saved config.
	 */
	public void saveComplete(ServerConfig config) {
		adminTwoTierConfig.setEmailServerConfigured(config.emailSettingsEnabled);
	}



}
