/*
 * Shows one machine's name, OS icon, hostname, status, wifi, last restart and last access next to
 * a screenshot panel. initSystemPanelWith fills the labels from a Machine and its MachineInfo,
 * then updatePingTime stores that machine and starts a once-a-second task on a static Timer that
 * refreshes the elapsed-time labels on the event thread. The screenshot's arrow handlers save the
 * selected screen under the machine's ID, and getSelectedScreen hands it back when the panel is
 * filled again. setImage and initUIWithPermissions both set the screenshot's visibility, so
 * whichever runs last wins.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.MachineDetailsPanel;
import com.syrorio.shelp.tech.access.contents.ui.MachineStatusLabel;
import com.syrorio.shelp.tech.customer.OSIconLoader;
import com.syrorio.shelp.tech.utils.WifiIcon;
import com.syrorio.shelp.util.EasyDateTimeFormatter;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.swing.ScaledShadowImagePanel;
import utils.swing.color.ConfigurableColor;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JEditableLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.switches.Switches;
import utils.switches.oem.OEMSwitches;

/**
 * Panel of the details pane which shows the machine details
 */
public class SystemPanel extends ColorPropagatingGBPanel {
	/**
	 * Keeps at most one fraction digit, so 54.0 prints as "54" and 72.36 as "72.4".
	 */
	DecimalFormat df = new DecimalFormat("########0.#");

	JLabel hostname = new JLabel();

	JLabel lastPing = new JLabel();
	JLabel lastRestart = new JLabel();

	JLabel os = new JLabel();

	JLabel wifi = new JLabel();

	JLabel osIconLabel = new JLabel();
	
	MachineStatusLabel inUse = new MachineStatusLabel();
	JLabel inUseLabel;
	
	/**
	 * Shows the machine name; initUIWithPermissions decides whether it can be edited.
	 */
	JEditableLabel title = new JEditableLabel(true);

	private ElapsedTimeFormatter eformat = new ElapsedTimeFormatter();

	private ScaledShadowImagePanel screenShotImagePanel = new ScaledShadowImagePanel();

	private Machine machine;

	private Cursor iBeam = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

	private MachineDetailsPanel detailsPanel;

	/**
	 * Created at most once per panel and checked or cancelled only while holding the
	 * autoUpdateTimer lock.
	 */
	private TimerTask refreshTimeTask;

	/**
	 * Static, so every SystemPanel schedules its refresh task on the same single timer thread.
	 */
	private static Timer autoUpdateTimer = new Timer();

	private EasyDateTimeFormatter dateFormat = new EasyDateTimeFormatter();

	private JLabel lastRestartLabel;
	private JLabel wifiLabel;

	/**
	 * Formats the absolute last-restart time as weekday, day, short month, 24-hour time and time
	 * zone.
	 */
	private SimpleDateFormat datef = new SimpleDateFormat(
			"E d MMM HH:mm z");

	/**
	 * Filled by the screenshot arrow handlers and read by getSelectedScreen; entries are keyed by
	 * machine ID.
	 */
	private HashMap<String, Integer> machineToScreenSelection = new HashMap<String, Integer>();

	public SystemPanel(final MachineDetailsPanel detailsPanel) {
		super(new Insets(0, 0, 0, 0));
		this.detailsPanel = detailsPanel;

		initSystemPanelUI();

		// The listener is added only when a details panel is given; the font and cursor handling
		// below are set up either way.
		if (detailsPanel != null) {
			title.addListener(detailsPanel);
		}
		title.setFont(SHStyle.largeFont);
		title.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
				title.setCursor(iBeam);
			}

			// The cursor is cleared only when the event point falls outside title.getBounds().
			public void mouseExited(MouseEvent e) {
				if (title.getBounds().contains(e.getPoint())) {
					return;
				}
				title.setCursor(null);
			}
		});

	}

	/**
	 * Column 0 holds the OS icon, column 1 the right-aligned captions, column 2 the values, and
	 * column 3 the screenshot spanning all rows; Y counts the rows as they are added.
	 */
	private void initSystemPanelUI() {
		int Y = 0;
		Border border = SHBorderFactory.createEmptyBorder(3, 3, 3, 3);
		osIconLabel.setBorder(border);
		title.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));
		hostname.setBorder(border);
		os.setBorder(border);
		wifi.setBorder(border);
		lastPing.setBorder(border);
		lastRestart.setBorder(border);
		inUse.setBorder(border);

		screenShotImagePanel.setBorder(border);

		Color fillColor;
		Color borderColor;
		
		// The dark theme swaps the theme fill and border colours for the screenshot frame.
		if (OEMSwitches.DARK_THEME) {
			fillColor = SHStyle.THEME_COLOR_BORDER;
			borderColor = SHStyle.THEME_COLOR_FILL;
		} else {
			fillColor = SHStyle.THEME_COLOR_FILL;
			borderColor = SHStyle.THEME_COLOR_BORDER;
		}

		new ConfigurableColor(fillColor,
				"SystemPanel.ScreenShot.fill", this);
		new ConfigurableColor(borderColor,
				"SystemPanel.ScreenShot.border", this);

		screenShotImagePanel.setColor(fillColor,
				borderColor);

		screenShotImagePanel
				.setShadowPanelListener(new ScaledShadowImagePanel.ShadowPanelListener() {

					public void zoomPressed() {
						detailsPanel.showBigScreenshot();
					}

					// Saves the current screen for this machine before asking the details panel to
					// move, so machine must already have been set by initSystemPanelWith.
					public void rightPressed() {
						int screen = screenShotImagePanel
								.getSelectedScreen();
						machineToScreenSelection.put(machine.getID(),
								new Integer(screen));

						detailsPanel.nextScreen(false);
					}

					// Same as rightPressed, but moves to the previous screen.
					public void leftPressed() {
						// remember what screen selection

						int screen = screenShotImagePanel
								.getSelectedScreen();
						machineToScreenSelection.put(machine.getID(),
								new Integer(screen));

						detailsPanel.previousScreen(false);
					}
				});

		JLabel hostnameLabel = new JLabel(Language.get("HOSTNAME"));
		inUseLabel = new JLabel(Language.get("STATUS"));
		wifiLabel = new JLabel(Language.get("WIFI_COMBINED"));

		JLabel osLabel = new JLabel(Language.get("OPERATING_SYSTEM"));
		lastRestartLabel = new JLabel(Language.get("LAST_RESTARTED"));
		JLabel lastPingLabel = new JLabel(Language.get("LAST_ACCESSED"));

		hostnameLabel.setHorizontalAlignment(JLabel.RIGHT);
		wifiLabel.setHorizontalAlignment(JLabel.RIGHT);
		osLabel.setHorizontalAlignment(JLabel.RIGHT);
		inUseLabel.setHorizontalAlignment(JLabel.RIGHT);
		lastRestartLabel.setHorizontalAlignment(JLabel.RIGHT);
		lastPingLabel.setHorizontalAlignment(JLabel.RIGHT);

		hostnameLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		wifiLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		osLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		inUseLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		lastRestartLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		lastPingLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		Insets rightBorder = new Insets(0, 0, 0, 3);

		// METHOD add(Component comp, int x, int y, int width, int height, int
		// weightx, int weighty, int anchor, int fill)
		add(osIconLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL);
		// Row 0 holds the icon and the title, which spans columns 1 and 2; Y++ moves the next pair
		// to row 1.
		add(title, 1, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL);
		add(hostnameLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, rightBorder);
		add(hostname, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);

		add(inUseLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, rightBorder);
		add(inUse, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);

		add(osLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, rightBorder);
		add(os, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);

		add(wifiLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, rightBorder);
		add(wifi, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);
		
		// When the switch is off, Y is not incremented, so the last-accessed row moves up into
		// this slot.
		if(Switches.SH_1446_showUptimeInUI){
			add(lastRestartLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.HORIZONTAL, rightBorder);
			add(lastRestart, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL);
		}

		add(lastPingLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL, rightBorder);
		add(lastPing, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL);

		// filler panel to guarantee grid bag weights.
		add(new JPanel(), 2, Y++, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0));

		// Y is the row count here: with the uptime switch on, rows 0 to 7 (title to filler) give Y
		// = 8, otherwise 7, so the screenshot spans every row.
		add(screenShotImagePanel, 3, 0, 1, Y, 0, 100,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	}

	/**
	 * screenShotImagePanel can be null if this runs from the superclass constructor, before field
	 * initializers have run.
	 */
	@Override
	public void setBackground(Color color) {
		super.setBackground(color);

		if (screenShotImagePanel != null) {
			screenShotImagePanel.setBackground(color);
		}
	}

	/**
	 * Returns 0 when nothing has been stored for this machine's ID.
	 */
	public int getSelectedScreen(Machine machine) {
		Integer screenSelectionInteger = machineToScreenSelection
				.get(machine.getID());
		// remember last screen
		int screenSelection = 0;
		if (screenSelectionInteger != null) {
			screenSelection = screenSelectionInteger.intValue();
		}
		return screenSelection;
	}

	/**
	 * machine must be non-null; it is dereferenced straight away and then kept for the timer
	 * refreshes.
	 */
	public void initSystemPanelWith(Machine machine) {

		inUse.setMachine(machine);

		MachineInfo info = machine.getMachineInfo();

		// With a screen count of 2, the arrows are shown and start on the remembered screen; with
		// 1, they are hidden.
		if (info != null) {
			// only show arrows if more than one screen
			screenShotImagePanel.setShowArrows(info
					.getScreenCount() > 1,
					info.getScreenCount(),
					getSelectedScreen(machine));
		}

		Icon osIcon;
		// Unavailable machines get the disabled variant of the same OS icon.
		if (machine.isAvailable()) {
			osIcon = OSIconLoader.getOSIcon(
					machine.getOsBaseType(), machine.getOsVariant(),
					machine.getOsSummary());
		} else {
			osIcon = OSIconLoader.getOSIconDisabled(machine
					.getOsBaseType(), machine.getOsVariant(),
					machine.getOsSummary());
		}
		title.setText("<html>" + machine.getMachineName().getName());

		osIconLabel.setIcon(osIcon);

		// Only the values are hidden when info is missing; their captions stay visible.
		hostname.setVisible(info != null);
		os.setVisible(info != null);

		if (info != null) {
			hostname.setText(info.getHostname());
			os.setText(info.getOsNameWithBitness());
		}

		// Wifi needs an available machine with info and a positive link speed.
		boolean showWifi = machine.isAvailable() && info != null
				&& info.getWifiMbit() > 0;

		wifiLabel.setVisible(showWifi);
		wifi.setVisible(showWifi);

		// its percent
		if (showWifi) {
			// Clamps the signal to the 0 to 100 range, so 120 shows as 100 and -5 as 0.
			double signal = info.getWifiSignalPc();
			if (signal < 0) {
				signal = 0;
			}
			if (signal > 100) {
				signal = 100;
			}
			Icon icon = new WifiIcon(signal);
			double mbit = info.getWifiMbit();
			// Above 9.9 the fraction is dropped: 54.7 becomes 54 and prints as "54", while 5.5
			// still prints as "5.5".
			if (mbit > 9.9) {
				// remove fractions
				mbit = (int) mbit;
			}
			wifi.setIcon(icon);
			wifi.setText(df.format(signal) + "% (" + df.format(mbit)
					+ " Mbps)");
		}

		updatePingTime(machine);

		revalidate();
		repaint();
	}

	/**
	 * The first call schedules the task; later calls only replace the machine field, which the
	 * running task reads on every tick.
	 */
	private void updatePingTime(Machine machine) {
		this.machine = machine;
		updatePingTimeLabel();

		if (machine != null) {

			synchronized (autoUpdateTimer) {
				// Holding the timer lock keeps two concurrent calls from scheduling two tasks.
				if (refreshTimeTask == null) {
					refreshTimeTask = new TimerTask() {
						@Override
						public void run() {
							// uses the machine field; the labels are updated on the event thread
							SwingUtilities.invokeLater(() -> {
								updatePingTimeLabel();
								inUse.updateTimer();
							});
						}
					};
					// schedule for every second
					autoUpdateTimer.scheduleAtFixedRate(refreshTimeTask,
							0, 1000);
				}
			}
		}
	}

	/**
	 * Called immediately and then every second; it reads the machine field rather than taking a
	 * parameter.
	 */
	public void updatePingTimeLabel() {
		if (machine == null) {
			// Before any machine is set, refreshTimeTask is still null, so nothing is cancelled.
			synchronized (autoUpdateTimer) {
				if (refreshTimeTask != null) {
					refreshTimeTask.cancel();
					autoUpdateTimer.purge();
				}
			}
		} else {
			// A ping time of 0 means it is unknown.
			if (machine.getLastPingTimeMillis() == 0) {
				lastPing.setText(Language.get("UNKNOWN"));
			} else if (machine.isAvailable()) {
				// The 1000 ms floor means a zero or negative difference, such as from clock skew,
				// shows as one second ago.
				long time = System.currentTimeMillis()
						- machine.getLastPingTimeMillis();
				// at least 1 second.
				time = Math.max(1000, time);
				lastPing.setText(eformat.getFormattedTimeAgo(time));
			} else {
				// For an unavailable machine, the absolute ping time follows the relative one in
				// brackets.
				long time = System.currentTimeMillis()
						- machine.getLastPingTimeMillis();
				// at least 1 second.
				time = Math.max(1000, time);
				lastPing.setText(eformat.getFormattedTimeAgo(time) + " ("
						+ dateFormat.formatDateTime(machine
								.getLastPingTimeMillis()) + ")");
			}

			// Both the row and its caption are shown or hidden together, following the switch and
			// whether a restart time is known.
			if(Switches.SH_1446_showUptimeInUI){
				// show the 'last rebooted' bit, if the restart time is known
				if (machine.getMachineInfo() != null
						&& machine.getMachineInfo().getLastRestartedUTC() != 0) {
					lastRestart.setVisible(true);
					lastRestartLabel.setVisible(true);

					// local time, not UTC.
					long lastRestarted = machine.getMachineInfo()
							.getLastRestartedLocal();

					// The uptime is measured from the local restart time, even though the check
					// above uses the UTC value.
					long uptimeMs = System.currentTimeMillis() - lastRestarted;

					lastRestart.setText(eformat.getFormattedTimeAgo(uptimeMs)
							+ " ("
							+ datef.format(new Long(lastRestarted))
							+ ")");
				}else{
					lastRestart.setVisible(false);
					lastRestartLabel.setVisible(false);
				}
			}else{
				lastRestart.setVisible(false);
				lastRestartLabel.setVisible(false);
			}
		}
	}

	/**
	 * A null screenshot hides the panel, and any image shows it, overriding what
	 * initUIWithPermissions set.
	 */
	public void setImage(Image screenshot) {
		screenShotImagePanel.setImage(screenshot);

		if (screenshot != null) {
			screenShotImagePanel.setVisible(true);
		} else {
			screenShotImagePanel.setVisible(false);
		}
	}

	/**
	 * Renaming the title is allowed only with the permission to manage persistent connections.
	 */
	public void initUIWithPermissions(TechGroupPermissions permissions) {
		if (permissions.canViewScreenshots()) {
			screenShotImagePanel.setVisible(true);
		} else {
			screenShotImagePanel.setVisible(false);
		}

		// can rename machine?
		title.setIsEditable(permissions.canManagePersistentConnections());
	}
}
