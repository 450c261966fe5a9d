/*
 * Builds the one-row toolbar that starts and stops a screen share and shows its state. The
 * start/stop button toggles on screenSharing. startSharing and stopSharing change the shared state
 * under LOCK, show a progress state and hand the request to ScreenSharingClient, then switch the
 * UI when the client calls back, with Swing updates sent through invokeLater. The configure popup
 * edits a single ScreenSharingConfigure, whose values are read when a share starts and saved when
 * the popup hides. Registered ScreenSharingListener objects are told about a start or stop as soon
 * as the request is sent, before its result arrives.
 */
package com.syrorio.sdemo.ui;

import com.syrorio.sdemo.Attendee;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.ScreenShareConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechUi;
import com.syrorio.shelp.util.progress.SHProgressIcons;
import com.syrorio.utils.clipboard.SHClipboardUtil;
import com.jw.SHJWUtil;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import utils.swing.borders.ArrowBorder;
import utils.swing.components.JSmartPopupMenu;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ScreenSharingPanel implements ScreenSharingClient.ScreenSharingClientListener {

	private GbPanel rootComponent;

	private ScreenSharingIcon recordingIcon;
	private JLabel recordingIconLabel;
	private JLabel statusLabel;
	private JLabel attendeeCountLabel;
	private JButton hideButton;
	private JButton configButton;
	private JButton startStopButton;
	private JButton copyLinkButton;
	private final TechClient techClient;

	public GbPanel getRootComponent() { return rootComponent; }

	/**
	 * One instance is reused by every configure popup, so edits carry over between openings; it
	 * loads stored properties when this field is initialised.
	 */
	private ScreenSharingConfigure configPanel = new ScreenSharingConfigure();

	private int attendeeCount;

	// Locked members
	private final Object LOCK = new Object();
	/**
	 * Set to true as soon as a start is requested, not when the server confirms it, so a second
	 * click during startup goes to stopSharing.
	 */
	private boolean screenSharing;
	private ScreenShareConfig runningScreenShare = null;
	/**
	 * Cleared on every start and stop; showAttendeesList hands it to AttendeesList as it stands.
	 */
	private Attendee[] attendees;

	private final ArrayList<ScreenSharingListener> listeners = new ArrayList<ScreenSharingListener>();

	private ScreenSharingClient screenSharingClient;

	public ScreenSharingPanel(TechClient techClient) {

		this.techClient = techClient;
		initUI();
		// The technician's display name becomes the default share name whenever the name field is
		// left blank.
		configPanel.setTechnicianName(techClient.getTechUser().displayName);
		screenSharingClient = new ScreenSharingClient(techClient);
		screenSharingClient.addScreenSharingListener(this);
	}


	public void initUI() {

		rootComponent = new GbPanel(new ScaledInsets(5, 5, 5, 5));
		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
		rootComponent.setBackground(SHStyle.PANEL_BACKGROUND_LIGHT);

		recordingIcon = new ScreenSharingIcon(SHLF.scale(24));
		recordingIconLabel = new JLabel();
		statusLabel = new JLabel();
		attendeeCountLabel = new JLabel();
		hideButton = new JButton();
		configButton = new JButton();
		startStopButton = new JButton();
		copyLinkButton = new JButton();

		recordingIconLabel.setIcon(recordingIcon);

		statusLabel.setText(Language.get("SCREEN_SHARING_OFF"));
		statusLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		attendeeCountLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.GLYPH_USER_THIN));
		// Clicks do nothing while the count is 0, which matches the default cursor
		// setAttendeeCount sets for zero.
		attendeeCountLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (attendeeCount > 0){
					showAttendeesList();
				}
			}});

		setAttendeeCount(0);

		hideButton.setText(Language.get("HIDE_COLUMN"));
		hideButton.addActionListener(e -> {
			hide();
		});

		configButton.setText(Language.get("CONFIGURE"));
		configButton.addActionListener(e -> {
			showConfigurePopup();
		});

		startStopButton.setText(Language.get("SHARE_SCREEN"));
		SHButtonUI.makeButtonGreen(startStopButton);
		startStopButton.addActionListener(e -> {
			toggleScreenSharing();
		});

		copyLinkButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.SHARE_LINKS));
		copyLinkButton.setToolTipText(Language.get("VIDEO_SHARE"));
		copyLinkButton.addActionListener(e -> {
			copyLink();
		});
		// Stays disabled until updateUIRunning, because copyLink reads runningScreenShare.id.
		copyLinkButton.setEnabled(false);


		int X = 0;
		rootComponent.add(recordingIconLabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 1);
		rootComponent.add(statusLabel, X++, 0, 1, 1, 1, 1, GridBagConstraints.WEST, 1);
		rootComponent.add(attendeeCountLabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 1);
		rootComponent.add(hideButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 1);
		rootComponent.add(configButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 1);
		rootComponent.add(startStopButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 1);
		rootComponent.add(copyLinkButton, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 1);
	}

	private void copyLink() {
		StringBuilder link = new StringBuilder();
		if (SHJWUtil.isSSL()) {
			link.append("https://");
		} else {
			link.append("http://");
		}
		link.append(techClient.getVirtualServerHostname());
		link.append("/webapps/presentation/join?id=").append(runningScreenShare.id);
		SHClipboardUtil.INSTANCE.setClipboardAsText(link.toString());

		copyLinkButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TICK_SMALL));
		copyLinkButton.repaint();
		Timer timer = new Timer(2000, arg -> {
			copyLinkButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.SHARE_LINKS));
			copyLinkButton.repaint();
		});
		timer.setRepeats(false);
		timer.start();
	}

	/**
	 * The popup is at least scale(250) wide and has a bottom-centre arrow. Its x offset centres it
	 * on the label, and a y of minus its height minus 2 scaled pixels places it just above the
	 * label.
	 */
	private void showAttendeesList() {
		AttendeesList list = new AttendeesList(attendees);
		JSmartPopupMenu popupMenu = new JSmartPopupMenu();

		popupMenu.add(list.getRootComponent());

		Dimension size = list.getRootComponent().getPreferredSize();
		size.width = Math.max(size.width, SHLF.scale(250));
		list.getRootComponent().setPreferredSize(size);
		ArrowBorder arrowBorder = new ArrowBorder();

		popupMenu.setBorder(arrowBorder);
		list.getRootComponent().setBackground(arrowBorder.getBackgroundColor());
		// The arrow's x is read from the popup's preferred width only after the border is set,
		// because the border's insets count towards that width.
		arrowBorder.setArrowLocation(new ArrowBorder.ArrowPosition(ArrowBorder.Side.BOTTOM, popupMenu.getPreferredSize().width/2));

		size = popupMenu.getPreferredSize();
		int loc = (attendeeCountLabel.getWidth()/2) - (size.width/2);
		popupMenu.show(attendeeCountLabel, loc, -size.height-SHLF.scale(2));
	}

	/**
	 * Uses the same above-and-centred placement as showAttendeesList, but shows the shared
	 * configPanel, so the fields keep their state between openings.
	 */
	private void showConfigurePopup() {
		JSmartPopupMenu popupMenu = new JSmartPopupMenu();

		popupMenu.add(configPanel.getRootComponent());

		Dimension size = configPanel.getRootComponent().getPreferredSize();
		size.width = Math.max(size.width, SHLF.scale(250));
		configPanel.getRootComponent().setPreferredSize(size);
		ArrowBorder arrowBorder = new ArrowBorder();

		popupMenu.setBorder(arrowBorder);
		configPanel.getRootComponent().setBackground(arrowBorder.getBackgroundColor());
		arrowBorder.setArrowLocation(new ArrowBorder.ArrowPosition(ArrowBorder.Side.BOTTOM, popupMenu.getPreferredSize().width/2));

		size = popupMenu.getPreferredSize();
		int loc = (configButton.getWidth()/2) - (size.width/2);
		popupMenu.show(configButton, loc, -size.height-SHLF.scale(2));

		// The listener is added to this popup only, because each opening creates a new menu.
		// Saving whenever the popup hides persists the config each time it closes.
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// nop
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				configPanel.saveToProperties();
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				// nop
			}

		});
	}

	/**
	 * The choice rests on screenSharing, which changes as soon as a request is issued, not when it
	 * completes.
	 */
	private void toggleScreenSharing() {
		if (screenSharing) {
			stopSharing();
		} else {
			startSharing();
		}
	}

	/**
	 * It touches Swing components directly, so callers should be on the event dispatch thread; a
	 * count above zero also turns on the hand cursor and makes the label clickable.
	 */
	public void setAttendeeCount(int count) {
		attendeeCount = count;
		attendeeCountLabel.setText(Integer.toString(attendeeCount));
		attendeeCountLabel.repaint();

		if (count > 0) {
			attendeeCountLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			attendeeCountLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Disables the start/stop button until a result handler enables it again, so the user cannot
	 * toggle again while a request is in flight.
	 */
	private void updateUIProgressing(boolean starting) {
		if (starting) {
			recordingIconLabel.setIcon(SHProgressIcons.getCircularInfinite(SHLF.scale(24)));
			statusLabel.setText(Language.get("SCREEN_SHARING_STARTING"));
			statusLabel.setForeground(UIManager.getColor("Label.foreground"));
		}
		startStopButton.setEnabled(false);
		rootComponent.repaint();
	}


	public void startSharing() {

		// The check and the set happen together under LOCK, so only the first of several
		// concurrent calls continues; the config values are copied into the new ScreenShareConfig
		// at this moment.
		synchronized(LOCK) {
			if (screenSharing)  return;
			screenSharing = true;
			attendees = null;
			runningScreenShare = new ScreenShareConfig();
			runningScreenShare.demoName = configPanel.getName();
			runningScreenShare.demoPass = configPanel.getPassword();
			runningScreenShare.isPrivate = configPanel.isPrivate();
		}

		// Queued to the EDT so startSharing can be called from any thread.
		SwingUtilities.invokeLater(()->{
			updateUIProgressing(true);
		});

		// On success the running UI is shown; on failure the state is rolled back under LOCK and
		// the idle UI returns, so the button will start again next time.
		screenSharingClient.startScreenShare(runningScreenShare, result -> {
			SwingUtilities.invokeLater(()->{
				if (result) {
					updateUIRunning();
				} else {
					synchronized(LOCK) {
						screenSharing = false;
						runningScreenShare = null;
					}
					updateUINotRunning();
				}
			});
			return true;
		});

		// Listeners hear of the start before the client reports success or failure, and they run
		// on the caller's thread while it holds the list's monitor.
		synchronized(listeners) {
			for (ScreenSharingListener listener:listeners) {
				listener.screenSharingStarted();
			}
		}
	}

	/**
	 * Runs on the EDT from the start callback. It resets the attendee count, turns the button red
	 * for stopping and enables copying the link.
	 */
	private void updateUIRunning() {

		setAttendeeCount(0);
		statusLabel.setText(Language.get("SCREEN_SHARING_ON"));
		statusLabel.setForeground(UIManager.getColor("Label.foreground"));
		recordingIcon.setSharing(true);
		recordingIconLabel.setIcon(recordingIcon);
		startStopButton.setText(Language.get("STOP_SHARE_SCREEN"));
		SHButtonUI.makeButtonRed(startStopButton);
		startStopButton.setEnabled(true);
		copyLinkButton.setEnabled(true);
		rootComponent.revalidate();
		rootComponent.repaint();
	}


	/**
	 * Wraps its own work in invokeLater so it can be called from any thread; callers already on
	 * the EDT therefore see it applied one event later.
	 */
	private void updateUINotRunning() {

		SwingUtilities.invokeLater(()->{
			statusLabel.setText(Language.get("SCREEN_SHARING_OFF"));
			statusLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			recordingIcon.setSharing(false);
			recordingIconLabel.setIcon(recordingIcon);
			startStopButton.setText(Language.get("SHARE_SCREEN"));
			startStopButton.setEnabled(true);
			SHButtonUI.makeButtonGreen(startStopButton);
			copyLinkButton.setEnabled(false);
			rootComponent.revalidate();
			rootComponent.repaint();
		});
	}


	/**
	 * The state is cleared under LOCK before the client acts, so a later startSharing can proceed
	 * even while the stop is still pending.
	 */
	public void stopSharing() {

		synchronized(LOCK) {
			if (!screenSharing)  return;
			screenSharing = false;
			runningScreenShare = null;
			attendees = null;
		}

		SwingUtilities.invokeLater(()->{
			updateUIProgressing(true);
		});
		// The result is not inspected: the panel returns to the idle UI whatever the client
		// reports.
		screenSharingClient.stopScreenShare(result -> {
			SwingUtilities.invokeLater(()->{
				updateUINotRunning();
			});
			return true;
		});

		synchronized(listeners) {
			for (ScreenSharingListener listener:listeners) {
				listener.screenSharingStopped();
			}
		}
	}

	/**
	 * Only asks TechUi to hide the panel; screenSharing is not changed here.
	 */
	public void hide() {
		TechUi.INSTANCE.showScreenSharingPanel(false);
	}

	/**
	 * Both methods are called from startSharing and stopSharing right after the request is handed
	 * to the client.
	 */
	public interface ScreenSharingListener {
		public void screenSharingStarted();
		public void screenSharingStopped();
	}
}
