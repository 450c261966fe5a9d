/*
 * Lets the user tune colour fidelity, update rate and connection type for a running session
 * through a ClientController. init builds the three combos, their progress labels and a pin
 * toggle. load sets the combos from the controller's current values while disableControls is set,
 * so the action events those selections fire are ignored. After that, each user change in
 * actionPerformed starts a background thread. The thread maps the combo index to a value, applies
 * it through the controller, saves it to SessionProperties, sends an async COMMAND_GETOS request,
 * and turns the row's progress indicator on and back off on the event thread. The pin toggle
 * stores a transport in PROP_PINNED_CONN, and any manual type change stores -1 to release it.
 * showDialog creates, loads and shows the panel in a borderless glass dialog.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import valriza.message.Message;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.SHNakedComboBox;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHComboBoxUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.listeners.SystemExitWindowListener;

public class SimpleTunePanel extends ColorPropagatingGBPanel implements ActionListener {
	/**
	 * May be null; every use in the worker responses checks for that first.
	 */
	GUI gui;
	/**
	 * May be null, as in main; load then returns early and leaves the defaults from init.
	 */
	ClientController con;
	/**
	 * When true, the connection-type row and the pin toggle are not added to the layout, though
	 * they are still built and listened to.
	 */
	boolean hideType;

	/**
	 * One indicator per row: init switches the infinite part off, and the workers switch the
	 * circular part on while a change is applied.
	 */
	CircularProgressLabel colors_work;
	CircularProgressLabel updates_work;
	CircularProgressLabel types_work;
	
	JToggleButton pintype;
	
	public SimpleTunePanel(ClientController con, GUI gui, boolean hideType) {
		this.con = con;
		this.gui = gui;
		this.hideType = hideType;
		init();
	}
	
	/**
	 * Field initializers run before the constructor body, so these combos already exist when the
	 * constructor calls init.
	 */
	SHNakedComboBox colors = new SHNakedComboBox();
	SHNakedComboBox updates = new SHNakedComboBox();
	SHNakedComboBox types = new SHNakedComboBox();
	/**
	 * Set for the duration of load so that programmatic selections do not start worker threads.
	 */
	boolean disableControls = false;
	
	// Renders "name (detail)" items with the detail right-aligned
	class ComboRenderer extends DefaultListCellRenderer {
		private JLabel label1 = new JLabel();
		private JLabel label2 = new JLabel();
		private BorderPanel panel = new BorderPanel();
		
		public ComboRenderer() {
			super();
			// Replaces the panel from the field initializer, so the labels end up in this second
			// panel.
			panel = new BorderPanel();
			panel.addCenter(label1);
			panel.addEast(label2);
			panel.setOpaque(false);
			label2.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			SwingUtil.setHeight(panel, QuaneVikLookAndFeel.scale(20));
		}
		
		public Component getListCellRendererComponent(
		    JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
				cellHasFocus);

			SwingUtil.setHeight(label, QuaneVikLookAndFeel.scale(20));
			label.setFont(SHStyle.normalFont);
			
			String text = label.getText();
			// An item containing '(' must also contain a later ')', otherwise the substring call
			// throws.
			int stop = text.indexOf('(');
			if (stop == -1) {
				// Opaque only when selected, so the selection background shows and unselected rows
				// keep the list background.
				label.setOpaque(isSelected);
				return label;
			} else {
				String begin = text.substring(0, stop).trim();
				String end = text.substring(stop + 1, text.lastIndexOf(')')).trim();

				label1.setText(begin);
				label1.setFont(label.getFont());
				label1.setBackground(label.getBackground());
				label1.setOpaque(isSelected);
				label1.setForeground(label.getForeground());
				
				label2.setText(end + " ");
				label2.setFont(label.getFont());
				label2.setBackground(label.getBackground());
				label2.setOpaque(isSelected);
				// White detail text keeps contrast on the selection background; otherwise the
				// lighter example colour is used.
				if (isSelected) {
					label2.setForeground(Color.WHITE);
				} else {
					label2.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
				}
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
		
		// Item order matters: load, the worker threads and the pin mapping all translate these
		// indexes to fixed values.
		colors.addItem(Language.get("COL_LOW"));
		colors.addItem(Language.get("COL_MEDIUM"));
		colors.addItem(Language.get("COL_HIGH"));
		colors.addItem(Language.get("COL_FULL"));
		
		updates.addItem(Language.get("UPDATES_MINIMAL"));
		updates.addItem(Language.get("UPDATES_LOW"));
		updates.addItem(Language.get("UPDATES_HIGH"));
		updates.addItem(Language.get("UPDATES_MAX"));
		
		types.addItem(Language.get("CONNTYPE_HTTP"));
		types.addItem(Language.get("CONNTYPE_TCP"));
		types.addItem(Language.get("CONNTYPE_SUDP"));
		types.addItem(Language.get("CONNTYPE_DUDP"));
		
		// Defaults shown until load runs, or for good if there is no controller.
		colors.setSelectedIndex(3);
		updates.setSelectedIndex(3);
		types.setSelectedIndex(1);
		
		JLabel l_colors = new JLabel(Language.get("COLOR_FIDELITY"));
		JLabel l_updates = new JLabel(Language.get("UPDATE_RATE"));
		JLabel l_types = new JLabel(Language.get("CONNECTION_TYPE"));
		
		SwingUtil.setSizesToWidest(new JComponent[] { colors, updates, types });

		Insets noindent = new Insets(5, 0, 5, 0);
		Insets indent = new Insets(2, 2, 0, 0);
		final int ROW_HEIGHT = QuaneVikLookAndFeel.scale(24);
		SwingUtil.setHeight(colors, ROW_HEIGHT);
		SwingUtil.setHeight(types, ROW_HEIGHT);
		SwingUtil.setHeight(updates, ROW_HEIGHT);
		pintype = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/pin.svg,16"), false);
		
		// Row counter: each label shares a row with its progress indicator, and the combo spans
		// both columns on the next row. The type combo instead shares its row with the pin toggle.
		int N = 0;
		add(l_colors, 0, N, 1, 1, 1, 0, GridBagConstraints.WEST, 0, noindent);
		add(colors_work, 1, N++, 1, 1, 0, 0, GridBagConstraints.EAST, 0, indent);
		
		add(colors, 0, N++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		add(l_updates, 0, N, 1, 1, 1, 0, GridBagConstraints.WEST, 0, noindent);
		add(updates_work, 1, N++, 1, 1, 0, 0, GridBagConstraints.EAST, 0, indent);
		
		add(updates, 0, N++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		if (!hideType) {
			add(l_types, 0, N, 1, 1, 1, 0, GridBagConstraints.WEST, 0, noindent);
			add(types_work, 1, N++, 1, 1, 0, 0, GridBagConstraints.EAST, 0, indent);
			
			add(types, 0, N, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			add(pintype, 1, N++, 1, 1, 0, 0, GridBagConstraints.WEST, 0);
		}
		
		SHComboBoxUI.makeComboSegmentedCenter(types);
		SHButtonUI.makeButtonSegmentedRight(pintype);
		SwingUtil.setSizesToTallest(new JComponent[] { colors, updates, types, pintype, colors_work, updates_work, types_work });
		
		colors.addActionListener(this);
		updates.addActionListener(this);
		types.addActionListener(this);
		
		pintype.addActionListener(this);
	}
	
	private int getTransportForStats(NodeLinkStats stats) {
		if (stats.type == 0) return 4;
		if (stats.type == 1) return 3;
		if (stats.type == 2) return 2;
		
		return -1;
	}
	
	public void load() {
		try {
			disableControls = true;
			
			colors_work.getCircular().switchOff();
			updates_work.getCircular().switchOff();
			types_work.getCircular().switchOff();
			
			// The finally block still clears disableControls on this early return.
			if (con == null) return;
			
			int depth = con.getColourDepth();

			// Depth over 254 selects index 3, 10–254 index 2, 6–9 index 1, and anything lower
			// index 0; for example 16 selects index 2.
			if (depth > 254) {
				colors.setSelectedIndex(3);
			} else if (depth > 9) {
				colors.setSelectedIndex(2);
			} else if (depth > 5) {
				colors.setSelectedIndex(1);
			} else {
				colors.setSelectedIndex(0);
			}
			
			int ms = con.getUpdateDelay(false);
			
			// 1000 ms or more selects index 0, under 5 ms index 3, 142–999 index 1, and 5–141
			// index 2; for example 45 selects index 2.
			if (ms >= 1000) {
				updates.setSelectedIndex(0);
			} else if (ms < 5) {
				updates.setSelectedIndex(3);
			} else if (ms >= 142) {
				updates.setSelectedIndex(1);
			} else {
				updates.setSelectedIndex(2);
			}
			
			NodeLinkStats stats = con.getLocalSessionStats();
			// Types 1 and 2 share index 1, and any unknown type also falls back to index 1.
			if (stats.type == 0) {
				types.setSelectedIndex(0);
			} else if (stats.type == 1) {
				types.setSelectedIndex(1);
			} else if (stats.type == 2) {
				types.setSelectedIndex(1);
			} else if (stats.type == 3) {
				types.setSelectedIndex(2);
			} else if (stats.type == 4) {
				types.setSelectedIndex(3);
			} else {
				types.setSelectedIndex(1);
			}
			
			int transport = SessionProperties.INSTANCE.getIntProp(SessionProperties.PROP_PINNED_CONN, -1, -99, 99);
			
			// -1 means nothing is pinned; it is the value saved when a pin is released.
			if (transport == -1) {
				pintype.setSelected(false);
			} else {
				pintype.removeActionListener(this);
				pintype.setSelected(true);
				pintype.addActionListener(this);
			}
		} finally {
			disableControls = false;
		}
	}

	/**
	 * Snaps to one of four delays: 2000→1000, 3→0, 200→140, 60→45.
	 */
	public static int getSnappedUpdateDelay(int ms) {
		if (ms >= 1000) {
			return 1000;
		} else if (ms < 5) {
			return 0;
		} else if ( ms >= 140) {
			return 140;
		}
		return 45;
	}
	
	/**
	 * Snaps to one of four depths, the same values ColorUpdateThread sends: 300→255, 20→16, 8→9,
	 * 2→5.
	 */
	public static int getSnappedColorDepth(int depth) {
		if (depth > 254) return 255;
		if (depth > 9) return 16;
		if (depth > 5) return 9;
		return 5;
	}
	
	public static void showDialog(RootPaneContainer rpc, ClientController con, GUI gui) {
		SimpleTunePanel stp = new SimpleTunePanel(con, gui, false);
		// Loaded before showing, so the initial selections fire no work.
		stp.load();
		SHGlassOptionPane.showBorderlessDialog(rpc, stp, Language.get("CONNECTION_TUNING_TITLE"), 500);
	}
	
	/**
	 * Test harness with no controller or GUI, so the panel shows the defaults from init.
	 */
	public static void main(String[] args) throws Exception {
		Language.loadTranslations();
		
		JFrame frame = QuaneVikFrame.getTestFrame();
		frame.setBounds(0, 0, 800,  800);
		frame.setVisible(true);
		frame.addWindowListener(new SystemExitWindowListener());
		
		showDialog(frame, null, null);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Suppresses the events caused by load's own setSelectedIndex calls.
		if (disableControls) return;
		
		Object o = e.getSource();
		
		if (o == colors) {
			new ColorUpdateThread().start();
		} else if (o == updates) {
			new UpdatesUpdateThread().start();
		} else if (o == types) {
			// A manual type change clears the pin toggle without re-entering this handler for
			// pintype, and saves -1 so the stored pin is released too.
			pintype.removeActionListener(this);
			pintype.setSelected(false);
			pintype.addActionListener(this);
			(new ConnectionPinThread(-1)).start();
			new TypesUpdateThread().start();
		} else if (o == pintype) {
			// Uses the same index-to-transport mapping as TypesUpdateThread (0→4, 1→2, 2→1, 3→0);
			// unselecting saves -1, which releases the pin.
			int transport = -1;
			if (pintype.isSelected()) {
				int index = types.getSelectedIndex();
				if (index == 0) {
					transport = 4;
				} else if (index == 1) {
					transport = 2;
				} else if (index == 2) {
					transport = 1;
				} else if (index == 3) {
					transport = 0;
				}
			}
			
			(new ConnectionPinThread(transport)).start();
		}
	}
	
	/**
	 * Saves the pin off the event thread, writing the value as a decimal string.
	 */
	private class ConnectionPinThread extends Thread {
		int type;
		
		public ConnectionPinThread(int type) {
			super();
			this.type = type;
		}
		
		@Override
		public void run() {
			SessionProperties.INSTANCE.setPropAndSave(SessionProperties.PROP_PINNED_CONN, type + "");
		}
		
	}
	
	/**
	 * An index of 3 sends depth 255 to the controller and saves it; if no item is selected, the
	 * default of 16 is used. The finally block calls response(null) whether or not the request
	 * succeeds or its reply arrives, so the indicator is always switched off.
	 */
	private class ColorUpdateThread extends Thread implements CommandResponseListener {
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { colors_work.getCircular().switchOn(); }
			} );
			
			try {
				con.sendSessionPerformanceSlice();

				int index = colors.getSelectedIndex();
				int coldepth = 16;
				
				if (index == 0) {
					coldepth = 5;
				} else if (index == 1) {
					coldepth = 9;
				} else if (index == 2) {
					coldepth = 16;
				} else if (index == 3) {
					coldepth = 255;
				}

				con.setColourDepth(coldepth);
				SessionProperties.INSTANCE.setPropAndSave(SessionProperties.PROP_COLDEPTH, "" + coldepth);

				Message m = new Message(MSG.COMMAND_GETOS);
				con.doAsyncRemoteCommand(this, m);
			} finally {
				response(null);
			}
		}

		/**
		 * Runs on the event thread, where it stops the indicator and refreshes the GUI's session
		 * statistics.
		 */
		@Override
		public void response(Message mayBeNull) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { 
					colors_work.getCircular().switchOff();
					if (gui != null) gui.updateSessionStats();
				}
			} );
		}
	}
	
	/**
	 * Maps indexes 0–3 to delays of 1000, 142, 45 and 0 ms. This thread saves the value before
	 * applying it to the controller, and uses response(null) in finally the same way as the colour
	 * worker.
	 */
	private class UpdatesUpdateThread extends Thread implements CommandResponseListener {
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { updates_work.getCircular().switchOn(); }
			} );
			
			try {
				con.sendSessionPerformanceSlice();

				int index = updates.getSelectedIndex();
				int delay = 45;

				if (index == 0) {
					delay = 1000;
				} else if (index == 1) {
					delay = 142;
				} else if (index == 2) {
					delay = 45;
				} else if (index == 3) {
					delay = 0;
				}
				
				SessionProperties.INSTANCE.setPropAndSave(SessionProperties.PROP_UPDATEDELAY, "" + delay);
				con.setUpdateDelay(delay);

				Message m = new Message(MSG.COMMAND_GETOS);
				con.doAsyncRemoteCommand(this, m);
			} finally {
				response(null);
			}
		}

		@Override
		public void response(Message mayBeNull) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { 
					updates_work.getCircular().switchOff();
					if (gui != null) gui.updateSessionStats();
				}
			} );
		}
	}
	
	/**
	 * Switches the connection to the chosen transport and reports the outcome to the GUI.
	 */
	private class TypesUpdateThread extends Thread implements CommandResponseListener {
		int transport;
		boolean success = true;

		public void run() {
			con.sendSessionPerformanceSlice();
			
			// The transport is computed before invokeLater because the queued runnable reads this
			// field.
			transport = 2;
			int index = types.getSelectedIndex();
			
			if (index == 0) {
				transport = 4;
			} else if (index == 1) {
				transport = 2;
			} else if (index == 2) {
				transport = 1;
			} else if (index == 3) {
				transport = 0;
			}
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { 
					types_work.getCircular().switchOn();
					if (gui != null) gui.upgradeStarted(transport, transport);
				}
			} );
			
			try {
				// The returned flag decides in response whether the GUI hears upgradeComplete or
				// upgradeFailed.
				success = con.switchTransports(transport, transport);
				
				Message m = new Message(MSG.COMMAND_GETOS);
				con.doAsyncRemoteCommand(this, m);
			} finally {
				response(null);
			}
		}

		@Override
		public void response(Message mayBeNull) {
			// Always stops the indicator; the GUI is notified and its stats refreshed only when
			// gui is set.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { 
					types_work.getCircular().switchOff();
					
					if (gui != null) {
						if (success) {
							gui.upgradeComplete();
						} else {
							gui.upgradeFailed(false);
						}
						
						gui.updateSessionStats();
					}
				}
			} );
		}
		
	}
}
