/*
 * Provides a Swing panel for editing gateway settings, and a main method that starts it as a
 * standalone window. Three sub-panels (servers, security, proxy) each load their part from a
 * SimpleGatewayConfig and write it back. A shared DirtyListener turns their edits into a static
 * dirty flag and the Save button state. The panel works either from a config file, with Save and
 * Close buttons and a save prompt on exit, or on a config object passed in, with Done and Cancel
 * buttons that report to a ServiceConfigureListener. A sliding layout swaps between the settings
 * view and a group selection view. Service install and removal run on background threads that
 * update the server tab when they finish.
 */
package com.syrorio.sgateway;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.CdbgLauncher;
import com.syrorio.ClientManagement;
import com.syrorio.sdesktop.util.MainWindow;
import com.syrorio.sgateway.common.SGPortUtil;
import com.syrorio.sgateway.config.Server;
import com.syrorio.sgateway.config.panels.SGChangeListener;
import com.syrorio.sgateway.config.panels.SGProxyPanel;
import com.syrorio.sgateway.config.panels.SGSecurityPanel;
import com.syrorio.sgateway.config.panels.SGServersPanel;
import com.syrorio.sgateway.ui.GroupSelectionPanel;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.SGParameters;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeScreenUtil;
import com.syrorio.utils.NativeUtils;
import com.jw.AuxConfig;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.ostools.osx.OSXAdapter;
import utils.swing.HeadlessUtil;
import utils.swing.SwingUtil;
import utils.swing.components.SimpleTabbedPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;
import utils.switches.Switches;

/**
 * Implements both listener interfaces so every button and item event goes through one dispatcher,
 * action; it is also passed to GroupSelectionPanel as that panel's parent.
 */
@SuppressWarnings("serial")
public class SimpleGatewayServiceConfigure extends JPanel implements
        ActionListener, ItemListener, GroupSelectionPanel.GroupPickerParent {

    /*
     * Dynamic launch property set before forking, so the forked copy does not check the update URL and fork again
     */
    private static final String SG_NOT_FORK_MORE = "SimpleGatewayServiceConfigure_not_fork_more";

    /**
     * Holds the scrolling settings area above the button row; it is the view placed in mainConfig,
     * and main sizes the window's minimum height from its preferred size.
     */
    private final JPanel configPanel;

    /**
     * Each of the three tabs fills itself from a SimpleGatewayConfig and writes back into one;
     * Save is enabled only while all three report canSave.
     */
    private final SGProxyPanel proxyTab;
    private final SGSecurityPanel securityTab;
    private final SGServersPanel serverTab;

    /**
     * Alternate view that pickGroup slides in over the settings.
     */
    private final GroupSelectionPanel groupListPanel;

    /**
     * Target of load() and save(); in the embedded constructor it is ".", and load() is not used
     * there because fileAccess is false.
     */
    private final File configFile;

    /**
     * Only one pair is placed on screen: Save and Close when fileAccess is true, Done and Cancel
     * otherwise.
     */
    private JButton quit, save, cancel, done;

    /**
     * Forces show_no_ui to "false" so a launch with these properties shows its UI, then lets
     * SGParameters remove its gateway config launch properties.
     */
    public static void stripSilentAndHeadlessInstallProperties(Properties lprops) {

        lprops.setProperty("show_no_ui", "false");

        SGParameters.stripSGConfigLaunchProperties(lprops);
    }

    private final SimpleTabbedPanel tabs = new SimpleTabbedPanel();
    private final JPanel main;

    private final GbPanel buttonsPanel;

    private final ServiceConfigureListener listener;

    /**
     * Must be settled before initButtonsPanel and the SGServersPanel constructor run, because both
     * read it to choose buttons and behaviour.
     */
    private boolean fileAccess = true;

    /**
     * Static so the static ExitListener can read it; it decides whether closing the window prompts
     * to save.
     */
    private static boolean dirty = false;

    /**
     * One instance is shared by all three tabs; each callback is forwarded to the outer panel only
     * while ignoreEvents is false, and setIgnoreEvents lets a caller switch forwarding off and on.
     */
    public class DirtyListener extends KeyAdapter implements SGChangeListener {

        boolean ignoreEvents = false;

        /**
         * Any key release in a field this is attached to counts as an edit.
         */
        @Override
        public void keyReleased(KeyEvent e) {
            if (!ignoreEvents) {
                setDirty(true);
            }
        }

        @Override
        public void setDirty(boolean dirty) {
            if (!ignoreEvents) {
                SimpleGatewayServiceConfigure.this.setDirty(dirty);
            }
        }

        @Override
        public void machineListChanged() {
            if (!ignoreEvents) {
                SimpleGatewayServiceConfigure.this.machineListChanged();
            }
        }

        @Override
        public void switchServiceState() {
            if (!ignoreEvents) {
                SimpleGatewayServiceConfigure.this.toggleService();
            }
        }

        /**
         * Builds a config from the current fields of all three tabs and applies its proxy to Java
         * URL connections, so proxy edits take effect before anything is saved.
         */
        @Override
        public void setProxySettings() {
            if (!ignoreEvents) {
                SimpleGatewayConfig.setJavaUrlProxyFromConfig(createConfigFromSettings());
            }
        }

        @Override
        public void pickGroup() {
            if (!ignoreEvents) {
                SimpleGatewayServiceConfigure.this.pickGroup();
            }
        }

        @Override
        public void setIgnoreEvents(boolean b) {
            ignoreEvents = b;
        }
    }

    private final DirtyListener dirtyListener = new DirtyListener();

    /**
     * The flag is always recorded, but Save is enabled only when dirty and all three tabs can
     * save; for example dirty=true with securityTab.canSave() false leaves Save disabled while the
     * flag stays true, so closing still prompts.
     */
    private void setDirty(boolean dirty) {
        boolean canSave = proxyTab.canSave() && securityTab.canSave() && serverTab.canSave();
        SimpleGatewayServiceConfigure.dirty = dirty;
        if (canSave) {
            save.setEnabled(dirty);
        } else {
            save.setEnabled(false);
        }
    }

    /**
     * If the service is running it is removed; otherwise pending valid edits (shown by an enabled
     * Save) must be saved first, and choosing Cancel aborts before anything is installed. The
     * switch button stays disabled until the worker thread re-enables it.
     */
    private void toggleService() {
        if (SGServiceInstallationManager.isServiceRunning()) {
            serverTab.setSwitchButtonEnabled(false);
            removeServiceThread();
        } else {
            if (save.isEnabled()) {
                int option = JOptionPane.showConfirmDialog(frame, Language.get("SAVE_ANY_CHANGES"), Language.get("SAVE_CHANGES"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"));
                if (option != JOptionPane.OK_OPTION) {
                    return;
                }
                save();
            }
            serverTab.setSwitchButtonEnabled(false);
            installServiceThread();
        }
    }

    /**
     * Walks up the parent chain and returns the nearest JFrame, or null when the chain ends
     * without one.
     */
    private static JFrame getFrameFrom(Component c) {

        if (c == null) return null;

        if (c instanceof JFrame) {
            return (JFrame)c;
        }
        else {
            return getFrameFrom(c.getParent());
        }

    }

    /**
     * Reports the settings content's size rather than the sliding container's, so pack() sizes the
     * window to the settings.
     */
    @Override
    public Dimension getPreferredSize() {
        return main.getPreferredSize();
    }

    /**
     * Embedded form: a non-null config makes fileAccess false, so the given object is loaded and
     * Done and Cancel are shown.
     */
    public SimpleGatewayServiceConfigure(RootPaneContainer rpc, SimpleGatewayConfig config,
                                         ServiceConfigureListener listener, boolean supportsUDP) {
        this(rpc, new File("."), config, listener, supportsUDP, true);
    }

    /**
     * Standalone form used by main; with no config and no listener it runs file-backed, and Done
     * and Cancel, which would need the listener, are not placed.
     */
    private SimpleGatewayServiceConfigure(RootPaneContainer rpc, File configFile) {
        this(rpc, configFile, null, null, true, true);
    }

    /**
     * Steps run in a fixed order: decide the config source, build buttons, build views and tabs,
     * load, read service state, clear the dirty flag, wire buttons, then set up the sliding
     * layout.
     */
    public SimpleGatewayServiceConfigure(RootPaneContainer rpc,
                                         File configFile, SimpleGatewayConfig config, 
                                         ServiceConfigureListener listener,
                                         boolean supportsUDP,
                                         boolean useTabs) {

        this.configFile = configFile;
        this.listener = listener;
        
        // Overwrites the static frame, so the last constructed instance decides the owner of
        // dialogs for all instances.
        frame = getFrameFrom(rpc.getRootPane());

        boolean generatedConfiguration = false;

        // Three cases: a supplied config is edited in memory; a missing file is generated with
        // defaults and written; an existing file is read later by load().
        if (config != null) {
        	
        	fileAccess = false;
        	
        } else if (!configFile.exists()) {

            // A generated config is written to configFile, and because fileAccess stays true,
            // load() below reads it back from that file.
            SimpleGatewayConfig newConfig = generateConfig(configFile);

            generatedConfiguration = newConfig != null;

            if (generatedConfiguration) {
                config = newConfig;
            }
        }

        // The panel and buttons must exist before setDirty and the listener registration below,
        // which use the buttons.
        buttonsPanel = new GbPanel(new ScaledInsets(5, 0, 5, 6));
        initButtonsPanel();

        main = new JPanel();
        configPanel = new JPanel();

        groupListPanel = new GroupSelectionPanel(this);

        JScrollPane pane = new JScrollPane(main);
        pane.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.TEXT_FIELD_BORDER));

        configPanel.setLayout(new BorderLayout());

        configPanel.add(pane, BorderLayout.CENTER);
        configPanel.add(buttonsPanel, BorderLayout.SOUTH);

        // All three tabs receive the shared dirtyListener; only the server tab also gets
        // fileAccess and the UDP flag.
        serverTab = new SGServersPanel(dirtyListener,useTabs,fileAccess,supportsUDP,false);

        proxyTab = new SGProxyPanel(dirtyListener,useTabs);
        securityTab = new SGSecurityPanel(dirtyListener,useTabs);

        // Tabbed layout shows one tab at a time; otherwise the tabs stack in grid rows 0, 1 and 2,
        // and only the proxy row has weighty 1, so it takes any extra height.
        if (useTabs) {
            main.setLayout(new BorderLayout());

            main.add(BorderLayout.CENTER, tabs.getRootComponent());

            tabs.addTab(Language.get("PREFERENCES"), ImageLoader.getImageIcon("images/svg/computing/sliders.svg,16"), serverTab.getRootComponent());

            tabs.addTab(Language.get("SECURITY"), ImageLoader.getImageIcon("images/svg/general/lock.svg,16"), securityTab.getRootComponent());

            tabs.addTab(Language.get("PROXY"), ImageLoader.getImageIcon("images/svg/computing/network.svg,16"), proxyTab.getRootComponent());
        } else {
            int Y = 0;
            GbPanelWrapper wrapper = new GbPanelWrapper(main);
            wrapper.add(serverTab.getRootComponent(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            wrapper.add(securityTab.getRootComponent(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            wrapper.add(proxyTab.getRootComponent(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        }

        if (fileAccess) {
            load();
        } else {
            load(config);
        }

        // Caches the running state, found through the port file lock, in the installation manager,
        // where updateStateLabel and toggleService read it.
        SGServiceInstallationManager.setServiceRunning(isSGServiceRunning());

        updateStateLabel();

        // Starts from a clean state after loading, since loading can reach dirtyListener through
        // the tabs.
        setDirty(false);
        updateEnabled();

        save.addActionListener(this);
        done.addActionListener(this);
        cancel.addActionListener(this);
        quit.addActionListener(this);

        // A freshly generated config marks its first server as the initial attempt before the URLs
        // are tested; embedded mode tests nothing here.
        if (fileAccess) {
            if (generatedConfiguration) {
                serverTab.getFirstServerInList().setIsInitialAttempt(true);
            }

            serverTab.testURLs();
        }

        // A single-cell GridLayout makes the sliding container fill this panel.
        setLayout(new GridLayout());
        add(containerSliding);

        // Must follow creation of configPanel and groupListPanel, which it places, and the add of
        // containerSliding.
        initSlidingConfigs();

        // Queues an update so Done reflects the loaded server count.
        machineListChanged();

        done.requestFocusInWindow();
    }

    /**
     * Creates all four buttons even though only two are added, because setDirty,
     * machineListChanged and action use save and done in both modes.
     */
    private void initButtonsPanel() {

        save = new JButton(Language.get("SAVE"));
        done = new JButton(Language.get("SAVE_CONFIGURATION"));
        cancel = new JButton(Language.get("CANCEL"));
        quit = new JButton(Language.get("CLOSE"));

        save.setHorizontalAlignment(SwingConstants.CENTER);
        done.setHorizontalAlignment(SwingConstants.CENTER);
        cancel.setHorizontalAlignment(SwingConstants.CENTER);
        quit.setHorizontalAlignment(SwingConstants.CENTER);

        if (!fileAccess) {
            buttonsPanel.add(cancel,0,0,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
            buttonsPanel.add(done,1,0,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
            SHButtonUI.makeButtonBlue(done);
        } else {
            buttonsPanel.add(save,0,0,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
            buttonsPanel.add(quit,1,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
            SHButtonUI.makeButtonBlue(save);
        }

        // Only Save and Close are matched in width; these are the file-backed pair.
        SwingUtil.setSizesToWidest(save,quit);
    }

    /**
     * Builds defaults, takes the server address from the update URL, applies launch property
     * overrides, writes the file and adjusts its readability. Any Throwable is printed and null
     * returned, which callers treat as not generated.
     */
    private static SimpleGatewayConfig generateConfig(File configFile) {

        try {
            System.out.println("[SimpleGatewayServiceConfigure] No existing SG configuration file, will create one");
            SimpleGatewayConfig defaultConfig = new SimpleGatewayConfig();

            setDefaultHostname(defaultConfig);

            SGParameters.updateSGConfigWithLaunchProperties(defaultConfig);

            defaultConfig.save(configFile,true);

            JWGenericOS.setReadableForAllUsers(configFile, false);

            return defaultConfig;

        } catch(Throwable x){

            x.printStackTrace();
        }

        return null;

    }

    private final SLPanel containerSliding = new SLPanel();
    private SLConfig mainConfig;
    private SLConfig groupsConfig;

    /**
     * Each config is a single cell that fills the container with one view; the tween manager must
     * be set before any transition is created, and initialize shows the settings view first.
     */
    private void initSlidingConfigs() {

        mainConfig = new SLConfig(containerSliding).gap(0,0).col(1f).row(1f).place(0, 0, configPanel);
        groupsConfig = new SLConfig(containerSliding).gap(0,0).col(1f).row(1f).place(0, 0, groupListPanel.getRootComponent());

        containerSliding.setTweenManager(SLAnimator.createTweenManager());
        containerSliding.initialize(mainConfig);

    }

    /**
     * The numeric order matters: switchToNewView compares modes to choose the slide direction.
     */
    private final int mode_CONFIG = 0;
    private final int mode_GROUPS = 1;

    float modeTime = 0.5f;
    private int modeCurrent = mode_CONFIG;

    /**
     * Does nothing when already in the target mode. Going from CONFIG (0) to GROUPS (1) gives 1 >
     * 0, so the group view enters from the right; returning gives LEFT. The keyframe runs for 0.5
     * seconds.
     */
    private void switchToNewView(SLConfig myConfig,int myMode,Component myComponent) {

        if (modeCurrent!=myMode) {
            SLSide mySide = (myMode>modeCurrent)?SLSide.RIGHT:SLSide.LEFT;
            SLTransition trans = containerSliding.createTransition()
                    .push(new SLKeyframe(myConfig, 0.5f)
                            .setStartSide(mySide,myComponent));
            new DoTransition(trans).start();
            modeCurrent=myMode;
        }
    }

    private void switchToGroupView() {
        switchToNewView(groupsConfig,mode_GROUPS,groupListPanel.getRootComponent());
    }

    public void switchToConfigView() {
        switchToNewView(mainConfig,mode_CONFIG,configPanel);
    }

    private static String getServerPingAddressFromUpdateURL() {

        String updateURL = JWSystem.getUpdateURL();

        if (updateURL == null || updateURL.length() == 0) {
            return updateURL;
        }

        int doubleSlash = updateURL.indexOf("//");

        if (doubleSlash != -1) {
            updateURL = updateURL.substring(doubleSlash+2);
        }

        // Basically just remove the rightmost "/" and then strip out the rightmost part after that / as well (the jar name)
        if (updateURL.endsWith("/")) {
            updateURL = updateURL.substring(0,updateURL.length()-1);
        }

        int nextSlash = updateURL.lastIndexOf('/');

        if (nextSlash != -1) {
            updateURL = updateURL.substring(0,nextSlash);
        }

        return updateURL;
    }

    private static String getCodebaseFromUpdateURL() {

        String updateURL = JWSystem.getUpdateURL();

        if (updateURL == null || updateURL.length() == 0) {
            return updateURL;
        }

        // Basically just remove the rightmost / and then strip out the rightmost part after that / as well
        if (updateURL.endsWith("/")) {
            updateURL = updateURL.substring(0,updateURL.length()-1);
        }

        int nextSlash = updateURL.lastIndexOf('/');

        if (nextSlash != -1) {
            updateURL = updateURL.substring(0,nextSlash);
        }

        return updateURL;
    }

    /**
     * Reads the cached running flag; the install and remove threads call this after changing the
     * service.
     */
    private void updateStateLabel() {

        if (SGServiceInstallationManager.isServiceRunning()) {
            serverTab.setStatusRunning();
        }
        else {
            serverTab.setStatusNotRunning();
        }
    }

    /**
     * Each tab writes its own part into a fresh config, so the result reflects the on-screen
     * fields even when nothing has been saved.
     */
    public SimpleGatewayConfig createConfigFromSettings() {

        SimpleGatewayConfig config = new SimpleGatewayConfig();

        serverTab.saveTo(config);
        proxyTab.saveTo(config);
        securityTab.saveTo(config);

        return config;
    }

    /**
     * Writes through the installation manager, passing the frame's root pane for its dialogs;
     * dirty is cleared only when that call returns normally.
     */
    private void save() {
        SimpleGatewayConfig config = createConfigFromSettings();
        if (config!=null) {
            try {
                // On failure the user sees the permissions error and the dirty flag stays set.
                SGServiceInstallationManager.saveConfig(config,configFile,SwingUtil.getRootPaneContainer(frame));
                setDirty(false);
            } catch(Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, Language.get("CONFIG_ERROR_PERMISSIONS"),
                        Language.get("CONFIG_SAVE_ERROR"),
                        JOptionPane.ERROR_MESSAGE);
            }

        }
    }

    /**
     * A file that cannot be read leaves the tabs empty; machineListChanged still runs so Done
     * follows the empty server list.
     */
    private void load() {

        try {
            SimpleGatewayConfig config = new SimpleGatewayConfig(configFile);
            load(config);
        } catch(Throwable t) {
            // not such a big deal if the load fails
            machineListChanged();
        }
    }

    /**
     * Any error from the tabs shows a read-error dialog, but the Done update below runs in both
     * outcomes.
     */
    private void load(SimpleGatewayConfig config) {

        try {

            System.out.println("[SimpleGatewayServiceConfigure] Loading SimpleGateway Config");

            serverTab.loadFrom(config,false,true);

            proxyTab.loadFrom(config);
            securityTab.loadFrom(config);

        } catch(Throwable t) {

            t.printStackTrace();

            JOptionPane.showMessageDialog(this, Language.get("CONFIG_ERROR_READ_FILE"),
                    Language.get("CONFIG_FILE_ERROR"),
                    JOptionPane.ERROR_MESSAGE);
        }

        machineListChanged();

        System.out.println("[SimpleGatewayServiceConfigure] Final: "+serverTab.getFirstServerInList());
    }

    /**
     * Deferred with invokeLater so it runs on the Swing event thread whatever thread calls it.
     * Done is enabled only with at least one server: a count of 0 disables it, 2 enables it.
     */
    private void machineListChanged() {

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                int serverCount = serverTab.getServerCount();
                done.setEnabled(serverCount != 0);
                done.repaint();
                serverTab.updateEnabled();
            }
        });
    }

    /**
     * Lets each tab recompute which of its own controls are enabled.
     */
    private void updateEnabled() {
        securityTab.updateEnabled();
        proxyTab.updateEnabled();
        serverTab.updateEnabled();
    }

    /**
     * Startup order: optional clock, aux download, silent install or uninstall, native libraries,
     * translations, gateway flags, headless exit, Mac dock icon, optional fork, then the window.
     */
    public static void main(String[] args) {

        if (Switches.SH_1559_centralClock) {
            OneClock.startClockThread();
        }

        // Any Throwable that escapes startup is printed and ends the process with status 1.
        try {
            // A failed aux download is only printed; startup continues.
            try {
                AuxConfig.initAuxDownload();
                AuxConfig.blockUntilAuxDownloaded();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            SGServiceInstallationManager.handleSilentUninstall(args);
            SGServiceInstallationManager.handleSilentInstall(args);

            // Sets the HTTP user agent that Java URL connections send for the rest of this
            // process.
            System.setProperty("http.agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.8.1.16) Gecko/20080702 Firefox/2.0.0.16");

            // Native library failures are ignored so the window can still open without them.
            try {
                NativeLibraryLoader.loadLibrary(JWSystem.getAppFolder());
            } catch (Throwable e) {}

            try {
                NativeUtils.getInstance();
            } catch (Throwable e) {}

            try {
                NativeScreenUtil.getInstance(); // forces it to load
            } catch (Throwable e) {}

            // Primary translations load before any UI text is requested through Language.get.
            try {
                Language.loadTranslations();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            try {
                // Failures here are printed and do not stop startup.
                loadAlternativeTranslationsThreaded();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            /*
             * Mark this process as the gateway rather than the main application
             */
            ClientManagement.SIMPLEGATEWAY = true;
            ClientManagement.QUANEVIK = false;

            // Headless machines only get a config file created when none exists; an existing file
            // is left alone and no UI starts.
            final boolean isHeadless = HeadlessUtil.isReallyHeadless();

            if (isHeadless) {

                System.out
                        .println("[SimpleGatewayServiceConfigure] This is a headless machine (no connection to the X server found)");

                File configFile = SimpleGatewayConfig.getConfigLocation().getAbsoluteFile();

                if (!configFile.exists()) {
                    generateConfig(configFile);
                }

                return;
            }

            // Set the Icon on Mac
            try {
                // Dock and icon calls are wrapped together, so any failure, including on other
                // platforms, is ignored.
                NativeScreenUtil.showMacOSXDockApplication();

                OSXAdapter.requestForeground(true);

                final Image image = ImageLoader.getAsImageOriginal("images/svg/logos/quanevik-green.svg,256");
                OSXAdapter.setDockIcon(image);

            } catch (Throwable e) {
            }

            // When the service's normalised update URL is valid and differs from ours, ours is
            // replaced in the launch properties and the launcher, SG_NOT_FORK_MORE is set, the app
            // is forked and this process exits. A malformed URL is logged and startup continues.
            // The flag is deleted after this block in every path, so only the immediate child
            // skips the check.
            if (Switches.SH_1569_sgConfigureUpdateUrlFromServiceLauncher) {

                String prop = JWLaunchProperties.getProperty(SG_NOT_FORK_MORE);
                if (!"true".equalsIgnoreCase(prop)) {

                    Properties props = SimpleGatewayService.sessionGetAccessServiceLaunchPropsOrNull(false);

                    if (props != null) {

                        String myUpdateURL    = JWLaunchProperties.normaliseUpdateURL(JWSystem.getUpdateURL());
                        String sgUpdateURL = JWLaunchProperties.normaliseUpdateURL(props.getProperty("update_url"));

                        if (sgUpdateURL != null) {

                            if (sgUpdateURL.trim().length() > 0) {

                                try {
                                    URL validURL = new URL(sgUpdateURL);
                                    System.out.println("[SimpleGatewayServiceConfigure] Normalised SG service shortcut URL is valid: " + validURL);

                                    if (!sgUpdateURL.trim().equals(myUpdateURL.trim())){

                                        System.out.println("[SimpleGatewayServiceConfigure] SG update URL ("+validURL+") has been updated and does not match ours ("+myUpdateURL+"), will update own and fork");

                                        System.out.println("[SimpleGatewayServiceConfigure] Overriding own update URL in props");
                                        JWLaunchProperties.overrideDynamicProperty("update_url",sgUpdateURL);

                                        System.out.println("[SimpleGatewayServiceConfigure] Overriding own update URL in launcher");
                                        JWSystem.overrideSourceLauncherUpdateURL(validURL);

                                        System.out.println("[SimpleGatewayServiceConfigure] Forking");
                                        // Set before forking so the child sees it and does not
                                        // compare and fork again.
                                        JWLaunchProperties.overrideDynamicProperty(SG_NOT_FORK_MORE,"true");
                                        JWSystem.forkVirtualApp(JWSystem.getMyAppName(),null,null,false,true);

                                        System.out.println("[SimpleGatewayServiceConfigure] Forked replacement with correct server update URL, EXITING in 7s...");
                                        // Brief pause after forking before this process exits.
                                        Thread.sleep(500);

                                        System.exit(0);
                                    } else {
                                        System.out.println("[SimpleGatewayServiceConfigure] SG service shortcut URL matches ours OK, no need to update");
                                    }

                                } catch(Exception x) {
                                    System.out.println("[SimpleGatewayServiceConfigure] SG update URL "+sgUpdateURL+" is not valid");
                                }

                            } else {
                                System.out.println("[SimpleGatewayServiceConfigure] SG update URL is empty");
                            }

                        } else {
                            System.out.println("[SimpleGatewayServiceConfigure] SG update URL is null");
                        }

                    } else {
                        System.out.println("[SimpleGatewayServiceConfigure] SG service launcher does not exist yet");
                    }

                } else {
                    System.out.println("[SimpleGatewayServiceConfigure] Will not check SG update URL and fork again (have preventative dynprop)");
                }
            }

            // Delete preventative dynprop
            JWLaunchProperties.deleteProperty(SG_NOT_FORK_MORE);

            CdbgLauncher.loadListener();

            frame = new QuaneVikFrame(OemBranding.OEM_REMOTE_ACCESS_SERVICE_NAME + " v" + 5 + "." + 1);

            MainWindow.setImageListUsingReflection(frame);

            // Builds the standalone panel on the absolute config path; the constructor sets the
            // static frame again from this frame's root pane.
            configure = new SimpleGatewayServiceConfigure(frame, SimpleGatewayConfig.getConfigLocation().getAbsoluteFile());

            frame.getContentPane().add(configure);
            frame.pack();
            // Height is the settings panel's preferred height plus window decorations plus 10, at
            // least scaled 500; for example 600 + 30 + 10 gives 640. Width is the packed width
            // plus 30, also at least scaled 500.
            Dimension minSize = configure.configPanel.getPreferredSize();
            int minHeight = minSize.height + QuaneVikFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT + 10;
            frame.setBounds(10, 10, Math.max(frame.getWidth() + 30, QuaneVikLookAndFeel.scale(500)), Math.max(minHeight, QuaneVikLookAndFeel.scale(500)));
            frame.setLocationRelativeTo(null);

            // Closing the window goes through ExitListener, which decides whether the process
            // exits.
            frame.addWindowListener(new ExitListener());

            frame.setVisible(true);
            frame.requestFocusInWindow();

        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Locally stored secondary translations load on the calling thread; the download from the
     * codebase URL runs on its own thread, and an IOException there is only printed.
     */
    private static void loadAlternativeTranslationsThreaded() {

        try {
            System.out.println("[SimpleGatewayServiceConfigure] Loading existing translations");

            Language.justLoadSecondaryTranslations();

            System.out.println("[SimpleGatewayServiceConfigure] About to call downloadSecondaryTranslations");

            new Thread("SecondaryTranslationsFetcher") {

                @Override
                public void run() {
                    try {
                        Language.downloadSecondaryTranslations(getCodebaseFromUpdateURL());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Replaces the config's server list with one entry, the address taken from the update URL;
     * with no update URL the config is left unchanged.
     */
    public static void setDefaultHostname(SimpleGatewayConfig siConfig) {
        String hostnameToPing = getServerPingAddressFromUpdateURL(); // just pull it out of the update URL, which we can assume is pointing at the server we've connected to to get here.
        if (hostnameToPing!=null && hostnameToPing.length()>0) {
            String pkhash = JWLaunchProperties.getProperty("shpkhash");
            if (pkhash!=null) {
                pkhash=pkhash.trim();
                if (pkhash.length()==0) pkhash=null;
            }
            siConfig.setURLs(new String[] { hostnameToPing });
        }
    }

    /**
     * The instance that ExitListener saves through when the user chooses Yes.
     */
    private static SimpleGatewayServiceConfigure configure;

    private static JFrame frame;

    /**
     * With no unsaved changes it exits at once. Otherwise Yes saves and exits, No exits without
     * saving, and only Cancel keeps the window; dismissing the dialog also exits. A failed save
     * shows its error and the process still exits.
     */
    private static class ExitListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {

            if (dirty) {

                int option = JOptionPane.showConfirmDialog(frame, Language.get("SAVE_ANY_CHANGES"),
                        Language.get("SAVE_CHANGES"),
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE, ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"));

                if (option == JOptionPane.YES_OPTION) {
                    configure.save();
                }

                if (option!=JOptionPane.CANCEL_OPTION) {
                    System.exit(0);
                }

            } else {
                System.exit(0);
            }
        }
    }

    private String sanitise(String url) {
        char cs[] = url.toCharArray();
        for (int i = 0;i < cs.length;i++) {
            if (! (Character.isLetterOrDigit(cs[i]) || cs[i] == '-')) {
                cs[i] = '_';
            }
        }
        return new String(cs);
    }

    private String dumpError(String urlstr,String error_info,String error_content) {

        String info = "(no further information)";

        try {
            if (error_info!=null) {
                String path = new File("TEST_ERROR_INFO_"+sanitise(urlstr)+".txt").getCanonicalPath();
                info = path;
                FileOutputStream fout = new FileOutputStream(path);
                fout.write(error_info.getBytes("UTF8"));
                fout.close();
            }
        } catch(Throwable t) { t.printStackTrace(); }

        try {
            if (error_content!=null) {
                String path = new File("TEST_ERROR_PAGE_"+sanitise(urlstr)+".html").getCanonicalPath();
                FileOutputStream fout = new FileOutputStream(path);
                fout.write(error_content.getBytes("UTF8"));
                fout.close();
            }
        } catch(Throwable t) { t.printStackTrace(); }

        return info;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        action(e.getSource());
    }

    /**
     * Done and Cancel go to the embedding listener. Close does not exit directly: it sends a
     * WINDOW_CLOSING event to every registered window listener, so ExitListener's save prompt
     * applies to the button too.
     */
    private void action(Object o) {

        if (o == save) {
            save();
        }
        else if (o == done) {
            listener.done();
        }
        else if (o == cancel) {
            listener.cancelled();
        }
        else if (o == quit) {
            WindowListener[] listeners = frame.getWindowListeners();
            WindowEvent e = new WindowEvent(frame,WindowEvent.WINDOW_CLOSING);
            for (WindowListener windowListener : listeners) {
                windowListener.windowClosing(e);
            }
        }
    }

    private void saveThread() {

        new Thread("SaveConfigThread") {

            @Override
            public void run() {

                save.setEnabled(false);
                try {
                    save();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                save.setEnabled(true);
            }
        }.start();

    }

    /**
     * Runs off the event thread. When the bundle has no usable update URL (null or at most one
     * character), one is derived from the first server's URL before installing. Install errors are
     * printed, then the switch is re-enabled and the status refreshed.
     */
    private void installServiceThread() {

        new Thread("InstallServiceThread") {
            @Override
            public void run() {

                if (JWSystem.getUpdateURL() == null || JWSystem.getUpdateURL().length()<=1) {
                    Server s = serverTab.getFirstServerInList();
                    String url = s.getFullURL();
                    System.out.println("[SimpleGatewayServiceConfigure] Overriding bundle update URL with "+url);

                    try {
                        JWSystem.overrideSourceLauncherUpdateURL(SGServiceInstallationManager.getUpdateUrlFromShUrl(url));
                    } catch (Exception ex) { ex.printStackTrace(); }
                }

                try {
                    SGServiceInstallationManager.installService(frame);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                serverTab.setSwitchButtonEnabled(true);

                updateStateLabel();
            }
        }.start();
    }

    /**
     * The finally block re-enables the switch even if an unchecked error escapes. An explicit stop
     * runs only when removal reports success.
     */
    private void removeServiceThread() {

        new Thread("RemoveServiceThread") {

            @Override
            public void run() {

                boolean worked = false;

                try {

                    try {
                        worked = SGServiceInstallationManager.removeService(frame);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    if (worked) {

                        // Although SGService should have automatically exited, worth running now
                        // just to make sure we are well and truly stopped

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

    /**
     * Running means the port file exists and is locked; a missing file returns false without
     * checking the lock.
     */
    private boolean isSGServiceRunning() {

        File sgPortFile = SGPortUtil.getSGPortFile(true);
        System.out.println("[RunningCheck] "+sgPortFile);

        if (!sgPortFile.exists()) {
            return false;
        }

        System.out.println("[RunningCheck] File exists...");

        return SGPortUtil.isSGPortFileLocked(sgPortFile);
    }

    /**
     * Item events go through the same dispatcher as button clicks.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        action(e.getSource());
    }

    public boolean installShortcuts() {
        return serverTab.canInstallShortcuts();
    }

    /**
     * Prepares the group list before sliding it in, so the view is filled when it appears.
     */
    private void pickGroup() {
        groupListPanel.pickGroup();
        switchToGroupView();
    }

    /**
     * Passes the chosen group to the server tab; it does not switch views, which
     * switchToConfigView does.
     */
    public void setSelectedGroup(String[] selectedGroup) {
        serverTab.setSelectedGroup(selectedGroup);
    }

    public Server getSelectedServerOrFirstOption() {
        return serverTab.getSelectedServerOrFirstOption();
    }

    /**
     * Returns the static frame, which the most recently constructed instance set.
     */
    public RootPaneContainer getFrame() {
        return frame;
    }

    public void setTechClient(TechClient techClient) {
        groupListPanel.setTechClient(techClient);
    }

    /*
     * Re-initialises the sliding layout with the main configuration view
     */
    public void initSLLayout() {
        containerSliding.initialize(mainConfig);
    }
}
