/*
 * Side panel that lists notifications and slides to a larger detail view of one of them, using an
 * animated SLPanel transition between two layouts. All notifications sit in one SimpleList shown
 * by a JList whose renderer reuses a compact NotificationPanel. Clicking a row marks it read,
 * adjusts unreadCount, tells TechUi to refresh its count and builds a large NotificationPanel for
 * the zoomed view. The large panel adds action buttons chosen by notification type and server
 * rights, and routes their clicks to TechUi, the browser or a background report download. Several
 * paths use the TechClient without a null check, so setTechClient should be called before the
 * panel is used.
 */
package com.syrorio.shelp.tech.chat;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.common.notifications.AlertErrorNotification;
import com.syrorio.shelp.proxy.common.notifications.AlertNotification;
import com.syrorio.shelp.proxy.common.notifications.OfficialNotification;
import com.syrorio.shelp.proxy.common.notifications.ReportNotification;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechUi;
import com.syrorio.shelp.tech.admin.subsections.gettingstarted.AdminLicense;
import com.syrorio.shelp.tech.reporting.ReportingClient;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.progtools.TimeUtil;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingThreadPools;
import utils.swing.SwingUtil;
import utils.swing.browser.Browser;
import utils.swing.components.FadedBorder;
import utils.swing.components.JWrapTextAreaLabel;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;

public class SideNotificationPanel implements ActionListener {

	/**
	 * Shared by the list and by the compact and large panels, so rows blend into the list
	 * background.
	 */
	public static final Color BACKGROUND_COLOR = SHStyle.PANEL_BACKGROUND_WHITE;

	private final SimpleList<Notification> allNotifications = new SimpleList<Notification>();

	/**
	 * Shows the NOTIFICATIONS_NONE message or slidingPanelParent, depending on the flag that load,
	 * addNotification and the clear button pass to setHasContents.
	 */
	private final NoContentsInfoPanel rootComponent = new NoContentsInfoPanel(Language.get("NOTIFICATIONS_NONE"), null, false);
	/**
	 * A 1x1 grid so the sliding container fills the whole content area.
	 */
	private final JPanel slidingPanelParent = new JPanel(new GridLayout(1, 1));

	// main panel
	private final JPanel mainContentPanel = new JPanel(new BorderLayout());
	private final JScrollPane pane = new JScrollPane();
	private final JList<Notification> notificationList = new JList<Notification>();
	private final JPanel northPanel = new JPanel();
	private final JPanel southPanel = new JPanel();
	private final JButton clear = new JButton(Language.get("CLEAR_ALL"));

	// zoomed panel
	private final JPanel zoomedContentPanel = new JPanel(new BorderLayout());
	private final JScrollPane zoomedPane = new JScrollPane();
	private final JPanel zoomedSouthPanel = new JPanel();
	private final JButton back = new JButton(Language.get("BACK_NOTIFICATIONS"));

	private final ElapsedTimeFormatter timeFormatter = new ElapsedTimeFormatter();
	/**
	 * Short clock-time format used only for notifications stamped today. Older ones show elapsed
	 * time through timeFormatter instead.
	 */
	private final DateFormat dateTime = DateFormat.getTimeInstance(DateFormat.SHORT);

	/**
	 * Compact list rows use the faded border, and the large zoomed panel uses the plain 5-pixel
	 * empty border.
	 */
	private static final Border FADED_BORDER = SHBorderFactory.createCompoundBorder(new FadedBorder(false, true), SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
	private static final Border EMPTY_BORDER = SHBorderFactory.createEmptyBorder(5, 5, 5, 5);
	private TechClient tc;
	private final SLPanel containerSliding = new SLPanel();
	private SLConfig mainConfig;
	private SLConfig zoomedConfig;

	/**
	 * Raised by load and addNotification for each unread entry, lowered the first time an entry is
	 * selected, set to zero by the clear button, and read through getUnreadCount.
	 */
	private int unreadCount = 0;

	private void initSlidingConfigs() {
		// Each config fills the SLPanel with exactly one panel and no gaps, so switching config
		// swaps which panel is visible.
		mainConfig = new SLConfig(containerSliding).gap(0, 0).col(1f).row(1.0f).place(0, 0, mainContentPanel);
		zoomedConfig = new SLConfig(containerSliding).gap(0, 0).col(1f).row(1.0f).place(0, 0, zoomedContentPanel);
		containerSliding.setTweenManager(SLAnimator.createTweenManager());
		// Starts on the list view, which matches the initial value of modeCurrent.
		containerSliding.initialize(mainConfig);

	}

	/**
	 * The mode numbers are ordered on purpose, because switchToNewView compares them to pick the
	 * slide direction.
	 */
	final int mode_MAIN = 0;
	final int mode_ZOOMED = 1;
	int modeCurrent = mode_MAIN;

	private final TechUi techUI;

	private void switchToNewView(SLConfig myConfig, int myMode, Component myComponent) {
		// A request for the mode already shown does nothing. Opening another notification while
		// zoomed therefore only replaces the viewport content and does not slide.
		if (modeCurrent != myMode) {
			// For example, main (0) to zoomed (1) gives 1 > 0, so the new panel enters from the
			// right. Going back gives 0 < 1, so it enters from the left.
			SLSide mySide = myMode > modeCurrent ? SLSide.RIGHT : SLSide.LEFT;

			SLTransition trans = containerSliding.createTransition() //
					.push(new SLKeyframe(myConfig, 0.5f).setStartSide(mySide, myComponent));
			new DoTransition(trans).start();
			// modeCurrent changes as soon as the transition starts, so repeated calls for the same
			// mode during the animation are ignored.
			modeCurrent = myMode;
		}
	}

	public void switchToZoomedView() {
		switchToNewView(zoomedConfig, mode_ZOOMED, zoomedContentPanel);
	}

	public void switchToMainView() {
		switchToNewView(mainConfig, mode_MAIN, mainContentPanel);
	}

	/**
	 * The read flag is set before the count is decremented, so selecting an entry again never
	 * lowers unreadCount twice. The server is told after the zoomed view is shown. A failure there
	 * is only printed, and the entry stays read locally.
	 */
	public void selectNotification(Notification notification) {
		if (!notification.read) {
			notification.read = true;
			unreadCount--;
			if (this.techUI != null) {
				this.techUI.updateUnreadNotificationCount();
			}
		}

		showNotificationZoomed(notification);

		SwingThreadPools.UI_THREAD_POOL.runImmediately(() -> {
			try {
				if (tc != null) {
					tc.markNotificationRead(notification);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		});
	}

	/**
	 * Warning takes priority over error when setNotification picks the unread icon, because it is
	 * tested first.
	 */
	public static boolean isWarningNotification(Notification n) {
		return n.isMemoryWarningNotification() || n.isClockNotification();
	}

	public static boolean isErrorNotification(Notification n) {
		return n.isAlertLimitExceeded() || n.isAlertErrorNotification() || //
				n.isMemoryErrorNotification() || n.isLetsEncryptRenewalErrorNotification() || //
				n.isEncodingErrorNotification();
	}

	/**
	 * Used in two forms. The compact form, with large false, is the list renderer and is capped in
	 * height. The large form is built fresh for the zoomed view and adds type-specific buttons.
	 */
	class NotificationPanel extends GbPanel implements ActionListener {
		Notification notification;
		private JLabel title;
		private final boolean large;
		private JButton[] moreInfoButtons = null;
		private JWrapTextAreaLabel message;
		private JLabel ago;
		private final GbPanel buttonsPanel = new GbPanel();

		/**
		 * The renderer builds an empty compact panel with this constructor. setNotification(null)
		 * returns early, so the labels stay blank until a row is rendered.
		 */
		public NotificationPanel() {
			this(null, false);
		}

		public NotificationPanel(Notification notification, boolean large) {
			super(new ScaledInsets(5, 5, 5, 5));
			this.large = large;
			initUI();
			setNotification(notification);
		}

		public void setNotification(Notification n) {
			if (n == null) {
				return;
			}

			this.notification = n;
			// The HTML nobr wrapper keeps the title on one line. The small width set in initUI
			// lets the title be cut off instead of pushing the time label aside.
			title.setText("<html><nobr>" + notification.title);
			// Unread entries get a warning, error, official or generic icon, in that order of
			// checks. Read entries keep only the official logo. setIcon(null) matters because the
			// renderer panel carries the previous row's icon.
			if (!notification.read) {
				if (isWarningNotification(notification)) {
					title.setIcon(ImageLoader.getImageIcon(TechnicianIcons.NOTIFICATION_UNREAD_WARNING));
				} else if (isErrorNotification(notification)) {
					title.setIcon(ImageLoader.getImageIcon(TechnicianIcons.NOTIFICATION_UNREAD_ERROR));

				} else if (notification.isOfficialNotification()) {
					title.setIcon(ImageLoader.getImageIcon(TechnicianIcons.SH_LOGO_INTERNAL));
				} else {
					title.setIcon(ImageLoader.getImageIcon(TechnicianIcons.NOTIFICATION_UNREAD));
				}
			} else {
				if (notification.isOfficialNotification()) {
					title.setIcon(ImageLoader.getImageIcon(TechnicianIcons.SH_LOGO_INTERNAL));
				} else {
					title.setIcon(null);
				}
			}

			String msg = notification.message;
			message.setText(msg);

			// A timestamp of zero or less skips the time label.
			if (notification.timestamp > 0) {
				// Today's entries show a clock time. Older ones pass the age in milliseconds to
				// the formatter, for example 259,200,000 for an entry three days old.
				if (TimeUtil.isToday(notification.timestamp)) {
					ago.setText(dateTime.format(new Date(notification.timestamp)));
				} else {
					ago.setText(timeFormatter.getFormattedTimeAgo(System.currentTimeMillis() - notification.timestamp));
				}
			}

			// Buttons are built only in the large form, and several types offer them only when the
			// TechClient reports server administration rights.
			if (large) {
				if (notification.isMemoryErrorNotification() || notification.isMemoryWarningNotification()) {
					if (tc.canAdministerServer()) {
						moreInfoButtons = new JButton[1];
						moreInfoButtons[0] = new JButton(Language.get("ADJUST_MEMORY_NOW"));
					}
				} else if (notification.isSupportFinishedNotification()) {
					if (tc.canAdministerServer()) {
						moreInfoButtons = new JButton[1];
						moreInfoButtons[0] = new JButton(Language.get("RENEW_SUPPORT"));
					}
				} else if (notification.isNewReleaseNotification()) {
					if (tc.canAdministerServer()) {
						// Button order matters, because actionPerformed treats moreInfoButtons[0]
						// as the license button only for administrators. Any other source opens
						// the download page.
						moreInfoButtons = new JButton[2];
						moreInfoButtons[0] = new JButton(Language.get("NOTIFICATIONS_VIEW_LICENSE"));
						moreInfoButtons[1] = new JButton(Language.get("DOWNLOAD_LATEST_VERSION"));
					} else {
						moreInfoButtons = new JButton[1];
						moreInfoButtons[0] = new JButton(Language.get("DOWNLOAD_LATEST_VERSION"));
					}

				} else if (notification.isAlertLimitExceeded()) {
					moreInfoButtons = new JButton[1];
					moreInfoButtons[0] = new JButton(Language.get("ALERT_LIMIT_ACTION"));
				} else if (notification.isReportNotification()) {
					moreInfoButtons = new JButton[1];
					moreInfoButtons[0] = new JButton(Language.get("DOWNLOAD"));
				} else if (notification.isAlertNotification()) {
					if (notification.hasMetadata()) {
						moreInfoButtons = new JButton[1];
						moreInfoButtons[0] = new JButton(Language.get("VIEW_MACHINE"));
					}
				} else if (notification.isAlertErrorNotification()) {
					if (notification.hasMetadata()) {
						// Alert errors get no button. A non-empty reason from the metadata is
						// appended to the message after a blank line.
						AlertErrorNotification.AlertErrorMetadata meta = (AlertErrorNotification.AlertErrorMetadata) notification.metadata;
						if (meta != null && meta.reason != null && meta.reason.length() > 0) {
							message.setText(message.getText() + "\n\n" + Language.get("REASON") + ": " + meta.reason);
						}
					}
				} else if (notification.isOfficialNotification()) {
					moreInfoButtons = new JButton[1];
					moreInfoButtons[0] = new JButton(Language.get("MORE_DETAILS"));
				}
			}

			// The buttons panel is rebuilt only when some type produced buttons. Each button
			// listens to this panel and takes its own grid row, with 10 scaled pixels of space
			// above.
			if (moreInfoButtons != null) {
				buttonsPanel.removeAll();
				int Y = 0;
				for (JButton b : moreInfoButtons) {
					b.addActionListener(this);
					buttonsPanel.add(b, 0, Y++, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 0, 0));
				}

				buttonsPanel.revalidate();
				buttonsPanel.repaint();
			}
		}

		/**
		 * Compact rows are capped at 80 scaled pixels, so a row that wants 120 is drawn at 80.
		 * Large panels keep their full preferred size.
		 */
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			if (!large) {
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

			setBackground(BACKGROUND_COLOR);
			buttonsPanel.setBackground(BACKGROUND_COLOR);

			title = new JLabel();
			SwingUtil.setWidth(title, QuaneVikLookAndFeel.scale(10));
			message = new JWrapTextAreaLabel();
			if (!large) {
				// Only compact rows fix the message height, so the large view can show the whole
				// message.
				SwingUtil.setHeight(message, QuaneVikLookAndFeel.scale(35));
			}

			ago = new JLabel();

			title.setFont(title.getFont().deriveFont(Font.BOLD));
			message.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
			ago.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
			int Y = 0;
			// Row 0 holds the title, which stretches, and the time label, which is right-aligned
			// and does not stretch. Row 1 holds the message across both columns.
			add(title, 0, Y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
			add(ago, 1, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
			add(message, 0, Y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
			if (large) {
				add(buttonsPanel, 0, Y++, 2, 2, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
				// The filler takes all extra vertical weight, so in the large view the content
				// stays at the top.
				add(new JPanel(), 0, Y++, 2, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
			}

		}

		/**
		 * Routes a button click by notification type, with branches that match the button sets
		 * built in setNotification. Browser failures are printed and not shown to the user.
		 */
		public void actionPerformed(ActionEvent e) {
			if (notification.isMemoryWarningNotification() || notification.isMemoryErrorNotification()) {
				// AdjustMemory
				techUI.switchToAdministrationTabMemoryConfig();
			} else if (notification.isSupportFinishedNotification()) {
				AdminLicense.showUpdateInBrowser(tc);
			} else if (notification.isAlertNotification()) {
				AlertNotification alertNotification = (AlertNotification) notification;
				techUI.showMachine(alertNotification.getMetadata().getMachineID());
			} else if (notification.isAlertLimitExceeded()) {
				AdminLicense.showUpdateInBrowser(tc);
			} else if (notification.isReportNotification()) {
				// download a report
				JButton source = (JButton) e.getSource();
				source.setEnabled(false);
				new DownloadReportThread(notification, source);
			} else if (notification.isNewReleaseNotification()) {
				if (tc.canAdministerServer() && e.getSource() == moreInfoButtons[0]) {
					AdminLicense.showUpdateInBrowser(tc);
				} else {
					try {
						Browser.openURL(new URL("https://simple-help.com/downloads"));
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}

				}
			} else if (notification.isOfficialNotification()) {
				// The metadata is cast without a check. Any failure, including a malformed link,
				// is only printed.
				OfficialNotification.OfficialNotificationMetadata off = (OfficialNotification.OfficialNotificationMetadata) notification.metadata;
				try {
					Browser.openURL(new URL(off.getLink()));
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}

	}

	/**
	 * Starts itself from the constructor. It asks for a save directory and fetches the report
	 * named by the notification metadata, skipping the fetch if no directory is returned.
	 */
	private class DownloadReportThread extends Thread {
		private final JButton button;
		private final ReportNotification notification;

		public DownloadReportThread(Notification notification, JButton button) {
			this.notification = (ReportNotification) notification;
			this.button = button;
			this.start();
		}

		public void run() {
			try {
				File saveDir = SafeJFileChooser.saveDirectory(rootComponent);
				if (saveDir != null) {
					ReportingClient.fetchReport(SwingUtil.getRootPaneContainer(rootComponent), tc, saveDir, this.notification.getMetadata().filename, this.notification.getMetadata().creationTime);
				}
			} finally {
				this.button.setEnabled(true);
			}
		}
	}

	public void setTechClient(TechClient tc) {
		this.tc = tc;
	}

	/**
	 * A new large panel is built on every call, so its buttons and listeners never carry over from
	 * an earlier notification.
	 */
	public void showNotificationZoomed(Notification notification) {
		NotificationPanel largePanel = new NotificationPanel(notification, true);
		zoomedPane.setViewportView(largePanel);
		zoomedPane.revalidate();
		switchToZoomedView();
	}

	public JPanel getRootComponent() {
		return rootComponent;
	}

	public SideNotificationPanel(TechUi techUI) {
		this.techUI = techUI;
		initUI();
	}

	private void initUI() {
		initSlidingConfigs();

		notificationList.setBackground(BACKGROUND_COLOR);
		notificationList.setModel(new SimpleListModel<Notification>(allNotifications));
		notificationList.setCellRenderer(new NotificationCellRenderer());
		// Reacting to mouse release instead of a selection change means clicking a row that is
		// already selected opens it again.
		notificationList.addMouseListener(new MouseAdapter() {

			public void mouseReleased(MouseEvent e) {
				final Notification notification = notificationList.getSelectedValue();
				if (notification != null) {
					selectNotification(notification);
				}
			}

		});
		pane.setViewportView(notificationList);
		// With horizontal scrolling off, rows are laid out to the viewport width.
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pane.setBorder(SHBorderFactory.createEmptyBorder());

		zoomedPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		zoomedPane.setBorder(SHBorderFactory.createEmptyBorder());

		slidingPanelParent.add(containerSliding);

		// Title
		northPanel.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR), SHBorderFactory.createEmptyBorder(10, 10, 10, 10)));
		northPanel.setLayout(new BorderLayout());
		final JLabel title = new JLabel(Language.get("NOTIFICATIONS"));
		title.setFont(SHStyle.largeFont);
		title.setHorizontalAlignment(JLabel.CENTER);
		northPanel.add(title, BorderLayout.CENTER);

		mainContentPanel.add(northPanel, BorderLayout.NORTH);
		mainContentPanel.add(pane, BorderLayout.CENTER);

		mainContentPanel.add(southPanel, BorderLayout.SOUTH);
		southPanel.setLayout(new ScaledFlowLayout());
		southPanel.add(clear);
		southPanel.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR));
		clear.addActionListener(this);

		zoomedContentPanel.add(zoomedPane, BorderLayout.CENTER);
		zoomedContentPanel.add(zoomedSouthPanel, BorderLayout.SOUTH);
		zoomedSouthPanel.setLayout(new ScaledFlowLayout());
		zoomedSouthPanel.add(back);
		back.addActionListener(this);

		rootComponent.setContentsPanel(slidingPanelParent);

	}

	/**
	 * The adds are wrapped in startBatch and endBatch, and endBatch runs in finally so the batch
	 * closes even if the loop throws. Entries are added from the last array element to the first.
	 * unreadCount is added to, not reset, so calling load twice counts both sets.
	 */
	public void load(Notification[] notifications) {
		allNotifications.startBatch();
		try {
			// index 0 is newest
			for (int i = notifications.length - 1; i >= 0; i--) {
				final Notification notification = notifications[i];
				allNotifications.add(notification);
				if (!notification.read) {
					unreadCount++;
				}
			}
			rootComponent.setHasContents(allNotifications.size() > 0);
			if (this.techUI != null) {
				this.techUI.updateUnreadNotificationCount();
			}
		} finally {
			allNotifications.endBatch();
		}
	}

	/**
	 * Null is ignored. The list gets the entry at index 0 on the calling thread, while the unread
	 * count and the empty-state flag are updated later on the Swing event thread.
	 */
	public void addNotification(Notification newNotification) {
		if (newNotification == null) {
			return;
		}

		allNotifications.add(0, newNotification);
		SwingUtilities.invokeLater(() -> {
			if (!newNotification.read) {
				unreadCount++;
				if (techUI != null) {
					techUI.updateUnreadNotificationCount();
				}
			}
			rootComponent.setHasContents(allNotifications.size() > 0);
		});
	}

	/**
	 * Clear sends the server request through the UI thread pool, then empties the local list and
	 * resets the count whatever the server outcome. Any Throwable is printed so it does not escape
	 * the listener. Back slides to the list view.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == clear) {
			try {
				SwingThreadPools.UI_THREAD_POOL.runImmediately(() -> {
					try {
						tc.clearAllNotifications();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				});

				allNotifications.clear();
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
	 * Raw ListCellRenderer. A value that is not a Notification returns the shared panel still
	 * showing the previous row's content.
	 */
	class NotificationCellRenderer implements ListCellRenderer {
		final NotificationPanel notificationPanel = new NotificationPanel();

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (value instanceof Notification) {
				notificationPanel.setNotification((Notification) value);
			}
			return notificationPanel;
		}
	}

}
