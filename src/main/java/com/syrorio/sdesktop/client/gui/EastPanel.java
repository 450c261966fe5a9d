/*
 * Builds the right-hand side panel of a remote-session client window. It holds a tabbed area with
 * chat, a shared toolbox and a tools list, and above them rows for the connected machine's
 * details, the connection rating and the session duration. The controller and the link layer drive
 * it: connected, linkOK, linkDown and linkDead switch every child on or off through updateEnabled.
 * A background thread reads local and, optionally, remote link stats and turns them into a star
 * count on the connection switch. Construction order matters, because initUI creates infoPanel
 * before initInfoPanel fills it and updateEnabled touches every child. Later setters for OS,
 * permissions and chat remove tabs, and the whole panel is hidden when none remain.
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
import com.syrorio.shelp.tech.access.model.machine.filters.RunToolMachineFilter;
import com.syrorio.shelp.tech.properties.ToolBoxPropertiesPanel;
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
import javax.swing.SwingUtilities;
import javax.swing.text.StyledDocument;

import valriza.message.Message;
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
 * Acts as the action listener for the two clickable glyph toggles, and as an optimisation feed and
 * link status listener, so the link layer can push state changes straight into the panel.
 */
public class EastPanel extends JPanel implements ActionListener, NLOptimisationFeed, NodeLinkStatusListener {

    /**
     * Glyph labels used as clickable toggles; their glyph is swapped in toggleDetails to mark the
     * open or closed state. tuning is placed either in the old rating row or in the tuning
     * sub-panel title, depending on the switch.
     */
    private GlyphIconsLabel tuning, moreInfo;
    /**
     * Built in the constructor with the initial canUseUDP value of true; setTechnicianPermissions
     * later passes the real permission through setCanUseUDP.
     */
    private final ConnectionSwitch cs;

    /**
     * Reset and started by startTimer, and by firstConnect only when its switch is on.
     */
    private final TimerPanel timer = new TimerPanel(false);
    /**
     * Exists only when SH_updatedConnectionTuning is true, while connectionRatingPanel exists only
     * when it is false; every use of either is guarded by the same switch.
     */
    private ConnectionTuningSubPanel connectionTuningPanel;
    private GbPanel infoPanel;
    private BasicInfoSubPanel connectionTargetPanel;
    private JPanel connectionRatingPanel, timePanel;
    ClientChatPanel chatPanel;
    private JPanel chatContainer;
    ToolBoxUI toolBoxUI;
    private ToolsPanel toolsPanel;
    private CleanTabbedPanel ctp;
    private final ClientController controller;
    private final ClientUserInterface gui;
    private RecordTool.RecordPanel recordPanel;

    /**
     * Starts true so cs can be built before permissions are known.
     */
    private boolean canUseUDP = true;

    /**
     * Set at the end of initInfoPanel. BasicInfoSubPanel.setSessionInfo sizes its rows from it, so
     * session info must not be applied before initInfoPanel has run.
     */
    private int rowHeight;

    private StyledDocument chat_;

    /**
     * controller and gui are assigned before anything else because initUI and the inner panels'
     * field initialisers read them.
     */
    public EastPanel(ClientController c, ClientUserInterface ui, boolean chatDisabled) {
        controller = c;
        gui = ui;

        // cs must exist before initUI, since initInfoPanel places cs.getLabel() in the rating row.
        cs = new ConnectionSwitch(canUseUDP, ui, c);

        initUI(chatDisabled, c);
    }

    /**
     * Swing does not pass the enabled state on to child components, so it is pushed down to each
     * child by hand.
     */
    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        updateEnabled(b);
    }

    /**
     * Builds the connection, duration and target info rows.
     */
    private void initInfoPanel() {
        // Info panel
        timer.showZeroData(false);
        // infoPanel must already have been created by initUI; this method only adds rows to it.
        // The timer hides zero values and its icon, and shows a summary.
        timer.showIcon(false);
        timer.summarise(true);

        // Glyph size is 14 points, scaled by the look and feel. Which glyph tuning starts with
        // depends on which connection layout is active.
        tuning = new GlyphIconsLabel(QuaneVikLookAndFeel.scale(14.0F));

        if (Switches.SH_updatedConnectionTuning) {
            tuning.setText("\ue602");
        } else {
            tuning.setText("\ue281");
        }
        tuning.setForeground(SHStyle.MINI_PROGRESS_FILL);

        moreInfo = new GlyphIconsLabel(QuaneVikLookAndFeel.scale(14.0F));
        moreInfo.setText("\ue602");
        moreInfo.setForeground(SHStyle.MINI_PROGRESS_FILL);

        JLabel connectionLabel = new JLabel(Language.get("CONNECTION") + " ");
        JLabel durationLabel = new JLabel(Language.get("DURATION") + " ");

        // Gives both prefix labels the width of the wider one, so the connection and duration
        // values start at the same x position.
        SwingUtil.setSizesToWidest(connectionLabel, durationLabel);

        connectionTargetPanel = new BasicInfoSubPanel();

        // shift cs to the right a bit
        JPanel subPanel = new JPanel(new BorderLayout());
        subPanel.add(cs.getLabel(), BorderLayout.WEST);

        timePanel = new EnabledPropagatingPanel(new BorderLayout(5, 0));

        timePanel.add(durationLabel, BorderLayout.WEST);
        timePanel.add(timer, BorderLayout.CENTER);

        // The stacked row positions put the target machine first, the connection second and the
        // duration third.
        infoPanel.add(connectionTargetPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 0, 2, 0));

        // The old layout puts prefix, switch label and tuning glyph in one row. The new one hands
        // the prefix to ConnectionTuningSubPanel, which adds the tuning glyph to its own title, so
        // tuning must already exist here.
        if (!Switches.SH_updatedConnectionTuning) {
            connectionRatingPanel = new EnabledPropagatingPanel(new BorderLayout(5, 0));
            connectionRatingPanel.add(connectionLabel, "West");
            connectionRatingPanel.add(subPanel, "Center");
            connectionRatingPanel.add(tuning, "East");
            infoPanel.add(connectionRatingPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 5, 2, 5));
        } else {
            connectionTuningPanel = new ConnectionTuningSubPanel(connectionLabel);
            infoPanel.add(connectionTuningPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 0, 2, 0));
        }

        infoPanel.add(timePanel, 0, 2, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 5, 2, 5));

        // Both toggles start disabled; updateEnabled enables them once the link is up, and
        // actionPerformed tells them apart by event source.
        tuning.addActionListener(this);
        tuning.setEnabled(false);

        moreInfo.addActionListener(this);
        moreInfo.setEnabled(false);

        // The tuning sub-panel's details are hidden at this point, so its preferred height covers
        // only its title row; 5 scaled pixels are added to it. The result also sizes the rows of
        // the target details.
        if (!Switches.SH_updatedConnectionTuning) {
            rowHeight = connectionRatingPanel.getPreferredSize().height;
        } else {
            rowHeight = connectionTuningPanel.getPreferredSize().height + QuaneVikLookAndFeel.scale(5);
        }

        SwingUtil.setHeight(timePanel, rowHeight);
    }

    /**
     * Written by ConnectionFetchThread off the Swing thread and read by setConnectionIcon.
     */
    private int connStarsMin = 0;
    private boolean connected = false;

    /**
     * Looks up the audio mixer whose name is stored under the property key "mxr" and hands it to
     * the UI.
     */
    public void loadStaticTechnicianPreferences() {
        String mixerName = TechProperties.INSTANCE.getProp("mxr");
        Mixer mixer = SoundUtils.getSourceDataLineMixerByName(mixerName);
        gui.setAudioMixer(mixer);
    }

    /**
     * The tuning sub-panel receives the info only when the new layout is active, because otherwise
     * it was never created.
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
     * Background thread that works out the connection star rating. run waits briefly and reads the
     * local stats. It then either rates from those alone or asks the controller for the remote
     * stats, with itself as the listener. For example, 5 local stars and 3 remote stars give
     * connStarsMin 3.
     */
    class ConnectionFetchThread extends Thread implements CommandResponseListener {

        NodeLinkStats local, remote;
        final boolean autoUpgrade;
        final boolean allowPortScanOnAutoUpgrade;

        public ConnectionFetchThread(boolean autoUpgrade, boolean allowPortScanOnAutoUpgrade) {
            this.autoUpgrade = autoUpgrade;
            this.allowPortScanOnAutoUpgrade = allowPortScanOnAutoUpgrade;
        }

        @Override
        public void run() {
            // wait for NodeLink to set timings
            try {
                Thread.sleep(100);
            } catch (Throwable t) {
            }

            // local must be read before the remote request is sent, because response combines it
            // with the remote stats.
            local = controller.getLocalSessionStats();

            // With this switch on, only the local rating is shown and no remote request is made.
            if (Switches.SH_1566_showLocalStarsOnly) {
                connStarsMin = ConnectionSwitch.getStarsForNLStats(local);
                setConnectionIcon(connStarsMin >= 4);
                cs.repaint();
                EastPanel.this.repaint();
            } else {
                controller.getRemoteSessionStats(this);
            }
        }

        @Override
        public void response(Message m) {
            // The first element of the reply holds the remote stats in serialised byte form.
            remote = NodeLinkStats.fromBytes((byte[]) m.get(0));

            // The worse of the two ends decides the rating, so a strong local link cannot hide a
            // weak remote one.
            connStarsMin = Math.min(ConnectionSwitch.getStarsForNLStats(local), ConnectionSwitch.getStarsForNLStats(remote));
            setConnectionIcon(connStarsMin >= 4);
            cs.repaint();
            EastPanel.this.repaint();
        }
    }

    /**
     * Copies the latest connStarsMin into cs. updateEnabled and the optimisation callbacks use it
     * to refresh the stars without recomputing them.
     */
    private void setConnectionIcon(boolean optimising) {
        cs.setStars(connStarsMin);
    }

    /**
     * Removes the first tab only when exactly two tabs exist; with any other count nothing
     * changes. When chat is present it is always added first.
     */
    public void disableChat() {
        if (ctp.getTabCount() == 2) {
            ctp.removeTab(0);
        }
    }

    private void initUI(boolean chatDisabled, ClientController c) {
        Tool[] tools = Tool.getToolsAndInitUI(c, gui);

        // Uses the first RecordTool among the tools. Its record panel is shown below the info
        // panel and is switched on and off by updateEnabled.
        RecordTool recordTool = null;
        for (Tool t : tools) {
            if (t instanceof RecordTool) {
                recordTool = (RecordTool) t;
                break;
            }
        }

        // Must be created before initInfoPanel, which only adds rows to it.
        infoPanel = new GbPanel();
        initInfoPanel();

        chatPanel = new ClientChatPanel(c, gui);

        chatPanel.setTitle(null);

        recordPanel = recordTool.getRecordPanel();

        GbPanel northPanel = new GbPanel();
        northPanel.add(infoPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        // With the group access keyset on, the info panel gets a bottom divider line and the
        // record panel is not shown; otherwise the record panel sits in the second row under the
        // info panel.
        if (GroupAccessKeyset.isEnabled()) {
            infoPanel.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.PANEL_BACKGROUND_DARKER));
        } else {
            northPanel.add(recordPanel.getRootComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        }

        chatContainer = new JPanel();
        chatContainer.setLayout(new BorderLayout());
        chatContainer.add(BorderLayout.NORTH, northPanel);
        if (GroupAccessKeyset.isEnabled()) {
            // don't allow chat, but do show the info panel
            JPanel white = new JPanel();
            white.setBackground(Color.white);
            chatContainer.add(BorderLayout.CENTER, white);
        } else {
            chatContainer.add(BorderLayout.CENTER, chatPanel.getRootComponent());
        }

        toolsPanel = new ToolsPanel(tools);

        // Toolbox view with save, resource sync and shared groups stubbed out. runItem first syncs
        // the item's resources through a server file system built on wtrans, then runs the item
        // via the controller and wraps the result. setWebTransactor must therefore have been
        // called before any item is run.
        toolBoxUI = new ToolBoxUI(false, null) {
            @Override
            public void performSave() {
            }
            @Override
            public void synchroniseResources(ToolBoxUI ui, ToolBoxItem item, ToolBoxPropertiesPanel.SyncCancelledListener l) {
            };
            @Override
            public void synchroniseResourcesAndBlock(ToolBox toolBox, ToolBoxItem item, ToolBoxPropertiesPanel.SyncCancelledListener l) {
            };
            @Override
            public RunToolMachineFilter.ToolBoxResultWrapper runItem(ToolBoxItem item) {
                WTokServerFS serverFS = new WTokServerFS(wtrans);
                ToolBoxConstants.syncResourcesHeadless(serverFS, item);

                ToolBoxResult result = controller.runToolBoxItem(item);

                RunToolMachineFilter.ToolBoxResultWrapper wrapper = new RunToolMachineFilter.ToolBoxResultWrapper();
                wrapper.updateStatus(result);
                return wrapper;
            };
            @Override
            public ToolBoxGroup[] getSharedToolboxGroups() throws Exception {
                return null;
            };
        };

        setBackground(Color.WHITE);

        // Tabs are added in the order chat, toolbox, tools, and each may be left out.
        // disableChat's index-based removal depends on this order.
        ctp = new CleanTabbedPanel(true);

        // show chat button
        if (!chatDisabled) {
            ctp.addTab(ImageLoader.getImageIcon("images/svg/chat/chat.svg,24"), chatContainer);
        }

        // show Shared Toolbox and tools buttons
        if (!GroupAccessKeyset.isEnabled()) {
            ctp.addTab(ImageLoader.getImageIcon("images/svg/general/box.svg,24"), toolBoxUI.getRootComponent());
            ctp.addTab(ImageLoader.getImageIcon("images/svg/general/switch.svg,24"), toolsPanel.getRootComponent());
        }

        setLayout(new BorderLayout());

        add(ctp.getRootComponent(), BorderLayout.CENTER);

        // Fixes only the preferred width at 250 scaled pixels; the height is given as -1.
        ctp.getRootComponent().setPreferredSize(new Dimension(QuaneVikLookAndFeel.scale(250), -1));

        // Everything starts disabled until connected or linkOK arrives, so controls cannot be used
        // before a session exists.
        updateEnabled(false);

        // Selecting the chat tab resets the unread chat counter in the north panel. This requires
        // gui to be a GUI instance.
        ctp.addTabChangeListener(new CleanTabbedPanel.TabChangeListener() {
            @Override
            public void notifyTabChange(JPanel newChosenPanel) {
                if (newChosenPanel == chatContainer) {
                    ((GUI) gui).northp.clearChatCount();
                }
            }
        });
    }

    /**
     * Returns the chat text.
     *
     * @return chat text only
     */
    public String getChatText() {
        return chatPanel.getChatText();
    }

    public void addMessage(String user, String host, String message) {
        this.chatPanel.addMessage(user, host, message);
    }

    /**
     * Standalone preview with no controller and no UI. It loads a test resource bundle, shows the
     * panel in a 200 by 300 frame, waits two seconds and then enables the parts by hand.
     */
    public static void main(String[] args) throws InterruptedException, IOException {
        SafeResourceBundle.loadTestBundle();

        JFrame frame = new QuaneVikFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(200, 300);
        EastPanel eastPanel = new EastPanel(null, null, false);
        frame.getContentPane().add(eastPanel);
        frame.setVisible(true);

        Thread.sleep(2000);

        eastPanel.chatPanel.setEnabled(true);
        eastPanel.setEnabled(true);
        eastPanel.chatPanel.setEnabled(true);
        eastPanel.toolsPanel.setRemoteOS(0, 1);
        eastPanel.toolsPanel.setEnabled(true);
        eastPanel.ctp.setEnabled(true);
        eastPanel.tuning.setEnabled(true);
        eastPanel.toolBoxUI.setEnabled(true);

    }

    /**
     * Passes the user to the tools panel and shows the user's display name in chat.
     */
    public void setTechUser(TransientTechUser user) {
        toolsPanel.setTechUser(user);
        chatPanel.setTechnicianDisplayName(user.displayName);
    }

    public void setToolState(String className, boolean show) {
        toolsPanel.setToolState(className, show);
    }

    /**
     * Touches every child, so it must only run after initUI and initInfoPanel have built them;
     * connectionRatingPanel exists only in the old layout. The star display is refreshed last.
     */
    private void updateEnabled(boolean enabled) {
        // Update comps
        chatPanel.setEnabled(enabled);
        toolsPanel.setEnabled(enabled);
        ctp.setEnabled(enabled);
        tuning.setEnabled(enabled);
        cs.setEnabled(enabled);
        recordPanel.setEnabled(enabled);
        infoPanel.setEnabled(enabled);
        timePanel.setEnabled(enabled);
        if (!Switches.SH_updatedConnectionTuning) {
            connectionRatingPanel.setEnabled(enabled);
        }
        moreInfo.setEnabled(enabled);
        connectionTargetPanel.setEnabled(enabled);

        setConnectionIcon(false);
        repaint();
    }

    /**
     * When the switch is off, this leaves the timer alone and only startTimer restarts it.
     */
    public void firstConnect() {
        if (Switches.SH_1562_resetSessionTimerOnFirstConnectOnly) {
            timer.reset();
            timer.start();
        }
    }

    /**
     * The UI is enabled even when there is no controller, as in the preview, and the rest is then
     * skipped.
     */
    public void connected() {
        connected = true;
        updateEnabled(true);

        if (controller == null) {
            return;
        }

        // The port-scan flag starts from the connected machine's preferences. Two debug flags can
        // then override it, and the "always" flag is applied last, so it wins when both are set.
        // For example, preference true with only the "never" flag set gives false.
        boolean safeToDoPortScanToTargetMachine = controller.getConnectedMachinePrefs().areUdpPortScansOK();

        if (CentralDebugging.NEVER_STORE_UDP_ALLOW_PS) {
            System.out.println("[NL UDP] Forcibly ignoring preferences for UDP PS");
            safeToDoPortScanToTargetMachine = false;
        }

        if (CentralDebugging.ALWAYS_ATTEMPT_FULL_UDP_DIRECT) {
            System.out.println("[NL UDP] Set to ALWAYS attempt FULL UDP PS");
            safeToDoPortScanToTargetMachine = true;
        }

        // Rates the new connection in the background so the Swing thread is not blocked while
        // stats are fetched.
        new ConnectionFetchThread(false, safeToDoPortScanToTargetMachine).start();

        if (Switches.SH_updatedConnectionTuning) {
            connectionTuningPanel.updateHeader();
        }
    }

    /**
     * The tools panel filters its tools by remote OS. If none are left, the tools tab is removed
     * and the whole panel may be hidden. The toolbox receives the OS as a one-element array.
     */
    public void setRemoteOS(int os, int osv) {
        toolsPanel.setRemoteOS(os, osv);
        if (toolsPanel.isEmpty()) {
            ctp.removeTab(toolsPanel.getRootComponent());
            adjustEmpty();
        }
        toolBoxUI.setRemoteOperatingSystems(new int[] { os });
    }

    /**
     * adjustEmpty - hide the whole panel when no tabs remain.
     */
    private void adjustEmpty() {
        // When both ctp and this panel are hidden, isChatPanelVisible returns false from then on.
        if (ctp.getTabCount() == 0) {
            ctp.setVisible(false);
            this.setVisible(false);
        }
    }

    /**
     * The tools panel's enabled state follows the control right.
     */
    public void setCanControlAndView(boolean canControl, boolean canView) {
        toolsPanel.setEnabled(canControl);
    }

    /**
     * True only when the tab area is visible and the chat tab is the one selected.
     */
    public boolean isChatPanelVisible() {

        if (ctp.isVisible() == false) {
            return false;
        }

        // If the ctp is visible, check if the chat panel is the selected tab...
        return (ctp.getSelectedTab() == chatContainer);
    }

    /**
     * A tuning click either toggles the tuning details in the new layout or opens the session info
     * dialog in the old one. A moreInfo click toggles the target machine's details.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o == tuning) {

            if (Switches.SH_updatedConnectionTuning) {
                connectionTuningPanel.toggleDetails();
            } else {
                gui.showSessionInfoDialog();
            }
        } else if (o == moreInfo) {
            connectionTargetPanel.toggleDetails();
        }
    }

    /**
     * Reruns the rating on the Swing thread after the link has been upgraded, with port scanning
     * off.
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
     * Set by setWebTransactor; the toolbox's runItem builds its server file system from it.
     */
    private WebTransactor wtrans;

    /**
     * Both optimisation callbacks only redraw the stars from the last computed count; neither
     * fetches new stats.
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
     * All three link callbacks switch the UI state first and then forward the event to the tools
     * panel.
     */
    @Override
    public void linkDown(NodeLink link, Throwable reason) {
        updateEnabled(false);
        toolsPanel.linkDown(link, reason);
    }

    @Override
    public void linkOK(NodeLink link) {
        updateEnabled(true);
        toolsPanel.linkOK(link);
    }

    @Override
    public void linkDead(NodeLink link, String message) {
        updateEnabled(false);
        toolsPanel.linkDead(link, message);
    }

    /**
     * The UDP right is stored and passed on to cs. The toolbox tab is removed when running tools
     * in sessions is not allowed.
     */
    public void setTechnicianPermissions(TechGroupPermissions permissions) {
        canUseUDP = permissions.canUseUDP();
        cs.setCanUseUDP(canUseUDP);

        toolsPanel.setTechnicianPermissions(permissions);

        if (!permissions.canRunToolsInSessions()) {
            ctp.removeTab(toolBoxUI.getRootComponent());
        }

    }

    /**
     * Hides the whole record panel, not just single buttons.
     */
    public void hideRecordingButtons() {
        recordPanel.rootComponent.setVisible(false);
    }

    public void setWebTransactor(WebTransactor wtrans) {
        this.wtrans = wtrans;
    }

    public void startTimer() {
        timer.reset();
        timer.start();
    }

    public void updateSessionStats() {
        if (Switches.SH_updatedConnectionTuning) {
            connectionTuningPanel.updateHeader();
        }
    }

    /**
     * Shows the link type and the number of connection failures, refreshed by a timer thread.
     * Clicking the prefix or the title opens the tune details. Its detailsPanel initialiser reads
     * the outer controller and gui, which the outer constructor sets before initUI.
     */
    class ConnectionTuningSubPanel extends ColorPropagatingPanel implements MouseListener, Runnable {

        Color fgStd;
        /**
         * fgBad marks more than four dropouts. fgStd is the label's default colour, captured in
         * initUI so it can be restored.
         */
        Color fgBad = new Color(120, 0, 0);
        JLabel connectionPrefix;

        WeakReferenceTimerThread wrt;
        private final JWrapLabel titleLabel = new JWrapLabel();
        private final SimpleTunePanel detailsPanel = new SimpleTunePanel(controller, (GUI) gui, false);

        public ConnectionTuningSubPanel(JLabel connPrefix) {
            this.connectionPrefix = connPrefix;
            initUI();
            // Started after initUI so the first tick finds the labels ready. The thread calls run,
            // which reposts updateHeader onto the Swing thread so the labels are only changed
            // there.
            wrt = new WeakReferenceTimerThread(this, 3000);
            wrt.start();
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
         * Leaves the label untouched when there is no controller or no stats yet. Type codes 0 to
         * 4 map to HTTP, SSL, TCP, Server UDP and Direct UDP, and any other code keeps the TCP
         * default. For example, type 4 with 1 failure shows "Direct UDP (1 …)" in the singular, 3
         * failures use the plural text, and 5 failures also turn the text red.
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
                }

                if (stats.diedTimes <= 0) {
                    titleLabel.setText(type);
                } else if (stats.diedTimes == 1) {
                    titleLabel.setText(type + " (" + stats.diedTimes + " " + Language.get("CONNECTION_FAILURE") + ")");
                } else {
                    titleLabel.setText(type + " (" + stats.diedTimes + " " + Language.get("CONNECTION_FAILURES") + ")");
                }
                
                // Detect more than 4 network dropouts...
                if (stats.diedTimes > 4) {
                    titleLabel.setForeground(fgBad);
                } else {
                    titleLabel.setForeground(fgStd);
                }
                
                this.repaint();
            }
        }

        public void initUI() {

            // The title row holds the prefix label, the type text and the outer tuning glyph, so
            // moving tuning here takes it out of any earlier parent.
            JPanel title = new ColorPropagatingPanel(new BorderLayout(5, 0));
            title.setBorder(SHBorderFactory.createEmptyBorder(0, 5, 0, 5));
            title.add(connectionPrefix, BorderLayout.WEST);
            title.add(titleLabel, BorderLayout.CENTER);
            title.add(tuning, BorderLayout.EAST);

            titleLabel.setText("...");

            // Captured before any colour is set, so it stays the look-and-feel default.
            fgStd = titleLabel.getForeground();

            setLayout(new BorderLayout());
            add(title, BorderLayout.NORTH);

            add(detailsPanel, BorderLayout.SOUTH);
            detailsPanel.setBorder(SHBorderFactory.createCompoundBorder(
                    SHBorderFactory.createMatteBorder(1, 0, 1, 0, SHStyle.BORDER_COLOR_LIGHT),
                    SHBorderFactory.createEmptyBorder(2, 5, 5, 5)));
            detailsPanel.setBackground(Color.WHITE);
            detailsPanel.setVisible(false);

            connectionPrefix.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    toggleDetails();
                }
            });
            titleLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    toggleDetails();
                }
            });
        }

        /**
         * The details are reloaded on every toggle, opening or closing, and the tuning glyph is
         * swapped to match the new state.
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

            this.repaint();
        }

        public void setSessionInfo(SessionInfo sessionInfo) {
            this.repaint();
        }

        /**
         * Sets the text and hides the component when the text is null or empty.
         */
        private void setLabelContent(JComponent label, String text) {
            if (label instanceof JLabel) {
                ((JLabel) label).setText(text);
            } else {
                ((ToggleIconJLabel) label).setText(text);
            }
            label.setVisible(text != null && text.length() > 0);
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
     * Shows the target machine title with a moreInfo toggle. Below it is a hidden details grid
     * with hostname, OS, user, WAN IP and the LAN address list.
     */
    class BasicInfoSubPanel extends ColorPropagatingPanel implements MouseListener {

        private final JWrapLabel titleLabel = new JWrapLabel();
        private final ColorPropagatingGBPanel detailsPanel = new ColorPropagatingGBPanel();

        /**
         * Rebuilt on each setSessionInfo call from the length of the local address array.
         */
        private ToggleIconJLabel[] lanIPLabels = null;
        private final JPanel lanIPPanel = new ColorPropagatingPanel(new GridLayout(0, 1));

        private final ToggleIconJLabel hostnameIcon = new ToggleIconJLabel(
                "\ue066");
        private final ToggleIconJLabel osIcon = new ToggleIconJLabel(
                "\ue341");
        private final ToggleIconJLabel usernameIcon = new ToggleIconJLabel(
                "\ue004");
        private final ToggleIconJLabel wanIPIcon = new ToggleIconJLabel(
                "\ue341");
        private final ToggleIconJLabel lanIcon = new ToggleIconJLabel(
                "\ue051");

        public BasicInfoSubPanel() {

            initUI();
        }

        public void initUI() {
            JPanel title = new ColorPropagatingPanel(new BorderLayout());
            title.setBorder(SHBorderFactory.createEmptyBorder(0, 5, 0, 5));
            title.add(titleLabel, BorderLayout.CENTER);
            title.add(moreInfo, BorderLayout.EAST);

            titleLabel.setText(" ");

            setLayout(new BorderLayout());
            add(title, BorderLayout.NORTH);

            add(detailsPanel, BorderLayout.SOUTH);

            detailsPanel.setBorder(SHBorderFactory.createCompoundBorder(
                    SHBorderFactory.createMatteBorder(1, 0, 1, 0, SHStyle.BORDER_COLOR_LIGHT),
                    SHBorderFactory.createEmptyBorder(2, 5, 5, 5)));

            // The post-increment gives each entry its own grid row, in the order it is added.
            int Y = 0;

            detailsPanel.add(hostnameIcon, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            hostnameIcon.setToolTipText(Language.get("HOSTNAME"));

            detailsPanel.add(osIcon, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            osIcon.setToolTipText(Language.get("OPERATING_SYSTEM"));

            detailsPanel.add(usernameIcon, 0, Y++, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            usernameIcon.setToolTipText(Language.get("REMOTE_USER"));

            detailsPanel.add(wanIPIcon, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            wanIPIcon.setToolTipText("WAN IP");

            detailsPanel.add(lanIPPanel, 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            lanIcon.setToolTipText("LAN IP");

            hostnameIcon.addMouseListener(this);
            osIcon.addMouseListener(this);
            usernameIcon.addMouseListener(this);
            wanIPIcon.addMouseListener(this);
            wanIPIcon.addMouseListener(this);

            detailsPanel.setBackground(Color.WHITE);
            lanIPPanel.setVisible(false);
            detailsPanel.setVisible(false);

            titleLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    toggleDetails();
                }
            });
        }

        public void toggleDetails() {
            boolean showAllDetails = !detailsPanel.isVisible();
            if (showAllDetails) {
                moreInfo.setText("\ue601");
            } else {
                moreInfo.setText("\ue602");
            }

            detailsPanel.setVisible(showAllDetails);

            this.repaint();
        }

        /**
         * Requires sessionInfo.localip to be non-null, since its length is read. For example, two
         * local addresses give two labels and a visible LAN list, while none hides the list. Every
         * row then gets the same border; the title uses rowHeight and the other rows use rowHeight
         * minus 4 scaled pixels.
         */
        public void setSessionInfo(SessionInfo sessionInfo) {

            ArrayList<JComponent> allComponents = new ArrayList<JComponent>();

            setLabelContent(titleLabel, sessionInfo.machineTitle);
            setLabelContent(osIcon, sessionInfo.osNameWithBitness);
            setLabelContent(hostnameIcon, sessionInfo.hostname);
            setLabelContent(usernameIcon, sessionInfo.username);
            setLabelContent(wanIPIcon, sessionInfo.wanip);

            lanIPLabels = new ToggleIconJLabel[sessionInfo.localip.length];

            for (int i = 0; i < lanIPLabels.length; i++) {
                lanIPLabels[i] = new ToggleIconJLabel("\ue051");
                lanIPLabels[i].setText(sessionInfo.localip[i]);
                lanIPLabels[i].setOpaque(false);
                lanIPPanel.add(lanIPLabels[i]);
                allComponents.add(lanIPLabels[i]);
            }

            lanIPPanel.setVisible(lanIPLabels.length > 0);

            allComponents.add(titleLabel);
            allComponents.add(hostnameIcon);
            allComponents.add(usernameIcon);
            allComponents.add(wanIPIcon);
            allComponents.add(osIcon);
            allComponents.add(lanIcon);

            for (JComponent c : allComponents) {
                c.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 0, 5));
                
                // The darker text colour goes to every row except the title and glyph labels.
                if (c!=titleLabel && (c instanceof GlyphIconsLabel)==false) {
                    c.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
                }
                
                if (c == titleLabel) {
                    SwingUtil.setHeight(c, rowHeight);
                } else {

                    SwingUtil.setHeight(c, rowHeight - QuaneVikLookAndFeel.scale(4));
                }
            }

            this.repaint();
        }

        /**
         * Picks the setter by component type. A null or empty value hides the row; for example, an
         * empty hostname removes that line from the details.
         */
        private void setLabelContent(JComponent label, String text) {
            if (label instanceof JLabel) {
                ((JLabel) label).setText(text);
            } else {
                ((ToggleIconJLabel) label).setText(text);
            }
            label.setVisible(text != null && text.length() > 0);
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
     * Label with an icon; releasing the mouse copies its text to the clipboard.
     */
    public class ToggleIconJLabel extends JPanel implements MouseListener {

        /**
         * oldIcon holds the glyph from before the hover so mouseExited can restore it. exited lets
         * the copy thread skip its final glyph change once the pointer has left.
         */
        private GlyphIconsLabel icon;
        private JLabel text;
        private String oldIcon;
        private boolean exited=false;
        
        public ToggleIconJLabel(String iconText) {
            super();
            setLayout(new BorderLayout());
            // The icon's fixed width of 22 scaled pixels keeps the text of stacked rows aligned.
            icon = new GlyphIconsLabel(QuaneVikLookAndFeel.scale(14.0F));
            icon.setForeground(SHStyle.MINI_PROGRESS_FILL);
            icon.setText(iconText);
            SwingUtil.setWidth(icon,QuaneVikLookAndFeel.scale(22));

            text = new JLabel();
            SwingUtil.setHeight(this, QuaneVikLookAndFeel.scale(20));

            add(icon, BorderLayout.WEST);
            add(text, BorderLayout.CENTER);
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

        /**
         * Copies the text on a new thread, shows another glyph for one second, then shows the
         * hover glyph again if the pointer is still inside. If the pointer has left, mouseExited
         * has already restored the saved glyph.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            new Thread() {
                @Override
                public void run() {
                    copy();
                    icon.setText("\ue199");
                    repaint();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    if(exited==false) {
                        icon.setText("\ue030");
                        repaint();
                    }
                }
            }.start();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            exited=false;
            // A null glyph leaves the icon unchanged, and mouseExited then restores that null.
            oldIcon = icon.getText();
            if (oldIcon != null) {
                icon.setText("\ue030");
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            exited=true;
            icon.setText(oldIcon);
        }

    };

}
