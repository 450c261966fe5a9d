/*
 * Builds the admin page for two-tier sign-in of the server admin account, wrapping a
 * MultiTierConfigPanel that offers app-based (TOTP) and e-mail code options. loadFrom and saveTo
 * move the group and admin settings between ServerConfig and that panel, and carry the admin's
 * TOTP key through quaneVikAdminTOTPKey so that saving writes back the loaded key unless a
 * registration replaces it. App registration runs on a background thread that asks the tech client
 * for a new key, shows a registration dialog and, on a valid code, stores the key and requests an
 * immediate save. initUI must run before setBackground, setTechClient, reloadTwoTierEmailDefaults
 * and the load and save methods, as they all use adminTwoTierConfig.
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
import java.awt.Insets;

import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.layout.GbPanelWrapper;

public class AdminAuthentication extends SubSection {
    /**
     * Set by the constructor, so it refers to the most recently constructed instance.
     */
    public static AdminAuthentication INSTANCE;

    private final AdminPanel adminPanel;
    private MultiTierConfigPanel adminTwoTierConfig;

    /**
     * Stays null until loadFrom supplies a key or a registration succeeds; saveTo passes it on
     * unchanged.
     */
    private LazyEncryptedPassword quaneVikAdminTOTPKey = null;

    public AdminAuthentication(AdminPanel adminPanel) {
        INSTANCE = this;
        this.adminPanel = adminPanel;
    }

    @Override
    protected void initUI() {
        GbPanelWrapper tierWrapper = new GbPanelWrapper(rootComponent);

        JWrapLabel descriptionLabel = new JWrapLabel("<html>" + Language.get("ADMIN_AUTHENTICATION_DESC_2") + "</html>");

        adminTwoTierConfig = new MultiTierConfigPanel(Templates.adminTwoTierActivationSubject, Templates.adminTwoTierActivationContent, true) {
            @Override
            public void saveSettings() {
                // Reports the page's validity to SubSection whenever the panel's settings change.
                AdminAuthentication.this.contentChanged(AdminAuthentication.this.checkIfValid());
            }

            @Override
            public void switchToEmailServerConfig() {
                AdminAuthentication.this.adminPanel.switchToEmailSection();
            }

            @Override
            public boolean isAdmin() {
                return true;
            }

            @Override
            public void launchAppBasedConfiguration() {
                // A separate thread keeps the key request, the wait for a code and each code check
                // off the caller's thread.
                new Thread() {
                    @Override
                    public void run() {
                        // Any failure, such as a failed request or an entered code that is not a
                        // number, falls to the catch below, which prints it and ends the thread.
                        try {
                            TOTPAuthenticator.TOTPRequest request = AdminAuthentication.this.techClient.requestNewTOTPKey();
                            PanelGlassDialog totpAuthenticationPanelHandle = new PanelGlassDialog(SwingUtil.getRootPaneContainer(AdminAuthentication.this.rootComponent), Language.get("GROUP_APP"), 650, null, null);
                            TOTPRegistrationPanel panel = new TOTPRegistrationPanel(request.key, request.digits, request.username, request.hostname, request.issuer);
                            totpAuthenticationPanelHandle.setContentPanel(panel.getRootComponent());
                            totpAuthenticationPanelHandle.showDialog();

                            // Wait for a response
                            boolean success = false;
                            // Loops until a code validates against the new key; each wrong code
                            // marks the panel with an error and reads the next entry.
                            while (!success) {
                                String codeString = panel.getEnteredCode();
                                // A null or empty entry counts as cancelling: the dialog is closed
                                // and no key is stored.
                                if (codeString == null || codeString.length() == 0) {
                                    totpAuthenticationPanelHandle.okPressed();
                                    return;
                                }
                                long code = Long.parseLong(codeString);
                                success = AdminAuthentication.this.techClient.validateTOTPCode(code, request.key);
                                if (success) {
                                    // Store the verified key and save immediately
                                    if (AdminAuthentication.this.quaneVikAdminTOTPKey == null)
                                        AdminAuthentication.this.quaneVikAdminTOTPKey = new LazyEncryptedPassword(request.key);
                                    else
                                        AdminAuthentication.this.quaneVikAdminTOTPKey.setDecryptedPassword(request.key);
                                    // Calls the overridden saveSettings above, which re-checks
                                    // validity.
                                    saveSettings();

                                    // Saves at once so saveTo writes the verified key without
                                    // waiting for the admin to save.
                                    AdminAuthentication.this.saveListener.requestImmediateSave();
                                    panel.setOK();
                                    // One-second pause so the OK state is visible before the loop
                                    // ends and the dialog closes.
                                    Thread.sleep(1000);
                                } else {
                                    panel.setError();
                                }
                            }
                            totpAuthenticationPanelHandle.okPressed();

                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }.start();
            }
        };
        adminTwoTierConfig.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 0));

        int Y = 0;
        tierWrapper.add(descriptionLabel, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0));
        // The description row has a weighty of 0, so any extra height goes to the two-tier panel's
        // row.
        tierWrapper.add(adminTwoTierConfig.getRootComponent(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
    }

    public void setBackground(Color c) {
        adminTwoTierConfig.setBackground(c);
    }

    @Override
    public void setTechClient(TechClient techClient) {
        // The superclass stores techClient first, which the registration thread reads, then the
        // panel receives the same client.
        super.setTechClient(techClient);
        adminTwoTierConfig.setTechClient(techClient);
    }

    /**
     * Resets the panel's e-mail subject and body defaults to the current admin activation
     * templates.
     */
    public void reloadTwoTierEmailDefaults() {
        adminTwoTierConfig.setEmailAuthenticationEmailDefaults(
                Templates.adminTwoTierActivationSubject, Templates.adminTwoTierActivationContent
        );
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_AUTHENTICATION_2");
    }

    @Override
    public void loadFrom(ServerConfig config) {
        adminTwoTierConfig.setUseAppAuthentication(config.serverAdminGroup.isMultiTierApp());
        adminTwoTierConfig.setUseEmailAuthentication(config.serverAdminGroup.isMultiTierEmail());
        // Code length, subject, body and address are loaded whether or not email authentication
        // is on, as saveTo writes them back in both cases.
        adminTwoTierConfig.setTwoTierSettings(
                config.serverAdminGroup.getTwoTierCodeLength(),
                config.serverAdminGroup.getTwoTierSubject(),
                config.serverAdminGroup.getTwoTierBody(),
                config.serverAdmin.getEmail()
        );
        adminTwoTierConfig.setRememberMachine(config.serverAdminGroup.getMultiTierRememberMachine());
        adminTwoTierConfig.setEmailServerConfigured(config.emailSettingsEnabled);

        // Keep the TOTP key so that saveTo writes it back
        quaneVikAdminTOTPKey = config.serverAdmin.getTOTPKey();
    }

    @Override
    public void saveTo(ServerConfig config) {
        config.serverAdminGroup.setMultiTierApp(adminTwoTierConfig.getUseAppAuthentication());
        config.serverAdminGroup.setMultiTierEmail(adminTwoTierConfig.getUseEmailAuthentication());
        config.serverAdminGroup.setTwoTierCodeLength(adminTwoTierConfig.getEmailCodeLength());
        config.serverAdminGroup.setTwoTierEmail(adminTwoTierConfig.getEmailSubject(), adminTwoTierConfig.getEmailBody());
        config.serverAdmin.setEmail(adminTwoTierConfig.getEmailAddress());
        // The remember-machine choice is read straight from the panel's rememberBox checkbox.
        config.serverAdminGroup.setMultiTierRememberMachine(adminTwoTierConfig.rememberBox.isSelected());

        // Writes back the loaded or newly registered key; it is null when neither exists.
        config.serverAdmin.setTOTPKey(quaneVikAdminTOTPKey);
    }

    @Override
    public void saveComplete(ServerConfig config) {
        // Only the e-mail-server flag is refreshed after a save; the other panel values are left
        // as entered.
        adminTwoTierConfig.setEmailServerConfigured(config.emailSettingsEnabled);
    }

    @Override
    public void checkEnabled() {
    }
}
