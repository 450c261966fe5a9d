package com.syrorio.shelp.tech.properties;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.LocalProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import dortanix.jwutils.JWSystem;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.pagedproperties.PageListener;
import utils.swing.pagedproperties.PropertiesPage;

/**
 * Properties page for session-window and tech-console display options. Check boxes are stored as
 * "on"/"off" strings and combo boxes by index. Scaling and dark mode also go to LocalProperties.
 */
public class LayoutPreferencesPanel extends PropertiesPage implements ActionListener {

	private JCheckBox showChat;
	private JCheckBox enableEcho;
	private JCheckBox enableControl;
	private JCheckBox showButtonBar;
	private JCheckBox showRecording;
	private JCheckBox darkMode;
	private JComboBox scalingBox;
	private JComboBox sizeBox;
	private JComboBox zoomBox;
	private static final boolean REMEMBER_SIZE = true;
	
	
	/**
	 * True while load() sets the controls. setSelectedIndex on a combo box fires action events,
	 * which would otherwise mark the page changed and offer a restart.
	 */
	private boolean loading = false;
	

	public LayoutPreferencesPanel(PageListener listener) {
		super(listener);

		enableEcho = new JCheckBox(Language.get("ENABLE_TEXT_ECHOING"));
		enableControl = new JCheckBox(Language.get("ENABLE_CONTROL"));
		showChat = new JCheckBox(Language.get("SHOW_CHAT_OPTION"));
		showButtonBar = new JCheckBox(Language.get("SHOW_BUTTON_OPTION"));
		showRecording = new JCheckBox(Language.get("SHOW_RECORDING_SHORTCUTS"));
		darkMode = new JCheckBox(Language.get("USE_DARK_MODE"));
		
		// The selected index is stored as PROP_ZOOM, so reordering entries changes what saved
		// values mean.
		zoomBox = new JComboBox(new String[]{
				Language.get("TECH_UI_FIT_NO_ZOOM"),
				Language.get("TECH_UI_FIT_ALL"),
				Language.get("TECH_UI_FIT_HEIGHT"),
				
		});
		
		
		// The index is stored as PROP_WINDOW_SIZE: 0 maximized, 1-4 are 80 % down to 50 %, 5 last
		// size, 6 last size and location. Keep this order.
		sizeBox = new JComboBox(new String[]{
				Language.get("MAXIMIZED"),
				"80 % " + Language.get("PERCENT_OF_THE_SCREEN"),
				"70 % " + Language.get("PERCENT_OF_THE_SCREEN"),
				"60 % " + Language.get("PERCENT_OF_THE_SCREEN"),
				"50 % " + Language.get("PERCENT_OF_THE_SCREEN"),
				Language.get("SAME_AS_LAST_SIZE"),
				Language.get("SAME_AS_LAST_SIZE_LOCATION")
		});
		// Selected before the listener is added below, so no event fires.
		sizeBox.setSelectedIndex(1);
		
		
		// Entries after the first must keep the "N %" form. load() selects by building exactly
		// that text and save() parses the number before '%'.
		scalingBox = new JComboBox(new String[]{Language.get("AUTODETECT"), "50 %", "75 %", "100 %", "125 %", "150 %", "200 %", "250 %", "300 %", "400 %"});
		scalingBox.setSelectedIndex(0);

		JLabel scalingLabel = new JLabel(Language.get("TECH_PROPERTIES_SCALING"));
		JLabel sizeLabel = new JLabel(Language.get("TECH_PROPERTIES_SIZE"));
		JLabel zoomLabel = new JLabel(Language.get("TECH_PROPERTIES_ZOOM"));
		
		
		
		JLabel descLabel = new JWrapLabel("<html>" + Language.get("VISUAL_NEW_SESSION_DESC") + "</html>");
		JLabel descTCLabel = new JWrapLabel("<html>" + Language.get("VISUAL_NEW_TC") + "</html>");

		// Listeners are added only after the default selections above, so those don't count as
		// user changes.
		showChat.addActionListener(this);
		showButtonBar.addActionListener(this);
		showRecording.addActionListener(this);
		darkMode.addActionListener(this);

		sizeBox.addActionListener(this);
		scalingBox.addActionListener(this);
		zoomBox.addActionListener(this);
		
		enableEcho.addActionListener(this);
		enableControl.addActionListener(this);

		GbPanel panel = new GbPanel();
		StrippedContentPanel contentsPanel = new SHStrippedContentPanel(panel);
		ColorPropagatingGBPanel sessionUIPreferences = new ColorPropagatingGBPanel();

		// The label and box of a pair share one row, so Y is advanced only on the second add.
		int Y = 0;

		sessionUIPreferences.add(descLabel, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 5, 0));
		sessionUIPreferences.add(showChat, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0));
		sessionUIPreferences.add(showButtonBar, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0));
		sessionUIPreferences.add(enableControl, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0));
		sessionUIPreferences.add(enableEcho, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0));
		sessionUIPreferences.add(showRecording, 0, Y++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0));

		sessionUIPreferences.add(sizeLabel, 0, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 5, 0));
		sessionUIPreferences.add(sizeBox, 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));

		sessionUIPreferences.add(zoomLabel, 0, Y, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));
		sessionUIPreferences.add(zoomBox, 1, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 0, 0));

		contentsPanel.addContent(sessionUIPreferences, Language.get("SESSION_UI"));
		
		
		ColorPropagatingGBPanel techConsolePreferences = new ColorPropagatingGBPanel();

		int techRow = 0;
		techConsolePreferences.add(descTCLabel, 0, techRow++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 5, 0));
		techConsolePreferences.add(darkMode, 0, techRow++, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 5, 0));
		techConsolePreferences.add(scalingLabel, 0, techRow, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 5, 0));
		techConsolePreferences.add(scalingBox, 1, techRow++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0));

		contentsPanel.addContent(techConsolePreferences, Language.get("LAYOUT_PREFERENCE_TITLE"));
		contentsPanel.addVerticalFiller();
		contentsPanel.setBackgroundColours();
		JScrollPane pane = new JScrollPane(panel);
		pane.setBorder(SHBorderFactory.createEmptyBorder());
		setLayout(new GridLayout(1, 1));
		add(pane);
	}

	@Override
	public void load(Object loadFromObject) {
		loading = true;
		try
		{
			Properties props = (Properties) loadFromObject;
			// A missing key reads as "on", except dark mode, which defaults to "off". Any other
			// stored value reads as unchecked.
			showChat.setSelected(props.getProperty(TechProperties.PROP_SHOW_CHAT, "on").equalsIgnoreCase("on"));
			showButtonBar.setSelected(props.getProperty(TechProperties.PROP_SHOW_MENU, "on").equalsIgnoreCase("on"));
			enableEcho.setSelected(props.getProperty(TechProperties.PROP_ENABLE_TEXT_ECHO, "on").equalsIgnoreCase("on"));
			enableControl.setSelected(props.getProperty(TechProperties.PROP_ENABLE_CONTROL, "on").equalsIgnoreCase("on"));
			showRecording.setSelected(props.getProperty(TechProperties.PROP_SHOW_RECORDING, "on").equalsIgnoreCase("on"));
			darkMode.setSelected(props.getProperty(TechProperties.PROP_DARK_MODE, "off").equalsIgnoreCase("on"));
			int scaling = LocalProperties.getScalingPercentageOverride();
			// An override of zero or below means autodetect, index 0.
			if (scaling <= 0) {
				scalingBox.setSelectedIndex(0);
			} else {
				try {
					String percentage = scaling + " %";
					// If the text is not an entry, such as "110 %", a non-editable JComboBox keeps
					// its current selection.
					scalingBox.setSelectedItem(percentage);
				} catch (Throwable t) {
					scalingBox.setSelectedItem(0);
				}
			}
	
			try {
				System.out.println("[LayoutPreferencesPanel] Loading windows size option: " + props.getProperty(TechProperties.PROP_WINDOW_SIZE));
				// A missing key means index 1 (80 %). Unparsable or out-of-range values fall back
				// to index 3 (60 %).
				sizeBox.setSelectedIndex(Integer.parseInt(props.getProperty(TechProperties.PROP_WINDOW_SIZE, "1")));
			} catch (Throwable t) {
				t.printStackTrace();
				sizeBox.setSelectedIndex(3);
			}
			
			try 
			{
				// A bad or out-of-range zoom value falls back to index 0, no zoom.
				zoomBox.setSelectedIndex(Integer.parseInt(props.getProperty(TechProperties.PROP_ZOOM, "0")));
			} catch (Throwable t)
			{
				t.printStackTrace();
				zoomBox.setSelectedIndex(0);
			}
			
		} finally
		{
			// Cleared in finally, so listeners work again even if the cast or a setter throws.
			loading = false;
		}
	}

	@Override
	public void save(Object saveToObject) {
		Properties props = (Properties) saveToObject;
		props.setProperty(TechProperties.PROP_SHOW_CHAT, showChat.isSelected() ? "on" : "off");
		props.setProperty(TechProperties.PROP_SHOW_MENU, showButtonBar.isSelected() ? "on" : "off");
		props.setProperty(TechProperties.PROP_ENABLE_TEXT_ECHO, enableEcho.isSelected() ? "on" : "off");
		props.setProperty(TechProperties.PROP_ENABLE_CONTROL, enableControl.isSelected() ? "on" : "off");
		props.setProperty(TechProperties.PROP_SHOW_RECORDING, showRecording.isSelected() ? "on" : "off");
		props.setProperty(TechProperties.PROP_DARK_MODE, darkMode.isSelected() ? "on" : "off");
		System.out.println("[LayoutPreferencesPanel] Saving windows size option: " + sizeBox.getSelectedIndex());
		props.setProperty(TechProperties.PROP_WINDOW_SIZE, Integer.toString(sizeBox.getSelectedIndex()));
		props.setProperty(TechProperties.PROP_ZOOM, Integer.toString(zoomBox.getSelectedIndex()));
		// Dark mode is also written to LocalProperties at once, alongside the page properties.
		LocalProperties.setDarkMode(darkMode.isSelected());
		
		saveScalingOverride();
	}

	private void saveScalingOverride() {
		try {
			// Index 0 saves override 0, which load() reads back as autodetect. "150 %" becomes
			// "150", then 150. Any failure resets to 0.
			if (scalingBox.getSelectedIndex() == 0) {
				LocalProperties.setScalingPercentageOverride(0);
			} else {
				String item = String.valueOf(scalingBox.getSelectedItem());

				if (item.contains("%")) {
					item = item.substring(0, item.indexOf('%')).trim();
					LocalProperties.setScalingPercentageOverride(Integer.parseInt(item));
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			LocalProperties.setScalingPercentageOverride(0);
		}
	}

	@Override
	public boolean checkIfValid() {
		// Every combination of choices is storable, so the page never blocks saving.
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		// Ignore events caused by load(), otherwise mark the page as changed.
		if (loading) return;
		super.contentChanged(true);
		// Dark mode and scaling only apply on restart. "Restart now" forks a new instance, waits
		// one second, then exits this one. If forking throws, this instance keeps running.
		if (arg0.getSource() == darkMode) {

			boolean restartNow = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(this), Language.get("DARK_RESTART_M"), Language.get("DARK_RESTART_T"),
					ImageLoader.getImageIcon("images/svg/arrows/reboot.svg,48"), Language.get("RESTART_NOW"), Language.get("RESTART_LATER"));
			if (restartNow) {
				try {
					LocalProperties.setDarkMode(darkMode.isSelected());
					JWSystem.forkVirtualApp(JWSystem.getMyAppName(), null, null, false, true);
					Thread.sleep(1000);
					System.exit(0);

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		} else if (arg0.getSource() == scalingBox) {

			boolean restartNow = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(this), Language.get("DARK_RESTART_M"), Language.get("DARK_RESTART_T"),
					ImageLoader.getImageIcon("images/svg/arrows/reboot.svg,48"), Language.get("RESTART_NOW"), Language.get("RESTART_LATER"));
			if (restartNow) {
				try {
					saveScalingOverride();
					JWSystem.forkVirtualApp(JWSystem.getMyAppName(), null, null, false, true);
					Thread.sleep(1000);
					System.exit(0);

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		}
	}
}
