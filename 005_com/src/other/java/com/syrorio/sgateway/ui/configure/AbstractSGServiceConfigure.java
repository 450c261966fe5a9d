/*
 * Builds a Swing panel that edits a SimpleGateway configuration through server, security and
 * advanced sub-panels. These are laid out either as tabs or stacked vertically, above a buttons
 * row. A sliding container switches between that config view and a group-selection view. Every
 * sub-panel reports edits through one shared DirtyListener, which forwards them to the hooks a
 * subclass implements. Settings move into and out of a SimpleGatewayConfig by asking each
 * sub-panel to save or load in turn.
 */
package com.syrorio.sgateway.ui.configure;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.config.Server;
import com.syrorio.sgateway.ui.GroupSelectionPanel;
import com.syrorio.sgateway.ui.SGAdvancedPanel;
import com.syrorio.sgateway.ui.SGChangeListener;
import com.syrorio.sgateway.ui.SGSecurityPanel;
import com.syrorio.sgateway.ui.SGServersPanel;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.SGParameters;
import com.syrorio.shelp.images.ClientSharedIcons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.border.MatteBorder;

import dortanix.jwutils.JWSystem;

import utils.progtools.net.URLParser;
import utils.swing.components.SimpleTabbedPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public abstract class AbstractSGServiceConfigure extends JPanel {
    /**
     * Forces show_no_ui to "false" before the shared parameter helper strips the remaining launch
     * properties from the same Properties object.
     */
    public static void stripSilentAndHeadlessInstallProperties(Properties lprops) {
        //remove show no ui and no edit ui and headless
        lprops.setProperty("show_no_ui", "false");
        SGParameters.stripSGConfigLaunchProperties(lprops);
    }

    public final JPanel configPanel;

    protected final SimpleTabbedPanel tabs = new SimpleTabbedPanel();
    protected final SGSecurityPanel securityTab;
    protected final SGServersPanel serverTab;
    protected final SGAdvancedPanel advancedTab;
    private final JPanel main;
    protected final GbPanel buttonsPanel;
    protected final ServiceConfigureListener listener;
    protected final JFrame frame;
    protected DirtyListener dirtyListener;

    /**
     * Shared by all three sub-panels. While ignoreEvents is true, key releases and every
     * forwarding callback are dropped, so nothing reaches the outer panel.
     */
    public abstract class DirtyListener extends KeyAdapter implements SGChangeListener {
        protected boolean ignoreEvents = false;

        @Override
        public void keyReleased(KeyEvent e) {
            if (!ignoreEvents) {
                // Any key release in a watched field counts as an edit, whether or not the text
                // actually changed.
                setDirty(true);
            }
        }

        @Override
        public void setDirty(boolean dirty) {
            if (!ignoreEvents) {
                AbstractSGServiceConfigure.this.setDirty(dirty);
            }
        }

        @Override
        public void switchServiceState() {

        }

        @Override
        public void machineListChanged() {
            if (!ignoreEvents) {
                AbstractSGServiceConfigure.this.machineListChanged();
            }
        }

        @Override
        public void setProxySettings() {
            if (!ignoreEvents) {
                // Builds a throwaway config from the current UI state and applies its proxy
                // settings to Java's URL handling.
                SimpleGatewayConfig.setJavaUrlProxyFromConfig(createConfigFromSettings());
            }
        }

        @Override
        public void pickGroup() {
            if (!ignoreEvents) {
                AbstractSGServiceConfigure.this.pickGroup();
            }
        }

        @Override
        public void setIgnoreEvents(boolean ignore) {
            this.ignoreEvents = ignore;
        }

        /**
         * These macOS hooks do nothing in the base class, and checkMacOSPermissions reports 0; a
         * subclass supplies real behaviour.
         */
        public void checkMacOSAccessibility() throws IOException {
        }

        public int checkMacOSPermissions() throws IOException {
            return 0;
        }

        public void checkMacOSScreenRecording() throws IOException {
        }
    }

    /**
     * Creates the listener lazily and caches it. Because the constructor calls this method, a
     * subclass override is the one that supplies the listener handed to the sub-panels.
     */
    protected DirtyListener getDirtyListener() {
        if (dirtyListener != null) {
            return dirtyListener;
        }
        dirtyListener = new DirtyListener() {
        };
        return dirtyListener;
    }

    protected abstract void setDirty(boolean dirty);

    /**
     * Walks up the parent chain and returns the first JFrame ancestor, or null when the chain ends
     * without one.
     */
    private static JFrame getFrameFrom(Component c) {
        if (c == null) {
            return null;
        } else if (c instanceof JFrame) {
            return (JFrame) c;
        } else {
            return getFrameFrom(c.getParent());
        }
    }

    @Override
    public Dimension getPreferredSize() {
        return main.getPreferredSize();
    }

    /**
     * The sequence matters. The buttons panel is built first, then the sub-panels, and only then
     * setDirty and updateEnabled, because subclass implementations may query the tabs. Subclass
     * fields without initializers are not yet set while this constructor runs.
     */
    public AbstractSGServiceConfigure(final RootPaneContainer rpc, final boolean isLocal,
            final ServiceConfigureListener listener, final boolean supportsUDP, boolean useTabs) {
        this.listener = listener;
        if (rpc != null) {
            // The frame stays null if no JFrame encloses the root pane; dialogs use it as their
            // owner.
            this.frame = getFrameFrom(rpc.getRootPane());
        } else {
            this.frame = null;
        }

        this.buttonsPanel = new GbPanel(new ScaledInsets(10, 10, 10, 10));
        this.buttonsPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
        // Subclass hook; it runs during construction, before the sub-panels exist.
        initButtonsPanel();

        main = new JPanel();
        this.configPanel = new JPanel();
        groupListPanel = new GroupSelectionPanel(AbstractSGServiceConfigure.this);

        JScrollPane pane = new JScrollPane(main);
        pane.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR));
        configPanel.setLayout(new BorderLayout());
        configPanel.add(pane, BorderLayout.CENTER);
        configPanel.add(buttonsPanel, BorderLayout.SOUTH);

        final DirtyListener dirtyListener = getDirtyListener();

        // All three sub-panels receive the same listener, so an edit in any of them marks the
        // whole panel dirty.
        serverTab = new SGServersPanel(dirtyListener, useTabs, isLocal, supportsUDP, false);
        securityTab = new SGSecurityPanel(dirtyListener, useTabs, true);
        advancedTab = new SGAdvancedPanel(dirtyListener, useTabs);
        // The subclass hook runs before the filler is added and before the background colours are
        // applied.
        populateAdvancedTab();
        if (useTabs) {
            advancedTab.getStrippedContentPanel().addVerticalFiller();
        }
        advancedTab.getStrippedContentPanel().setBackgroundColours();

        if (useTabs) {
            main.setLayout(new BorderLayout());
            main.add(BorderLayout.CENTER, tabs.getRootComponent());
            tabs.addTab(Language.get("PREFERENCES"), ClientSharedIcons.SG_PREFERENCES.get(),
                    serverTab.getRootComponent());
            tabs.addTab(Language.get("SECURITY"), ClientSharedIcons.SG_PASSWORD.get(),
                    securityTab.getRootComponent());
            tabs.addTab(Language.get("ADVANCED"), ClientSharedIcons.SG_ADVANCED.get(),
                    advancedTab.getRootComponent());
        } else {
            // Without tabs, the panels are stacked in one column. Only the advanced panel gets a
            // vertical weight of 1, so it takes any extra height.
            int row = 0;
            GbPanelWrapper wrapper = new GbPanelWrapper(main);

            wrapper.add(serverTab.getRootComponent(), 0, row++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            wrapper.add(securityTab.getRootComponent(), 0, row++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            wrapper.add(advancedTab.getRootComponent(), 0, row++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            MatteBorder matteBorder = SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR_LIGHTER);
            securityTab.getRootComponent().setBorder(matteBorder);
            advancedTab.getRootComponent().setBorder(matteBorder);
        }

        // Starts clean, since no user edit has happened yet.
        setDirty(false);
        updateEnabled();
        this.setLayout(new GridLayout());
        // containerSliding is built by its field initializer before this body runs, so it already
        // exists here.
        this.add(containerSliding);
        // Must follow the creation of configPanel and groupListPanel, because both configs place
        // them.
        initSlidingConfigs();
        machineListChanged();
        initFocus();
    }

    protected void populateAdvancedTab() {
    }

    protected abstract void initFocus();

    protected abstract void initButtonsPanel();

    private final SLPanel containerSliding = new SLPanel();
    private SLConfig mainConfig;
    private SLConfig groupsConfig;
    private final GroupSelectionPanel groupListPanel;

    /**
     * Two single-cell layouts fill the whole container, one with the config panel and one with the
     * group list. The container starts on the config layout.
     */
    private void initSlidingConfigs() {
        this.mainConfig = new SLConfig(containerSliding).gap(0, 0)
                .col(1f).row(1f)
                .place(0, 0, configPanel);
        this.groupsConfig = new SLConfig(containerSliding).gap(0, 0)
                .col(1f).row(1f)
                .place(0, 0, groupListPanel.getRootComponent());

        containerSliding.setTweenManager(SLAnimator.createTweenManager());
        containerSliding.initialize(mainConfig);
    }

    private final int mode_CONFIG = 0;
    private final int mode_GROUPS = 1;
    float modeTime = 0.5f;
    private int modeCurrent = mode_CONFIG;

    /**
     * A request for the mode already shown is ignored. Otherwise the new view slides in with
     * duration modeTime. For example, going from config (0) to groups (1) gives 1 > 0, so it
     * enters from the RIGHT; going back enters from the LEFT.
     */
    private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent) {
        if (modeCurrent == myMode) {
            return;
        }

        SLSide mySide = (myMode > modeCurrent) ? SLSide.RIGHT : SLSide.LEFT;

        SLTransition trans = containerSliding.createTransition().push(new SLKeyframe(myConfig, modeTime).setStartSide(mySide, myComponent));
        new DoTransition(trans).start();
        this.modeCurrent = myMode;
    }

    private void switchToGroupView() {
        switchToNewView(groupsConfig, mode_GROUPS, this.groupListPanel.getRootComponent());
    }

    public void switchToConfigView() {
        switchToNewView(mainConfig, mode_CONFIG, this.configPanel);
    }

    /**
     * Returns a null or empty update URL unchanged. Otherwise it returns the URL rebuilt by
     * URLParser with the given flags.
     */
    private static String getServerPingAddressFromUpdateURL() {
        String updateURL = JWSystem.getUpdateURL();
        if (updateURL == null || updateURL.length() == 0) {
            return updateURL;
        }
        URLParser urlParser = new URLParser(updateURL);
        String hostnameToPing = urlParser.toURL(true, true, false, false);
        return hostnameToPing;
    }

    /**
     * Returns a new config filled in by saveTo, so it reflects the UI as it is now, saved or not.
     */
    public SimpleGatewayConfig createConfigFromSettings() {
        SimpleGatewayConfig config = new SimpleGatewayConfig();
        saveTo(config);
        return config;
    }

    /**
     * Any failure while reading is caught and shown in a dialog. machineListChanged still runs
     * afterwards, so the UI refreshes whether or not loading succeeded.
     */
    protected void load(SimpleGatewayConfig config) {
        try {
            System.out.println("[SimpleGatewayServiceConfigure] Loading SimpleGateway Config");
            loadFrom(config);
        } catch (Throwable t) {
            t.printStackTrace();
            JOptionPane.showMessageDialog(this, Language.get("CONFIG_ERROR_READ_FILE"),
                    Language.get("CONFIG_FILE_ERROR"), JOptionPane.ERROR_MESSAGE);
        }
        machineListChanged();
        System.out.println("[SimpleGatewayServiceConfigure] Final: " + serverTab.getFirstServerInList());

    }

    /**
     * Each sub-panel writes its own part, in the order servers, security, advanced; loadFrom reads
     * in the same order.
     */
    protected void saveTo(SimpleGatewayConfig config) {
        serverTab.saveTo(config);
        securityTab.saveTo(config);
        advancedTab.saveTo(config);
    }

    protected void loadFrom(SimpleGatewayConfig config) {
        serverTab.loadFrom(config, false, true);
        securityTab.loadFrom(config);
        advancedTab.loadFrom(config);
    }

    protected abstract void machineListChanged();

    private void updateEnabled() {
        securityTab.updateEnabled();
        serverTab.updateEnabled();
        advancedTab.updateEnabled();
    }

    /**
     * Replaces the server list with one entry for the update host. It leaves the config untouched
     * when there is no usable update URL.
     */
    public static void setDefaultServerURLToPing(SimpleGatewayConfig siConfig) {
        String hostnameToPing = getServerPingAddressFromUpdateURL();
        if (hostnameToPing != null && hostnameToPing.length() > 0) {
            siConfig.setServers(Collections.singletonList(new SimpleGatewayConfig.ServerURL(hostnameToPing)));
        }
    }

    /**
     * The group list is prepared before the slide starts, so it is already filled when it appears.
     */
    protected void pickGroup() {
        this.groupListPanel.pickGroup();
        switchToGroupView();
    }

    public void setSelectedGroup(final String[] selectedGroup) {
        serverTab.setSelectedGroup(selectedGroup);
        // Goes through the dirty listener, so the selection is not marked dirty while ignoreEvents
        // is set.
        getDirtyListener().setDirty(true);
    }

    public Server getSelectedServerOrFirstOption() {
        return serverTab.getSelectedServerOrFirstOption();
    }
}
