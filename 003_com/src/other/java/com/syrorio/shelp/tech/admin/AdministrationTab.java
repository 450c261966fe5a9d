/*
 * Hosts a single AdminPanel that fills the tab and links it to the server configuration lifecycle.
 * setTechClient registers this object as a listener on the client, constructs a TechServerConfig
 * for it, and registers with TechServerConfig.INSTANCE. For users who can administer groups but
 * not the server, it narrows the panel to technician-group config. Fetch events and local-change
 * events reload the panel. Mismatch handling sets preventMismatchDialog under
 * TechServerConfigManager's SERVER_CONFIG_LOCK so only one overwrite/revert dialog is raised at a
 * time, and configMismatchHandled clears it again.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechServerConfig;
import com.syrorio.shelp.tech.TechServerConfigManager;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.util.PleaseWaitDialog;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

public class AdministrationTab implements TechServerConfig.TechServerConfigListener {
	/**
	 * Set true when the mismatch dialog is shown and reset only by configMismatchHandled. While it
	 * is true, configMismatch returns a handler with both flags false and shows no dialog.
	 */
	private boolean preventMismatchDialog = false;
	private final RootPaneContainer rpc;
	private JPanel rootComponent = new JPanel();
	private AdminPanel fullAdminPanel = new AdminPanel();
	private TechClient client;
	private MachineTreeModel machineModel;
	private boolean showOnlyTechConfig;
	
	

	public AdministrationTab(RootPaneContainer rpc) {
		this.rpc = rpc;
		// A 1x1 GridLayout makes the admin panel fill the whole tab.
		rootComponent.setLayout(new GridLayout(1, 1));
		rootComponent.add(fullAdminPanel);
	}

	public void setTechClient(TechClient client, MachineTreeModel machineModel) throws Exception {
		this.client = client;
		this.machineModel = machineModel;
		client.addNewServerConfigListener(this);
		new TechServerConfig(client);
		TechServerConfig.INSTANCE.addTechServerConfigListener(this);
		fullAdminPanel.setTechClient(client, machineModel);
		// Only users who lack server rights but have group rights get the reduced console. A user
		// with neither right keeps the full panel.
		if (!client.getTechUser().canAdministerServer && client.getTechUser().canAdministerGroup) {
			showOnlyTechConfig=true;
			System.out.println("[TechUI] Switching to group administration console");
			fullAdminPanel.showOnlyTechConfig();
		}
	
	}

	public JPanel getRootComponent() {
		return rootComponent;
	}

	public void updateSessionLimit() {
		fullAdminPanel.updateSessionLimit();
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
	 * The wait happens on a separate thread, so the calling thread is not blocked while the config
	 * loads. It starts only when the config has not yet been fetched.
	 */
	public void tabActive() {
		if (!TechServerConfig.INSTANCE.hasBeenFetched()) {
			new PleaseWaitForConfigDialog().start();
		}
	}

	/**
	 * Shows a wait dialog, blocks this thread in blockUntilLoaded, then hides the dialog. On
	 * failure it hides the dialog and shows an error containing the exception message.
	 */
	class PleaseWaitForConfigDialog extends Thread {
		@Override
		public void run() {
			PleaseWaitDialog pleaseWaitDialog = null;
			try {
				pleaseWaitDialog = new PleaseWaitDialog(rpc, Language.get("PLEASE_WAIT_TITLE"),
						Language.get("PLEASE_WAIT_LOADING"));
				TechServerConfig.INSTANCE.blockUntilLoaded();
				pleaseWaitDialog.setVisible(false);

			} catch (Exception e1) {
				e1.printStackTrace();
				// The dialog can still be null here if its own constructor threw.
				if (pleaseWaitDialog != null) {
					pleaseWaitDialog.setVisible(false);
				}
				SHGlassOptionPane.showErrorDialog(rpc, Language.get("FAILED_LOAD_MSG") + "\n\n" + e1.getMessage(),
						Language.get("FAILED_LOAD_TITLE"),
						ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
			}
		}
	}

	/**
	 * Under the config lock: if a save is queued, the user chooses between overwrite, which saves
	 * now, and revert, which drops the requested save and reloads. With no save queued it simply
	 * reloads. The reload itself runs after the lock is released.
	 */
	public void fetchConfigFromServer() {
		boolean forceReload = false;
		synchronized (TechServerConfigManager.INSTANCE.SERVER_CONFIG_LOCK) {
			if (TechServerConfigManager.INSTANCE.isSaveQueued()) {
				// configMismatch takes SERVER_CONFIG_LOCK again; Java monitors are reentrant, so
				// this nested synchronized block does not deadlock on the same thread.
				TechServerConfig.ServerConfigMismatchHandler mismatchHandler = configMismatch(
						"Config changed on server but save is queued");
				if (mismatchHandler.overwrite()) {
					try {
						System.out.println("[AdministrationTab] User chose to force overwrite server configuration");
						// The finally block clears preventMismatchDialog even if forceSaveNow
						// throws, so later mismatches can still raise a dialog.
						TechServerConfig.INSTANCE.forceSaveNow();

					} finally {
						configMismatchHandled();
					}
				} else if (mismatchHandler.revert()) {
					System.out.println("[AdministrationTab] User chose to revert changes");
					configMismatchHandled();
					TechServerConfigManager.INSTANCE.clearRequestedSaveConfigInstanceID();// Revert
					forceReload = true;
				}
			} else {
				forceReload = true;
			}
		}

		if (forceReload) {
			TechServerConfig.INSTANCE.forceReload();
		}
	}

	@Override
	public void serverConfigFetched() {
		System.out.println("[AdministrationTab] Server Config Fetched");
		fullAdminPanel.loadConfig();
	}

	@Override
	public void localServerConfigChanged(String sourceID) {
		// sourceID must not be null. Changes reported with the source "Admin" are skipped.
		if (!sourceID.equals("Admin")) {
			System.out.println("[AdministrationTab] Local server config changed event received");
			fullAdminPanel.loadConfig();
		}
	}

	/**
	 * Sets the flag before showing the dialog. configMismatch treats a true result as overwrite
	 * and false as revert.
	 */
	public boolean showConfigServerMismatchDialog(RootPaneContainer rpc, String reason) {
		synchronized (TechServerConfigManager.INSTANCE.SERVER_CONFIG_LOCK) {
			preventMismatchDialog = true;
		}
		System.out.println("[AdministrationTab] Showing mismatch dialog now (reason:" + reason + ")");
		return SHGlassOptionPane.showOkCancelDialog(rpc, Language.get("CONFIG_SERVER_MISMATCH_MSG"),
				Language.get("CONFIG_SERVER_MISMATCH_TITLE"),
				ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("OVERWRITE"),
				Language.get("REVERT"));
	}

	/**
	 * The failed ports are passed as arguments into the first localized message line.
	 */
	public void showFailedToBindToPortsDialog(RootPaneContainer rpc, String[] failedToBindPorts) {
		SHGlassOptionPane.showMessageDialog(rpc,
				Language.get("CONFIG_SERVER_BIND_FAILURE_1", failedToBindPorts) + "<BR><BR>"
						+ Language.get("CONFIG_SERVER_BIND_FAILURE_2"),
				Language.get("CONFIG_SERVER_BIND_TITLE"),
				ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("REVERT"));
	}

	@Override
	public TechServerConfig.ServerConfigMismatchHandler configMismatch(String reason) {
		synchronized (TechServerConfigManager.INSTANCE.SERVER_CONFIG_LOCK) {
			if (preventMismatchDialog) {
				// Already showing dialog
				return new TechServerConfig.ServerConfigMismatchHandler(false, false);
			}
			if (showConfigServerMismatchDialog(rpc, reason)) {
				return new TechServerConfig.ServerConfigMismatchHandler(true, false);
			} else {
				return new TechServerConfig.ServerConfigMismatchHandler(false, true);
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
	 * Forwards to the panel, which opens that group's technician settings.
	 */
	public void selectGroup(TechGroup group) {
		fullAdminPanel.switchToTechnicianGroup(group);
		
		
	}

	public void removeGroupAssociatedWith(AppProfile app, boolean saveConfig) {
		fullAdminPanel.removeGroupAssociatedWith(app,saveConfig);
	}

	public void switchToAdministrationTabMemoryConfig() {
		fullAdminPanel.switchToAdministrationTabMemoryConfig();
		
	}
	
	
	
	
	

}
