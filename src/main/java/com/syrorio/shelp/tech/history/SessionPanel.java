/*
 * Shows the details of the history session that is selected, or a summary when several are
 * selected, inside a sliding container. A segmented bar of toggle buttons switches that container
 * between four views: info, chat, comments and advanced. setSelectedSession fills a title and a
 * summary panel that fits the session type. It shows or hides the chat and comments buttons
 * depending on whether the session has that text, and it checks for a local video file. It then
 * queues a ServerQueryRunner, whose video details reach the VideoPanel on the Swing event thread
 * only if the same session is still selected.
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
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.shelp.tech.video.TechVideoRepository;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import utils.progtools.OnDemandThreadPool;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

// ----------
// Responsible for displaying information on the currently selected session.
// ----------

public class SessionPanel implements ActionListener {
	/**
	 * Stays null until setTechClient is called; ServerQueryRunner checks for null and then fetches
	 * nothing, except made-up details for the session with ID "DUMMY_SESSION".
	 */
	private TechClient tc;

	private final JPanel buttonBar = new JPanel();
	private final JPanel viewsPanel = new JPanel();
	private final JToggleButton infoViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/dialogs/information-square.svg,16"));
	private final JToggleButton chatViewButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/chat/chat.svg,16"));
	private final JToggleButton commentsViewButton = new JToggleButton(ImageLoader.getImageIcon(Icons.HISTORY_COMMENTS));
	private final JToggleButton advancedButton = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/gear.svg,16"));
	/**
	 * A 1x1 GridLayout makes its single child fill the whole area; setCoreComponent decides which
	 * child that is.
	 */
	private final JPanel rootComponent = new JPanel(new GridLayout(1, 1));
	private final JPanel containerSingle = new JPanel();
	private final SLPanel containerSliding = new SLPanel();

	private final GbPanel infoPanel = new GbPanel();
	private final StrippedContentPanel infoPanelWrapper = new StrippedContentPanel(infoPanel, false);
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
	 * Placed inside advancedPanel by initUI, so it is the content of the advanced view.
	 */
	private MultiSessionPanel actionsPanel = new MultiSessionPanel();

	/**
	 * Shown in the summary area in place of the type-specific summary when setSelectedSessions is
	 * given an array.
	 */
	private MultiSessionPanel multiSessionPanel;

	private AbstractSession selectedSession;

	/**
	 * setSelectedSession sets this to null, so at most one of the two selection modes is current
	 * after that call.
	 */
	private AbstractSession[] selectedSessions;

	/**
	 * The constructor makes this pool discard older jobs when its buffer is full, so fast
	 * selection changes do not queue an unbounded number of server queries.
	 */
	private OnDemandThreadPool serverQuerier = new OnDemandThreadPool("SessionPanelQuery", 5, 5, 5);

	/**
	 * Replaces the child only when it differs, so repeated selection calls do not remove and
	 * re-add the same panel; on the first call the root is empty and the panel is added.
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
	 * Each config places one component in a single cell that fills the container. The chat and
	 * comments panels are filled later in initUI, but the configs keep references to them, so that
	 * order still works. Starting on contentConfig matches modeCurrent = 0 and the info button
	 * being preselected.
	 */
	private void initSlidingConfigs() {
		contentScroll = new JScrollPane(infoPanel);
		contentScroll.setBorder(SHBorderFactory.createEmptyBorder());
		contentScroll.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		contentScroll.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		contentScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		advancedScroll = new JScrollPane(advancedPanel);
		advancedScroll.setBorder(SHBorderFactory.createEmptyBorder());
		advancedScroll.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		advancedScroll.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		advancedScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// One config per view; transitions slide between them
		contentConfig = new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, contentScroll);
		chatConfig = new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, chatPanel);
		commentsConfig = new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, commentsPanel);
		advancedConfig = new SLConfig(containerSliding).gap(0, 0).col(1f).row(1f).place(0, 0, advancedScroll);
		containerSliding.setTweenManager(SLAnimator.createTweenManager());
		containerSliding.initialize(contentConfig);
	}

	/**
	 * The numeric order of these modes sets the slide direction in switchToNewView, so it must
	 * follow the left-to-right order of the buttons.
	 */
	private final int mode_CONTENT = 0;
	private final int mode_CHAT = 1;
	private final int mode_COMMENTS = 2;
	private final int mode_ADVANCED = 3;
	float modeTime = 0.5f;
	/**
	 * Starts at mode_CONTENT because the sliding panel is initialized with contentConfig.
	 */
	private int modeCurrent = 0;

	/**
	 * Does nothing when the requested mode is already current, so clicking the selected button
	 * again starts no animation.
	 */
	private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent) {
		// Slide in from the right for later modes, from the left for earlier ones
		if (modeCurrent != myMode) {
			// Example: going from CONTENT (0) to COMMENTS (2) gives 2 > 0, so the view comes in
			// from the RIGHT; going from COMMENTS (2) back to CHAT (1) brings it in from the LEFT.
			SLSide mySide = myMode > modeCurrent ? SLSide.RIGHT : SLSide.LEFT;
			// The keyframe lasts 0.5 and makes the incoming component start from mySide.
			SLTransition trans = containerSliding.createTransition().push(new SLKeyframe(myConfig, 0.5f).setStartSide(mySide, myComponent));
			new DoTransition(trans).start();
			// Updated as soon as the animation starts, so a click during the slide compares
			// against the target mode.
			modeCurrent = myMode;
		}
	}

	private int modeAvailable = 0;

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
		return rootComponent;
	}

	/**
	 * Builds every component up front; videoPanel and the summary panels exist from here on.
	 */
	public SessionPanel() {
		initUI();
		serverQuerier.setDumpOldJobsOnBufferMaxed(true);
	}

	/**
	 * Stores the client for later ServerQueryRunner jobs and passes it, with the uploader, to the
	 * video panel.
	 */
	public void setTechClient(TechClient tc, SessionUploader uploader) {
		this.tc = tc;
		videoPanel.setTechClient(tc, uploader);
	}

	private void initButtonBar() {
		buttonBar.setLayout(new BorderLayout());

		buttonBar.setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.DETAILS_CONTENT_BORDER));
		buttonBar.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		infoViewButton.setToolTipText(Language.get("ACCESS_INFO_TOOLTIP"));
		chatViewButton.setToolTipText(Language.get("ACCESS_FILES_TOOLTIP"));
		commentsViewButton.setToolTipText(Language.get("ACCESS_NOTES_TOOLTIP"));
		advancedButton.setToolTipText(Language.get("ACCESS_ADVANCED_TOOLTIP"));

		// Styles the four toggles as one segmented control; the ButtonGroup below is what makes
		// them mutually exclusive.
		SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(new AbstractButton[] { infoViewButton, chatViewButton, commentsViewButton, advancedButton });

		viewsPanel.setLayout(new GridLayout(1, 4));
		viewsPanel.add(infoViewButton);
		viewsPanel.add(chatViewButton);
		viewsPanel.add(commentsViewButton);			
		viewsPanel.add(advancedButton);
		// Preselected to match the content view that initSlidingConfigs shows first.
		infoViewButton.setSelected(true);

		viewsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		ButtonGroup bg = new ButtonGroup();
		bg.add(infoViewButton);
		bg.add(chatViewButton);
		bg.add(commentsViewButton);		
		bg.add(advancedButton);

		JPanel middlePanel = new JPanel(new FlowLayout());
		middlePanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		middlePanel.add(viewsPanel);

		JPanel smallButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		smallButtonsPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
		smallButtonsPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 5, 0, 0));

		buttonBar.add(middlePanel, BorderLayout.WEST);

		// All four buttons report to actionPerformed, which tells them apart by event source.
		infoViewButton.addActionListener(this);
		chatViewButton.addActionListener(this);
		commentsViewButton.addActionListener(this);
		advancedButton.addActionListener(this);

	}

	// -------------------
	// Content works as follows:
	//
	// A button bar switches between the different views (information, chat, comments, advanced).
	// When those buttons are clicked, a sliding pane switches content.
	// ------------------

	private void initUI() {

		actionsPanel = new MultiSessionPanel();
		// Must run before containerSingle is assembled, since containerSingle adds buttonBar.
		initButtonBar();

		containerSingle.setLayout(new BorderLayout());
		containerSingle.add(BorderLayout.NORTH, buttonBar);
		containerSingle.add(BorderLayout.CENTER, containerSliding);
		containerSingle.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		containerSliding.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

		// Needs containerSliding to exist and must come before any switch call, which uses the
		// configs and scroll panes built there.
		initSlidingConfigs();

		titlePanel = new TitlePanel();
		summaryPanel = new ColorPropagatingPanel(new GridLayout(1, 1));
		JPanel topBit = new ColorPropagatingPanel(new BorderLayout());
		topBit.add(titlePanel, BorderLayout.NORTH);
		topBit.add(summaryPanel, BorderLayout.CENTER);
		// Title and summary form the first section, which has no heading.
		infoPanelWrapper.addContent(topBit, null);

		videoPanel = new VideoPanel(this);
		// Keeps the returned section so the whole video block, heading included, can be shown or
		// hidden per session.
		videoSection = infoPanelWrapper.addContent(videoPanel, Language.get("HISTORY_SESSION_VIDEOS"));

		// Adds vertical filler after the video section.
		infoPanelWrapper.addVerticalFiller();

		// Called again after every change to section visibility in the methods below, since the
		// colours are recomputed from the visible sections.
		infoPanelWrapper.setBackgroundColours();

		// Created once and reused; setSelectedSession only swaps which root component sits in
		// summaryPanel and re-initializes it.
		customerSummaryPanel = new CustomerSummaryPanel();
		machineSummaryPanel = new MachineSummaryPanel();

		demoSummaryPanel = new DemoSummaryPanel();
		multiSessionPanel = new MultiSessionPanel();

		chatArea.setEditable(false);
		chatArea.setLineWrap(true);
		JScrollPane chatScroll = new JScrollPane(chatArea);
		chatScroll.setBorder(SHBorderFactory.createEmptyBorder());
		chatScroll.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		chatScroll.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		
		JPanel titledChatSection = StrippedContentPanel.createTitledSection(chatScroll, Language.get("HISTORY_SESSION_CHAT"));		
		chatPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
		chatPanel.setLayout(new GridLayout(1, 1));
		chatPanel.add(titledChatSection);

		commentsArea.setEditable(false);
		commentsArea.setLineWrap(true);
		// Despite its name, this scroll pane wraps the comments area, not the chat area.
		JScrollPane chatScroll1 = new JScrollPane(commentsArea);
		chatScroll1.setBorder(SHBorderFactory.createEmptyBorder());
		chatScroll1.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		chatScroll1.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		
		JPanel titledCommentsSection = StrippedContentPanel.createTitledSection(chatScroll1, Language.get("HISTORY_SESSION_COMMENTS"));
		commentsPanel.setBorder(SHBorderFactory.createEmptyBorder(3, 3, 3, 3));
		commentsPanel.setLayout(new GridLayout(1, 1));
		commentsPanel.add(titledCommentsSection);
		
		
		advancedPanel.setLayout(new GridLayout(1, 1));
		advancedPanel.add(actionsPanel);
	}

	/**
	 * A null array still shows the container and clears the stored selection, but leaves the
	 * previous content on screen. Otherwise it hides the title and puts the multi-session summary
	 * in place; the video, chat and comments views keep whatever the last single selection put
	 * there.
	 */
	public void setSelectedSessions(AbstractSession sessions[]) {

		setCoreComponent(containerSingle);
		selectedSessions = sessions;

		if (sessions == null) {
			return;
		}

		titlePanel.setVisible(false);
		summaryPanel.removeAll();
		multiSessionPanel.setSelectedSessions(sessions);
		summaryPanel.add(multiSessionPanel);

		infoPanelWrapper.setBackgroundColours();
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	/**
	 * Order matters here: the summary, the view buttons and the local video state are set up
	 * synchronously, and then the server query is queued last so it captures this session as its
	 * snapshot.
	 */
	public void setSelectedSession(AbstractSession session) {

		setCoreComponent(containerSingle);
		selectedSession = session;
		selectedSessions = null;

		if (session == null) {
			return;
		}

		titlePanel.setVisible(true);

		long sessionDuration = Math.max(1000, session.getDuration());

		summaryPanel.removeAll();

		// A session of any other type leaves summaryPanel empty and the title as it was.
		if (session instanceof SupportSession) {
			titlePanel.initFor((SupportSession) session);
			summaryPanel.add(customerSummaryPanel.getRootComponent());
			// For support sessions the remote machine is cast to Customer; access sessions cast it
			// to Machine instead.
			customerSummaryPanel.initWith((Customer) session.getRemoteMachine());
		} else if (session instanceof AccessSession) {
			summaryPanel.add(machineSummaryPanel.getRootComponent());
			titlePanel.initFor((AccessSession) session);
			machineSummaryPanel.initWith((Machine) session.getRemoteMachine(), (AccessSession) session);
		} else if (session instanceof DemoSession) {
			summaryPanel.add(demoSummaryPanel.getRootComponent());
			titlePanel.initFor((DemoSession) session);
			demoSummaryPanel.initWith((DemoSession) session);
		}

		// The info button is at index 0, so chat goes in at 1. Example: with chat present addIndex
		// becomes 2, so comments land after chat; without chat, comments go at 1, right after
		// info.
		int addIndex = 1;
		String chat = session.getPostSessionChat();
		if (chat != null && chat.length() > 0) {
			chatArea.setText(chat);
			// Visibility doubles as the record of whether the button is currently in viewsPanel,
			// so the add and remove calls stay in step and the button is never added twice.
			if (!chatViewButton.isVisible()) {
				chatViewButton.setVisible(true);
				viewsPanel.add(chatViewButton, addIndex);
			}
			addIndex++;
		} else {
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
		} else {
			commentsArea.setText("");
			if (commentsViewButton.isVisible()) {
				commentsViewButton.setVisible(false);
				viewsPanel.remove(commentsViewButton);
			}
		}

		// Needed because buttons may have been added or removed from the grid.
		viewsPanel.revalidate();
		viewsPanel.repaint();

		File videoFile = TechVideoRepository.getVideoFileFor(session);

		// Only for the test session: writes ten copies of one 50000-byte random block, 500000
		// bytes in all, so the file exists. Any failure is printed and ignored.
		if (!videoFile.exists() && session.getSessionID().equals("DUMMY_SESSION")) {
			// Create a dummy file
			try {
				FileOutputStream fout = new FileOutputStream(videoFile);
				Random r = new Random();
				byte[] b = new byte[50000];
				r.nextBytes(b);
				for (int i = 0; i < 10; i++) {
					fout.write(b);
				}

				fout.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}

		}

		// Checked again because the block above may have just created the file.
		boolean hasLocalVideo = videoFile.exists();
		long videoDuration = 0;
		try {
			if (hasLocalVideo) {
				videoDuration = VideoUtils.getVideoDuration(videoFile);
			}
		} catch (Throwable ex) {
			if (session.getSessionID().equals("DUMMY_SESSION")) {
				videoDuration = 100000;
			} else {
				ex.printStackTrace();
				hasLocalVideo = false;
			}
		}
		// The video section is shown only when a local file exists and its duration could be read.
		// queryServer then receives this same flag.
		if (hasLocalVideo) {
			videoPanel.setVideoDetails(VideoUtils.getTotalSize(videoFile), videoDuration);
			videoSection.setVisible(true);
		} else {
			videoSection.setVisible(false);
		}

		// Fetch video details from the server and update the video panel
		queryServer(hasLocalVideo);

		infoPanelWrapper.setBackgroundColours();
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	/**
	 * Shared by every instance: the first made-up query reports the video as not on the server,
	 * and every later one reports it as present.
	 */
	static boolean first = true;

	@Override
	public void actionPerformed(ActionEvent e) {
		// Switch slide based on the clicked button
		if (e.getSource() == infoViewButton) {
			switchToInfoView();
		} else if (e.getSource() == chatViewButton) {
			switchToChatView();
		} else if (e.getSource() == commentsViewButton) {
			switchToCommentsView();
		} else if (e.getSource() == advancedButton) {
			switchToAdvancedView();
		}
	}

	public AbstractSession getSelectedSession() {
		return selectedSession;
	}

	/**
	 * The runner takes its snapshot of selectedSession when it is constructed here, on the calling
	 * thread, not when the pool runs it.
	 */
	public void queryServer(boolean hasLocalVideo) {
		// Fetch video details for the selected session on a thread pool
		serverQuerier.runAsync(new ServerQueryRunner(hasLocalVideo));
	}

	/**
	 * Backgrounds are recomputed because they depend on which sections are visible.
	 */
	public void setVideoSectionVisible(boolean videoSectionVisible) {
		videoSection.setVisible(videoSectionVisible);
		infoPanelWrapper.setBackgroundColours();
	}

	class ServerQueryRunner implements Runnable {
		/**
		 * Set by die() and checked once, after the fetch; a job marked this way drops its result
		 * instead of updating the panel.
		 */
		private boolean die;
		private boolean isLocal;
		private final AbstractSession session;

		public ServerQueryRunner(boolean isLocal) {
			this.isLocal = isLocal;
			// The snapshot of the selection that run() fetches for and later compares against.
			this.session = selectedSession;
		}

		public void die() {
			this.die = true;
		}

		@Override
		public void run() {

			// 1. Fetch SessionVideoInfo
			TechClient.VideoDetails selectedSessionVideoDetails = null;

			// Snapshot of the selection taken when the job is queued; the identity check below
			// compares against it to drop results for a session that is no longer selected.
			final AbstractSession session = this.session;

			try {
				// With no client and a session other than the test one, details stay null, and
				// null is still passed to the video panel.
				if (tc != null) {
					selectedSessionVideoDetails = tc.getVideoDetailsForSession(session);
				} else {
					// Without a tech client, make up details for the dummy session
					if (session.getSessionID().equals("DUMMY_SESSION")) {
						TechClient.VideoDetails dummyDetails = new TechClient.VideoDetails();
						// 15 * 60000 = 900000.
						dummyDetails.duration = 15 * 60000;
						if (first) {
							first = false;
							dummyDetails.existsOnServer = false;
						} else {
							dummyDetails.existsOnServer = true;
						}
						dummyDetails.htmlExistsOnServer = false;
						dummyDetails.lengthInBytes = 123123123;
						dummyDetails.videoID = "DUMMY_ID";
						// A fixed test password, stored as UTF-8 bytes.
						dummyDetails.passwordUTF8 = new String("Test!").getBytes("UTF8");
						selectedSessionVideoDetails = dummyDetails;
					}
				}
			} catch (Exception e) {
				// Any failure from the client or the encoding gives null details rather than
				// ending the job.
				selectedSessionVideoDetails = null;
				e.printStackTrace();
			}

			if (die) {
				return;
			}

			// Skip the update if the selected session changed meanwhile
			final TechClient.VideoDetails details = selectedSessionVideoDetails;
			// Swing components are updated only on the event dispatch thread, so the result is
			// handed over through invokeLater.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// A reference comparison: results are dropped unless the exact same session
					// object is still selected when this runs.
					if (session == selectedSession) {
						// 2. Update VideoPanel as needed
						videoPanel.loadSelectedSessionVideo(details, isLocal);
					}
				}
			});
		}
	}

	/**
	 * Test harness: with no tech client set, the "DUMMY_SESSION" ID triggers both the generated
	 * video file and the made-up server details.
	 */
	public static void main(String[] args) throws IOException {

		Language.loadTranslations();
		JFrame frame = QuaneVikFrame.getTestFrame();
		SessionPanel sp = new SessionPanel();
		frame.getContentPane().add(sp.getRootComponent());
		frame.setVisible(true);
		final SupportSession ss = SupportSession.createTestSession();
		ss.setSessionID("DUMMY_SESSION");
		sp.setSelectedSession(ss);
	}

}
