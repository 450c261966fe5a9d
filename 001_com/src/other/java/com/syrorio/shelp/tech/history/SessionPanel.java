/*
 * Shows the details of a selected past session, or a multi-session panel when several sessions are
 * selected, inside one root panel whose single child is swapped between the two layouts. For a
 * single session, setSelectedSession fills the title and summary panels by session type, shows
 * only the chat, comments and log buttons whose content exists, and fills the hardware section.
 * The toggle buttons route through actionPerformed to animated slides between five sliding-panel
 * views, with the slide direction taken from the order of the mode constants. Video details are
 * fetched on a thread pool: each new selection flags the previous runner to stop, and the new one
 * reports local file details before polling the tech client while the recording is being encoded.
 */
package com.syrorio.shelp.tech.history;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.history.HistoryListener;
import com.syrorio.shelp.common.sessionevents.SessionEvent;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.subservers.customer.APIServerCustomerTypes;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.messages.RecordingDetails;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.DemoSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.history.summarypanels.CustomerSummaryPanel;
import com.syrorio.shelp.tech.history.summarypanels.DemoSummaryPanel;
import com.syrorio.shelp.tech.history.summarypanels.MachineSummaryPanel;
import com.syrorio.shelp.tech.utils.BasicInfoUI;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.shelp.tech.video.TechVideoRepository;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;

import utils.osstats.types.BasicInfo;
import utils.progtools.OnDemandThreadPool;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Listens to its own five view toggle buttons; callers embed the component returned by
 * getRootComponent rather than the object itself.
 */
public class SessionPanel
    implements ActionListener
{
    /**
     * Passed to both MultiSessionPanel instances and told when a video is deleted.
     */
    private final HistoryListener historyPanel;
    
    /**
     * Null until setTechClient is called; the query runner skips all server polling while it is
     * null.
     */
    private TechClient tc;

    private final JPanel buttonBar = new JPanel();
    private final JPanel viewsPanel = new JPanel();
    private final JToggleButton infoViewButton = new JToggleButton(ImageLoader.getImageIcon(TechnicianIcons.HISTORY_INFO));
    private final JToggleButton chatViewButton = new JToggleButton(ImageLoader.getImageIcon(TechnicianIcons.HISTORY_CHAT));
    private final JToggleButton commentsViewButton = new JToggleButton(ImageLoader.getImageIcon(TechnicianIcons.HISTORY_COMMENTS));
    private final JToggleButton logViewButton = new JToggleButton(ImageLoader.getImageIcon(TechnicianIcons.HISTORY_LOG));
    private final JToggleButton advancedButton = new JToggleButton(ImageLoader.getImageIcon(TechnicianIcons.HISTORY_ADVANCED));

    /**
     * A 1x1 grid holds exactly one child at a time, either containerSingle or containerMulti, so
     * whichever is shown fills the whole area.
     */
    private final JPanel rootComponent = new JPanel(new GridLayout(1, 1));
    
    private final JPanel containerMulti = new JPanel();
    
    private final JPanel containerSingle = new JPanel();
    /**
     * Shows one of the five views at a time; the SLConfig fields below describe each of them.
     */
    private final SLPanel containerSliding = new SLPanel();
    
    private final GbPanel infoPanel = new GbPanel();
    /**
     * Stacks titled sections into infoPanel; the section panels returned by addContent are kept so
     * they can be hidden later.
     */
    private final StrippedContentPanel infoPanelWrapper = new SHStrippedContentPanel(infoPanel, false);
    private TitlePanel titlePanel;
    private JPanel summaryPanel;
    private CustomerSummaryPanel customerSummaryPanel;
    private MachineSummaryPanel machineSummaryPanel;
    private DemoSummaryPanel demoSummaryPanel;
    private JPanel videoSection;
    private VideoPanel videoPanel;
    
    private JPanel hardwareSection;
    private BasicInfoUI hardwareDetails;

    private final GbPanel chatPanel = new GbPanel();
    private final JTextArea chatArea = new SHDebugTextArea();
    
    private final GbPanel commentsPanel = new GbPanel();
    private final JTextArea commentsArea = new SHDebugTextArea();
    
    private final GbPanel logPanel = new GbPanel();
    private final JTextArea logArea = new SHDebugTextArea();
    
    private final JPanel advancedPanel = new JPanel();
    private MultiSessionPanel actionsPanel;

    private MultiSessionPanel multiSessionPanel;
    
    private AbstractSession selectedSession;
    /**
     * Non-null only after setSelectedSessions; setSelectedSession resets it to null.
     */
    private AbstractSession[] selectedSessions;
    
    /**
     * Runs ServerQueryRunner jobs off the Swing event thread so file probing and server calls do
     * not block the UI.
     */
    private OnDemandThreadPool serverQuerier = new OnDemandThreadPool("SessionPanelQuery", 5, 5, 5);
    /**
     * The most recent runner; queryServer flags it to stop before replacing it.
     */
    private ServerQueryRunner currentQuery;
    private SLConfig contentConfig, chatConfig, commentsConfig, logConfig, advancedConfig;
    private JScrollPane contentScroll, advancedScroll;

    private void setCoreComponent(JPanel newComponent)
    {
        // Identity comparison skips removing and re-adding the panel that is already shown, which
        // would only force a needless relayout on every selection.
        if (rootComponent.getComponentCount() == 0 || rootComponent.getComponent(0) != newComponent)
        {
            rootComponent.removeAll();
            rootComponent.add(newComponent);
            rootComponent.revalidate();
        }
    }

    private void initSlidingConfigs()
    {
        // The info and advanced views get their own scroll panes with horizontal scrolling
        // disabled, so content is fitted to the width; the chat, comments and log views scroll
        // inside their own panels instead.
        contentScroll = new JScrollPane(infoPanel);
        contentScroll.setBorder(SHBorderFactory.createEmptyBorder());
        contentScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        
        advancedScroll = new JScrollPane(advancedPanel);
        advancedScroll.setBorder(SHBorderFactory.createEmptyBorder());
        advancedScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        
        // Each config is one full-size cell (one column, one row, weight 1, no gaps) holding a
        // single view, so a transition replaces one whole view with another.
        contentConfig = new SLConfig(containerSliding)
            .gap(0, 0)
            .col(1f).row(1f)
            .place(0, 0, contentScroll);
        chatConfig = new SLConfig(containerSliding)
            .gap(0, 0)
            .col(1f)
            .row(1f)
            .place(0, 0, chatPanel);
        commentsConfig = new SLConfig(containerSliding)
            .gap(0, 0)
            .col(1f)
            .row(1f)
            .place(0, 0, commentsPanel);
        logConfig = new SLConfig(containerSliding)
            .gap(0, 0)
            .col(1f)
            .row(1f)
            .place(0, 0, logPanel);
        advancedConfig = new SLConfig(containerSliding)
            .gap(0, 0)
            .col(1f)
            .row(1f)
            .place(0, 0, advancedScroll);
        

        // Starting on contentConfig matches modeCurrent being mode_CONTENT and the info button
        // being selected first.
        containerSliding.setTweenManager(SLAnimator.createTweenManager());
        containerSliding.initialize(contentConfig);
    }
    
    /**
     * Values follow the left-to-right order of the buttons, which switchToNewView compares to pick
     * a slide direction.
     */
    private final int mode_CONTENT = 0;
    private final int mode_CHAT = 1;
    private final int mode_COMMENTS = 2;
    private final int mode_LOG = 3;
    private final int mode_ADVANCED = 4;
    float modeTime = 0.5f;
    private int modeCurrent = mode_CONTENT;
    
    /** Slides the given view in from the side matching its position relative to the current one. */
    private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent)
    {
        // Clicking the button of the view already shown starts no transition.
        if (modeCurrent != myMode)
        {        
            SLSide mySide;
            // Example: from content (0) to log (3), 3 > 0 so the new view enters from the right;
            // going back from log to chat (1) it enters from the left.
            if (myMode > modeCurrent)
                mySide = SLSide.RIGHT;
            else
                mySide = SLSide.LEFT;
            SLTransition trans = containerSliding.createTransition().push(new SLKeyframe(myConfig, 0.5f).setStartSide(mySide, myComponent));
            new DoTransition(trans).start();

            // The mode is recorded as soon as the transition is started, not when the animation
            // ends.
            modeCurrent = myMode;
        }
    }

    private int modeAvailable = mode_CONTENT;

    private void switchToInfoView()
    {
        switchToNewView(contentConfig, mode_CONTENT, contentScroll);
    }
    private void switchToChatView()
    {
        switchToNewView(chatConfig, mode_CHAT, chatPanel);
    }
    private void switchToCommentsView()
    {
        switchToNewView(commentsConfig, mode_COMMENTS, commentsPanel);
    }
    private void switchToLogView()
    {
        switchToNewView(logConfig, mode_LOG, logPanel);
    }
    private void switchToAdvancedView()
    {
        switchToNewView(advancedConfig, mode_ADVANCED, advancedScroll);
    }
    
    
    
    
    
    public JComponent getRootComponent() { return rootComponent; }
    
    
    /**
     * Builds the whole UI at once; the tech client is attached separately through setTechClient.
     */
    public SessionPanel(HistoryPanel historyPanel)
    {
        this.historyPanel = historyPanel;
        initUI();
        serverQuerier.setDumpOldJobsOnBufferMaxed(true);
    }
    
    
    /**
     * Forwards the client to the video panel and both MultiSessionPanels, which exist once the
     * constructor has run initUI.
     */
    public void setTechClient(TechClient tc)
    {
        this.tc = tc;
        videoPanel.setTechClient(tc);
        
        actionsPanel.setTechClient(tc);
        multiSessionPanel.setTechClient(tc);
    }
    
    
    
    
    private void initButtonBar()
    {
        buttonBar.setLayout(new BorderLayout());
        buttonBar.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.DETAILS_CONTENT_BORDER));
        buttonBar.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        
        infoViewButton.setToolTipText(Language.get("ACCESS_INFO_TOOLTIP"));
        chatViewButton.setToolTipText(Language.get("ACCESS_FILES_TOOLTIP"));
        commentsViewButton.setToolTipText(Language.get("ADMIN_SUMMARY_TECH_COMMENTS"));
        advancedButton.setToolTipText(Language.get("ACCESS_ADVANCED_TOOLTIP"));
        logViewButton.setToolTipText(Language.get("ACCESS_LOG_TOOLTIP"));
        
        // The segmented group only styles the buttons; the ButtonGroup below is what makes their
        // selection exclusive.
        SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[]{infoViewButton, chatViewButton, commentsViewButton, logViewButton, advancedButton});
        
        // With the row count fixed at 1, GridLayout derives its column count from how many buttons
        // are present, so removing two buttons later leaves a 1x3 grid.
        viewsPanel.setLayout(new GridLayout(1, 5));
        viewsPanel.add(infoViewButton);
        viewsPanel.add(chatViewButton);
        viewsPanel.add(commentsViewButton);
        viewsPanel.add(logViewButton);
        viewsPanel.add(advancedButton);
        
        // Info starts selected to match the initial sliding config.
        infoViewButton.setSelected(true);
        viewsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        
        ButtonGroup bg = new ButtonGroup();
        bg.add(infoViewButton);
        bg.add(chatViewButton);
        bg.add(commentsViewButton);
        bg.add(logViewButton);
        bg.add(advancedButton);
        
        JPanel middlePanel = new JPanel(new ScaledFlowLayout());
        middlePanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        middlePanel.add(viewsPanel);

        JPanel smallButtonsPanel = new JPanel(new ScaledFlowLayout(FlowLayout.RIGHT, QuaneVikLookAndFeel.scale(5), 0));
        smallButtonsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        smallButtonsPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 5, 0, 0));

        // The ScaledFlowLayout wrapper keeps the button grid at its preferred size instead of
        // stretching it across the bar.
        buttonBar.add(middlePanel, BorderLayout.WEST);
        
        // All five buttons share this listener; actionPerformed tells them apart by event source.
        infoViewButton.addActionListener(this);
        chatViewButton.addActionListener(this);
        commentsViewButton.addActionListener(this);
        advancedButton.addActionListener(this);
        logViewButton.addActionListener(this);
    }
    
    private void initUI()
    {
        // This instance fills the advanced view for a single session, while a separate
        // MultiSessionPanel serves multi-selection, so each keeps its own state.
        actionsPanel = new MultiSessionPanel(historyPanel);
        
        initButtonBar();

        containerSingle.setLayout(new BorderLayout());
        containerSingle.add(BorderLayout.NORTH, buttonBar);
        containerSingle.add(BorderLayout.CENTER, containerSliding);
        containerSingle.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        containerSliding.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        
        containerMulti.setLayout(new GridLayout(1, 1));
        
        // The configs refer to the view panels by identity, so they can be built before those
        // panels are filled further down.
        initSlidingConfigs();

        titlePanel = new TitlePanel();
        summaryPanel = new ColorPropagatingPanel(new GridLayout(1, 1));
        JPanel topBit = new ColorPropagatingPanel(new BorderLayout());
        topBit.add(titlePanel, BorderLayout.NORTH);
        topBit.add(summaryPanel, BorderLayout.CENTER);
        // The untitled top section holds the title and a 1x1 summary slot whose content is
        // replaced per session type.
        infoPanelWrapper.addContent(topBit, null);
        videoPanel = new VideoPanel(this);
        // The video and hardware section panels are kept so their visibility can be toggled per
        // session.
        videoSection = infoPanelWrapper.addContent(videoPanel, Language.get("HISTORY_SESSION_VIDEOS"));
        
        hardwareDetails = new BasicInfoUI();
        
        hardwareSection = infoPanelWrapper.addContent(hardwareDetails.getRootComponent(), Language.get("ACCESS_HARDWARE"));
        
        // The filler keeps the sections at the top, and the colours are recomputed again whenever
        // a section's visibility changes later on.
        infoPanelWrapper.addVerticalFiller();
        infoPanelWrapper.setBackgroundColours();

        customerSummaryPanel = new CustomerSummaryPanel();
        machineSummaryPanel = new MachineSummaryPanel();
        demoSummaryPanel = new DemoSummaryPanel();
        
        multiSessionPanel = new MultiSessionPanel(historyPanel);
        containerMulti.add(multiSessionPanel);
        
        chatArea.setEditable(false);
        chatArea.setLineWrap(true);
        JScrollPane chatScroll = new JScrollPane(chatArea);
        chatScroll.setBorder(SHBorderFactory.createEmptyBorder());
        JPanel titledChatSection = SHStrippedContentPanel.createTitledSection(chatScroll, Language.get("HISTORY_SESSION_CHAT"));
        chatPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
        chatPanel.setLayout(new GridLayout(1, 1));
        chatPanel.add(titledChatSection);
        
        commentsArea.setEditable(false);
        commentsArea.setLineWrap(true);
        JScrollPane chatScroll1 = new JScrollPane(commentsArea);
        chatScroll1.setBorder(SHBorderFactory.createEmptyBorder());
        JPanel titledCommentsSection = SHStrippedContentPanel.createTitledSection(chatScroll1, Language.get("HISTORY_SESSION_COMMENTS"));
        commentsPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
        commentsPanel.setLayout(new GridLayout(1, 1));
        commentsPanel.add(titledCommentsSection);
        
        logArea.setEditable(false);
        // Unlike chat and comments, log lines are not wrapped, so long event lines scroll
        // horizontally.
        logArea.setLineWrap(false);
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setBorder(SHBorderFactory.createEmptyBorder());
        JPanel titledLogSection = SHStrippedContentPanel.createTitledSection(logScroll, Language.get("HISTORY_ACTIVITY"));
        logPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
        logPanel.setLayout(new GridLayout(1, 1));
        logPanel.add(titledLogSection);
        
        advancedPanel.setLayout(new GridLayout(1, 1));
        advancedPanel.add(actionsPanel);
    }
    
    
    
    /**
     * Multi-selection hides the view buttons and shows containerMulti; a null array returns after
     * the swap, leaving the previous multi-session content in place, and selectedSession is left
     * unchanged.
     */
    public void setSelectedSessions(AbstractSession[] sessions)
    {
        buttonBar.setVisible(false);
        setCoreComponent(containerMulti);
        selectedSessions = sessions;
        
        if (sessions == null)
            return;
        
        multiSessionPanel.setSelectedSessions(sessions);

        rootComponent.revalidate();
        rootComponent.repaint();
    }
    
    /**
     * Single selection shows the button bar and containerSingle and clears any multi-selection; a
     * null session returns after the swap, leaving the previous session's content displayed.
     */
    public void setSelectedSession(AbstractSession session)
    {
        buttonBar.setVisible(true);
        setCoreComponent(containerSingle);
        selectedSession = session;
        selectedSessions = null;
        
        if (session == null)
            return;
        
        actionsPanel.setSelectedSession(session);
        
        titlePanel.setVisible(true);
        hardwareSection.setVisible(true);

        // The summary slot is emptied first; a session that is none of the three handled types
        // leaves it empty.
        summaryPanel.removeAll();
        
        if (session instanceof SupportSession)
        {
            titlePanel.initFor((SupportSession)session);
            summaryPanel.add(customerSummaryPanel.getRootComponent());
            // Support sessions are assumed to have a Customer remote machine; any other remote
            // type makes this cast throw.
            customerSummaryPanel.initWith((Customer)session.getRemoteMachine(), (SupportSession)session);
        }
        else if (session instanceof AccessSession)
        {
            summaryPanel.add(machineSummaryPanel.getRootComponent());
            titlePanel.initFor((AccessSession)session);
            machineSummaryPanel.initWith((Machine)session.getRemoteMachine(), (AccessSession)session);
        }
        else if (session instanceof DemoSession)
        {
            summaryPanel.add(demoSummaryPanel.getRootComponent());
            titlePanel.initFor((DemoSession)session);
            demoSummaryPanel.initWith((DemoSession)session);
        }
        
        // Optional view buttons are only shown when their content exists, inserted after the info button
        int addIndex = 1;
        String chat = session.getPostSessionChat();
        if (chat != null && chat.length() > 0)
        {
            chatArea.setText(chat);
            if (!chatViewButton.isVisible())
            {
                chatViewButton.setVisible(true);
                viewsPanel.add(chatViewButton, addIndex);
            }
            addIndex++;
        }
        else
        {
            chatArea.setText("");
            if (chatViewButton.isVisible())
            {
                chatViewButton.setVisible(false);
                viewsPanel.remove(chatViewButton);
            }
        }
        
        String comments = session.getPostSessionComments();
        if (comments != null && comments.length() > 0)
        {
            commentsArea.setText(comments);
            if (!commentsViewButton.isVisible())
            {
                commentsViewButton.setVisible(true);
                viewsPanel.add(commentsViewButton, addIndex);
            }
            addIndex++;
        }
        else
        {
            commentsArea.setText("");
            if (commentsViewButton.isVisible())
            {
                commentsViewButton.setVisible(false);
                viewsPanel.remove(commentsViewButton);
            }
        }
        
        List<SessionEvent> sessionEvents = session.getSessionEvents();
        if (sessionEvents != null && sessionEvents.size() > 0)
        {
            String eventString = SessionEvent.eventsToLogString(sessionEvents);
            logArea.setText(eventString);
            if (!logViewButton.isVisible())
            {
                logViewButton.setVisible(true);
                viewsPanel.add(logViewButton, addIndex);
            }
            addIndex++;
        }
        else
        {
            logArea.setText("");
            if (logViewButton.isVisible())
            {
                logViewButton.setVisible(false);
                viewsPanel.remove(logViewButton);
            }
        }
        
        // Required because buttons were added or removed after layout, which changes the grid's
        // column count.
        viewsPanel.revalidate();
        viewsPanel.repaint();
        
        // For the dummy session a missing file is created as 10 writes of the same 50,000 random
        // bytes, 500,000 bytes in total; the stream is closed by try-with-resources and any
        // failure is only printed.
        File videoFile = TechVideoRepository.getVideoFileFor(session);
        // The dummy session gets a filler video file of random bytes
        if (!videoFile.exists() && session.getSessionID().equals("DUMMY_SESSION"))
        {
            try (FileOutputStream fout = new FileOutputStream(videoFile))
            {
                Random r = new Random();

                byte[] data = new byte[50000];
                r.nextBytes(data);
                
                for (int i = 0; i < 10; i++)
                    fout.write(data);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        
        // Runs whether or not the file exists; the runner checks existence itself and still asks
        // the server.
        queryServer(videoFile);
        
        // Machines supply hardware through their machine info, customers either directly or,
        // failing that, through mobile device info; for any other remote type the section stays
        // visible with its previous contents.
        if (session.getRemoteMachine() instanceof Machine)
        {
            Machine m = (Machine)session.getRemoteMachine();
            BasicInfo hardwardDetails = m.getMachineInfo().getHardwareDetails();
            if (hardwardDetails == null)
                hardwareSection.setVisible(false);
            else
            {
                hardwareSection.setVisible(true);
                hardwareDetails.initFor(hardwardDetails);
            }
        }
        else if (session.getRemoteMachine() instanceof Customer)
        {
            Customer c = (Customer)session.getRemoteMachine();
            BasicInfo hardwardDetails = c.getHardwareDetails();
            if (hardwardDetails == null)
            {
                APIServerCustomerTypes.MobileDeviceInfo info = c.getMobileDeviceInfo();
                if (info == null)
                    hardwareSection.setVisible(false);
                else
                {
                    hardwareSection.setVisible(true);
                    hardwareDetails.initFor(info);
                }
            }
            else
            {
                hardwareSection.setVisible(true);
                hardwareDetails.initFor(hardwardDetails);
            }
        }
        
        // Re-run because the hardware section may have just been shown or hidden.
        infoPanelWrapper.setBackgroundColours();
 
        rootComponent.revalidate();
        rootComponent.repaint();
    }
    
    
    static boolean first = true;
    
    
    /**
     * Dispatches by button identity; events from other sources are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == infoViewButton)
            switchToInfoView();
        else if (e.getSource() == chatViewButton)
            switchToChatView();
        else if (e.getSource() == commentsViewButton)
            switchToCommentsView();
        else if (e.getSource() == logViewButton)
            switchToLogView();
        else if (e.getSource() == advancedButton)
            switchToAdvancedView();
    }

    /**
     * Still returns the last single session after a multi-selection, since setSelectedSessions
     * does not clear it.
     */
    public AbstractSession getSelectedSession()
    {
        return selectedSession;
    }

    /**
     * The old runner is flagged rather than interrupted, so it notices only at its next check of
     * the flag; the new runner is then queued on the pool.
     */
    public void queryServer(File videoFile)
    {
        if (currentQuery != null)
            currentQuery.die = true;
        currentQuery = new ServerQueryRunner(videoFile);
        serverQuerier.runAsync(currentQuery);
    }

    /**
     * Recolours the sections after the visibility change.
     */
    public void setVideoSectionVisible(boolean videoSectionVisible)
    {
        videoSection.setVisible(videoSectionVisible);
        infoPanelWrapper.setBackgroundColours();
    }

    /**
     * Hides the video section and passes the deletion on to the history listener.
     */
    public void videoDeleted()
    {
        setVideoSectionVisible(false);
        historyPanel.videoDeleted();
    }
    

    /** Reports local video details, then polls the server while the recording is still being encoded. */
    class ServerQueryRunner
        implements Runnable
    {
        private final File localVideoFile;
        /**
         * Volatile so the write made by queryServer on another thread is seen by the pool thread
         * running this runner.
         */
        private volatile boolean die;

        public ServerQueryRunner(File localVideoFile)
        {
            this.localVideoFile = localVideoFile;
        }

        
        @Override
        public void run()
        {
            RecordingDetails details = new RecordingDetails();
            // Snapshots the selection at start, so a later selection change does not alter which
            // session this runner asks about.
            AbstractSession session = selectedSession;
            try
            {
                // A missing file leaves the details at their defaults; an exception while probing
                // resets existsLocally to false.
                if (localVideoFile.exists())
                {
                    details.existsLocally = true;
                    details.lengthInBytes = VideoUtils.getTotalSize(localVideoFile);
                    details.duration = VideoUtils.getVideoDuration(localVideoFile);
                }
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
                details.existsLocally = false;
            }
            // The local details are published before any server call, even when no tech client is
            // set.
            videoPanel.setSessionVideoDetails(details);
            
            try
            {
                if (tc != null)
                {
                    // Each pass fetches the server details, publishes them if the video exists on
                    // the server and the runner has not been told to stop, and ends once encoding
                    // is over. Example: encoding finishes by the third fetch, giving two 5-second
                    // sleeps, about 10 seconds of polling.
                    do
                    {
                        details = tc.getVideoDetailsForSession(session);
                        if (details.existsOnServer)
                        {
                            if (die)
                                return;

                            videoPanel.setSessionVideoDetails(details);
                        }
                        if (!details.isBeingEncoded)
                            return;

                        Thread.sleep(5000);
                    }
                    while (!die && details.isBeingEncoded);
                }
            }
            catch (Exception e)
            {
                // A failed server call or an interrupted sleep ends polling after printing the
                // stack trace.
                e.printStackTrace();
            }
        }
    }
}
