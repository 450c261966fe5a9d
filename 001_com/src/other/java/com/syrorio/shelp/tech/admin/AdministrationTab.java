/*
 * Puts one AdminPanel into the tab and links it to the technician client and to the shared
 * TechServerConfig, so that fetched or externally changed server configuration is reloaded into
 * the panel. setTechClient registers this tab as a listener on both, which is how those callbacks
 * arrive. The class also settles conflicts between a change on the server and a locally queued
 * save. Under TechServerConfigManager's SERVER_CONFIG_LOCK it shows an overwrite/revert dialog,
 * and suppresses further dialogs until configMismatchHandled clears the flag. It then either
 * forces the save or drops the queued save and reloads.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.ServerConfigMismatchHandler;
import com.syrorio.shelp.tech.TechServerConfig;
import com.syrorio.shelp.tech.TechServerConfigListener;
import com.syrorio.shelp.tech.TechServerConfigManager;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.util.PleaseWaitDialog;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

public class AdministrationTab implements TechServerConfigListener {

	/**
	 * Set when the mismatch dialog is shown and cleared only by configMismatchHandled; while set,
	 * configMismatch answers with neither overwrite nor revert instead of asking again.
	 */
	private boolean preventMismatchDialog = false;
	private final RootPaneContainer rpc;
	private JPanel rootComponent = new JPanel();
	private AdminPanel fullAdminPanel = new AdminPanel();
	private TechClient client;
	private MachineTreeModel machineModel;
	
	public AdministrationTab(RootPaneContainer rpc) {
		this.rpc = rpc;

		// A 1x1 GridLayout makes the single admin panel fill the whole tab.
		rootComponent.setLayout(new GridLayout(1,1));
		rootComponent.add(fullAdminPanel);
	}
	
	public AdminPanel getAdminPanel() {
		return fullAdminPanel;
	}


	public void setTechClient(TechClient client, MachineTreeModel machineModel) {
		this.client = client;
		this.machineModel = machineModel;
		client.addNewServerConfigListener(this);
		
		// A TechServerConfig is constructed for this client before the tab registers with
		// TechServerConfig.INSTANCE.
		new TechServerConfig(client);
		TechServerConfig.INSTANCE.addTechServerConfigListener(this);

		fullAdminPanel.setTechClient(client, machineModel);
		
		//restrict administration options to just things users can do
		if(!client.getTechUser().canAdministerServer && client.getTechUser().isAccoutOrGroupAdmin()) {
			System.out.println("[TechUI] Switching to group administration console");
			// Users who cannot administer the whole server but are account or group admins get the
			// restricted panel, configured from their group permission flags.
			TransientTechUser techUser = client.getTechUser();
			
			fullAdminPanel.showRestrictedAdministrationPanel(techUser.canAdministerGroupMembers, techUser.canAdministerOtherGroups, techUser.canCreateGroupMembers,
					techUser.canAdminGroups_Novartis);
		}
	}
	
	public JPanel getRootComponent() {
		return rootComponent;
	}
	
	public void updateSessionLimit(int remoteWorkUsed, int remoteWorkLicensed) {
		fullAdminPanel.updateSessionLimit(remoteWorkUsed, remoteWorkLicensed);
	}
	
	public void peersChanged() {
		fullAdminPanel.peersChanged();
	}
	
	public void loadExistingConfigIntoUI() {
		fullAdminPanel.loadConfig();
	}
	
	public void saveIfRequired() {
		fullAdminPanel.saveIfRequired();
	}
	
	/**
	 * The wait dialog is shown only while the configuration has not yet been fetched.
	 */
	public void tabActive() {
		if(!TechServerConfig.INSTANCE.hasBeenFetched()) {
			new PleaseWaitForConfigDialog().start();
		}
	}
	
	/**
	 * Runs on its own thread so that blockUntilLoaded does not block the caller. The wait dialog
	 * is hidden on success, and also on failure before the error dialog reports the exception
	 * message.
	 */
	class PleaseWaitForConfigDialog extends Thread {
		public void run() {
			PleaseWaitDialog pleaseWaitDialog = null;
			try {
				pleaseWaitDialog = new PleaseWaitDialog(rpc, Language.get("PLEASE_WAIT_TITLE"), Language.get("PLEASE_WAIT_LOADING"));
				TechServerConfig.INSTANCE.blockUntilLoaded();
				pleaseWaitDialog.setVisible(false);
			} catch (Exception e1) {
				e1.printStackTrace();
				// The dialog reference can still be null if its own construction threw.
				if(pleaseWaitDialog != null) {
					pleaseWaitDialog.setVisible(false);
				}

				SHGlassOptionPane.showErrorDialog(rpc, Language.get("FAILED_LOAD_MSG") + "\n\n" + e1.getMessage(), 
						Language.get("FAILED_LOAD_TITLE"), ImageLoader.getImageIcon(Icons.ERROR_DIALOG), Language.get("CLOSE"));
			}
		}
	}

	@Override
	public void serverConfigFetched() {
		System.out.println("[AdministrationTab] Server Config Fetched");
		fullAdminPanel.loadConfig();
	}
	
	@Override
	public void localServerConfigChanged(String sourceID) {
		// Change events whose source ID is "Admin" do not reload the panel; events from any other
		// source do.
		if(!sourceID.equals("Admin")) {
			System.out.println("[AdministrationTab] Local server config changed event received");
			fullAdminPanel.loadConfig();
		}
	}

	@Override
	public ServerConfigMismatchHandler configMismatch(String reason) {
		// The mismatch dialog opens inside this lock; showConfigServerMismatchDialog re-enters the
		// same monitor, which Java allows. Because the dialog returns a boolean, it blocks with
		// the lock held until the user answers.
		synchronized (TechServerConfigManager.INSTANCE.SERVER_CONFIG_LOCK) {
			if(preventMismatchDialog) {
				// A handler with neither flag set makes fetchConfigFromServer do nothing further:
				// no save and no reload.
				return new ServerConfigMismatchHandler(false, false);
			} else {
				if(showConfigServerMismatchDialog(rpc, reason)) {
					return new ServerConfigMismatchHandler(true, false); //overwrite
				} else {
					return new ServerConfigMismatchHandler(false, true); //revert
				}
			}
		}
	}
	
	@Override
	public void configMismatchHandled() {
		synchronized (TechServerConfigManager.INSTANCE.SERVER_CONFIG_LOCK) {
			preventMismatchDialog = false;
		}
	}
	
	@Override
	public void failedToBind(String[] failedAddresses) {
		showFailedToBindToPortsDialog(rpc, failedAddresses);
	}
	
	@Override
	public void loadedNewConfig(ServerConfig config) {
	}

	/**
	 * Trace: with a save queued, the user is asked. Overwrite forces the save now, and finally
	 * clears the dialog flag even if the save throws. Revert clears the flag, drops the requested
	 * save instance and reloads. A suppressed dialog leads to no action. With no save queued, the
	 * method simply reloads.
	 */
	public void fetchConfigFromServer() {
		boolean forceReload = false;
		
		synchronized (TechServerConfigManager.INSTANCE.SERVER_CONFIG_LOCK) {

			if(TechServerConfigManager.INSTANCE.isSaveQueued()) {

				ServerConfigMismatchHandler mismatchHandler = configMismatch("Config changed on server but save is queued");
				if(mismatchHandler.overwrite()) {
					try {
						System.out.println("[AdministrationTab] User chose to force overwrite server configuration");
						TechServerConfig.INSTANCE.forceSaveNow("AdministrationTab");

					} finally {
						configMismatchHandled();
					}
				} else if(mismatchHandler.revert()) {

					System.out.println("[AdministrationTab] User chose to revert changes");
					configMismatchHandled();
					TechServerConfigManager.INSTANCE.clearRequestedSaveConfigInstanceID();
					forceReload = true;
				}
			} else {
				forceReload = true;
			}}//synchronized(SERVER_CONFIG_LOCK)

		// The reload runs after the synchronized block, so it does not hold SERVER_CONFIG_LOCK.
		if(forceReload) {
			TechServerConfig.INSTANCE.forceReload();
		}
	}

	public boolean showConfigServerMismatchDialog(RootPaneContainer rpc, String reason) {

		synchronized(TechServerConfigManager.INSTANCE.SERVER_CONFIG_LOCK) {
			this.preventMismatchDialog = true;
		}

		System.out.println("[AdministrationTab] Showing mismatch dialog now (reason:"+reason+")");
		// Returns true when the user picks the OK button labelled Overwrite and false for the one
		// labelled Revert.
		return SHGlassOptionPane.showOkCancelDialog(rpc, 
				Language.get("CONFIG_SERVER_MISMATCH_MSG"), 
				Language.get("CONFIG_SERVER_MISMATCH_TITLE"),
				ImageLoader.getImageIcon(Icons.ERROR_DIALOG),
				Language.get("OVERWRITE"),
				Language.get("REVERT"));
	}

	public void showFailedToBindToPortsDialog(RootPaneContainer rpc, String[] failedToBindPorts) {
		
				// The failed addresses are passed as arguments to the first localized message, and
				// the dialog's only button uses the REVERT text.
				SHGlassOptionPane.showMessageDialog(rpc, 
				Language.get("CONFIG_SERVER_BIND_FAILURE_1", failedToBindPorts) + "<BR><BR>" + 
				Language.get("CONFIG_SERVER_BIND_FAILURE_2"), 
				Language.get("CONFIG_SERVER_BIND_TITLE"),
				ImageLoader.getImageIcon(Icons.ERROR_DIALOG),
				Language.get("REVERT"));
	}


	public void selectGroup(TechGroup group) {
		fullAdminPanel.switchToTechnicianGroup(group);
	}
	
	public void removeGroupAssociatedWith(AppProfile app, boolean saveConfig) {
		fullAdminPanel.removeGroupAssociatedWith(app, saveConfig);
	}

	public void switchToAdministrationTabMemoryConfig() {
		fullAdminPanel.switchToAdministrationTabMemoryConfig();		
	}

	public void showBackupUI() {
		fullAdminPanel.switchToBackupSection();
	}

}
