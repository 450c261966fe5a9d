/*
 * Provides a window for editing the local SimpleGateway configuration file and for installing or
 * removing the gateway service. On creation it writes a default file if none exists, starts a
 * background poller that reloads the file when its modification time changes, and loads it into
 * the tabs. Save writes the file with the poller paused, and Close or window closing asks about
 * unsaved changes before exiting the process. The service toggle runs install or removal on a
 * background thread and updates the running/not-running status afterwards.
 */
package com.syrorio.sgateway.ui.configure.local;

import com.syrorio.SHCentralisedPermissions;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.SimpleGatewayThreadPool;
import com.syrorio.sgateway.common.SGPortUtil;
import com.syrorio.sgateway.config.Server;
import com.syrorio.sgateway.ui.configure.AbstractSGServiceConfigure;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.SGParameters;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.util.MacOSPrivacyUtil;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import dortanix.jwutils.JWSystem;

import utils.ostools.RunCommandGetOutput;
import utils.progtools.SafeSystem;
import utils.progtools.threads.KillableRepeatAction;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.jdialog.SHOptionPane;
import utils.swing.images.ImageLoader;

public class LocalSGServiceConfigure extends AbstractSGServiceConfigure implements ActionListener {

    protected final File configFile;
    private ConfigFileReloader configFileReloader;
    private JButton quit;
    private JButton save;
    private boolean dirty;
    private SGUninstallPanel uninstallPanel;

    /**
     * Passes isLocal=true, no listener, UDP support and tabbed layout to the base panel.
     */
    public LocalSGServiceConfigure(QuaneVikFrame frame, File configFile) {
        super(frame, true, null, true, true);

        this.configFile = configFile;

        boolean generatedConfiguration = false;
        if (!configFile.exists()) {
            generateConfig(configFile);
        }

        // The poller starts before the first load, so a change to the file after this point
        // triggers a reload.
        configFileReloader = new ConfigFileReloader();

        load();
        // The service is considered running exactly when its port file is locked.
        SGServiceInstallationManager.setServiceRunning(isSGServiceRunning());
        updateStateLabel();
        if (generatedConfiguration) {
            this.serverTab.getFirstServerInList().setIsInitialAttempt(true);
        }

        this.serverTab.testURLs();
    }

    @Override
    public void populateAdvancedTab() {
        super.populateAdvancedTab();
        uninstallPanel = new SGUninstallPanel(advancedTab.getStrippedContentPanel());
    }

    @Override
    protected AbstractSGServiceConfigure.DirtyListener getDirtyListener() {
        if (this.dirtyListener != null) {
            return this.dirtyListener;
        }
        this.dirtyListener = new AbstractSGServiceConfigure.DirtyListener() {

            @Override
            public void switchServiceState() {
                if (!this.ignoreEvents) {
                    toggleService();
                }
            }

            @Override
            public void checkMacOSAccessibility() throws IOException {
                // Each macOS check runs the osxwrapper executable inside the service launcher
                // bundle. Launch failures are printed and swallowed, apart from the permissions
                // check.
                File launcherApp = SGServiceInstallationManager.getOrCreateSgServiceStartLauncher();
                File launcher = new File(launcherApp, "Contents/MacOS/osxwrapper");
                try {
                    String[] command = MacOSPrivacyUtil.getCommandToLaunchToRequestAccessibility(launcher.getAbsolutePath(), true);
                    RunCommandGetOutput.getReturnCode(command);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public int checkMacOSPermissions() throws IOException {
                // Unlike the two request methods, this returns the command's exit code and lets
                // errors propagate to the caller.
                File launcherApp = SGServiceInstallationManager.getOrCreateSgServiceStartLauncher();
                File launcher = new File(launcherApp, "Contents/MacOS/osxwrapper");
                String[] command = MacOSPrivacyUtil.getCommandToLaunchToCheckPermissions(launcher.getAbsolutePath(), true);
                return RunCommandGetOutput.getReturnCode(command);
            }

            @Override
            public void checkMacOSScreenRecording() throws IOException {
                File launcherApp = SGServiceInstallationManager.getOrCreateSgServiceStartLauncher();
                File launcher = new File(launcherApp, "Contents/MacOS/osxwrapper");
                try {
                    String[] command = MacOSPrivacyUtil.getCommandToLaunchToRequestScreenCapture(launcher.getAbsolutePath(), true);
                    RunCommandGetOutput.getReturnCode(command);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };
        return dirtyListener;
    }

    @Override
    protected void initButtonsPanel() {
        save = new JButton(Language.get("SAVE"));
        quit = new JButton(Language.get("CLOSE"));
        save.setHorizontalAlignment(JButton.CENTER);
        quit.setHorizontalAlignment(JButton.CENTER);
        save.addActionListener(LocalSGServiceConfigure.this);
        quit.addActionListener(LocalSGServiceConfigure.this);
        buttonsPanel.add(save, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
        buttonsPanel.add(quit, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        SHButtonUI.makeButtonBlue(save);
        SwingUtil.setSizesToWidest(save, quit);
    }

    @Override
    protected void machineListChanged() {
        // Deferred to the event thread because it can also be reached from the file poller's
        // thread.
        SwingUtilities.invokeLater(serverTab::updateEnabled);
    }

    @Override
    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
        boolean canSave = advancedTab.canSave() && securityTab.canSave() && serverTab.canSave();
        if (canSave) {
            save.setEnabled(dirty);
        } else {
            save.setEnabled(false);
        }
    }

    @Override
    protected void initFocus() {

    }

    /**
     * Exits the process on closing. Choice 0 saves first, choice 1 discards, and any other result,
     * such as Cancel or closing the dialog, returns and keeps the window open.
     */
    public WindowAdapter getExitListener() {
        return new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (dirty) {
                    int result = SHOptionPane.showChoiceConfirmDialog(frame, Language.get("SAVE_ANY_CHANGES"), Language.get("SAVE_CHANGES"),
                            ImageLoader.getImageIcon(ClientBaseIcons.WARNING_DIALOG),
                            new String[] { Language.get("YES"), Language.get("NO"), Language.get("CANCEL") });
                    switch (result) {
                        case 0:
                            save();
                            break;
                        case 1:
                            break;
                        default:
                            return;
                    }
                    SafeSystem.exit(0);
                } else {
                    System.out.println("[SimpleGatewayServiceConfigure] Exiting");
                    SafeSystem.exit(0);
                }

            }
        };
    }

    /**
     * The poller is paused during the write so this save is not reloaded as an outside change.
     * Re-enabling it in finally records the new modification time, so the next poll sees no
     * difference.
     */
    private void save() {
        SimpleGatewayConfig config = createConfigFromSettings();
        if (config != null) {
            try {
                this.configFileReloader.disableReloader();
                try {
                    SGServiceInstallationManager.saveConfig(config, configFile, SwingUtil.getRootPaneContainer(frame));
                    setDirty(false);
                } finally {
                    this.configFileReloader.enableReloader();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure is reported to the user as a permissions error.
                JOptionPane.showMessageDialog(this, Language.get("CONFIG_ERROR_PERMISSIONS"),
                        Language.get("CONFIG_SAVE_ERROR"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * If the file cannot be read, no dialog is shown here. Only the server tab state is refreshed.
     */
    private void load() {
        try {
            SimpleGatewayConfig config;
            config = new SimpleGatewayConfig(configFile);
            load(config);
            // Re-tests the server URLs after every successful load, including reloads triggered by
            // the poller.
            serverTab.testURLs();
        } catch (Throwable t) {
            machineListChanged();
        }
    }

    /**
     * Builds a default config from the update URL's host and the launch properties, writes it and
     * sets its file permissions. Any failure is printed and null is returned.
     */
    public static SimpleGatewayConfig generateConfig(File configFile) {
        try {
            System.out.println("[SimpleGatewayServiceConfigure] No existing SG configuration file, will create one");
            final SimpleGatewayConfig defaultConfig = new SimpleGatewayConfig();
            setDefaultServerURLToPing(defaultConfig);
            SGParameters.updateSGConfigWithLaunchProperties(defaultConfig);
            defaultConfig.save(configFile, true, true);
            SHCentralisedPermissions.setPermissionsForSGConfig(configFile);
            return defaultConfig;
        } catch (final Throwable x) {
            x.printStackTrace();
            return null;
        }
    }

    private void installServiceThread() {
        // Runs off the event thread on the shared pool. When the bundle update URL is shorter than
        // two characters, one derived from the first server's URL is used instead before
        // installing.
        SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> {
            if (JWSystem.getUpdateURL().length() <= 1) {
                Server s = serverTab.getFirstServerInList();
                String url = s.getServerURL().toString();
                System.out.println("[SimpleGatewayServiceConfigure] Overriding bundle update URL with " + url);
                try {
                    JWSystem.overrideSourceLauncherUpdateURL(SGServiceInstallationManager.getUpdateUrlFromShUrl(url));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                SGServiceInstallationManager.installService(frame);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even if installation threw, so the label always reflects the final state.
            updateStateLabel();
        });
    }

    private void removeServiceThread() {
        // A stop of the running service is attempted only when removal reports success. The switch
        // button is re-enabled in finally, whatever happened.
        new Thread("RemoveServiceThread") {
            @Override
            public void run() {
                boolean worked = false;
                try {
                    try {
                        worked = SGServiceInstallationManager.removeService(frame);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (worked) {
                        try {
                            SGServiceInstallationManager.stopRunningSGService();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } finally {
                    serverTab.setSwitchButtonEnabled(true);
                }

                updateStateLabel();
            }
        }.start();
    }

    protected boolean isSGServiceRunning() {
        File sgPortFile = SGPortUtil.getSGPortFile(true);
        // Checks the lock once for logging and again for the result, so the two can differ if the
        // lock changes in between.
        System.out.println("[RunningCheck] " + sgPortFile + " locked:" + SGPortUtil.isSGPortFileLocked(sgPortFile));
        return SGPortUtil.isSGPortFileLocked(sgPortFile);
    }

    protected void updateStateLabel() {
        if (SGServiceInstallationManager.isServiceRunning()) {
            this.serverTab.setStatusRunning();
        } else {
            this.serverTab.setStatusNotRunning();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == save) {
            save();
        } else if (source == quit) {
            // Sends a synthetic WINDOW_CLOSING to every window listener on the frame, so Close
            // goes through the same unsaved-changes prompt as the window's close button.
            WindowListener[] listeners = frame.getWindowListeners();
            WindowEvent ee = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
            for (WindowListener windowListener : listeners) {
                windowListener.windowClosing(ee);
            }
        }

    }

    /**
     * When the service is running it is removed. Otherwise pending changes must be saved, or the
     * user cancels, before installing. The switch button is disabled while the background work
     * runs.
     */
    protected void toggleService() {
        if (SGServiceInstallationManager.isServiceRunning()) {
            serverTab.setSwitchButtonEnabled(false);
            removeServiceThread();
        } else {
            // An enabled Save button means there are savable unsaved changes.
            if (save.isEnabled()) {

                if (!SHOptionPane.showConfirmDialog(frame,
                        Language.get("SAVE_ANY_CHANGES"), Language.get("SAVE_CHANGES"), 400,
                        Language.get("SAVE"), Language.get("CANCEL"),
                        ImageLoader.getImageIcon(ClientBaseIcons.WARNING_DIALOG))) {
                    return;
                }
                save();
            }

            serverTab.setSwitchButtonEnabled(false);
            installServiceThread();
        }

    }

    // Polls the configuration file and reloads it when it changes on disk
    class ConfigFileReloader extends KillableRepeatAction {

        /**
         * Holds the modification time seen at the last check. A missing file reads as 0, so
         * deleting the file also counts as a change.
         */
        private long configFileLastModified = 0L;
        private boolean skipReloading = false;

        /**
         * Records the current timestamp before starting, so the first poll does not reload a file
         * that was just read.
         */
        public ConfigFileReloader() {
            super(1, SimpleGatewayThreadPool.INSTANCE);
            enableReloader();
            start();
        }

        public void disableReloader() {
            synchronized (this) {
                skipReloading = true;
            }
        }

        public void enableReloader() {
            synchronized (this) {
                if (configFile.exists()) {
                    configFileLastModified = configFile.lastModified();
                }
                skipReloading = false;
            }
        }

        @Override
        public void action() {
            synchronized (this) {
                if (skipReloading) {
                    return;
                }

                long newLastModified = 0L;

                if (configFile.exists()) {
                    newLastModified = configFile.lastModified();
                }

                if (newLastModified != configFileLastModified) {
                    configFileLastModified = newLastModified;
                    System.out.println("[SimpleGatewayServiceConfigure] Configuration has changed on disk. Reloading...");
                    load();
                }
            }
        }

    }
}
