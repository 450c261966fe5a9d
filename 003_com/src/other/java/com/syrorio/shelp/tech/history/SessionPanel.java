/*
 * Shows the details of one or several selected history sessions in a panel that slides between
 * four views: info, chat, comments and advanced. setSelectedSession fills a title, a summary
 * chosen by the session's type, the chat and comment text and the local video section, then queues
 * a background server query for video details. setSelectedSessions shows a combined multi-session
 * summary and hides the view buttons instead. The view buttons route through actionPerformed to
 * switchToNewView, which animates the sliding container and records the current mode. Server
 * replies are passed back to the Swing event thread and applied only if the session they were
 * fetched for is still selected.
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
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.techclient.TechClient;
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
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;
import com.syrorio.shelp.tech.video.TechVideoRepository;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import utils.progtools.OnDemandThreadPool;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Acts as its own ActionListener so the four view buttons share one handler, which tells them
 * apart by event source.
 */
public class SessionPanel implements ActionListener {

	/**
	 * Passed to both MultiSessionPanel instances; main passes null here.
	 */
	private final HistoryListener historyPanel;
	/**
	 * Null until setTechClient is called; read from the query pool's worker threads by
	 * ServerQueryRunner.
	 */
	private TechClient tc;
	
	private final JPanel buttonBar = new JPanel();
	private final JPanel viewsPanel = new JPanel();
	private final JToggleButton infoViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/dialogs/information-square.svg,16"));
	private final JToggleButton chatViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/chat/chat.svg,16"));
	private final JToggleButton commentsViewButton = new JToggleButton(ImageLoader.getImageIcon(Icons.HISTORY_COMMENTS));
	private final JToggleButton advancedButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/gear.svg,16"));
	
	/**
	 * GridLayout(1, 1) makes whichever single child setCoreComponent installs fill the whole root.
	 */
	private final JPanel rootComponent = new JPanel(new GridLayout(1, 1));
	private final JPanel containerSingle = new JPanel();
	/**
	 * Hosts the four views; which one is placed is decided by the SLConfig objects built in
	 * initSlidingConfigs.
	 */
	private final SLPanel containerSliding = new SLPanel();
	
	private final GbPanel infoPanel = new GbPanel();
	private final StrippedContentPanel infoPanelWrapper = new SHStrippedContentPanel(infoPanel, false);
	
	private TitlePanel titlePanel;
	private JPanel summaryPanel;
	private CustomerSummaryPanel customerSummaryPanel;
	private MachineSummaryPanel machineSummaryPanel;
	private DemoSummaryPanel demoSummaryPanel;
	
	private JPanel videoSection;
	private VideoPanel videoPanel;
	
	private final GbPanel chatPanel = new GbPanel();
	private final JTextArea chatArea = new JTextArea();
	
	private final GbPanel commentsPanel = new GbPanel();
	private final JTextArea commentsArea = new JTextArea();
	
	private final JPanel advancedPanel = new JPanel();
	
	/**
	 * Shown inside the advanced view and given the single selected session; a separate instance
	 * from multiSessionPanel below.
	 */
	private MultiSessionPanel actionsPanel;
	
	/**
	 * Placed in the summary area only when several sessions are selected.
	 */
	private MultiSessionPanel multiSessionPanel;
	
	private AbstractSession selectedSession;
	/**
	 * Cleared to null whenever a single session is selected.
	 */
	private AbstractSession[] selectedSessions;
	
	private OnDemandThreadPool serverQuerier = new OnDemandThreadPool("SessionPanelQuery", 5, 5, 5);
	
	/**
	 * Compares by identity and does nothing if the component is already installed, so repeated
	 * selections do not trigger a needless remove, add and relayout.
	 */
	private void setCoreComponent(JPanel newComponent) {
		if (rootComponent.getComponentCount() == 0 || rootComponent.getComponent(0) != newComponent) {
			rootComponent.removeAll();
			rootComponent.add(newComponent);
			rootComponent.revalidate();
		}
	}
	
	private SLConfig contentConfig;
	private SLConfig chatConfig;
	private SLConfig commentsConfig;
	private SLConfig advancedConfig;
	
	private JScrollPane contentScroll;
	private JScrollPane advancedScroll;
	
	/**
	 * Each config places one component in a single 1x1 cell with no gaps, so the active view fills
	 * the container; the container starts on the content config, matching the initial modeCurrent.
	 */
	private void initSlidingConfigs() {
		contentScroll = new JScrollPane(infoPanel);
		contentScroll.setBorder(SHBorderFactory.createEmptyBorder());
		contentScroll.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		contentScroll.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		contentScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		advancedScroll = new JScrollPane(advancedPanel);
		advancedScroll.setBorder(SHBorderFactory.createEmptyBorder());
		advancedScroll.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		advancedScroll.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		advancedScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		contentConfig = new SLConfig(containerSliding)
				.gap(0, 0)
				.col(1f).row(1f)
				.place(0, 0, contentScroll);
		
		chatConfig = new SLConfig(containerSliding)
				.gap(0, 0)
				.col(1f).row(1f)
				.place(0, 0, chatPanel);
		
		commentsConfig = new SLConfig(containerSliding)
				.gap(0, 0)
				.col(1f).row(1f)
				.place(0, 0, commentsPanel);
		
		advancedConfig = new SLConfig(containerSliding)
				.gap(0, 0)
				.col(1f).row(1f)
				.place(0, 0, advancedScroll);
		
		// The sliding panel needs a tween manager before any transition in switchToNewView can
		// animate.
		containerSliding.setTweenManager(SLAnimator.createTweenManager());
		
		containerSliding.initialize(contentConfig);
	}
	
	/**
	 * Numbered in the same left-to-right order as the view buttons, because switchToNewView uses
	 * numeric order to pick the slide direction.
	 */
	private final int mode_CONTENT = 0;
	private final int mode_CHAT = 1;
	private final int mode_COMMENTS = 2;
	private final int mode_ADVANCED = 3;
	float modeTime = 0.5f;
	private int modeCurrent = mode_CONTENT;
	
	/**
	 * Example: going from content (0) to comments (2), 2 > 0 so the new view enters from the
	 * right; going back to chat (1) then enters from the left. Selecting the current mode starts
	 * no transition.
	 */
	private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent) {
		if (modeCurrent == myMode) {
			// already there, do nothing!
		}
		else {
			// slide...
			SLSide mySide = myMode > modeCurrent ? SLSide.RIGHT : SLSide.LEFT;
			// The keyframe duration of 0.5 is written inline here.
			SLTransition trans = containerSliding.createTransition().push(new SLKeyframe(myConfig, 0.5f).setStartSide(mySide, myComponent));
			new DoTransition(trans).start();
			
			// remember...
			modeCurrent = myMode;
		}
	}
	
	private int modeAvailable = mode_CONTENT;
	
	private void switchToInfoView() {
		switchToNewView(contentConfig, mode_CONTENT, contentScroll);
	}
	
	private void switchToChatView() {
		switchToNewView(chatConfig, mode_CHAT, chatPanel);
	}
	
	private void switchToCommentsView() {
		switchToNewView(commentsConfig, mode_COMMENTS, commentsPanel);
	}
	
	private void switchToAdvancedView() {
		switchToNewView(advancedConfig, mode_ADVANCED, advancedScroll);
	}
	
	public JComponent getRootComponent() {
		return this.rootComponent;
	}
	
	/**
	 * Builds the whole UI at once; the server query pool is only configured after that.
	 */
	public SessionPanel(HistoryPanel historyPanel) {
		
		this.historyPanel = historyPanel;
		
		initUI();
		
		serverQuerier.setDumpOldJobsOnBufferMaxed(true);
	}
	
	/**
	 * Forwards the client to the video panel and both MultiSessionPanel instances;
	 * ServerQueryRunner reads the stored client on later queries.
	 */
	public void setTechClient(TechClient tc, SessionUploader uploader) {
		this.tc = tc;
		videoPanel.setTechClient(tc, uploader);
		actionsPanel.setTechClient(tc);
		multiSessionPanel.setTechClient(tc);
	}
	
	private void initButtonBar() {
		
		buttonBar.setLayout(new BorderLayout());
		
		buttonBar.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.DETAILS_CONTENT_BORDER));
		buttonBar.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		
		infoViewButton.setToolTipText(Language.get("ACCESS_INFO_TOOLTIP"));
		chatViewButton.setToolTipText(Language.get("ACCESS_FILES_TOOLTIP"));
		commentsViewButton.setToolTipText(Language.get("ACCESS_NOTES_TOOLTIP"));
		advancedButton.setToolTipText(Language.get("ACCESS_ADVANCED_TOOLTIP"));
		
		// Only applies segmented styling; the ButtonGroup below is what makes the selection
		// mutually exclusive.
		SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[] {
			infoViewButton, chatViewButton, commentsViewButton, advancedButton
		});
		
		viewsPanel.setLayout(new GridLayout(1, 4));
		viewsPanel.add(infoViewButton);
		viewsPanel.add(chatViewButton);
		viewsPanel.add(commentsViewButton);
		viewsPanel.add(advancedButton);
		// Starts on the info button to agree with modeCurrent and the initial sliding config.
		infoViewButton.setSelected(true);
		viewsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		
		// wrap in a mutually exclusive button group
		ButtonGroup bg = new ButtonGroup();
		bg.add(infoViewButton);
		bg.add(chatViewButton);
		bg.add(commentsViewButton);
		bg.add(advancedButton);
		
		JPanel middlePanel = new JPanel(new ScaledFlowLayout());
		middlePanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		middlePanel.add(viewsPanel);
		
		JPanel smallButtonsPanel = new JPanel(new ScaledFlowLayout(2, QuaneVikLookAndFeel.scale(5), 0));
		smallButtonsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		smallButtonsPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 5, 0, 0));
		
		// create button bar
		buttonBar.add(middlePanel, BorderLayout.WEST);
		
		// add listeners
		infoViewButton.addActionListener(this);
		chatViewButton.addActionListener(this);
		commentsViewButton.addActionListener(this);
		advancedButton.addActionListener(this);
	}
	
	/**
	 * Order matters: the button bar and sliding configs are set up first, and the chat, comments
	 * and advanced panels are filled afterwards; the configs hold references to those panels, so
	 * their later content still shows.
	 */
	private void initUI() {
		
		actionsPanel = new MultiSessionPanel(historyPanel);
		
		initButtonBar();
		
		containerSingle.setLayout(new BorderLayout());
		containerSingle.add(BorderLayout.NORTH, buttonBar);
		containerSingle.add(BorderLayout.CENTER, containerSliding);
		containerSingle.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		containerSliding.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		
		initSlidingConfigs();
		
		// title panel
		
		titlePanel = new TitlePanel();
		
		// summary panel
		
		summaryPanel = new ColorPropagatingPanel(new GridLayout(1, 1));
		
		// Title above summary, added as the first section with no heading.
		JPanel topBit = new ColorPropagatingPanel(new BorderLayout());
		topBit.add(titlePanel, BorderLayout.NORTH);
		topBit.add(summaryPanel, BorderLayout.CENTER);
		infoPanelWrapper.addContent(topBit, null);
		
		// video section
		
		videoPanel = new VideoPanel(this);
		
		// The returned section is kept so that the video area can later be shown or hidden as a
		// whole.
		videoSection = infoPanelWrapper.addContent(videoPanel, Language.get("HISTORY_SESSION_VIDEOS"));
		
		infoPanelWrapper.addVerticalFiller();
		// Run again after every change to the sections (selection, video visibility) so the
		// colours are redone.
		infoPanelWrapper.setBackgroundColours();
		
		// construct summary panels for displaying data
		
		customerSummaryPanel = new CustomerSummaryPanel();
		machineSummaryPanel = new MachineSummaryPanel();
		demoSummaryPanel = new DemoSummaryPanel();
		
		multiSessionPanel = new MultiSessionPanel(historyPanel);
		
		// setup chat area
		
		chatArea.setEditable(false);
		chatArea.setLineWrap(true);
		
		JScrollPane chatScroll = new JScrollPane(chatArea);
		chatScroll.setBorder(SHBorderFactory.createEmptyBorder());
		chatScroll.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		chatScroll.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		
		JPanel titledChatSection = SHStrippedContentPanel.createTitledSection(chatScroll, Language.get("HISTORY_SESSION_CHAT"));
		
		chatPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
		chatPanel.setLayout(new GridLayout(1, 1));
		chatPanel.add(titledChatSection);
		
		// setup comments area
		
		commentsArea.setEditable(false);
		commentsArea.setLineWrap(true);
		
		JScrollPane commentsScroll = new JScrollPane(commentsArea);
		commentsScroll.setBorder(SHBorderFactory.createEmptyBorder());
		commentsScroll.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		commentsScroll.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		
		JPanel titledCommentsSection = SHStrippedContentPanel.createTitledSection(commentsScroll, Language.get("HISTORY_SESSION_COMMENTS"));
		
		commentsPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
		commentsPanel.setLayout(new GridLayout(1, 1));
		commentsPanel.add(titledCommentsSection);
		
		// sort advanced panel
		
		advancedPanel.setLayout(new GridLayout(1, 1));
		// The advanced view contains only the actions panel.
		advancedPanel.add(actionsPanel);
	}
	
	/**
	 * Always resets to the info view and hides the button bar, since only the info view is filled
	 * for a multi-selection. With null, the view is reset but the previous summary and title
	 * visibility are left as they were.
	 */
	public void setSelectedSessions(AbstractSession[] sessions) {
		buttonBar.setVisible(false);
		infoViewButton.setSelected(true);
		switchToInfoView();
		setCoreComponent(containerSingle);
		selectedSessions = sessions;
		
		if (sessions == null) {
			return;
		}
		
		// The title is filled per session, so it is hidden while several are shown.
		titlePanel.setVisible(false);
		
		summaryPanel.removeAll();
		multiSessionPanel.setSelectedSessions(sessions);
		summaryPanel.add(multiSessionPanel);
		
		// force recolour
		infoPanelWrapper.setBackgroundColours();
		
		rootComponent.revalidate();
		rootComponent.repaint();
	}
	
	/**
	 * Unlike setSelectedSessions, the current view is not reset here. With null, the new selection
	 * is stored but the panels keep the previous session's content.
	 */
	public void setSelectedSession(AbstractSession session) {
		buttonBar.setVisible(true);
		setCoreComponent(containerSingle);
		selectedSession = session;
		selectedSessions = null;
		
		if (session == null) {
			return;
		}
		
		actionsPanel.setSelectedSession(session);
		
		// set up title panel
		
		titlePanel.setVisible(true);
		
		long sessionDuration = Math.max(1000, session.getDuration());
		
		// find and setup summary
		
		summaryPanel.removeAll();
		// Chooses the summary panel by runtime type and casts the remote machine to Customer or
		// Machine, so those sessions are expected to carry that machine type. A session of any
		// other type leaves the summary empty.
		if (session instanceof SupportSession) {
			titlePanel.initFor((SupportSession) session);
			summaryPanel.add(customerSummaryPanel.getRootComponent());
			customerSummaryPanel.initWith((Customer) session.getRemoteMachine());
		}
		else if (session instanceof AccessSession) {
			summaryPanel.add(machineSummaryPanel.getRootComponent());
			titlePanel.initFor((AccessSession) session);
			machineSummaryPanel.initWith((Machine) session.getRemoteMachine(), (AccessSession) session);
		}
		else if (session instanceof DemoSession) {
			summaryPanel.add(demoSummaryPanel.getRootComponent());
			titlePanel.initFor((DemoSession) session);
			demoSummaryPanel.initWith((DemoSession) session);
		}
		
		// chat and comments
		
		int addIndex = 1;
		
		String chat = session.getPostSessionChat();
		// Button visibility doubles as a record of whether the button is currently in viewsPanel,
		// so it is added or removed only when that state changes.
		if (chat != null && chat.length() > 0) {
			chatArea.setText(chat);
			if (!chatViewButton.isVisible()) {
				chatViewButton.setVisible(true);
				viewsPanel.add(chatViewButton, addIndex);
			}
			addIndex++;
		}
		else {
			chatArea.setText("");
			if (chatViewButton.isVisible()) {
				chatViewButton.setVisible(false);
				viewsPanel.remove(chatViewButton);
			}
		}
		
		String comments = session.getPostSessionComments();
		if (comments != null && comments.length() > 0) {
			commentsArea.setText(comments);
			if (!commentsViewButton.isVisible()) {
				commentsViewButton.setVisible(true);
				viewsPanel.add(commentsViewButton, addIndex);
			}
		}
		else {
			commentsArea.setText("");
			if (commentsViewButton.isVisible()) {
				commentsViewButton.setVisible(false);
				viewsPanel.remove(commentsViewButton);
			}
		}
		
		// Needed because buttons may have been added or removed above.
		viewsPanel.revalidate();
		viewsPanel.repaint();
		
		// work out whether we have a local video for this session
		
		File videoFile = TechVideoRepository.getVideoFileFor(session);
		if (! videoFile.exists()) {
			if (session.getSessionID().equals("DUMMY_SESSION")) {
				// write a dummy video
				try {
					FileOutputStream fout = new FileOutputStream(videoFile);
					Random random = new Random();
					byte[] data = new byte[50000];
					random.nextBytes(data);
					for (int i = 0; i < 10; i ++) {
						fout.write(data);
					}
					fout.close();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		// Checked again after the possible write, so a failed write still means there is no local
		// video.
		boolean hasLocalVideo = videoFile.exists();
		long videoDuration = 0;
		// For DUMMY_SESSION a failure to read the duration falls back to 100000; for any other
		// session the failure hides the video section.
		try {
			if (hasLocalVideo) {
				videoDuration = VideoUtils.getVideoDuration(videoFile);
			}
		}
		catch (Throwable ex) {
			if (session.getSessionID().equals("DUMMY_SESSION")) {
				// dummy
				videoDuration = 100000;
			}
			else {
				ex.printStackTrace();
				hasLocalVideo = false;
			}
		}
		
		// set the video details if there is a local video
		if (hasLocalVideo) {
			// Size and duration both come from the local file.
			videoPanel.setVideoDetails(VideoUtils.getTotalSize(videoFile), videoDuration);
			videoSection.setVisible(true);
		}
		else {
			videoSection.setVisible(false);
		}
		
		// query server!
		queryServer(hasLocalVideo);
		
		// force recolour
		infoPanelWrapper.setBackgroundColours();
		
		rootComponent.revalidate();
		rootComponent.repaint();
	}
	
	/**
	 * Static, so it is shared by every SessionPanel: the first dummy query in the process reports
	 * the video as not on the server, and every later one reports it as present.
	 */
	static boolean first = true;
	
	/**
	 * Matches the source by identity against the four view buttons; any other source is ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == infoViewButton) {
			switchToInfoView();
		}
		else if (e.getSource() == chatViewButton) {
			switchToChatView();
		}
		else if (e.getSource() == commentsViewButton) {
			switchToCommentsView();
		}
		else if (e.getSource() == advancedButton) {
			switchToAdvancedView();
		}
	}
	
	public AbstractSession getSelectedSession() {
		return selectedSession;
	}
	
	/**
	 * The runner records selectedSession when it is constructed here, on the caller's thread, not
	 * when the pool runs it.
	 */
	public void queryServer(boolean hasLocalVideo) {
		serverQuerier.runAsync(new ServerQueryRunner(hasLocalVideo));
	}
	
	/**
	 * The backgrounds are recoloured after the visibility change, as after other section changes.
	 */
	public void setVideoSectionVisible(boolean videoSectionVisible) {
		videoSection.setVisible(videoSectionVisible);
		infoPanelWrapper.setBackgroundColours();
	}
	
	/**
	 * Fetches video details for the session selected when the job is queued, then hands them to the
	 * video panel only if that session is still selected.
	 */
	class ServerQueryRunner implements Runnable {

		/**
		 * Checked after the query finishes; when it is set, no result is posted to the UI.
		 */
		private boolean die;
		private boolean isLocal;
		private final AbstractSession session;
		
		public ServerQueryRunner(boolean isLocal) {
			this.isLocal = isLocal;
			// Taken from the outer panel at queue time.
			this.session = SessionPanel.this.selectedSession;
		}
		
		public void die() {
			die = true;
		}
		
		@Override
		public void run() {
			
			// Stays null when there is no client and the session is not the dummy one; null is
			// still passed to the video panel.
			TechClient.VideoDetails selectedSessionVideoDetails = null;
			// Captured when the job is queued so the check below compares against the session this
			// query was made for, not whichever one is selected by the time the reply arrives.
			final AbstractSession session = this.session;
			
			try {
				
				// The client is checked first, so with a client set, even the dummy session is
				// queried normally.
				if (SessionPanel.this.tc != null) {
					
					selectedSessionVideoDetails = tc.getVideoDetailsForSession(session);
				}
				else if (session.getSessionID().equals("DUMMY_SESSION")) {
					
					TechClient.VideoDetails dummyDetails = new TechClient.VideoDetails();
					// 15 minutes in milliseconds: 15 * 60 * 1000 = 900,000.
					dummyDetails.duration = 15 * 60 * 1000;
					if (first) {
						first = false;
						dummyDetails.existsOnServer = false;
					}
					else {
						dummyDetails.existsOnServer = true;
					}
					dummyDetails.htmlExistsOnServer = false;
					dummyDetails.lengthInBytes = 123123123;
					dummyDetails.videoID = "DUMMY_ID";
					dummyDetails.passwordUTF8 = new String("Test!").getBytes(StandardCharsets.UTF_8);
					
					selectedSessionVideoDetails = dummyDetails;
				}
			}
			catch (Exception e) {
				// On failure, null details are still posted so the video panel is updated anyway.
				selectedSessionVideoDetails = null;
				e.printStackTrace();
			}
			
			if (die) {
				return;
			}
			
			// Copied into a final local so the anonymous Runnable can capture it.
			final TechClient.VideoDetails details = selectedSessionVideoDetails;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Runs on the event thread, where selectedSession is written, and compares by
					// identity so replies for an older selection are dropped.
					if (session == SessionPanel.this.selectedSession) {
						videoPanel.loadSelectedSessionVideo(details, isLocal);
					}
				}
			});
		}
	}
	
	/**
	 * Test harness: no tech client is ever set, so the dummy session goes through the dummy video
	 * file and dummy server details.
	 */
	public static void main(String[] args) throws IOException {
		
		Language.loadTranslations();
		
		JFrame frame = QuaneVikFrame.getTestFrame();
		SessionPanel sp = new SessionPanel(null);
		
		frame.getContentPane().add(sp.getRootComponent());
		frame.setVisible(true);
		
		SupportSession createTestSession = SupportSession.createTestSession();
		createTestSession.setSessionID("DUMMY_SESSION");
		sp.setSelectedSession(createTestSession);
	}
}
