/*
 * Hosts a single AdminPanel that fills the tab and keeps it in step with the shared
 * TechServerConfig. setTechClient builds the config for the client, registers this tab as its
 * listener and passes the client on. A user who may administer a group but not the server gets
 * only the technician config view. The panel reloads when the config is first fetched and when
 * another source changes it. If the tab becomes active before the config has arrived, a background
 * thread shows a wait dialog until loading ends.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechServerConfig;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.util.PleaseWaitDialog;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;

/**
 * Administration tab
 */
public class AdministrationTab implements TechServerConfig.TechServerConfigListener {

    private final RootPaneContainer rpc;
    private JPanel rootComponent = new JPanel();
    private AdminPanel fullAdminPanel;

    private TechClient client;
    private MachineTreeModel machineModel;
    private boolean showOnlyTechConfig;

    public AdministrationTab(RootPaneContainer rpc) {
        this.rpc = rpc;
        fullAdminPanel = new AdminPanel();
        // A 1x1 GridLayout makes the admin panel fill the whole tab.
        rootComponent.setLayout(new GridLayout(1, 1));
        rootComponent.add(fullAdminPanel);
    }

    public void setTechClient(TechClient client, MachineTreeModel machineModel)
        throws Exception {
        this.client = client;
        this.machineModel = machineModel;

        // The constructed object is not kept; the next line and the rest of the class reach the
        // config through TechServerConfig.INSTANCE.
        new TechServerConfig(client);
        TechServerConfig.INSTANCE.addTechServerConfigListener(this);
        fullAdminPanel.setTechClient(client, machineModel);

        if (!client.getTechUser().canAdministerServer && client.getTechUser().canAdministerGroup) {
            showOnlyTechConfig = true;
            System.out.println("[TechUI] Switching to group administration console");
            fullAdminPanel.showOnlyTechConfig();
        }
    }

    public void selectGroup(TechGroup group) {
        fullAdminPanel.switchToTechnicianGroup(group);
    }

    public AdminPanel getAdminPanel() {
        return fullAdminPanel;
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

    public void tabActive() {
        if (!TechServerConfig.INSTANCE.hasBeenFetched()) {
            new PleaseWaitForConfigDialog().start();
        }
    }

    @Override
    public void serverConfigFetched() {
        System.out.println("[AdministrationTab] Server Config Fetched");
        fullAdminPanel.loadConfig();
    }

    @Override
    public void serverConfigChanged(String sourceID) {
        // Changes whose source ID is Admin do not reload the panel; changes from every other
        // source do.
        if (!sourceID.equals("Admin")) {
            System.out.println("[AdministrationTab] Server Config Changed");
            fullAdminPanel.loadConfig();
        }
    }

    /**
     * Runs on its own thread so that blockUntilLoaded blocks here and not the thread that called
     * tabActive. On success the wait dialog is hidden. On failure it is hidden if it was created,
     * and an error dialog shows the exception message.
     */
    class PleaseWaitForConfigDialog extends Thread {
        @Override
        public void run() {
            PleaseWaitDialog pleaseWaitDialog = null;
            try {
                pleaseWaitDialog = new PleaseWaitDialog(
                    AdministrationTab.this.rpc,
                    Language.get("PLEASE_WAIT_TITLE"),
                    Language.get("PLEASE_WAIT_LOADING"));
                TechServerConfig.INSTANCE.blockUntilLoaded();
                pleaseWaitDialog.setVisible(false);
            } catch (Exception e1) {
                e1.printStackTrace();
                if (pleaseWaitDialog != null) {
                    pleaseWaitDialog.setVisible(false);
                }
                SHGlassOptionPane.showErrorDialog(AdministrationTab.this.rpc,
                    Language.get("FAILED_LOAD_MSG") + "\n\n" + e1.getMessage(),
                    Language.get("FAILED_LOAD_TITLE"),
                    ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"),
                    Language.get("CLOSE"));
            }
        }
    }

    public void fetchConfigFromServer() {
        TechServerConfig.INSTANCE.forceReload();
    }
}
