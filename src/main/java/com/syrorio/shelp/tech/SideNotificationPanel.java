package com.syrorio.shelp.tech;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.ServerNotificationUtil;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.common.notifications.AlertNotification;
import com.syrorio.shelp.proxy.common.notifications.ReportNotification;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminLicense;
import com.syrorio.shelp.tech.reporting.ReportingClient;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.progtools.TimeUtil;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.components.FadedBorder;
import utils.swing.components.JWrapTextAreaLabel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;

public class SideNotificationPanel implements ActionListener, ListSelectionListener {

	public static final Color BACKGROUND_COLOR = Color.white;

	private SimpleList<Notification> allNotifications = new SimpleList<>();

	private NoContentsInfoPanel rootComponent = new NoContentsInfoPanel(Language.get("NOTIFICATIONS_NONE"), null,
			false);

	private JPanel slidingPanelParent = new JPanel(new GridLayout(1, 1));
	private JPanel mainContentPanel = new JPanel(new BorderLayout());
	private JScrollPane pane = new JScrollPane();
	private JList notificationList = new JList<Notification>();
	private JPanel southPanel = new JPanel();
	private JButton clear = new JButton(Language.get("CLEAR_ALL"));

	private JPanel zoomedContentPanel = new JPanel(new BorderLayout());
	private JScrollPane zoomedPane = new JScrollPane();
	private JPanel zoomedSouthPanel = new JPanel();
	private JButton back = new JButton(Language.get("BACK_NOTIFICATIONS"));

	private ElapsedTimeFormatter timeFormatter = new ElapsedTimeFormatter();
	private DateFormat dateTime = DateFormat.getTimeInstance(DateFormat.SHORT);

	private static final Border FADED_BORDER = SHBorderFactory.createCompoundBorder(new FadedBorder(false, true),
			SHBorderFactory.createEmptyBorder(5, 5, 5, 5));

	private static final Border EMPTY_BORDER = SHBorderFactory.createEmptyBorder(5, 5, 5, 5);

	private LinkedList<NotificationPanel> panels = new LinkedList<>();

	private Component endBuffer = new JPanel();

	private TechClient tc;

	private SLPanel containerSliding = new SLPanel();
	private SLConfig mainConfig;
	private SLConfig zoomedConfig;
	private int unreadCount = 0;

	private void initSlidingConfigs() {
		// Both configs are one cell with no gaps, so whichever panel is placed fills the whole
		// sliding area.
		this.mainConfig = new SLConfig(containerSliding).gap(0, 0).col(1).row(1).place(0, 0, mainContentPanel);
		this.zoomedConfig = new SLConfig(containerSliding).gap(0, 0).col(1).row(1).place(0, 0, zoomedContentPanel);
		containerSliding.setTweenManager(SLAnimator.createTweenManager());
		// Starts on the list view, which matches the initial modeCurrent of mode_MAIN.
		containerSliding.initialize(mainConfig);
	}

	final int mode_MAIN = 0;
	final int mode_ZOOMED = 1;

	float modeTime = 0.5f;
	int modeCurrent = mode_MAIN;

	private TechUi techUI;

	/**
	 * Slides only when the target mode differs, so repeated calls for the current view do nothing.
	 * Direction follows mode order: going to a higher mode (main 0 to zoomed 1) brings the new
	 * view in from the right, and going back brings it in from the left. modeCurrent changes as
	 * soon as the transition starts, not when it ends.
	 */
	private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent) {
		if (modeCurrent != myMode) {
			SLSide mySide = (myMode > modeCurrent) ? SLSide.RIGHT : SLSide.LEFT;
			SLTransition trans = containerSliding.createTransition()
					.push(new SLKeyframe(myConfig, 0.5f).setStartSide(mySide, myComponent));
			new DoTransition(trans).start();
			modeCurrent = myMode;
		}
	}

	public void switchToZoomedView() {
		SideNotificationPanel.this.switchToNewView(zoomedConfig, mode_ZOOMED, zoomedContentPanel);
	}

	public void switchToMainView() {
		SideNotificationPanel.this.switchToNewView(mainConfig, mode_MAIN, mainContentPanel);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Returns null when the selection is cleared, for example after a reset, so there is
		// nothing to open.
		final Notification notification = (Notification) notificationList.getSelectedValue();
		// selection was cleared
		if (notification == null)
			return;
		// Only the first selection of an unread item lowers the count, so selecting the same item
		// again cannot count it twice.
		if (!notification.read) {
			notification.read = true;
			unreadCount--;
			techUI.updateUnreadNotificationCount();
		}
		showNotificationZoomed(notification);

		// The server call runs off the event thread so the UI does not wait on it. A failure is
		// only printed, and the item stays read on this side.
		new Thread() {
			public void run() {
				try {
					tc.markNotificationRead(notification);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * One class serves two roles: a compact list row (large false) and the full zoomed view (large
	 * true). Only the large form gets a border with no fading, action buttons and unlimited
	 * height.
	 */
	class NotificationPanel extends GbPanel implements ActionListener {

		Notification notification;
		private JLabel title;
		private boolean large;
		private JButton[] moreInfoButtons = null;
		private JWrapTextAreaLabel message;
		private JLabel ago;
		private GbPanel buttonsPanel = new GbPanel();

		public NotificationPanel() {
			this(null, false);
		}

		public NotificationPanel(Notification notification, boolean large) {
			super(new Insets(5, 5, 5, 5));
			this.large = large;
			initUI();
			setNotification(notification);
		}

		public void setNotification(Notification n) {
			// A null notification leaves the panel showing whatever it had before.
			if (n == null)
				return;

			this.notification = n;

			title.setText(this.notification.title);

			if (!this.notification.read) {
				title.setIcon(ImageLoader.getImageIcon("images/svg/bulbs/bulb-blue.svg,12"));
			} else {
				title.setIcon(null);
			}

			String msg = this.notification.message;

			message.setText(msg);

			// A timestamp of zero or less leaves the time label's text unchanged. Items from today
			// show the clock time; older ones show the time elapsed since then.
			if (this.notification.timestamp > 0) {
				if (TimeUtil.isToday(this.notification.timestamp)) {
					ago.setText(dateTime.format(new Date(this.notification.timestamp)));
				} else {
					ago.setText(timeFormatter.getFormattedTimeAgo(System.currentTimeMillis() - this.notification.timestamp));
				}
			}

			// Buttons are only built for the large form, so list rows never get an action button.
			if (large) {

				if (!this.notification.isSupportFinishedNotification()) {
					if (this.notification.isNewReleaseNotification()) {
						// if user is admin, they can manage licenses, so let's provide a direct link
						if (tc.isQuaneVikAdminUser()) {
							moreInfoButtons = new JButton[2];
							moreInfoButtons[0] = new JButton(Language.get("NOTIFICATIONS_VIEW_LICENSE"));
							moreInfoButtons[1] = new JButton(Language.get("DOWNLOAD_LATEST_VERSION"));
						} else {
							moreInfoButtons = new JButton[1];
							moreInfoButtons[0] = new JButton(Language.get("DOWNLOAD_LATEST_VERSION"));
						}
					} else if (this.notification.isAlertLimitExceeded()) {
						moreInfoButtons = new JButton[1];
						moreInfoButtons[0] = new JButton(Language.get("ALERT_LIMIT_ACTION"));
					} else if (this.notification.isReportNotification()) {
						moreInfoButtons = new JButton[1];
						moreInfoButtons[0] = new JButton(Language.get("DOWNLOAD"));
					} else if (this.notification.isAlertNotification()) {
						if (this.notification.hasMetadata()) {
							moreInfoButtons = new JButton[1];
							moreInfoButtons[0] = new JButton(Language.get("VIEW_MACHINE"));
						}
					}
				} else if (tc.isQuaneVikAdminUser()) {
					moreInfoButtons = new JButton[1];
					moreInfoButtons[0] = new JButton(Language.get("RENEW_SUPPORT"));
				}
			}

			// When no button array was built, the existing buttons panel is left as it is.
			if (moreInfoButtons != null) {
				buttonsPanel.removeAll();
				int Y = 0;
				for (JButton b : moreInfoButtons) {
					b.addActionListener(this);
					buttonsPanel.add(b, 0, Y++, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(10, 0, 0, 0));
				}
				buttonsPanel.revalidate();
				buttonsPanel.repaint();
			}
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();

			if (!large) {
				// Rows in the list are capped at 80 scaled pixels high, however long the message
				// is.
				if (d.height > QuaneVikLookAndFeel.scale(80)) {
					d.height = QuaneVikLookAndFeel.scale(80);
				}
			}

			return d;
		}

		private void initUI() {

			if (large) {
				setBorder(EMPTY_BORDER);
			} else {
				setBorder(FADED_BORDER);
			}

			this.setBackground(BACKGROUND_COLOR);
			buttonsPanel.setBackground(BACKGROUND_COLOR);
			title = new JLabel();
			SwingUtil.setWidth(title, QuaneVikLookAndFeel.scale(10));
			message = new JWrapTextAreaLabel();
			if (!large) {
				SwingUtil.setHeight(message, QuaneVikLookAndFeel.scale(30));
			}
			ago = new JLabel();

			title.setFont(title.getFont().deriveFont(Font.BOLD));
			message.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
			ago.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);

			int Y = 0;
			this.add(title, 0, Y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
			this.add(ago, 1, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
			this.add(message, 0, Y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
			if (large) {
				this.add(buttonsPanel, 0, Y++, 2, 2, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				this.add(new JPanel(), 0, Y++, 2, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// These checks run in a fixed order, and the first match wins. The button that was
			// clicked is not consulted here, except for a new-release notification.
			if (this.notification.isSupportFinishedNotification()) {
				AdminLicense.showUpdateInBrowser(tc);
			} else if (this.notification.isAlertNotification()) {
				techUI.showMachine(((AlertNotification) this.notification).getMetadata().getMachineID());
			} else if (this.notification.isAlertLimitExceeded()) {
				AdminLicense.showUpdateInBrowser(tc);
			} else if (this.notification.isReportNotification()) {
				// The button stays disabled until the download thread finishes, which blocks a
				// second download started from the same button.
				final JButton source = (JButton) e.getSource();
				source.setEnabled(false);
				new DownloadReportThread(this.notification, source);
			} else if (this.notification.isNewReleaseNotification()) {
				// For admin users, slot 0 holds the license button and slot 1 holds the download
				// button. Non-admin users only have the download button, so they always fall to
				// the else branch.
				if (tc.isQuaneVikAdminUser() && e.getSource() == moreInfoButtons[0]) {
					AdminLicense.showUpdateInBrowser(tc);
				} else {
					try {
						Browser.openURL(new URL("https://vendor.example/downloads"));
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The thread starts itself in its constructor. The cast assumes the caller has already checked
	 * isReportNotification.
	 */
	private class DownloadReportThread extends Thread {

		private final JButton button;
		private final ReportNotification notification;

		public DownloadReportThread(Notification notification, JButton button) {
			this.notification = (ReportNotification) notification;
			this.button = button;
			start();
		}

		@Override
		public void run() {
			try {
				// A null directory means the chooser was cancelled, and then nothing is fetched.
				File saveDir = SafeJFileChooser.saveDirectory(rootComponent);
				if (saveDir != null) {
					ReportingClient.fetchReport(SwingUtil.getRootPaneContainer(rootComponent), tc, saveDir,
							notification.getMetadata().filename, notification.getMetadata().creationTime);
				}
			} finally {
				// The button is re-enabled on cancel, on success and when an exception is thrown.
				button.setEnabled(true);
			}
		}

	}

	public void setTechClient(TechClient tc) {
		this.tc = tc;

	}

	public void showNotificationZoomed(final Notification notification) {
		NotificationPanel notificationPanel = new NotificationPanel(notification, true);
		zoomedPane.setViewportView(notificationPanel);
		zoomedPane.revalidate();
		switchToZoomedView();
	}

	public JPanel getRootComponent() {
		return this.rootComponent;
	}

	/**
	 * techUI may be null, as in main. load and addNotification check for this, but selecting an
	 * item or clearing the list calls techUI directly.
	 */
	public SideNotificationPanel(TechUi techUI) {
		this.techUI = techUI;
		initUI();
	}

	private void initUI() {
		initSlidingConfigs();

		notificationList.setBackground(BACKGROUND_COLOR);
		notificationList.setModel(new SimpleListModel<Notification>(allNotifications));
		notificationList.setCellRenderer(new NotificationCellRenderer());
		notificationList.addListSelectionListener(this);
		pane.setViewportView(notificationList);

		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		pane.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		pane.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		pane.setBorder(SHBorderFactory.createEmptyBorder());

		zoomedPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		zoomedPane.getVerticalScrollBar().setUnitIncrement(SHStyle.SCROLL_UNIT_INCREMENT);
		zoomedPane.getVerticalScrollBar().setBlockIncrement(SHStyle.SCROLL_BLOCK_INCREMENT);
		zoomedPane.setBorder(SHBorderFactory.createEmptyBorder());

		slidingPanelParent.add(containerSliding);
		mainContentPanel.add(pane, BorderLayout.CENTER);
		mainContentPanel.add(southPanel, BorderLayout.SOUTH);
		southPanel.setLayout(new FlowLayout());
		southPanel.add(clear);
		clear.addActionListener(this);

		zoomedContentPanel.add(zoomedPane, BorderLayout.CENTER);
		zoomedContentPanel.add(zoomedSouthPanel, BorderLayout.SOUTH);
		zoomedSouthPanel.setLayout(new FlowLayout());
		zoomedSouthPanel.add(back);
		back.addActionListener(this);
		rootComponent.setContentsPanel(slidingPanelParent);
	}

	public static void main(String args[]) throws IOException, InterruptedException {

		Language.loadTranslations();

		// test load
		Notification[] testData = Notification.createTestNotifications(1);

		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		SideNotificationPanel notificationPanel = new SideNotificationPanel(null);
		notificationPanel.load(testData);
		frame.getContentPane().add(notificationPanel.getRootComponent());
		frame.setVisible(true);
		Thread.sleep(1000);
		// test multi-load
		Notification[] tests = new Notification[100];
		for (int i = 0; i < 100; i++) {
			tests[i] = ServerNotificationUtil.getAlertExceededLimitNotification(i, 100);
		}
		notificationPanel.load(tests);
		for (int i = 0; i < 100; i++) {
			notificationPanel.addNotification(ServerNotificationUtil.getAlertExceededLimitNotification(100 + i, 200));
		}
	}

	/**
	 * Items are added from the last to the first. Every element must be non-null, because unlike
	 * addNotification this method has no null check. The batch is always ended, even if adding
	 * fails.
	 */
	public void load(Notification[] notifications) {
		allNotifications.startBatch();

		try {

			for (int i = notifications.length - 1; i >= 0; i--) {
				Notification notification = notifications[i];
				this.allNotifications.add(notification);
				if (!notification.read) {
					unreadCount++;
				}
			}

			rootComponent.setHasContents(this.allNotifications.size() > 0);
			if (techUI != null) {
				techUI.updateUnreadNotificationCount();
			}
		} finally {
			allNotifications.endBatch();
		}
	}

	public void addNotification(final Notification newNotification) {
		if (newNotification == null)
			return;

		allNotifications.add(newNotification);
		if (!newNotification.read) {
			unreadCount++;
			if (techUI != null) {
				techUI.updateUnreadNotificationCount();
			}
		}

		rootComponent.setHasContents(this.allNotifications.size() > 0);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == clear) {
			try {
				// The server clear runs in the background, while the local list state and count
				// are reset right away without waiting for it.
				new Thread() {
					public void run() {
						try {
							tc.clearAllNotifications();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();

				panels.clear();
				allNotifications.clear();
				notificationList.removeAll();
				notificationList.revalidate();
				notificationList.repaint();
				rootComponent.setHasContents(false);
				

				unreadCount = 0;
				
				techUI.updateUnreadNotificationCount();
				
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else if (e.getSource() == back) {
			switchToMainView();
		}
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	/**
	 * One panel instance is reused to paint every row, which is the usual Swing renderer pattern.
	 * Each call refills it from the value, and any value that is not a Notification is painted
	 * with the previous content.
	 */
	class NotificationCellRenderer implements ListCellRenderer {

		NotificationPanel notificationPanel;

		public NotificationCellRenderer() {
			notificationPanel = new NotificationPanel();
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			if (value instanceof Notification) {
				notificationPanel.setNotification((Notification) value);
			}

			return notificationPanel;
		}

	}

}
