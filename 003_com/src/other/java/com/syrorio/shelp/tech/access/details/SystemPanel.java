/*
 * Builds a machine summary panel: a header with the OS icon and an editable machine title, label
 * and value rows for hostname, status, operating system, Wi-Fi, an optional last restart, and last
 * access time, and a screenshot panel spanning every row on the right.
 * initSystemPanelWith(Machine) fills the rows from the machine and its MachineInfo, then calls
 * updatePingTime. updatePingTime stores the machine and, once per panel, schedules a one-second
 * task on a timer shared by every instance; the task refreshes the time labels and status on the
 * event thread. The screenshot arrows remember the selected screen per machine ID and pass zoom
 * and screen changes to the MachineDetailsPanel. initUIWithPermissions sets screenshot visibility
 * and title editability from group permissions.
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
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.progtools.TimeConverter;
import utils.swing.ScaledShadowImagePanel;
import utils.swing.color.ConfigurableColor;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JEditableLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.switches.Switches;
import utils.switches.oem.OEMSwitches;

public class SystemPanel extends ColorPropagatingGBPanel {
	/**
	 * Formats with at least one integer digit, at most one decimal and no grouping: 72.0 gives
	 * "72" and 5.46 gives "5.5".
	 */
	private DecimalFormat df = new DecimalFormat("########0.#");

	private JLabel hostname = new JLabel();
	private JLabel lastPing = new JLabel();
	private JLabel lastRestart = new JLabel();
	private JLabel lastRestartDate = new JLabel();
	private JLabel os = new JLabel();
	private JLabel wifi = new JLabel();
	private JLabel osIconLabel = new JLabel();
	/**
	 * Status value; the one-second refresh task calls its updateTimer alongside the ping label.
	 */
	private MachineStatusLabel inUse = new MachineStatusLabel();
	private JLabel inUseLabel;

	private JEditableLabel title = new JEditableLabel(true);

	private ElapsedTimeFormatter eformat = new ElapsedTimeFormatter();
	private ScaledShadowImagePanel screenShotImagePanel = new ScaledShadowImagePanel();
	/**
	 * Set by updatePingTime and read by the timer refresh and by the screenshot arrow handlers,
	 * which use its ID as the selection key.
	 */
	private Machine machine;
	private Cursor iBeam = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
	private MachineDetailsPanel detailsPanel;

	/**
	 * Created at most once per panel while it is null; cancelled by updatePingTimeLabel when no
	 * machine is set.
	 */
	private TimerTask refreshTimeTask;

	/**
	 * Static, so every SystemPanel's refresh task runs on one background thread; it is also the
	 * lock around creating, scheduling and cancelling refreshTimeTask.
	 */
	private static final Timer autoUpdateTimer = new Timer();
	private EasyDateTimeFormatter dateFormat = new EasyDateTimeFormatter();

	private JLabel lastRestartLabel;

	private JLabel wifiLabel;

	/**
	 * Day name, day, short month, 24-hour time and zone, in the default locale and time zone.
	 */
	private SimpleDateFormat datef = new SimpleDateFormat("E d MMM HH:mm z");


	/**
	 * Machine ID to last selected screen index; an absent ID reads as screen 0 in
	 * getSelectedScreen.
	 */
	private HashMap<String, Integer> machineToScreenSelection = new HashMap<>();
	
	public SystemPanel(MachineDetailsPanel detailsPanel) {
		super(new ScaledInsets(0, 0, 0, 0));
		
		// Stored before initSystemPanelUI, because the screenshot listener created there calls
		// back into it.
		this.detailsPanel = detailsPanel;

		initSystemPanelUI();
		if (detailsPanel != null)
			title.addListener(detailsPanel);
		
		title.setFont(SHStyle.largeFont);
		// Only hover matters: the title shows a text cursor while the mouse is over it, hinting
		// that it can be edited.
		title.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) { }
			
			@Override
			public void mousePressed(MouseEvent e) { }
			
			@Override
			public void mouseReleased(MouseEvent e) {
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				title.setCursor(iBeam);
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				// An exit event whose point still falls inside the title's bounds keeps the
				// I-beam.
				if (title.getBounds().contains(e.getPoint())) {
					// We're still in the bounds
					return;
				}
				// A null cursor makes the title use its parent's cursor again.
				title.setCursor(null);
			}
		});
	}

	private void initSystemPanelUI() {
		// Current grid row; each label goes in column 1 and its value in column 2 of the same row,
		// and the Y++ on the value moves to the next row.
		int Y = 0;
		

		Border border = SHBorderFactory.createEmptyBorder(3, 3, 3, 3);
		osIconLabel.setBorder(border);
		// No left padding, so the title text sits right against the OS icon.
		title.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));
		hostname.setBorder(border);
		os.setBorder(border);
		wifi.setBorder(border);
		lastPing.setBorder(border);
		lastRestart.setBorder(border);
		lastRestartDate.setBorder(border);
		
		inUse.setBorder(border);
		
		screenShotImagePanel.setBorder(border);
		screenShotImagePanel.setHoverImage(
				ImageLoader.getImageIcon("images/svg/arrows/left.svg,32"), 
				ImageLoader.getImageIcon("images/svg/arrows/right.svg,32"), 
				ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,48"));

		Color fillColor;
		Color borderColor;
		// Dark themes swap the palette: the fill takes the border colour and the border takes
		// gray.
		if (OEMSwitches.DARK_THEME) {
			fillColor = SHStyle.THEME_COLOR_BORDER;
			borderColor = SHStyle.THEME_COLOR_GRAY;
		} else {
			fillColor = SHStyle.THEME_COLOR_FILL;
			borderColor = SHStyle.THEME_COLOR_BORDER;
		}
		new ConfigurableColor(fillColor, "SystemPanel.ScreenShot.fill", this);
		new ConfigurableColor(borderColor, "SystemPanel.ScreenShot.border", this);
		screenShotImagePanel.setColor(fillColor, borderColor);
		// Arrow presses store the panel's current screen for this machine before asking the
		// details panel to move, so a later initSystemPanelWith restores the same selection.
		screenShotImagePanel.setShadowPanelListener(new ScaledShadowImagePanel.ShadowPanelListener() {

			@Override
			public void zoomPressed() {
				detailsPanel.showBigScreenshot();
			}

			@Override
			public void leftPressed() {
				int screen = screenShotImagePanel.getSelectedScreen();
				machineToScreenSelection.put(machine.getID(), new Integer(screen));
				detailsPanel.previousScreen(false);
			}

			@Override
			public void rightPressed() {
				int screen = screenShotImagePanel.getSelectedScreen();
				machineToScreenSelection.put(machine.getID(), new Integer(screen));
				detailsPanel.nextScreen(false);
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
		

		// Show the Machine Name
		Insets rightBorder = new ScaledInsets(0,0,0,3);
		add(osIconLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		// The title spans columns 1 and 2 and takes the spare width (weightx 1).
		add(title, 1, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		add(hostnameLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder);
		add(hostname, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		// InUse
		add(inUseLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder);
		add(inUse, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		
		// Operating system
		add(osLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder);
		add(os, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		
		// Wifi
		add(wifiLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder);
		add(wifi, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		// Restart rows exist only with this switch on; the date gets its own row under the elapsed
		// value, with no label of its own.
		if (Switches.SH_1446_showUptimeInUI) {
			// Last Restart
			add(lastRestartLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder);
			add(lastRestart, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			add(lastRestartDate, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		}

		// Last Ping Time
		add(lastPingLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightBorder);
		// The filler row below absorbs extra height. The screenshot then spans rows 0 to Y-1 in
		// column 3.
		add(lastPing, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		// Add a big empty panel to absorb the extra space.
		add(new JPanel(), 2, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0,0,0,0));

		// Add the screenshot
		add(screenShotImagePanel, 3, 0, 1, Y, 0, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	}

	@Override
	public void setBackground(Color color) {
		// Java runs the superclass constructor before field initializers, so screenShotImagePanel
		// can still be null if this runs from there; the check prevents a NullPointerException.
		super.setBackground(color);
		if (screenShotImagePanel != null) {
			screenShotImagePanel.setBackground(color);
		}
	}
	
	/**
	 * Returns the stored index for the machine's ID, or 0 if no arrow was ever pressed for it.
	 */
	public int getSelectedScreen(Machine machine) {
		Integer screenSelectionInteger = machineToScreenSelection.get(machine.getID());
		
		int screenSelection = 0;
		if (screenSelectionInteger != null) {
			screenSelection = screenSelectionInteger.intValue();
		}
		
		return screenSelection;
	}

	public void initSystemPanelWith(Machine machine) {
		this.inUse.setMachine(machine);
		
		MachineInfo info = machine.getMachineInfo();

		// Arrows appear only for more than one screen. The remembered index is passed along, so
		// switching back to a machine keeps its screen.
		if (info != null)
			screenShotImagePanel.setShowArrows(info.getScreenCount() > 1, info.getScreenCount(), getSelectedScreen(machine));

		
		// Set the image 
		Icon osIcon;
		// Unavailable machines get the disabled variant of the same OS icon.
		if (machine.isAvailable()) {
			osIcon = OSIconLoader.getOSIcon(machine.getOsBaseType(), machine.getOsVariant(), machine.getOsSummary());
		} else {
			osIcon = OSIconLoader.getOSIconDisabled(machine.getOsBaseType(), machine.getOsVariant(), machine.getOsSummary());
		}
		
		
		// The title has an html tag so we don't get the "..." when the Machine Name is too long
		title.setText("<html>" + machine.getMachineName().getName());
		osIconLabel.setIcon(osIcon);
		
		// Without MachineInfo the hostname and OS values are hidden, and their old text stays in
		// place.
		hostname.setVisible(info != null);
		os.setVisible(info != null);
		
		if (info != null) {
			/* If we don't have this information, keep and redisplay the last values */
			hostname.setText(info.getHostname());
			os.setText(info.getOsNameWithBitness());
		}
		
		// Wi-Fi is shown only for an available machine whose info reports a positive link speed; a
		// speed of 0 hides both label and value.
		boolean showWifi = machine.isAvailable() && info != null && info.getWifiMbit() > 0.0;
		wifiLabel.setVisible(showWifi);
		wifi.setVisible(showWifi);
		
		if (showWifi) {
			double signal = info.getWifiSignalPc();
			// Clamps the percentage into 0..100 for the icon and text, e.g. 130 becomes 100 and -5
			// becomes 0.
			if (signal < 0.0) {
				// Wifi signal percentage shouldn't be negative
				signal = 0.0;
			}
			if (signal > 100.0) {
				signal = 100.0;
			}
			
			WifiIcon icon = new WifiIcon(signal);
			double mbit = info.getWifiMbit();
			// Speeds above 9.9 Mbps drop their fraction: 144.4 gives "144", while 5.46 keeps one
			// decimal as "5.5". Example text: "72% (144 Mbps)".
			if (mbit > 9.9) {
				mbit = (int)mbit;
			}

			wifi.setIcon(icon);
			wifi.setText(df.format(signal) +"% (" + df.format(mbit) + " Mbps)");
		}
		
		// Also records the machine used by the timer and the arrow handlers, and starts the
		// refresh task if needed.
		updatePingTime(machine);
		
		revalidate();
		repaint();
	}

	private void updatePingTime(Machine machine) {
		// Set before the label update, which reads the field and cancels the task when it is null.
		this.machine = machine;

		updatePingTimeLabel();

		if (machine != null) {
			// Guarded by the shared timer so the check and scheduling of refreshTimeTask cannot
			// interleave with the cancel in updatePingTimeLabel.
			synchronized (autoUpdateTimer) {
				if (refreshTimeTask == null) {
					refreshTimeTask = new TimerTask() {
						@Override
						public void run() {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									updatePingTimeLabel();
									inUse.updateTimer();
								}
							});
						}
					};
					// First run is immediate, then once per second on the shared timer's thread,
					// which hands the label update to the event thread.
					autoUpdateTimer.scheduleAtFixedRate(refreshTimeTask, 0, 1000);
				}
			}
		}
	}

	/**
	 * Runs on the event thread, both directly and from the one-second task.
	 */
	public void updatePingTimeLabel() {
		if (machine == null) {
			synchronized (autoUpdateTimer) {
				if (refreshTimeTask != null) {
					// Cancel stops further runs; purge removes the cancelled task from the shared
					// timer's queue.
					refreshTimeTask.cancel();
					autoUpdateTimer.purge();
				}
			}
			
			return;
		}

		// A ping time of 0 means none was recorded, so the text is UNKNOWN.
		if (machine.getLastPingTimeMillis() == 0) {
			lastPing.setText(Language.get("UNKNOWN"));
		} else {
			if (machine.isAvailable()) {
				long time = System.currentTimeMillis() - machine.getLastPingTimeMillis();
				// A ping time ahead of the local clock gives a negative difference, which also
				// becomes 1000.
				time = Math.max(1000, time); // 1 second minimum
				lastPing.setText(eformat.getFormattedTimeAgo(time));
			} else {
				// Offline machines also show the absolute time of their last ping, since elapsed
				// time alone grows without context.
				long time = System.currentTimeMillis() - machine.getLastPingTimeMillis();
				time = Math.max(1000, time); // 1 second minimum
				lastPing.setText(eformat.getFormattedTimeAgo(time) + " (" + dateFormat.formatDateTime(machine.getLastPingTimeMillis()) + ")");
			}
		}
		
		if (Switches.SH_1446_showUptimeInUI) {
			// A UTC restart time of 0 counts as unknown and hides all three restart components.
			// The elapsed time uses the local value instead.
			if (machine.getMachineInfo() != null && machine.getMachineInfo().getLastRestartedUTC() != 0) {
				lastRestart.setVisible(true);
				lastRestartDate.setVisible(true);
				lastRestartLabel.setVisible(true);
				
				long lastRestarted = machine.getMachineInfo().getLastRestartedLocal();
				long uptimeMs = System.currentTimeMillis() - lastRestarted;

				// Show a string of how many days, hours and minutes the machine has been on for.
				if (uptimeMs > 0) {
					lastRestart.setText(eformat.getFormattedTimeAgo(uptimeMs));
				} else {
					lastRestart.setText("");
				}
				lastRestartDate.setText(datef.format(lastRestarted));
			} else {
				lastRestart.setVisible(false);
				lastRestartDate.setVisible(false);
				lastRestartLabel.setVisible(false);
			}

		} else {
			// With the switch off these components were never added to the grid; they are hidden
			// here as well.
			lastRestart.setVisible(false);
			lastRestartDate.setVisible(false);
			lastRestartLabel.setVisible(false);
		}
	}


	/**
	 * A null screenshot hides the panel, and any image shows it.
	 */
	public void setImage(Image screenshot) {
		screenShotImagePanel.setImage(screenshot);
		if (screenshot != null)
			screenShotImagePanel.setVisible(true);
		else {
			screenShotImagePanel.setVisible(false);
		}
	}

	/**
	 * Viewing screenshots controls the screenshot panel; managing persistent connections controls
	 * whether the title can be edited.
	 */
	public void initUIWithPermissions(TechGroupPermissions permissions) {
		if (permissions.canViewScreenshots()) {
			screenShotImagePanel.setVisible(true);
		} else {
			screenShotImagePanel.setVisible(false);
		}
		
		title.setIsEditable(permissions.canManagePersistentConnections());
	}

	/**
	 * Standalone console check: prints the current time, its TimeConverter UTC value, five hours
	 * earlier, and a restart one hour ago (3600*1000 ms) in local and UTC form, each with
	 * DateFormat's default date-time format.
	 */
	public static void main(String param[]) {
		
		DateFormat df = DateFormat.getDateTimeInstance();

		long currentTime = System.currentTimeMillis();
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(currentTime);
		
		c.add(Calendar.HOUR, -5);
		
		System.out.println("      Current Time: " + currentTime + " (" + df.format(currentTime)+ ")");
		System.out.println("Current Time (UTC): " + TimeConverter.toUTC(currentTime, TimeZone.getDefault()) + " (" + df.format(TimeConverter.toUTC(currentTime, TimeZone.getDefault())) + ")");
		System.out.println("           -5 Time: " + c.getTimeInMillis() + " (" + df.format(c.getTime()) + ")");
		long uptimeMs = 3600*1000L;
		long lastRestarted = TimeConverter.toUTC(currentTime - uptimeMs, TimeZone.getDefault());
		System.out.println("    Last Restarted: " + (currentTime - uptimeMs) + " (" + df.format(currentTime - uptimeMs) + ")");
		System.out.println("Last Restarted UTC: " + lastRestarted + " (" + df.format(lastRestarted) + ")");
	}


}
