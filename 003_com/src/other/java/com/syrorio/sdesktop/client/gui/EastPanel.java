/*
 * Builds a tabbed side panel that holds chat, toolbox and tools tabs, with a header showing the
 * remote machine's details, the connection type or star rating, and the session duration. The
 * constructor builds the whole component tree first. After that, connection events from
 * setConnected and the link-status callbacks switch every child on or off together through
 * updateEnabled. On connect, ConnectionFetchThread reads the local NodeLink stats, and where
 * needed the remote ones, and stores the worse star count in connStarsMin, which setConnectionIcon
 * pushes to the ConnectionSwitch. The layout depends on Switches.SH_updatedConnectionTuning: it
 * builds either a rating row or a ConnectionTuningSubPanel, and every later use of those rows
 * checks the same switch or a null.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.CentralDebugging;
import com.syrorio.SafeResourceBundle;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.vis.NLOptimisationFeed;
import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.gui.tools.RecordTool;
import com.syrorio.sdesktop.client.gui.tools.api.Tool;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResult;
import com.syrorio.shelp.mdupload.fs.WTokServerFS;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.common.ToolBoxConstants;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.tech.properties.ToolBoxPropertiesPanel;
import com.syrorio.shelp.tech.toolbox.ToolBoxResultWrapper;
import com.syrorio.shelp.tech.toolbox.ToolBoxUI;
import com.syrorio.shelp.util.TimerPanel;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.shelp.util.font.GlyphIconsLabel;
import com.syrorio.utils.sound.SoundUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.sampled.Mixer;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.StyledDocument;

import utils.message.Message;
import utils.osstats.types.SessionInfo;
import utils.progtools.WeakReferenceTimerThread;
import utils.swing.SwingUtil;
import utils.swing.components.CleanTabbedPanel;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.EnabledPropagatingPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.Switches;

/**
 * Implements the NodeLink status and optimisation-feed callbacks, so link events arriving from
 * outside drive the enabled state and the star display directly.
 */
public class EastPanel extends JPanel implements ActionListener, NLOptimisationFeed, NodeLinkStatusListener {

	private GlyphIconsLabel tuning;
	private GlyphIconsLabel moreInfo;
	/**
	 * Shows the connection star rating; it is built in the constructor before initUI because
	 * initInfoPanel places its label in the header.
	 */
	private final ConnectionSwitch cs;
	/**
	 * Session duration shown in the time row; it restarts only through startTimer, or through
	 * setConnected on a first connect when the reset switch is on.
	 */
	private final TimerPanel timer = new TimerPanel(false);

	private ConnectionTuningSubPanel connectionTuningPanel;
	private GbPanel infoPanel;

	private BasicInfoSubPanel connectionTargetPanel;

	private JPanel connectionRatingPanel;
	private JPanel timePanel;
	ClientChatPanel chatPanel;

	private JPanel chatContainer;

	ToolBoxUI toolBoxUI;

	private ToolsPanel toolsPanel;
	private CleanTabbedPanel ctp;
	private final ClientController controller;
	private final ClientUserInterface gui;

	private RecordTool.RecordPanel recordPanel;

	/**
	 * Starts true, so the ConnectionSwitch is created allowing UDP until setTechnicianPermissions
	 * replaces the value.
	 */
	private boolean	canUseUDP = true;

	/**
	 * Measured once in initInfoPanel from the connection row; it sizes the time row and the
	 * session-info labels, and it is zero before initInfoPanel runs.
	 */
	private int rowHeight;

	private StyledDocument chat_;

	/**
	 * The order matters: cs must exist before initUI lays it out, and the final setEnabled(false)
	 * leaves every child disabled until a connection is reported.
	 */
	public EastPanel(final ClientController c, final ClientUserInterface ui, boolean chatDisabled) {
		this.controller = c;
		this.gui = ui;
		cs = new ConnectionSwitch(canUseUDP, ui, c);
		initUI(chatDisabled, c);
		setEnabled(false);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		updateEnabled(b);
	}

	/**
	 * Requires infoPanel to be created beforehand, as initUI does; it fills grid rows 0 (target
	 * info), 1 (connection) and 2 (duration).
	 */
	private void initInfoPanel() {
		timer.showZeroData(false);
		timer.showIcon(false);
		timer.summarise(true);

		tuning=new GlyphIconsLabel(QuaneVikLookAndFeel.scale(14f));
		if (Switches.SH_updatedConnectionTuning) {
			tuning.setText("\ue602");
		} else {
			tuning.setText("\ue281");
		}
		tuning.setForeground(SHStyle.MINI_PROGRESS_FILL);

		moreInfo=new GlyphIconsLabel(QuaneVikLookAndFeel.scale(14f));
		moreInfo.setText("\ue602");
		moreInfo.setForeground(SHStyle.MINI_PROGRESS_FILL);

		JLabel connectionLabel=new JLabel(Language.get("CONNECTION")+" ");
		JLabel durationLabel=new JLabel(Language.get("DURATION")+" ");

		connectionLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		durationLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		connectionLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		durationLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		SwingUtil.setSizesToWidest(connectionLabel,durationLabel);

		connectionTargetPanel = new BasicInfoSubPanel();

		JPanel subPanel = new JPanel(new BorderLayout());
		subPanel.add(cs.getLabel(), BorderLayout.WEST);

		timePanel = new EnabledPropagatingPanel(new BorderLayout(QuaneVikLookAndFeel.scale(5),0));
		timePanel.add(durationLabel,BorderLayout.WEST);
		timePanel.add(timer,BorderLayout.CENTER);

		infoPanel.add(connectionTargetPanel, 0,0,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(2,0,2,0));

		// Only one of connectionRatingPanel and connectionTuningPanel is ever created; the old
		// layout puts the cs label and the tuning icon into its own row, while the new one passes
		// the caption to ConnectionTuningSubPanel, which places tuning itself.
		if (!Switches.SH_updatedConnectionTuning) {
			connectionRatingPanel = new EnabledPropagatingPanel(new BorderLayout(QuaneVikLookAndFeel.scale(5),0));
			connectionRatingPanel.add(connectionLabel,BorderLayout.WEST);
			connectionRatingPanel.add(subPanel,BorderLayout.CENTER);
			connectionRatingPanel.add(tuning, BorderLayout.EAST);
			infoPanel.add(connectionRatingPanel, 0,1,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(2,5,2,5));
		} else {
			connectionTuningPanel = new ConnectionTuningSubPanel(connectionLabel);
			infoPanel.add(connectionTuningPanel, 0,1,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(2,0,2,0));

		}

		infoPanel.add(timePanel, 0,2,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(2,5,2,5));

		// Both icons send their clicks to actionPerformed and start out disabled until
		// updateEnabled turns them on.
		tuning.addActionListener(this);
		tuning.setEnabled(false);

		moreInfo.addActionListener(this);
		moreInfo.setEnabled(false);

		// The row height is taken from whichever connection row was built; the tuning panel
		// variant adds 5 scaled pixels, and the time row is then forced to the same height.
		if (!Switches.SH_updatedConnectionTuning) {
			rowHeight = connectionRatingPanel.getPreferredSize().height;
		} else {
			rowHeight = connectionTuningPanel.getPreferredSize().height+QuaneVikLookAndFeel.scale(5);
		}

		SwingUtil.setHeight(timePanel, rowHeight);
	}

	/**
	 * Last computed star count; ConnectionFetchThread writes it off the event thread and
	 * setConnectionIcon reads it.
	 */
	private int connStarsMin  = 0;
	/**
	 * Written only by setConnected; it gates every child's enabled state in updateEnabled.
	 */
	private boolean connected = false;

	/**
	 * Reads the technician's stored mixer name under the "mxr" property and hands the mixer looked
	 * up by that name to the user interface.
	 */
	public void loadStaticTechnicianPreferences() {
		String mixerName = TechProperties.INSTANCE.getProp("mxr");
		Mixer mixer = SoundUtils.getSourceDataLineMixerByName(mixerName);
		gui.setAudioMixer(mixer);
	}

	/**
	 * connectionTuningPanel exists only when the updated-tuning switch is on, so the same switch
	 * guards this call.
	 */
	public void setSessionInfo(SessionInfo sessionInfo) {
		connectionTargetPanel.setSessionInfo(sessionInfo);
		if (Switches.SH_updatedConnectionTuning) {
			connectionTuningPanel.setSessionInfo(sessionInfo);
		}
	}

	public StyledDocument getChatDocument() {
		return chatPanel.getChatDocument();
	}

	/**
	 * One-shot worker started on each connect and after an upgrade; it reads the local stats after
	 * a short pause and then either rates from local stats alone or asks the controller for the
	 * remote stats, finishing in response.
	 */
	class ConnectionFetchThread extends Thread implements CommandResponseListener {

		NodeLinkStats		local;
		NodeLinkStats		remote;

		final boolean autoUpgrade;
		final boolean allowPortScanOnAutoUpgrade;

		public ConnectionFetchThread(final boolean autoUpgrade, final boolean allowPortScanOnAutoUpgrade) {
			super();
			this.autoUpgrade = autoUpgrade;
			this.allowPortScanOnAutoUpgrade = allowPortScanOnAutoUpgrade;
		}

		@Override
		public void run() {

			// Give the NL a chance to have *some* data binned in order to calculate stats
			try {Thread.sleep(100);}catch (Throwable t) {}
			local  = controller.getLocalSessionStats();

			// Local-only path: the stars come from the local stats, so no remote request is made.
			if (Switches.SH_1566_showLocalStarsOnly) {
				connStarsMin = ConnectionSwitch.getStarsForNLStats(local);

				setConnectionIcon(connStarsMin>=4);
				cs.repaint();
				EastPanel.this.repaint();
			} else {
				// Asynchronous: this thread object is passed as the listener, and the rating is
				// completed later in response.
				controller.getRemoteSessionStats(this);
			}
		}

		@Override
		public void response(Message m) {
			// The remote stats come as a byte array in the first element of the message.
			remote = NodeLinkStats.fromBytes((byte [])m.get(0));
			// The worse end sets the rating, for example local 5 and remote 3 stars give
			// connStarsMin 3.
			connStarsMin = Math.min(ConnectionSwitch.getStarsForNLStats(local), ConnectionSwitch.getStarsForNLStats(remote));

			setConnectionIcon(connStarsMin>=4);
			cs.repaint();
			EastPanel.this.repaint();
		}

	}

	/**
	 * Pushes the current connStarsMin to the connection switch; callers repaint cs afterwards.
	 */
	private void setConnectionIcon(boolean optimising) {
		cs.setStars(connStarsMin);
	}


	/**
	 * Removes the first tab only when exactly two tabs exist; with any other count the tabs stay
	 * as they are.
	 */
	public void disableChat() {
		if (ctp.getTabCount() == 2) {
			ctp.removeTab(0);
		}
	}
	/**
	 * Build order: tools, then the info header, chat, record panel, north panel, chat container,
	 * toolbox, and finally the tabbed panel; updateEnabled runs last because it touches all of
	 * them.
	 */
	private void initUI(boolean chatDisabled, final ClientController c) {


		// The loop keeps the first RecordTool in the tool array, whose record panel is laid out
		// under the info header.
		Tool [] tools = Tool.getToolsAndInitUI(c, gui);

		RecordTool recordTool = null;
		for (Tool tool : tools) {
			if (tool instanceof RecordTool) {
				recordTool = (RecordTool) tool;
				break;
			}
		}

		infoPanel = new GbPanel();
		initInfoPanel();

		chatPanel = new ClientChatPanel(c,gui);
		chatPanel.setTitle( null);

		recordPanel = recordTool.getRecordPanel();

		GbPanel northPanel = new GbPanel();
		northPanel.add(infoPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		// In the trimmed UI the info panel gets a bottom border and the record panel is left out
		// of the north panel.
		if (GroupAccessKeyset.useTrimmedUI()) {
			infoPanel.setBorder(SHBorderFactory.createMatteBorder(0,0,1,0,SHStyle.PANEL_BACKGROUND_DARKER));
		} else {
			northPanel.add(recordPanel.getRootComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		}


		chatContainer = new JPanel();
		chatContainer.setLayout(new BorderLayout());
		chatContainer.add(BorderLayout.NORTH, northPanel);
		chatContainer.add(BorderLayout.CENTER,chatPanel.getRootComponent());

		toolsPanel = new ToolsPanel(tools);

		// Toolbox UI whose save and sync overrides have empty bodies and whose shared groups are
		// null; only runItem does work here.
		toolBoxUI = new ToolBoxUI(false, null) {
			public void performSave() {
			}

			@Override
			public void synchroniseResources(ToolBoxUI ui, ToolBoxItem t, ToolBoxPropertiesPanel.SyncCancelledListener syncCancelledListener) {
			}

			@Override
			public void synchroniseResourcesAndBlock(ToolBox toolbox, ToolBoxItem t, ToolBoxPropertiesPanel.SyncCancelledListener syncCancelledListener) {
			}

			// Syncs the item's resources headlessly through a WTokServerFS built on wtrans, so
			// setWebTransactor must be called first; it then runs the item through the controller
			// and wraps the status.
			public ToolBoxResultWrapper runItem(ToolBoxItem t) {
				WTokServerFS fsProvider = new WTokServerFS(wtrans);
				ToolBoxConstants.syncResourcesHeadless(fsProvider, t);
				ToolBoxResult result = controller.runToolBoxItem(t);
				ToolBoxResultWrapper wrapper = new ToolBoxResultWrapper(0,null,null);
				wrapper.updateStatus(result);
				return wrapper;
			}

			@Override
			public ToolBoxGroup[] getSharedToolboxGroups() throws Exception {
				return null;
			}
		};

		this.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);

		// Tabs are added in the order chat (unless chat is disabled), then toolbox and tools
		// (unless the UI is trimmed), so there are between zero and three tabs.
		ctp = new CleanTabbedPanel(true);

		if (!chatDisabled) {
			ctp.addTab(ImageLoader.getImageIcon("images/svg/chat/chat.svg,24"), chatContainer);
		}
		if (!GroupAccessKeyset.useTrimmedUI()) {
			ctp.addTab(ImageLoader.getImageIcon("images/svg/general/box.svg,24"), toolBoxUI.getRootComponent());
			ctp.addTab(ImageLoader.getImageIcon("images/svg/general/switch.svg,24"), toolsPanel.getRootComponent());
		}

		setLayout(new BorderLayout());
		add(ctp.getRootComponent(),BorderLayout.CENTER);

		// Fixes the width at 250 scaled pixels; the height value -1 is passed as given.
		ctp.getRootComponent().setPreferredSize(new Dimension(QuaneVikLookAndFeel.scale(250),-1));

		updateEnabled(false);

		// Selecting the chat tab clears the chat counter in the north panel; this relies on gui
		// being a GUI instance.
		ctp.addTabChangeListener(new CleanTabbedPanel.TabChangeListener() {
			@Override
			public void notifyTabChange(final JPanel newChosenPanel) {
				if (newChosenPanel == chatContainer) {
					((GUI)gui).getNorthPanel().clearChatCount();
				}
			}

		});

	}

	public String getChatText() {
		return chatPanel.getChatText();
	}
	public void addMessage(String user, String host,String message) {
		chatPanel.addMessage(user,host,message);
	}

	/**
	 * Shows the panel in a frame with a null controller and null UI, waits two seconds and then
	 * enables the parts directly, bypassing the connection gate.
	 */
	public static void main(String [] args) throws InterruptedException, IOException {
		SafeResourceBundle.loadTestBundle();
		JFrame frame = new QuaneVikFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(200,300);
		EastPanel eastPanel = new EastPanel(null,null,false);
		frame.getContentPane().add(eastPanel);
		frame.setVisible(true);
		Thread.sleep(2000);
		eastPanel.chatPanel.setEnabled(true);
		eastPanel.setEnabled( true);
		eastPanel.chatPanel.setEnabled(true);
		eastPanel.toolsPanel.setRemoteOS(0,1);
		eastPanel.toolsPanel.setEnabled(true);
		eastPanel.ctp.setEnabled(true);
		eastPanel.tuning.setEnabled(true);
		eastPanel.toolBoxUI.setEnabled(true);
	}
	/**
	 * Gives the user to the tools panel and the user's display name to chat.
	 */
	public void setTechUser(TransientTechUser technicianUser) {
		toolsPanel.setTechUser(technicianUser);


		chatPanel.setTechnicianDisplayName(technicianUser.displayName);
	}
	public void setToolState(Class toolClass,boolean enabled) {
		toolsPanel.setToolState(toolClass, enabled);

	}
	public Boolean isToolOn(Class toolClass) {
		return toolsPanel.isToolEnabled(toolClass);
	}
	/**
	 * Every child gets connected && enabled, for example connected false and enabled true leave
	 * all of them disabled; the rating row and the tuning panel are guarded because only one of
	 * them exists.
	 */
	private void updateEnabled(boolean enabled) {
		chatPanel.setEnabled(connected && enabled);
		toolsPanel.setEnabled(connected && enabled);
		ctp.setEnabled(connected && enabled);
		tuning.setEnabled(connected && enabled);
		cs.setEnabled(connected && enabled);
		recordPanel.setEnabled(connected && enabled);
		infoPanel.setEnabled(connected && enabled);
		timePanel.setEnabled(connected && enabled);
		if (!Switches.SH_updatedConnectionTuning) {
			connectionRatingPanel.setEnabled(connected && enabled);
		}
		moreInfo.setEnabled(connected && enabled);
		connectionTargetPanel.setEnabled(connected && enabled);
		if (connectionTuningPanel != null) {
			connectionTuningPanel.setEnabled(connected && enabled);
		}

		// Refreshes the switch with the stored star count so the rating stays visible after an
		// enable change.
		setConnectionIcon( false);
		repaint();
	}
	/**
	 * Stores the flag and updates the controls before the null-controller return, so the UI state
	 * changes even without a controller; the remaining steps run only on connect.
	 */
	public void setConnected(final boolean first,final boolean connected) {
		this.connected = connected;
		updateEnabled(connected);
		if (controller == null) {
			return;
		}
		if (connected) {
			if (first && Switches.SH_1562_resetSessionTimerOnFirstConnectOnly) {
				timer.reset();
				timer.start();
			}

			// The two debug overrides run in this order, so if both are on, the port scan ends up
			// allowed.
			boolean safeToDoPortScanToTargetMachine = controller.getConnectedMachinePrefs().areUdpPortScansOK();
			if (CentralDebugging.NEVER_STORE_UDP_ALLOW_PS) {
				System.out.println("[NL UDP] Forcibly ignoring preferences for UDP PS");
				safeToDoPortScanToTargetMachine = false;
			}
			if (CentralDebugging.ALWAYS_ATTEMPT_FULL_UDP_DIRECT) {
				System.out.println("[NL UDP] Set to ALWAYS attempt FULL UDP PS");
				safeToDoPortScanToTargetMachine = true;
			}

			// Start a thread to fetch connection info and update painting
			new ConnectionFetchThread(false, safeToDoPortScanToTargetMachine).start();

			if (Switches.SH_updatedConnectionTuning) {
				connectionTuningPanel.updateHeader();
			}
		}
	}

	/**
	 * When no tools fit the remote OS, the tools tab is removed and adjustEmpty may hide the whole
	 * panel; the toolbox is given only the base OS value.
	 */
	public void setRemoteOS(int remoteOsBase,int remoteOsVariant) {
		toolsPanel.setRemoteOS(remoteOsBase,remoteOsVariant);
		if (toolsPanel.isEmpty()) {
			ctp.removeTab(toolsPanel.getRootComponent());
			adjustEmpty();
		}
		toolBoxUI.setRemoteOperatingSystems(new int [] {remoteOsBase});
	}

	/**
	 * Hides both the tabbed panel and this panel once the last tab is gone.
	 */
	private void adjustEmpty() {
		if (ctp.getTabCount() == 0) {
			ctp.setVisible(false);
			this.setVisible(false);
		}
	}

	/**
	 * Uses only controllingPermitted for the tools panel and viewingOn for the record panel; the
	 * other two arguments do not affect anything here.
	 */
	public void setCanControlAndView(boolean controllingPermitted,boolean viewingPermitted,boolean controllingOn,boolean viewingOn) {
		toolsPanel.setEnabled(controllingPermitted);
		recordPanel.setEnabled(viewingOn);
	}
	/**
	 * True only when the tabbed panel is visible and the chat container is the selected tab.
	 */
	public boolean isChatPanelVisible() {
		if (!ctp.isVisible())
			return false;
		return ((ctp.getSelectedTab() == chatContainer));
	}
	/**
	 * Clicks on a disabled icon are ignored; tuning either toggles the tuning details or opens the
	 * session info dialog, depending on the switch.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == tuning)  {
			if (tuning.isEnabled()) {
				if (Switches.SH_updatedConnectionTuning) {
					connectionTuningPanel.toggleDetails();
				} else {
					gui.showSessionInfoDialog();
				}
			}
		} else if (o == moreInfo) {
			if (moreInfo.isEnabled()) {
				connectionTargetPanel.toggleDetails();
			}
		}
	}

	/**
	 * Moves to the event thread, where UpgradeDone starts a fresh fetch with port scanning off so
	 * the rating reflects the upgraded link.
	 */
	public void upgradeComplete() {
		SwingUtilities.invokeLater(new UpgradeDone(true));
	}

	class UpgradeDone implements Runnable {

		final boolean nowDirect;

		public UpgradeDone(boolean nowDirect) {
			this.nowDirect = nowDirect;
		}

		@Override
		public void run() {
			new ConnectionFetchThread(false, false).start();
		}
	}

	boolean optimised = false;


	/**
	 * Set through setWebTransactor; the toolbox runItem reads it when building its file-system
	 * provider.
	 */
	private WebTransactor wtrans;

	/**
	 * Both feed callbacks only redraw the switch with the stored star count.
	 */
	@Override
	public void resetOptimisation() {
		setConnectionIcon(true);
		cs.repaint();
	}

	@Override
	public void receivingFreshData() {
		setConnectionIcon(false);
		cs.repaint();
	}

	@Override
	public void waitingForResend() {
	}

	/**
	 * Link down and link dead disable the controls and link OK enables them, still subject to
	 * connected; each event is also forwarded to the tools panel.
	 */
	@Override
	public void linkDown(final NodeLink link, final Throwable reason) {
		updateEnabled(false);
		toolsPanel.linkDown(link,reason);
	}

	@Override
	public void linkOK(final NodeLink link) {
		updateEnabled(true);
		toolsPanel.linkOK(link);
	}

	@Override
	public void linkDead(final NodeLink link, String reason) {
		updateEnabled(false);
		toolsPanel.linkDead(link,reason);
	}

	/**
	 * Hides the chat component when chat is not allowed, passes the UDP permission to the switch,
	 * and removes the toolbox tab when tools may not be run in sessions.
	 */
	public void setTechnicianPermissions(TechGroupPermissions permissions) {
		canUseUDP  = permissions.canUseUDP();
		chatPanel.getRootComponent().setVisible(permissions.canUseChat());
		cs.setCanUseUDP(canUseUDP);
		toolsPanel.setTechnicianPermissions(permissions);

		if (connectionTuningPanel != null) {
			connectionTuningPanel.detailsPanel.setTechGroupPermissions(permissions);
		}

		if (permissions.canRunToolsInSessions() == false) {
			ctp.removeTab(toolBoxUI.getRootComponent());
		}
	}

	public void hideRecordingButtons() {
		recordPanel.rootComponent.setVisible(false);
	}


	/**
	 * Header for the updated-tuning layout: it shows the connection type and failure count,
	 * refreshes on the WeakReferenceTimerThread, and opens a SimpleTunePanel of details when
	 * clicked; it also takes the outer tuning icon into its title row.
	 */
	class ConnectionTuningSubPanel extends ColorPropagatingPanel implements  Runnable {

		Color fgStd;
		Color fgBad = new Color(120,0,0);
		JLabel connectionPrefix;
		WeakReferenceTimerThread wrt;

		private final JWrapLabel titleLabel = new JWrapLabel();
		/**
		 * Initialised with the field, before the constructor body runs, and casts gui to GUI.
		 */
		private final SimpleTunePanel detailsPanel = new SimpleTunePanel(controller, (GUI)gui, false);

		public ConnectionTuningSubPanel(JLabel connectionPrefix) {
			this.connectionPrefix = connectionPrefix;

			initUI();

			// Started in the constructor so header refreshes begin once the panel exists; each
			// tick runs run, which posts updateHeader to the event thread.
			wrt = new WeakReferenceTimerThread(this, 3000);
			wrt.start();
		}

		@Override
		public void setEnabled(boolean b) {

			super.setEnabled(b);
			connectionPrefix.setEnabled(b);
			titleLabel.setEnabled(b);
			detailsPanel.setEnabled(b);
		}

		@Override
		public void run() {
			try {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						updateHeader();
					}

				});
			} catch (Exception e) {
			}
		}

		/**
		 * Does nothing without a controller or stats; otherwise it maps stats.type to a label
		 * (unlisted values keep "TCP"). For example type 3 with diedTimes 2 shows "Server UDP"
		 * followed by the count and the plural failure text, and more than 4 failures turn the
		 * title red.
		 */
		public void updateHeader() {
			if (controller != null) {
				NodeLinkStats stats = controller.getLocalSessionStats();
				if (stats == null) {
					return;
				}
				String type = "TCP";
				if (stats.type == 0) {
					type = "HTTP";
				} else if (stats.type == 1) {
					type = "SSL";
				} else if (stats.type == 2) {
					type = "TCP";
				} else if (stats.type == 3) {
					type = "Server UDP";
				} else if (stats.type == 4) {
					type = "Direct UDP";
				} else if (stats.type == 7) {
					type = "Direct TCP";
				}
				if (stats.diedTimes <= 0) {
					titleLabel.setText(type);
				} else if (stats.diedTimes == 1) {
					titleLabel.setText(type+" ("+stats.diedTimes+" "+Language.get("CONNECTION_FAILURE")+")");
				} else {
					titleLabel.setText(type+" ("+stats.diedTimes+" "+Language.get("CONNECTION_FAILURES")+")");
				}

				if (stats.diedTimes > 4) {
					titleLabel.setForeground(fgBad);
				} else {
					titleLabel.setForeground(fgStd);
				}

				repaint();
			}

		}

		public void initUI() {
			JPanel title = new ColorPropagatingPanel(new BorderLayout(5,0));
			title.setBorder(SHBorderFactory.createEmptyBorder(0,5,0,5));

			title.add(connectionPrefix, BorderLayout.WEST);
			title.add(titleLabel,BorderLayout.CENTER);
			title.add(tuning, BorderLayout.EAST);
			titleLabel.setText("");
			// Captures the label's default colour so updateHeader can restore it after the failure
			// colour.
			fgStd = titleLabel.getForeground();

			setLayout(new BorderLayout());
			add(title,BorderLayout.NORTH);
			add(detailsPanel,BorderLayout.SOUTH);

			detailsPanel.setBorder(SHBorderFactory.createCompoundBorder(
					SHBorderFactory.createMatteBorder(1,0,1,0,SHStyle.BORDER_COLOR_LIGHT),
					SHBorderFactory.createEmptyBorder(2,5,5,5)
			));
			detailsPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);

			detailsPanel.setVisible(false);

			// Clicking the caption or the title toggles the details only while that label is
			// enabled.
			connectionPrefix.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (connectionPrefix.isEnabled()) {
						toggleDetails();
					}
				}
			});

			titleLabel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (titleLabel.isEnabled()) {
						toggleDetails();
					}
				}
			});

		}


		/**
		 * Reloads the details on every toggle, including when hiding them, then swaps the tuning
		 * glyph and flips visibility.
		 */
		public void toggleDetails() {
			detailsPanel.load();
			boolean showAllDetails = !detailsPanel.isVisible();
			if (showAllDetails) {
				tuning.setText("\ue601");
			} else {
				tuning.setText("\ue602");
			}
			detailsPanel.setVisible(showAllDetails);
			repaint();
		}

		public void setSessionInfo(SessionInfo sessionInfo) {
			repaint();
		}

		/**
		 * Hides the label when the text is null or empty.
		 */
		private void setLabelContent(JComponent label,String text) {
			if (label instanceof JLabel) {
				((JLabel)label).setText(text);
			} else {
				((ToggleIconJLabel)label).setText(text);
			}
			label.setVisible(text != null && text.length()>0);
		}

	}

	/**
	 * Header showing the remote machine title with a moreInfo toggle; hidden details below list
	 * hostname, OS, user, WAN IP and one row per LAN address.
	 */
	class BasicInfoSubPanel extends ColorPropagatingPanel implements MouseListener {

		private final JWrapLabel titleLabel = new JWrapLabel();
		private final ColorPropagatingGBPanel detailsPanel = new ColorPropagatingGBPanel();
		/**
		 * Guards lanIPLabels, which setSessionInfo replaces and setEnabled iterates.
		 */
		private final Object LAN_IP_LOCK = new Object();
		private ToggleIconJLabel [] lanIPLabels = null;

		private final JPanel lanIPPanel = new ColorPropagatingPanel(new GridLayout(0,1));
		private final ToggleIconJLabel hostnameIcon = new ToggleIconJLabel("\ue066");
		private final ToggleIconJLabel osIcon = new ToggleIconJLabel("\ue341");
		private final ToggleIconJLabel usernameIcon = new ToggleIconJLabel("\ue004");
		private final ToggleIconJLabel wanIPIcon = new ToggleIconJLabel("\ue341");
		private final ToggleIconJLabel lanIcon=new ToggleIconJLabel("\ue051");

		public BasicInfoSubPanel() {
			initUI();
		}

		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			synchronized (LAN_IP_LOCK) {
				if (lanIPLabels != null) {
					for (ToggleIconJLabel label : lanIPLabels) {
						label.setEnabled(b);
					}
				}
			}
			titleLabel.setEnabled(b);
			hostnameIcon.setEnabled(b);
			osIcon.setEnabled(b);
			usernameIcon.setEnabled(b);
			wanIPIcon.setEnabled(b);
			lanIcon.setEnabled(b);
		}

		public void initUI() {
			JPanel title = new ColorPropagatingPanel(new BorderLayout());
			title.setBorder(SHBorderFactory.createEmptyBorder(0,5,0,5));

			title.add(titleLabel,BorderLayout.CENTER);
			title.add(moreInfo,BorderLayout.EAST);
			titleLabel.setText(" ");

			setLayout(new BorderLayout());
			add(title,BorderLayout.NORTH);
			add(detailsPanel,BorderLayout.SOUTH);

			detailsPanel.setBorder(SHBorderFactory.createCompoundBorder(
					SHBorderFactory.createMatteBorder(1,0,1,0,SHStyle.BORDER_COLOR_LIGHT),
					SHBorderFactory.createEmptyBorder(2,5,5,5)
			));


			// Y is incremented after each add, so each detail sits in the next grid row.
			int Y = 0;
			detailsPanel.add(hostnameIcon,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);

			hostnameIcon.setToolTipText(Language.get("HOSTNAME"));
			detailsPanel.add(osIcon,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
			osIcon.setToolTipText(Language.get("OPERATING_SYSTEM"));
			detailsPanel.add(usernameIcon,0,Y++,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
			usernameIcon.setToolTipText(Language.get("REMOTE_USER"));
			detailsPanel.add(wanIPIcon,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
			wanIPIcon.setToolTipText("WAN IP");
			detailsPanel.add(lanIPPanel,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
			lanIcon.setToolTipText("LAN IP");

			hostnameIcon.addMouseListener(this);
			osIcon.addMouseListener(this);
			usernameIcon.addMouseListener(this);
			wanIPIcon.addMouseListener(this);
			wanIPIcon.addMouseListener(this);

			detailsPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);

			lanIPPanel.setVisible(false);
			detailsPanel.setVisible(false);

			// Unlike the tuning panel, a title click toggles the details even while the panel is
			// disabled.
			titleLabel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					toggleDetails();
				}
			});
		}


		/**
		 * Flips details visibility and swaps the moreInfo glyph to match.
		 */
		public void toggleDetails() {
			boolean showAllDetails = !detailsPanel.isVisible();
			if (showAllDetails) {
				moreInfo.setText("\ue601");
			} else {
				moreInfo.setText("\ue602");
			}
			detailsPanel.setVisible(showAllDetails);
			repaint();
		}

		/**
		 * Relies on rowHeight from initInfoPanel; empty fields hide their labels, each LAN address
		 * gets its own label, and the LAN block is hidden when the address array is empty.
		 */
		public void setSessionInfo(SessionInfo sessionInfo) {

			ArrayList <JComponent> allComponents = new ArrayList <JComponent>();

			setLabelContent(titleLabel, sessionInfo.machineTitle);
			setLabelContent(osIcon, sessionInfo.osNameWithBitness);
			setLabelContent(hostnameIcon,sessionInfo.hostname);
			setLabelContent(usernameIcon, sessionInfo.username);
			setLabelContent(wanIPIcon,sessionInfo.wanip);
			synchronized(LAN_IP_LOCK) {
				lanIPLabels = new ToggleIconJLabel [sessionInfo.localip.length];
				for (int i = 0; i < lanIPLabels.length; i++) {
					lanIPLabels[i] = new ToggleIconJLabel("\ue051");
					lanIPLabels[i].setText(sessionInfo.localip[i]);
					lanIPLabels[i].setOpaque(false);
					lanIPPanel.add(lanIPLabels[i]);
					allComponents.add(lanIPLabels[i]);
				}
			}
			lanIPPanel.setVisible(lanIPLabels.length>0);

			allComponents.add(titleLabel);
			allComponents.add(hostnameIcon);
			allComponents.add(usernameIcon);
			allComponents.add(wanIPIcon);
			allComponents.add(osIcon);
			allComponents.add(lanIcon);

			for (JComponent c : allComponents) {
				c.setBorder(SHBorderFactory.createEmptyBorder(5,0,0,5));

				if (c != titleLabel && !(c instanceof GlyphIconsLabel)) {
					c.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
				}
				// The title gets the full rowHeight and the other labels 4 scaled pixels less.
				if (c == titleLabel) {
					SwingUtil.setHeight(c, rowHeight);
				} else {
					SwingUtil.setHeight(c, rowHeight-QuaneVikLookAndFeel.scale(4));
				}

			}

			repaint();
		}

		/**
		 * Hides the label when the text is null or empty; otherwise it shows the text.
		 */
		private void setLabelContent(JComponent label,String text) {
			if (label instanceof JLabel) {
				((JLabel)label).setText(text);
			} else {
				((ToggleIconJLabel)label).setText(text);
			}
			label.setVisible(text != null && text.length()>0);
		}

		@Override
		public void mouseClicked(MouseEvent e) {

		}

		@Override
		public void mousePressed(MouseEvent e) {

		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

	}

	/**
	 * Icon-and-text row that swaps its glyph while hovered and copies its text to the clipboard
	 * when the mouse is released.
	 */
	public  class ToggleIconJLabel extends JPanel implements MouseListener {

		private GlyphIconsLabel icon;
		private JLabel text;
		private String oldIcon;
		/**
		 * Written by the enter and exit handlers and read by the copy thread after its pause, so
		 * the hover glyph is not restored once the pointer has left.
		 */
		private boolean exited = false;

		public ToggleIconJLabel(String iconText) {

			setLayout(new BorderLayout());
			icon=new GlyphIconsLabel(QuaneVikLookAndFeel.scale(14f));
			icon.setForeground(SHStyle.MINI_PROGRESS_FILL);
			icon.setText(iconText);
			SwingUtil.setWidth(icon, QuaneVikLookAndFeel.scale(22));

			text=new JLabel();

			// Fixes the row at 20 scaled pixels high.
			SwingUtil.setHeight(ToggleIconJLabel.this,QuaneVikLookAndFeel.scale(20));

			add(icon,BorderLayout.WEST);
			add(text,BorderLayout.CENTER);

			addMouseListener(this);
		}

		public void setText(String textString) {
			text.setText(textString);
		}

		public void copy() {
			ClipboardUtil.setClipboardAsText(text.getText());
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// A separate thread keeps the one-second pause off the event thread; afterwards the
			// hover glyph comes back only if the pointer is still over the row.
			new Thread() {
				public void run() {
					copy();
					icon.setText("\ue199");
					repaint();
					try {Thread.sleep(1000);} catch (InterruptedException e1) {}
					if (!exited) {
						icon.setText("\ue030");
						repaint();
					}
				}
			}.start();
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			exited = false;
			// Remembered so mouseExited can put the original glyph back.
			oldIcon = icon.getText();
			if (oldIcon != null) {
				icon.setText("\ue030");
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			exited = true;
			icon.setText(oldIcon);
		}

	}

	public void setWebTransactor(WebTransactor wtrans) {
		this.wtrans = wtrans;
	}

	/**
	 * Restarts the duration count from zero.
	 */
	public void startTimer() {
		timer.reset();
		timer.start();
	}

	/**
	 * Refreshes the tuning header on demand; without the updated-tuning switch there is no header
	 * to refresh.
	 */
	public void updateSessionStats() {
		if (Switches.SH_updatedConnectionTuning) {
			connectionTuningPanel.updateHeader();
		}
	}
}
