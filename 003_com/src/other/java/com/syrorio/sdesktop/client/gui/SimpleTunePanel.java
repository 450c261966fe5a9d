/*
 * Builds a tuning panel with drop-downs for colour depth, update delay and connection type, plus a
 * toggle that pins the chosen type, and applies each change to a client controller. load copies
 * the controller's current settings into the controls under the disableControls flag, so those
 * selections start no work. After that, each user change reaches actionPerformed, which starts a
 * short-lived thread. Each thread shows its row's spinning indicator on the Swing thread, pushes
 * the new value to the controller and to saved session properties, and issues a remote command. It
 * then hides the indicator and asks the GUI to refresh its session statistics.
 */
package com.syrorio.sdesktop.client.gui;

import com.syrorio.nodelink.NodeLinkStats;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.proxy.TechGroupPermissions;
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

import utils.message.Message;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.SHNakedComboBox;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHComboBoxUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.listeners.SystemExitWindowListener;

public class SimpleTunePanel extends ColorPropagatingGBPanel implements ActionListener
{

	/**
	 * Delays in milliseconds between updates for each update-rate choice: 1000 ms gives about 1
	 * update a second, 142 ms about 7 (1000/142 ≈ 7.04), 45 ms about 22, and 0 means no wait.
	 */
	private static final int FPS_1 = 1000;
	private static final int FPS_7 = 142;
	private static final int FPS_22 = 45;
	private static final int FPS_MAX = 0;

	/**
	 * Display strings for the type drop-down, matched by equality elsewhere; their order fixes the
	 * indices 0 to 4 used in load, in setTechGroupPermissions and in the pin and type mappings.
	 */
	private static final String[] CONNECTION_TYPES = {
			Language.get("CONNTYPE_HTTP"),
			Language.get("CONNTYPE_TCP"),
			Language.get("CONNTYPE_SUDP"),
			Language.get("CONNTYPE_DTCP"),
			Language.get("CONNTYPE_DUDP")};

	/**
	 * Either may be null, as main shows; gui is null-checked before each refresh call.
	 */
	GUI gui;
	ClientController con;
	boolean hideType;

	/**
	 * Spinning indicators beside each row's caption, visible only while that row's worker thread
	 * runs; init builds them hidden.
	 */
	CircularProgressLabel colors_work;
	CircularProgressLabel updates_work;
	CircularProgressLabel types_work;
	JToggleButton pintype;

	public SHNakedComboBox getTypes()
	{
		return types;
	}

	public SimpleTunePanel(ClientController con, GUI gui, boolean hideType)
	{
		this.con = con;
		this.gui = gui;
		this.hideType = hideType;
		init();
	}

	/**
	 * A null permission object leaves all five types in place; without UDP rights, the entries at
	 * indices 2 and 4 are removed by their display text.
	 */
	public void setTechGroupPermissions(TechGroupPermissions tgp)
	{
		if(tgp != null)
		{
			if(!tgp.canUseUDP())
			{
				types.removeItem(CONNECTION_TYPES[2]);
				types.removeItem(CONNECTION_TYPES[4]);
			}
		}
	}

	/**
	 * Only the three drop-downs and the pin toggle change state; super is not called, so the
	 * panel's own enabled flag, the captions and the indicators stay as they are.
	 */
	@Override
	public void setEnabled(boolean b)
	{
		colors.setEnabled(b);
		pintype.setEnabled(b);
		updates.setEnabled(b);
		types.setEnabled(b);
	}

	SHNakedComboBox colors = new SHNakedComboBox();
	SHNakedComboBox updates = new SHNakedComboBox();
	SHNakedComboBox types = new SHNakedComboBox();

	/**
	 * Set only while load runs, so the selection changes that load makes in code reach
	 * actionPerformed and return without starting threads.
	 */
	boolean disableControls = false;

	/**
	 * Draws an item written as "name (detail)" with the name on the left and the detail on the
	 * right in a lighter colour, or white when selected; one panel and two labels are reused for
	 * every cell.
	 */
	class ComboRenderer extends DefaultListCellRenderer
	{
		private JLabel label1 = new JLabel();
		private JLabel label2 = new JLabel();
		private BorderPanel panel = new BorderPanel();

		public ComboRenderer()
		{
			panel = new BorderPanel();
			panel.addCenter(label1);
			panel.addEast(label2);
			panel.setOpaque(false);

			label2.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			SwingUtil.setHeight(panel, QuaneVikLookAndFeel.scale(20));
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			SwingUtil.setHeight(label, QuaneVikLookAndFeel.scale(20));
			label.setFont(SHStyle.normalFont);

			String text = label.getText();
			// Text without '(' is drawn as the plain label. Text with '(' must also hold a later
			// ')', since the detail runs up to the last ')': "Alpha (beta)" gives "Alpha" and
			// "beta ".
			int stop = text.indexOf('(');
			if(stop == -1)
			{
				label.setOpaque(isSelected);
				return label;
			}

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

			if(isSelected)
			{
				label2.setForeground(Color.WHITE);
			}
			else
			{
				label2.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
			}

			return panel;
		}
	}

	/**
	 * Fills the drop-downs and sets defaults (full colour, fastest updates, second type), then
	 * lays out rows in a two-column grid; listeners are attached last, so the additions and
	 * default selections start no work.
	 */
	public void init()
	{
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

		for(String item : CONNECTION_TYPES)
		{
			types.addItem(item);
		}

		colors.setSelectedIndex(3);
		updates.setSelectedIndex(3);
		types.setSelectedIndex(1);

		JLabel l_colors = new JLabel(Language.get("COLOR_FIDELITY"));
		JLabel l_updates = new JLabel(Language.get("UPDATE_RATE"));
		JLabel l_types = new JLabel(Language.get("CONNECTION_TYPE"));

		SwingUtil.setSizesToWidest(new JComponent[]{colors, updates, types});

		Insets noindent = new ScaledInsets(5, 0, 5, 0);
		Insets indent = new ScaledInsets(2, 2, 0, 0);

		SwingUtil.setHeight(colors, QuaneVikLookAndFeel.scale(24));
		SwingUtil.setHeight(types, QuaneVikLookAndFeel.scale(24));
		SwingUtil.setHeight(updates, QuaneVikLookAndFeel.scale(24));

		pintype = new JToggleButton(ImageLoader.getImageIcon("images/svg/general/pin.svg,16"), false);

		// N is the grid row. Each caption shares a row with its indicator in column 1, and its
		// drop-down takes the next row across both columns. The type drop-down instead shares its
		// row with the pin toggle, and hideType leaves that whole row out, though the controls and
		// their listeners are still created.
		int N = 0;

		add(l_colors, 0, N, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, noindent);
		add(colors_work, 1, N++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, indent);
		add(colors, 0, N++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);

		add(l_updates, 0, N, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, noindent);
		add(updates_work, 1, N++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, indent);
		add(updates, 0, N++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);

		if(!hideType)
		{
			add(l_types, 0, N, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, noindent);
			add(types_work, 1, N++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, indent);
			add(types, 0, N, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
			add(pintype, 1, N++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		}

		// Styles the type drop-down and the pin toggle as joined segments, which matches their
		// placement side by side on one row.
		SHComboBoxUI.makeComboSegmentedCenter(types);
		SHButtonUI.makeButtonSegmentedRight(pintype);

		SwingUtil.setSizesToTallest(new JComponent[]{colors, updates, types, pintype, colors_work, updates_work, types_work});

		colors.addActionListener(this);
		updates.addActionListener(this);
		types.addActionListener(this);
		pintype.addActionListener(this);
	}

	private int getTransportForStats(NodeLinkStats nodeLinkStats)
	{
		if(nodeLinkStats.type == 0)
		{
			return 4;
		}
		else if(nodeLinkStats.type == 1)
		{
			return 3;
		}
		else if(nodeLinkStats.type == 2)
		{
			return 2;
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Copies the controller's settings into the controls; with a null controller it only hides the
	 * indicators and keeps the init defaults. The finally block clears disableControls on every
	 * path, including the early return.
	 */
	public void load()
	{
		try
		{
			disableControls = true;

			colors_work.getCircular().switchOff();
			updates_work.getCircular().switchOff();
			types_work.getCircular().switchOff();

			colors_work.setVisible(false);
			updates_work.setVisible(false);
			types_work.setVisible(false);

			if(con == null) return;

			// Thresholds invert the depths ColorUpdateThread writes: 255 gives index 3, 16 gives 2
			// (above 9), 9 gives 1 (above 5), and 5 gives 0.
			int depth = con.getColourDepth();
			if(depth > 254) colors.setSelectedIndex(3);
			else if(depth > 9) colors.setSelectedIndex(2);
			else if(depth > 5) colors.setSelectedIndex(1);
			else colors.setSelectedIndex(0);

			// Same round trip for delays: 1000 ms gives index 0, 0 gives 3 (below 5), 142 gives 1,
			// and 45 gives 2.
			int ms = con.getUpdateDelay(false);
			if(ms >= 1000) updates.setSelectedIndex(0);
			else if(ms < 5) updates.setSelectedIndex(3);
			else if(ms >= 142) updates.setSelectedIndex(1);
			else updates.setSelectedIndex(2);

			NodeLinkStats stats = con.getLocalSessionStats();
			// A null stats object keeps the current type selection; link types 1 and 2 both select
			// the second entry, and unlisted types fall back to it.
			if(stats != null)
			{
				if(stats.type == 0)
				{
					types.setSelectedItem(CONNECTION_TYPES[0]); // HTTP
				}
				else if(stats.type == 1 || stats.type == 2)
				{
					types.setSelectedItem(CONNECTION_TYPES[1]); // TCP
				}
				else if(stats.type == 3)
				{
					types.setSelectedItem(CONNECTION_TYPES[2]); // SUDP
				}
				else if(stats.type == 7)
				{
					types.setSelectedItem(CONNECTION_TYPES[3]); // DTCP
				}
				else if(stats.type == 4)
				{
					types.setSelectedItem(CONNECTION_TYPES[4]); // DUDP
				}
				else
				{
					types.setSelectedItem(CONNECTION_TYPES[1]);
				}
			}

			// Any saved value other than -1 shows the toggle pressed; the toggle only records that
			// a pin exists, while the drop-down shows the live type.
			int transport = SessionProperties.INSTANCE.getIntProp(SessionProperties.PROP_PINNED_CONN, -1, -99, 99);
			if(transport == -1)
			{
				pintype.setSelected(false);
			}
			else
			{
				pintype.removeActionListener(this);
				pintype.setSelected(true);
				pintype.addActionListener(this);
			}
		}
		finally
		{
			disableControls = false;
		}
	}

	/**
	 * Loads settings before showing, so the dialog opens on the current values.
	 */
	public static void showDialog(RootPaneContainer rpc, ClientController con, GUI gui)
	{
		SimpleTunePanel stp = new SimpleTunePanel(con, gui, false);
		stp.load();
		SHGlassOptionPane.showBorderlessDialog(rpc, stp, Language.get("CONNECTION_TUNING_TITLE"), 500);
	}

	/**
	 * Manual test harness: a frame plus two dialogs built with no controller or GUI. The second
	 * has no UDP entries and skips load, so it keeps the init defaults.
	 */
	public static void main(String[] args) throws Exception
	{
		Language.loadTranslations();
		JFrame frame = QuaneVikFrame.getTestFrame();
		frame.setBounds(0, 0, 800, 800);
		frame.setVisible(true);
		frame.addWindowListener(new SystemExitWindowListener());

		showDialog(frame, null, null);

		// Second dialog without the UDP connection types
		TechGroupPermissions tgp = new TechGroupPermissions();
		tgp.setCanUseUDP(false);

		SimpleTunePanel stp = new SimpleTunePanel(null, null, false);
		stp.setTechGroupPermissions(tgp);
		SHGlassOptionPane.showBorderlessDialog(frame, stp, Language.get("CONNECTION_TUNING_TITLE"), 500);
	}

	/**
	 * Each source gets a new thread, so controller calls run off the Swing thread.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if(disableControls) return;

		Object o = e.getSource();
		if(o == colors)
		{
			new ColorUpdateThread().start();
		}
		else if(o == updates)
		{
			new UpdatesUpdateThread().start();
		}
		else if(o == types)
		{
			// Choosing a type clears the pin toggle; the listener is detached so this change made
			// in code is not handled as a user pin action, and -1 is saved to release the pin.
			pintype.removeActionListener(this);
			pintype.setSelected(false);
			pintype.addActionListener(this);
			new ConnectionPinThread(-1).start();
			new TypesUpdateThread().start();
		}
		else if(o == pintype)
		{
			// Pressing the toggle saves the transport code for the shown type (the first to fifth
			// entries give 4, 2, 1, 5, 0, as in TypesUpdateThread); releasing it, or having no
			// selection, saves -1.
			int transport = -1;
			if(pintype.isSelected())
			{
				String selectedItem = (String) types.getSelectedItem();
				if(selectedItem != null)
				{
					if(selectedItem.equals(CONNECTION_TYPES[0]))
					{
						transport = 4;
					}
					else if(selectedItem.equals(CONNECTION_TYPES[1]))
					{
						transport = 2;
					}
					else if(selectedItem.equals(CONNECTION_TYPES[2]))
					{
						transport = 1;
					}
					else if(selectedItem.equals(CONNECTION_TYPES[3]))
					{
						transport = 5;
					}
					else if(selectedItem.equals(CONNECTION_TYPES[4]))
					{
						transport = 0;
					}
				}
			}

			new ConnectionPinThread(transport).start();
		}
	}

	/**
	 * Saves the pin value as its decimal string, off the Swing thread.
	 */
	private class ConnectionPinThread extends Thread
	{
		int type;

		public ConnectionPinThread(int type)
		{
			this.type = type;
		}

		public void run()
		{
			SessionProperties.INSTANCE.setPropAndSave(SessionProperties.PROP_PINNED_CONN, type + "");
		}
	}

	/**
	 * Applies the colour choice: shows the indicator, sends a performance slice, then sets and
	 * saves the depth. It sends the remote command with itself as listener and sends a second
	 * slice afterwards.
	 */
	private class ColorUpdateThread extends Thread implements CommandResponseListener
	{
		public void run()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					colors_work.getCircular().switchOn();
					colors_work.setVisible(true);
				}
			});

			try
			{
				con.sendSessionPerformanceSlice();

				int index = colors.getSelectedIndex();
				// Index -1 (nothing selected) keeps 16, the same depth as index 2.
				int coldepth = 16;

				if(index == 0) coldepth = 5;
				else if(index == 1) coldepth = 9;
				else if(index == 2) coldepth = 16;
				else if(index == 3) coldepth = 255;

				con.setColourDepth(coldepth);
				SessionProperties.INSTANCE.setPropAndSave(SessionProperties.PROP_COLDEPTH, "" + coldepth);

				Message m = new Message(-1061158894);
				con.doAsyncRemoteCommand(this, m);

				con.sendSessionPerformanceSlice();
			}
			finally
			{
				// Called from finally, so the indicator is hidden and the stats refreshed even
				// when a controller call throws; the controller may also call response with the
				// remote answer, which repeats the same work.
				response(null);
			}
		}

		public void response(Message answer)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					colors_work.getCircular().switchOff();
					colors_work.setVisible(false);
					if(gui != null)
					{
						gui.updateSessionStats();
					}
				}
			});
		}
	}

	/**
	 * Same sequence as ColorUpdateThread, but saves the delay before handing it to the controller.
	 */
	private class UpdatesUpdateThread extends Thread implements CommandResponseListener
	{
		public void run()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					updates_work.getCircular().switchOn();
					updates_work.setVisible(true);
				}
			});

			try
			{
				con.sendSessionPerformanceSlice();

				int index = updates.getSelectedIndex();
				// Index -1 keeps 45 ms, the same delay as index 2.
				int delay = 45;

				if(index == 0) delay = FPS_1;
				else if(index == 1) delay = FPS_7;
				else if(index == 2) delay = FPS_22;
				else if(index == 3) delay = FPS_MAX;

				SessionProperties.INSTANCE.setPropAndSave(SessionProperties.PROP_UPDATEDELAY, "" + delay);
				con.setUpdateDelay(delay);

				Message m = new Message(-1061158894);
				con.doAsyncRemoteCommand(this, m);

				con.sendSessionPerformanceSlice();
			}
			finally
			{
				response(null);
			}
		}

		public void response(Message answer)
		{

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					updates_work.getCircular().switchOff();
					updates_work.setVisible(false);

					if(gui != null)
					{
						gui.updateSessionStats();
					}
				}
			});
		}
	}

	/**
	 * Switches the live connection: maps the selected entry to a transport code and tells the GUI
	 * an upgrade started. It then calls switchTransports with that code for both arguments and
	 * reports completion or failure from the result.
	 */
	private class TypesUpdateThread extends Thread implements CommandResponseListener
	{
		int transport;
		/**
		 * Starts true and is replaced by the result of switchTransports; response reads it to
		 * choose between upgradeComplete and upgradeFailed.
		 */
		boolean success = true;

		public void run()
		{
			if(con != null)
			{
				con.sendSessionPerformanceSlice();
			}

			// Code 2 is the fallback for no selection or for text that matches no entry; for
			// example, the fourth entry gives 5.
			transport = 2;

			String item = (String) types.getSelectedItem();
			if(item == null)
			{
				transport = 2;
			}
			else if(item.equals(CONNECTION_TYPES[0]))
			{
				transport = 4;
			}
			else if(item.equals(CONNECTION_TYPES[1]))
			{
				transport = 2;
			}
			else if(item.equals(CONNECTION_TYPES[2]))
			{
				transport = 1;
			}
			else if(item.equals(CONNECTION_TYPES[3]))
			{
				transport = 5;
			}
			else if(item.equals(CONNECTION_TYPES[4]))
			{
				transport = 0;
			}

			System.out.println("[SimpleTunePanel] Requesting transport switch to " + transport);

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					types_work.getCircular().switchOn();
					types_work.setVisible(true);
					if(gui != null)
					{
						gui.upgradeStarted(transport, transport);
					}
				}
			});

			try
			{
				success = con.switchTransports(transport, transport);

				Message m = new Message(-1061158894);
				con.doAsyncRemoteCommand(this, m);

				con.sendSessionPerformanceSlice();
			}
			finally
			{
				response(null);
			}
		}

		/**
		 * Runs on the Swing thread via invokeLater, so it reads success after the worker has
		 * assigned it in the try block.
		 */
		public void response(Message answer)
		{

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					types_work.getCircular().switchOff();
					types_work.setVisible(false);

					if(gui != null)
					{
						if(success)
						{
							gui.upgradeComplete();
						}
						else
						{
							gui.upgradeFailed(false);
						}

						gui.updateSessionStats();
					}
				}
			});
		}
	}
}
