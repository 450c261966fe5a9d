/*
 * Base Swing panel for editing a gateway configuration. The constructor builds server, security
 * and proxy sections, as tabs or stacked vertically. It wraps them with a subclass-built button
 * bar in a scrolled config panel, inside a sliding container that can slide across to a group
 * picker. One shared DirtyListener is given to every section, and it forwards edits, machine list
 * changes, group picks and proxy updates here unless ignoreEvents is set. saveTo and loadFrom pass
 * the config through the three sections in the same order. The constructor calls the abstract
 * methods, so subclass overrides run before subclass field initialisers.
 */
package com.syrorio.sgateway.ui.configure;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.sgateway.ServiceConfigureListener;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.config.Server;
import com.syrorio.sgateway.ui.GroupSelectionPanel;
import com.syrorio.sgateway.config.panels.SGProxyPanel;
import com.syrorio.sgateway.ui.SGChangeListener;
import com.syrorio.sgateway.ui.SGSecurityPanel;
import com.syrorio.sgateway.ui.SGServersPanel;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.SGParameters;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;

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

public abstract class AbstractSGServiceConfigure extends JPanel implements GroupSelectionPanel.GroupPickerParent {
	/**
	 * Forces show_no_ui to "false", then SGParameters removes the remaining launch properties.
	 */
	public static void stripSilentAndHeadlessInstallProperties(Properties lprops) {
		//remove show no ui and no edit ui and headless
		lprops.setProperty("show_no_ui", "false");
		SGParameters.stripSGConfigLaunchProperties(lprops);
	}

	/**
	 * A null or empty update URL is returned unchanged. Otherwise it is rebuilt through
	 * URLParser.toURL with the flags shown.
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

	public static void setDefaultServerURLToPing(SimpleGatewayConfig siConfig) {
		String hostnameToPing = getServerPingAddressFromUpdateURL();
		// The server list is replaced by a single entry only when a non-empty address results;
		// otherwise the config is left untouched.
		if (hostnameToPing != null && hostnameToPing.length() > 0) {
			siConfig.setServers(Collections.singletonList(new SimpleGatewayConfig.ServerURL(hostnameToPing)));
		}
	}
	
	/**
	 * Holds the scroll pane above the button bar; this is the component the config view slides in.
	 */
	public final JPanel configPanel;	
	
	protected final SGSecurityPanel securityTab;
	protected final SGServersPanel serverTab;
	protected final SGProxyPanel advancedTab;
	
	private final GroupSelectionPanel groupListPanel;
	
	protected final SimpleTabbedPanel tabs = new SimpleTabbedPanel();
	private final JPanel main;
	
	protected final GbPanel buttonsPanel;
	
	protected final ServiceConfigureListener listener;
	
	protected final JFrame frame;

	// ==============================================
	
	protected DirtyListener dirtyListener; 
	/**
	 * A key release marks the panel dirty. While ignoreEvents is true, every forwarding method
	 * drops its call. switchServiceState and the macOS checks do nothing here, and
	 * checkMacOSPermissions returns 0.
	 */
	public abstract class DirtyListener extends KeyAdapter implements SGChangeListener {
		protected boolean ignoreEvents=false;
		
		public void keyReleased(KeyEvent e) {
			if (!ignoreEvents) {
				setDirty(true);
			}
		}

		public void setDirty(boolean dirty) {
			if (!ignoreEvents) {
				AbstractSGServiceConfigure.this.setDirty(dirty);
			}
		}

		public void switchServiceState() {
			
		}

		public void machineListChanged() {
			if (!ignoreEvents) {
				AbstractSGServiceConfigure.this.machineListChanged();
			}
		}

		public void setProxySettings() {
			if (!ignoreEvents) {
				// Builds a fresh config from all three sections on each call and applies its proxy
				// to the Java URL settings.
				SimpleGatewayConfig.setJavaUrlProxyFromConfig(createConfigFromSettings());
			}
		}
		
		public void pickGroup() {
			if (!ignoreEvents) {
				AbstractSGServiceConfigure.this.pickGroup();
			}
		}
		
		public void setIgnoreEvents(boolean ignore) {
			ignoreEvents = ignore;
		}
		
		public void checkMacOSAccessibility() throws IOException {
			
		}
		
		public void checkMacOSScreenRecording() throws IOException {
			
		}
		
		public int checkMacOSPermissions() throws IOException {
			return 0;
		}
	}

	/**
	 * Created lazily once, so the sections and later calls such as setSelectedGroup all share one
	 * listener.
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
	 * Walks up the parent chain and returns null when there is no JFrame ancestor.
	 */
	private static JFrame getFrameFrom(Component c) {
		if (c == null) {
			return null;
		}
		if (c instanceof JFrame) {
			return (JFrame)c;
		}
		return getFrameFrom(c.getParent());
	}

	@Override
	public Dimension getPreferredSize() {
		// Reports the inner content's preferred size, leaving out the scroll pane border and the
		// button bar.
		return main.getPreferredSize();
	}

	
	public AbstractSGServiceConfigure(RootPaneContainer rpc, boolean isLocal, ServiceConfigureListener listener, boolean supportsUDP, boolean useTabs) {
		
		this.listener = listener;
		if (rpc != null) {
			frame = getFrameFrom(rpc.getRootPane());
		} else {
			frame = null;
		}
		
		// initButtonsPanel runs before any section is assigned, so the section fields are still
		// null inside it.
		buttonsPanel = new GbPanel(new ScaledInsets(10, 10, 10, 10));
		buttonsPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);		
		initButtonsPanel();
		
		main = new JPanel();		
		configPanel = new JPanel();		
		groupListPanel = new GroupSelectionPanel(this);
		
		// the config panel
		JScrollPane pane = new JScrollPane(main);
		pane.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR));
		configPanel.setLayout(new BorderLayout());
		configPanel.add(pane, BorderLayout.CENTER);
		configPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		// set up the tabs
		DirtyListener dirtyListener = getDirtyListener();
		serverTab   = new SGServersPanel   (dirtyListener, useTabs, isLocal, supportsUDP, false);
		securityTab = new SGSecurityPanel  (dirtyListener, useTabs, true);
		advancedTab = new SGProxyPanel  (dirtyListener, useTabs);
		
		populateAdvancedTab();
		
		if (useTabs) {
			// The filler is added only in tab mode; in stacked mode the advanced row's weighty of
			// 1 takes the spare height instead.
			advancedTab.getStrippedContentPanel().addVerticalFiller();
		}
		
		advancedTab.getStrippedContentPanel().setBackgroundColours();
		
		if (useTabs) {
			// add the tabs
			main.setLayout(new BorderLayout());
			main.add(BorderLayout.CENTER, tabs.getRootComponent());
			
			// add the tab buttons
			tabs.addTab(Language.get("PREFERENCES"), ClientSharedIcons.SG_PREFERENCES.get(), serverTab.getRootComponent());
			tabs.addTab(Language.get("SECURITY"),    ClientSharedIcons.SG_PASSWORD.get(), securityTab.getRootComponent());						
			tabs.addTab(Language.get("ADVANCED"), ClientSharedIcons.SG_ADVANCED.get(), advancedTab.getRootComponent());
		} else {
			// add them all to the main panel
			int Y=0;
			GbPanelWrapper wrapper = new GbPanelWrapper(main);
			wrapper.add(serverTab.getRootComponent(),   0, Y++, 1, 1,   1, 0, GridBagConstraints.CENTER, 1);
			wrapper.add(securityTab.getRootComponent(), 0, Y++, 1, 1,   1, 0, GridBagConstraints.CENTER, 1);
			wrapper.add(advancedTab.getRootComponent(), 0, Y++, 1, 1,   1, 1, GridBagConstraints.CENTER, 1);
			
			// add borders between the sections
			MatteBorder matteBorder = SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR_LIGHTER);
			securityTab.getRootComponent().setBorder(matteBorder);
			advancedTab.getRootComponent().setBorder(matteBorder);
		}
		
		// Runs only after all three sections exist, since subclass implementations may reach them.
		setDirty(false);
		
		updateEnabled();				
		
		setLayout(new GridLayout());
		// containerSliding is initialised at its declaration, which runs before this constructor
		// body, so it is ready here even though it is declared further down.
		add(containerSliding);
		
		initSlidingConfigs();
		
		// Runs last, once the sections and the sliding views are in place.
		machineListChanged();

		initFocus();
	}

	protected void populateAdvancedTab() {
		/*
		 * Default implementation does nothing.
		 */
	}
	
	protected abstract void initFocus();

	protected abstract void initButtonsPanel();
	
	// ==============================================
	// SLIDING
	
	private final SLPanel containerSliding = new SLPanel();
	private SLConfig mainConfig;
	private SLConfig groupsConfig;
	
	private void initSlidingConfigs() {
		// Each view fills a single full-size cell. initialize shows the config view first, which
		// matches the starting mode.
		mainConfig = new SLConfig(containerSliding)
			.gap(0, 0)
			.col(1f)
			.row(1f)
			.place(0, 0, configPanel);
		
		groupsConfig = new SLConfig(containerSliding)
			.gap(0, 0)
			.col(1f)
			.row(1f)
			.place(0, 0, groupListPanel.getRootComponent());		
		
		containerSliding.setTweenManager(SLAnimator.createTweenManager());
		containerSliding.initialize(mainConfig);
	}
	
	/**
	 * The mode order sets the slide direction: a higher mode enters from the right and a lower one
	 * from the left.
	 */
	private final int mode_CONFIG = 0;	
	private final int mode_GROUPS = 1;
	
	float modeTime = 0.5f;
	private int modeCurrent = mode_CONFIG;
	
	private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent) {
		// Returns at once if the view is already showing, so a repeated request does not restart
		// the animation.
		if (modeCurrent == myMode) {
			return;
		}
		
		// For example, going from CONFIG (0) to GROUPS (1): since 1 is greater than 0, the new
		// view enters from the right.
		SLSide mySide = myMode > modeCurrent ? SLSide.RIGHT : SLSide.LEFT;
		SLTransition trans = containerSliding.createTransition()
			.push(new SLKeyframe(myConfig, 0.5f).setStartSide(mySide, myComponent));

		new DoTransition(trans).start();
		
		// The mode is updated as soon as the transition starts, not when it finishes.
		modeCurrent = myMode;
	}
	
	private void switchToGroupView() {
		switchToNewView(groupsConfig, mode_GROUPS, groupListPanel.getRootComponent());
	}
	
	public void switchToConfigView() {
		switchToNewView(mainConfig, mode_CONFIG, configPanel);
	}	
	
	// ==============================================	

	public SimpleGatewayConfig createConfigFromSettings() {
		// Each call returns a new config that reflects the current state of the UI.
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		saveTo(config);
		return config;
	}

	protected void load(SimpleGatewayConfig config) {
		try {
			System.out.println("[SimpleGatewayServiceConfigure] Loading SimpleGateway Config");
			loadFrom(config);
		} catch (Throwable t) {
			t.printStackTrace();
			JOptionPane.showMessageDialog(this, Language.get("CONFIG_ERROR_READ_FILE"), Language.get("CONFIG_FILE_ERROR"), JOptionPane.ERROR_MESSAGE);
		}
		machineListChanged();
		System.out.println("[SimpleGatewayServiceConfigure] Final: " + serverTab.getFirstServerInList());
	}

	protected void saveTo(SimpleGatewayConfig config) {
		serverTab.saveTo(config);
		securityTab.saveTo(config);
		advancedTab.saveTo(config);		
	}
	
	/**
	 * Reads the sections in the same order that saveTo writes them.
	 */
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

	public boolean installShortcuts() {
		return serverTab.canInstallShortcuts();
	}

	protected void pickGroup() {
		// The picker is prepared before the view slides, so it already holds its content when the
		// slide starts.
		groupListPanel.pickGroup();
		switchToGroupView();
	}

	public void setSelectedGroup(String[] selectedGroup) {				
		serverTab.setSelectedGroup(selectedGroup);		
		// The dirty mark goes through the listener, so it is dropped while ignoreEvents is true.
		getDirtyListener().setDirty(true);
	}

	public Server getSelectedServerOrFirstOption() {
		return serverTab.getSelectedServerOrFirstOption();
	}

	public void setTechClient(TechClient techClient) {
		groupListPanel.setTechClient(techClient);
	}
	
}
