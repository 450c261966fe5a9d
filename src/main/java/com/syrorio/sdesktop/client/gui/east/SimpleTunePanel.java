/*
 * Lets the user tune a live remote session with three combo boxes (colour fidelity, update rate,
 * connection type) and a toggle that pins the chosen connection type. load() copies the
 * controller's colour depth, update delay and session transport into the combos. It raises
 * disableControls while doing so, so the action events those changes cause are ignored.
 * actionPerformed handles user changes by starting one background thread per control. Each thread
 * maps the combo index or text to a number, applies it through the controller, saves it in
 * SessionProperties and shows a spinner on the event thread while it works. The connection type
 * list is rebuilt by setTechGroupPermissions, and both actionPerformed and the threads match the
 * selection against that array.
 */
package com.syrorio.sdesktop.client.gui.east;

import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ReconnectableClientController;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import valriza.message.Message;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.SHNakedComboBox;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHComboBoxUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;

/**
 * Panel for simple tuning of a session
 * 
 */
public class SimpleTunePanel extends ColorPropagatingGBPanel implements ActionListener {
	
	/**
	 * Per panel, built by setTechGroupPermissions. HTTP and TCP
	 * always hold indexes 0 and 1. The optional UDP and direct TCP entries follow them, so their
	 * indexes depend on permissions.
	 */
	private String [] CONNECTION_TYPES;

	private final GUI gui;
	private final ReconnectableClientController con;
	/**
	 * When true, init leaves out the connection type row and pin toggle, though the types combo is
	 * still built and filled.
	 */
	boolean hideType;

	/**
	 * Spinner labels shown beside each combo while its update thread runs; init creates them
	 * switched off and hidden.
	 */
	CircularProgressLabel colors_work;
	CircularProgressLabel updates_work;
	CircularProgressLabel types_work;
	
	/**
	 * When selected, actionPerformed stores the transport code of the chosen type in
	 * PROP_PINNED_CONN; when cleared, it stores -1.
	 */
	JToggleButton pintype;
	
	SHNakedComboBox<String> colors = new SHNakedComboBox<String>();
	SHNakedComboBox<String> updates = new SHNakedComboBox<String>();
	SHNakedComboBox<String> types = new SHNakedComboBox<String>();
	
	/**
	 * Read by actionPerformed; while true, selection changes made in code by load or
	 * setTechGroupPermissions start no threads.
	 */
	boolean disableControls = false;
	
	public SimpleTunePanel(ReconnectableClientController con, GUI gui, boolean hideType) {
		super();
		this.con = con;
		this.gui = gui;
		this.hideType = hideType;
		// Fills CONNECTION_TYPES and the types combo. Null permissions include every optional
		// type.
		this.setTechGroupPermissions(null);
		init();
	}
	
	/**
	 * Rebuilds the array and the types combo from it, keeping the selection while its entry
	 * remains.
	 */
	public void setTechGroupPermissions(TechGroupPermissions permissions) {
		ArrayList<String> result = new ArrayList<String>();
		
		result.add(Language.get("CONNTYPE_HTTP"));
		result.add(Language.get("CONNTYPE_TCP"));
		if (permissions==null || permissions.canUseUDP()) {
			result.add(Language.get("CONNTYPE_SUDP"));
		}
		if (permissions==null || permissions.canUseDirectTCP()) {
			result.add(Language.get("CONNTYPE_DTCP"));
		}
		
		CONNECTION_TYPES = result.toArray(new String[0]);
		// The old value is saved and restored rather than reset to false, so a call made while the
		// guard is already raised leaves it raised.
		boolean wasDisabled = disableControls;
		disableControls = true;
		Object selected = types.getSelectedItem();
		types.removeAllItems();
		for (String item:CONNECTION_TYPES) {
			types.addItem(item);
		}
		// Index 1 (TCP) is set first as the fallback, and the earlier selection is then reapplied
		// on top of it.
		types.setSelectedIndex(1);
		if (selected != null) {
			types.setSelectedItem(selected);
		}
		disableControls = wasDisabled;
	}
	
	@Override
	public void setEnabled(boolean b) {
		// Only the four controls are switched; super.setEnabled is not called, so the panel's own
		// enabled state is unchanged.
		this.colors.setEnabled(b);
		this.pintype.setEnabled(b);
		this.updates.setEnabled(b);
		this.types.setEnabled(b);
	}
	
	/**
	 * Splits an item text of the form "name (detail)" into a left label holding the name and a
	 * right label in the light example colour holding the detail. Text without '(' is returned as
	 * the plain default label.
	 */
	static class ComboRenderer extends DefaultListCellRenderer {
		
		private final JLabel label1 = new JLabel();
		private final JLabel label2 = new JLabel();
		private final BorderPanel panel = new BorderPanel();
		
		public ComboRenderer() {
			panel.addCenter(label1);
			panel.addEast(label2);
			panel.setOpaque(false);
			label2.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			SwingUtil.setHeight(panel, QuaneVikLookAndFeel.scale(20));
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			SwingUtil.setHeight(label, QuaneVikLookAndFeel.scale(20));
			label.setFont(SHStyle.normalFont);
			
			String text = label.getText();
			// For the text "A (b c)", stop is 2, so begin becomes "A" and end becomes "b c".
			int stop = text.indexOf('(');
			if (stop==-1) {
				// Opaque only when selected, so the selection background is painted and the other
				// rows stay transparent.
				label.setOpaque(isSelected);
				return label;
			}
			String begin = text.substring(0,stop).trim();
			String end = text.substring(stop+1, text.lastIndexOf(')')).trim();
			label1.setText(begin);
			label1.setFont(label.getFont());
			label1.setBackground(label.getBackground());
			label1.setOpaque(isSelected);
			label1.setForeground(label.getForeground());
			
			label2.setText(end + " ");
			label2.setFont(label.getFont());
			label2.setBackground(label.getBackground());
			label2.setOpaque(isSelected);
			
			// The detail turns white on the selection background and is set back to the light
			// colour otherwise, because the same label is reused for every row.
			if (isSelected) {
				label2.setForeground(Color.WHITE);
			} else {
				label2.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			}
			
			return panel;
		}
	}
	
	public void init() {

		colors.setRenderer(new ComboRenderer());
		updates.setRenderer(new ComboRenderer());
		types.setRenderer(new ComboRenderer());

		colors_work = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_24);
		colors_work.getInfinite().switchOff();
		updates_work = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_24);
		updates_work.getInfinite().switchOff();
		types_work = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_24);
		types_work.getInfinite().switchOff();
		colors_work.setVisible(false);
		updates_work.setVisible(false);
		types_work.setVisible(false);
		
		colors.addItem(Language.get("COL_LOW"));
		colors.addItem(Language.get("COL_MEDIUM"));
		colors.addItem(Language.get("COL_HIGH"));
		colors.addItem(Language.get("COL_FULL"));
		updates.addItem(Language.get("UPDATES_MINIMAL"));
		updates.addItem(Language.get("UPDATES_LOW"));
		updates.addItem(Language.get("UPDATES_HIGH"));
		updates.addItem(Language.get("UPDATES_MAX"));
		// Index 3 is the last entry in both combos; load replaces these defaults with the
		// controller's actual values.
		colors.setSelectedIndex(3);
		updates.setSelectedIndex(3);
		types.setSelectedIndex(1);
		
		JLabel l_colors = new JLabel(Language.get("COLOR_FIDELITY"));
		JLabel l_updates = new JLabel(Language.get("UPDATE_RATE"));
		JLabel l_types = new JLabel(Language.get("CONNECTION_TYPE"));
		
		// Gives all three combos the width of the widest one.
		SwingUtil.setSizesToWidest(this.colors, this.updates, this.types);
		
		ScaledInsets noindent = new ScaledInsets(8, 5 ,5, 0);
		ScaledInsets indent = new ScaledInsets(8, 2 ,2, 0);
		ScaledInsets horizontalPadding = new ScaledInsets(0, 5 ,0, 5);
		ScaledInsets leftPadding = new ScaledInsets(0, 5 ,0, 0);
		ScaledInsets rightPadding = new ScaledInsets(0, 0 ,0, 5);
		
		SwingUtil.setHeight(colors, QuaneVikLookAndFeel.scale(24));
		SwingUtil.setHeight(types, QuaneVikLookAndFeel.scale(24));
		SwingUtil.setHeight(updates, QuaneVikLookAndFeel.scale(24));
		
		pintype = new JToggleButton(ImageLoader.getImageIcon(TechnicianIcons.TUNING_PIN_CONN), false);
		
		// Row counter. Each label shares a row with its spinner and N advances after the spinner;
		// the combo then takes the next row, spanning both columns.
		int N = 0;
		
		add(l_colors,0,N,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE,noindent);
		add(colors_work,1,N++,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,indent);
		add(colors,0,N++,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,horizontalPadding);
		add(l_updates,0,N,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE,noindent);
		add(updates_work,1,N++,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,indent);
		add(updates,0,N++,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,horizontalPadding);
		
		if (!hideType) {
			add(l_types,0,N,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.NONE,noindent);
			add(types_work,1,N++,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,indent);
			// The types combo and the pin toggle share one row as a segmented control, with the
			// combo in column 0 and the toggle in column 1.
			add(types,0,N,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,leftPadding);
			add(pintype,1,N++,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,rightPadding);
		}
		
		SHComboBoxUI.makeComboSegmentedCenter(types);
		SHButtonUI.makeButtonSegmentedRight(pintype);
		
		SwingUtil.setHeightToTallest(colors, updates, types, pintype, colors_work, updates_work, types_work);
		
		// Listeners are attached last, so the selections made above cannot reach actionPerformed.
		colors.addActionListener(this);
		updates.addActionListener(this);
		types.addActionListener(this);
		pintype.addActionListener(this);
	}

	/**
	 * The guard is raised inside try and lowered in finally, so it is cleared even on the early
	 * return when there is no controller.
	 */
	public void load() {
		try {
			this.disableControls = true;
			// All three spinners are stopped and hidden before the state is read.
			colors_work.getCircular().switchOff();
			updates_work.getCircular().switchOff();
			types_work.getCircular().switchOff();
			colors_work.setVisible(false);
			updates_work.setVisible(false);
			types_work.setVisible(false);
			
			// Without a controller the combos keep their current selections.
			if (!con.hasController()) {
				return;
			}
			
			ClientController controller = con.getController();
			
			// Maps the depth back to the entry ColorUpdateThread would set (5, 9, 16 or 255). For
			// example, 16 is above 9 but not above 254, so it gives index 2.
			int depth = controller.getColourDepth();
			if (depth > 254) {
				colors.setSelectedIndex(3);
			} else
			if (depth > 9) {
				colors.setSelectedIndex(2);
			} else
			if (depth > 5) {
				colors.setSelectedIndex(1);
			} else {
				colors.setSelectedIndex(0);
			}
			
			// Inverse of UpdatesUpdateThread's values (1000, 142, 45, 0): 1000 or more gives index
			// 0, below 5 gives 3, 142 to 999 gives 1, and 5 to 141 gives 2. For example, 45 lands
			// on index 2.
			int ms = controller.getUpdateDelay(false);
			if (ms >= 1000) {
				updates.setSelectedIndex(0);
			} else
			if (ms < 5) {
				updates.setSelectedIndex(3);
			} else
			if (ms >= 142) {
				updates.setSelectedIndex(1);
			} else {
				updates.setSelectedIndex(2);
			}
			
			NodeLinkStats stats = controller.getLocalSessionStats();
			if (stats != null) {
				// Codes 1 and 2 both show as TCP. Codes 3 and 7 are matched by text, so the
				// shifting indexes of the optional entries don't matter. Any other code falls back
				// to TCP.
				if (stats.type == 0) {
					types.setSelectedItem(CONNECTION_TYPES[0]);
				} else
				if (stats.type == 1 || stats.type == 2) {
					types.setSelectedItem(CONNECTION_TYPES[1]);
				} else
				if (stats.type == 3) {
					types.setSelectedItem(Language.get("CONNTYPE_SUDP"));
				} else
				if (stats.type == 7) {
					types.setSelectedItem(Language.get("CONNTYPE_DTCP"));
				} else
				if (stats.type == 4 && CONNECTION_TYPES.length > 4) {
					types.setSelectedItem(CONNECTION_TYPES[4]);
				} else {
					types.setSelectedItem(CONNECTION_TYPES[1]);
				}
			}
			
			int transport = SessionProperties.INSTANCE.getIntProp(SessionProperties.PROP_PINNED_CONN, -1, -99, 99);
			// Any stored value other than -1 counts as pinned and shows the toggle pressed.
			if (transport==-1) {
				pintype.setSelected(false);
			} else {
				// The listener is detached while the toggle is set, so setting it cannot start a
				// ConnectionPinThread.
				pintype.removeActionListener(this);
				pintype.setSelected(true);
				pintype.addActionListener(this);
			}
		} finally {
			this.disableControls = false;
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		// Drops events caused by load or setTechGroupPermissions changing selections.
		if (this.disableControls) {
			return;
		}
		
		Object o = e.getSource();
		
		if (o == colors) {
			// Each change runs on a new thread, which keeps the controller calls off the event
			// thread.
			new ColorUpdateThread().start();
		} else
		if (o == updates) {
			new UpdatesUpdateThread().start();
		} else
		if (o == types) {
			// A manual type choice clears the pin toggle with the listener detached, and
			// saves -1 so the stored pin is released too.
			pintype.removeActionListener(this);
			pintype.setSelected(false);
			pintype.addActionListener(this);
			new ConnectionPinThread(-1).start();
			new TypesUpdateThread().start();
		} else
		if (o == pintype) {
			// Transport codes are HTTP 4, TCP 2, the UDP entry 1, direct TCP 5 and the index 4
			// entry 6; TypesUpdateThread uses the same mapping. An unselected toggle or unmatched
			// text keeps -1, which clears the pin.
			int transport = -1;
			if (pintype.isSelected()) {
				String selectedItem = (String) this.types.getSelectedItem();
				if (selectedItem != null) {
					if (selectedItem.equals(CONNECTION_TYPES[0])) {
						transport = 4;
					} else
					if (selectedItem.equals(CONNECTION_TYPES[1])) {
						transport = 2;
					} else
					if (selectedItem.equals(Language.get("CONNTYPE_SUDP"))) {
						transport = 1;
					} else
					if (selectedItem.equals(Language.get("CONNTYPE_DTCP"))) {
						transport = 5;
					} else
					if (CONNECTION_TYPES.length > 4 && selectedItem.equals(CONNECTION_TYPES[4])) {
						transport = 6;
					}
				}
			}
			new ConnectionPinThread(transport).start();
		}
	}
	
	/**
	 * Saves the pin code to PROP_PINNED_CONN off the event thread; -1 means no pin.
	 */
	private static class ConnectionPinThread extends Thread {
		int type;
		
		public ConnectionPinThread(int type) {
			this.type = type;
		}
		
		@Override
		public void run() {
			SessionProperties.INSTANCE.setPropAndSave(SessionProperties.PROP_PINNED_CONN, type+"");
		}
	}

	/**
	 * Applies the colour combo to the session: it sends a performance slice before and after, sets
	 * the depth, asks for a screen resend, saves PROP_COLDEPTH and issues an asynchronous GETOS
	 * command with itself as the listener. response stops the spinner and refreshes the stats. The
	 * finally block calls it with null, so the spinner is cleared even when a controller call
	 * throws.
	 */
	private class ColorUpdateThread extends Thread implements CommandResponseListener {
		public void run() {
			SwingUtilities.invokeLater(() -> {
				colors_work.getCircular().switchOn();
				colors_work.setVisible(true);
			});
			try {
				ClientController controller = con.getController();
				
				controller.sendSessionPerformanceSlice();
				
				// Index to depth is 0→5, 1→9, 2→16 and 3→255. Any other index, such as -1 when
				// nothing is selected, keeps 16.
				int index = colors.getSelectedIndex();
				int coldepth = 16;
				if (index==0) {
					coldepth = 5;
				} else
				if (index==1) {
					coldepth = 9;
				} else
				if (index==2) {
					coldepth = 16;
				} else
				if (index==3) {
					coldepth = 255;
				}
				
				controller.setColourDepth(coldepth);
				
				controller.requestScreenResend();
				
				SessionProperties.INSTANCE.setPropAndSave(SessionProperties.PROP_COLDEPTH, ""+coldepth);
				
				Message m = new Message(MSG.COMMAND_GETOS);
				controller.doAsyncRemoteCommand(this, m);

				controller.sendSessionPerformanceSlice();
			} finally {
				response(null);
			}
		}

		@Override
		public void response(Message mayBeNull) {
			SwingUtilities.invokeLater(() -> {
				colors_work.getCircular().switchOff();
				colors_work.setVisible(false);
				if (gui != null) {
					gui.updateSessionStats();
				}
			});
		}
	}

	/**
	 * Follows the same flow as ColorUpdateThread for the update delay, except that the property is
	 * saved before the controller is changed.
	 */
	private class UpdatesUpdateThread extends Thread implements CommandResponseListener {
		public void run() {
			SwingUtilities.invokeLater(() -> {
				updates_work.getCircular().switchOn();
				updates_work.setVisible(true);
			});
			try {
				ClientController controller = con.getController();
				
				controller.sendSessionPerformanceSlice();
				
				// Index to delay is 0→1000, 1→142, 2→45 and 3→0, with 45 kept for any other index.
				// load maps each of these values back to the same index.
				int index = updates.getSelectedIndex();
				int delay = 45;
				if (index==0) {
					delay = 1000;
				} else
				if (index==1) {
					delay = 142;
				} else
				if (index==2) {
					delay = 45;
				} else
				if (index==3) {
					delay = 0;
				}

				SessionProperties.INSTANCE.setPropAndSave(SessionProperties.PROP_UPDATEDELAY, "" + delay);

				controller.setUpdateDelay(delay);
				controller.requestScreenResend();
				
				Message m = new Message(MSG.COMMAND_GETOS);
				controller.doAsyncRemoteCommand(this, m);
				
				controller.sendSessionPerformanceSlice();
			} finally {
				response(null);
			}
		}

		@Override
		public void response(Message mayBeNull) {
			SwingUtilities.invokeLater(() -> {
				updates_work.getCircular().switchOff();
				updates_work.setVisible(false);
				if (gui != null) {
					gui.updateSessionStats();
				}
			});
		}
	}

	/**
	 * Switches the session transport to the selected connection type and reports the start and the
	 * outcome to gui. success is written on this thread before response queues its event-thread
	 * task, and it stays true when there is no controller.
	 */
	private class TypesUpdateThread extends Thread implements CommandResponseListener {
		int transport;
		boolean success = true;
		public void run() {
			if (con.hasController()) {
				con.getController().sendSessionPerformanceSlice();
			}
			
			// Stays 2 (TCP) when nothing is selected or the text matches no entry.
			transport = 2;
			String item = (String) types.getSelectedItem();
			
			if (item==null) {
				transport = 2;
			} else
			if (item.equals(CONNECTION_TYPES[0])) {
				transport = 4;
			} else
			if (item.equals(CONNECTION_TYPES[1])) {
				transport = 2;
			} else
			if (item.equals(Language.get("CONNTYPE_SUDP"))) {
				transport = 1;
			} else
			if (item.equals(Language.get("CONNTYPE_DTCP"))) {
				transport = 5;
			} else
			if (CONNECTION_TYPES.length > 4 && item.equals(CONNECTION_TYPES[4])) {
				transport = 6;
			}
			
			System.out.println("[SimpleTunePanel] Requesting transport switch to " + transport);
			
			// transport is a field, so the lambda reads the value computed above on this thread.
			SwingUtilities.invokeLater(() -> {
				types_work.getCircular().switchOn();
				types_work.setVisible(true);
				if (gui != null) {
					gui.upgradeStarted(transport, transport);
				}
			});
			try {
				if (con.hasController()) {
					ClientController controller = con.getController();
					
					// The same code is passed as both arguments, matching the upgradeStarted call
					// above.
					success = controller.switchTransports(transport, transport);
					
					Message m = new Message(MSG.COMMAND_GETOS);
					controller.doAsyncRemoteCommand(this, m);
					
					controller.sendSessionPerformanceSlice();
				}
			} finally {
				response(null);
			}
		}

		@Override
		public void response(Message mayBeNull) {
			SwingUtilities.invokeLater(() -> {
				types_work.getCircular().switchOff();
				types_work.setVisible(false);
				if (gui != null) {
					if (success) {
						gui.upgradeComplete();
					} else {
						gui.upgradeFailed(false);
					}
					gui.updateSessionStats();
				}
			});
		}
	}
}
