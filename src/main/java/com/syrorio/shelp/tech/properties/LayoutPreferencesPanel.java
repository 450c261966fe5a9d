/*
 * A preferences page with four on/off checkboxes and two combo boxes, one for the initial window
 * size and one for the zoom mode, backed by a Properties object. load reads each key with a
 * default: "on" for the checkboxes, index 3 for size and index 0 for zoom. save writes "on"/"off"
 * strings and the selected indices as decimal text. Every control shares one action listener,
 * which reports a change to the page listener through contentChanged. The controls sit in a
 * GridBagLayout panel that is added as titled content and wrapped in a borderless scroll pane.
 */
package com.syrorio.shelp.tech.properties;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;
import utils.swing.pagedproperties.PageListener;
import utils.swing.pagedproperties.PropertiesPage;

/**
 * Defines the "Layout" preferences page. Allows users to select the panels
 * they wish to see, the initial window size and the zoom mode.
 */
public class LayoutPreferencesPanel extends PropertiesPage implements
		ActionListener {
	private JCheckBox showChat;

	private JCheckBox enableEcho = new JCheckBox(Language.get("ENABLE_TEXT_ECHOING"));

	private JCheckBox showButtonBar;

	private JCheckBox showRecording;

	private JComboBox sizeBox;

	private JComboBox zoomBox;

	private static final boolean REMEMBER_SIZE = true;

	/**
	 * Creates the new LayoutPreferencesPanel
	 */
	public LayoutPreferencesPanel(PageListener listener) {
		super(listener);

		showChat = new JCheckBox(Language.get("SHOW_CHAT_OPTION"));
		showButtonBar = new JCheckBox(Language.get("SHOW_BUTTON_OPTION"));
		showRecording = new JCheckBox(Language.get("SHOW_RECORDING_SHORTCUTS"));

		// The zoom mode is saved as a position, so this order fixes the meaning of stored values:
		// 0 no zoom, 1 fit all, 2 fit height.
		zoomBox = new JComboBox(new String[] {
				Language.get("TECH_UI_FIT_NO_ZOOM"),
				Language.get("TECH_UI_FIT_ALL"),
				Language.get("TECH_UI_FIT_HEIGHT") });
		
		// The window size is also saved as a position: 0 maximized, 1 to 4 for 80 % down to 50 %
		// of the screen, 5 last size, 6 last size and location.
		sizeBox = new JComboBox(new String[] { Language.get("MAXIMIZED"),
				"80 % " + Language.get("PERCENT_OF_THE_SCREEN"),
				"70 % " + Language.get("PERCENT_OF_THE_SCREEN"),
				"60 % " + Language.get("PERCENT_OF_THE_SCREEN"),
				"50 % " + Language.get("PERCENT_OF_THE_SCREEN"),
				Language.get("SAME_AS_LAST_SIZE"),
				Language.get("SAME_AS_LAST_SIZE_LOCATION") });
		// Index 3 is the 60 % entry, the same fallback load uses. It is set before any listener is
		// attached, so construction reports no change.
		sizeBox.setSelectedIndex(3);
		JLabel sizeLabel = new JLabel(Language.get("TECH_PROPERTIES_SIZE"));
		JLabel zoomLabel = new JLabel(Language.get("TECH_PROPERTIES_ZOOM"));
		JLabel descLabel = new JWrapLabel("<html>"
				+ Language.get("VISUAL_NEW_SESSION_DESC") + "</html>");

		// All six controls share this page as their listener, so any user change marks the page as
		// changed.
		showChat.addActionListener(this);
		showButtonBar.addActionListener(this);
		showRecording.addActionListener(this);
		sizeBox.addActionListener(this);
		zoomBox.addActionListener(this);
		enableEcho.addActionListener(this);

		GbPanel panel = new GbPanel();
		StrippedContentPanel contentsPanel = new StrippedContentPanel(panel);
		
		
		// create GbPanel with weights, forcing the content to the top of the window
		GbPanel mainWrapper = new GbPanel();
		mainWrapper.add(panel,0,0,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.BOTH);
		JScrollPane pane = new JScrollPane(mainWrapper);
		pane.setBorder(SHBorderFactory.createEmptyBorder());

		// A 1x1 grid makes the scroll pane fill the whole page.
		setLayout(new GridLayout(1, 1));
		add(pane);

		JPanel visualLayout = new ColorPropagatingPanel();
		GridBagLayout gbl = new GridBagLayout();
		visualLayout.setLayout(gbl);

		visualLayout.add(descLabel);
		visualLayout.add(showChat);
		visualLayout.add(showButtonBar);
		visualLayout.add(enableEcho);		
		visualLayout.add(showRecording);
		visualLayout.add(sizeBox);
		visualLayout.add(sizeLabel);
		visualLayout.add(zoomLabel);
		visualLayout.add(zoomBox);

		// Y is the grid row. The description and the four checkboxes take rows 0 to 4, each
		// spanning both columns. The size label and box share row 5, and the zoom pair shares row
		// 6, because Y only advances on the second item of each pair.
		int Y = 0;
		gbl.setConstraints(descLabel, new GridBagConstraints(0, Y++, 2, 1, 1.0,
				1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(5, 0, 5, 0), 0, 0));
		gbl.setConstraints(showChat, new GridBagConstraints(0, Y++, 2, 1, 1.0,
				1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(0, 10, 0, 0), 0, 0));
		gbl.setConstraints(showButtonBar, new GridBagConstraints(0, Y++, 2, 1,
				1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0), 0,
				0));
		gbl.setConstraints(enableEcho, new GridBagConstraints(0, Y++, 2, 1,
				1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 0, 0), 0,
				0));		
		gbl.setConstraints(showRecording, new GridBagConstraints(0, Y++, 2, 1,
				1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 10, 5, 0), 0,
				0));

		// Labels have zero horizontal weight, and the boxes have weight 1 with fill NONE. Extra
		// width goes to column 1 while each box keeps its preferred width.
		gbl.setConstraints(sizeLabel, new GridBagConstraints(0, Y, 1, 1, 0.0,
				1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 5, 0), 0, 0));
		gbl.setConstraints(sizeBox, new GridBagConstraints(1, Y++, 1, 1, 1.0,
				1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new ScaledInsets(0, 10, 5, 0), 0, 0));
		

		gbl.setConstraints(zoomLabel, new GridBagConstraints(0, Y, 1, 1, 0.0,
				1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0), 0, 0));

		gbl.setConstraints(zoomBox, new GridBagConstraints(1, Y++, 1, 1, 1.0,
				1.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new ScaledInsets(0, 10, 0, 0), 0, 0));

		contentsPanel.addContent(visualLayout, Language.get("LAYOUT_PREFERENCE_TITLE"));
		contentsPanel.addVerticalFiller();
		
		contentsPanel.setBackgroundColours();
	}

	@Override
	public void load(Object loadFromObject) {
		// The argument must be a Properties object; otherwise the cast throws ClassCastException.
		Properties props = (Properties) loadFromObject;
		
		// A missing key counts as "on". Any other stored value leaves the box unchecked unless it
		// equals "on" ignoring case, so "ON" checks the box and "yes" unchecks it.
		showChat.setSelected(props.getProperty(TechProperties.PROP_SHOW_CHAT,
				"on").equalsIgnoreCase("on"));
		showButtonBar.setSelected(props.getProperty(TechProperties.PROP_SHOW_MENU,
				"on").equalsIgnoreCase("on"));
		
		enableEcho.setSelected(props.getProperty(TechProperties.PROP_ENABLE_TEXT_ECHO, "on").equalsIgnoreCase("on"));		
		
		showRecording.setSelected(props.getProperty(TechProperties.PROP_SHOW_RECORDING,
				"on").equalsIgnoreCase("on"));

		// A missing key gives "3". A non-numeric value makes parseInt throw, and an index past the
		// seven entries makes setSelectedIndex throw. Both are caught here and reset to 60 %; for
		// example, a stored "9" ends up as index 3.
		try {
			System.out.println("[LayoutPreferencesPanel] Loading windows size option: "
					+ props.getProperty(TechProperties.PROP_WINDOW_SIZE));
			sizeBox.setSelectedIndex(Integer.parseInt(props.getProperty(
					TechProperties.PROP_WINDOW_SIZE, "3")));
		} catch (Throwable t) {
			t.printStackTrace();
			sizeBox.setSelectedIndex(3);
		}
					
		// Zoom follows the same pattern: a missing key gives "0", and a bad or out-of-range value
		// falls back to "no zoom".
		try {
			zoomBox.setSelectedIndex(Integer.parseInt(props.getProperty(TechProperties.PROP_ZOOM,
					"0")));
		} catch (Throwable t) {
			t.printStackTrace();
			zoomBox.setSelectedIndex(0);
		}		
	}

	@Override
	public void save(Object saveToObject) {
		Properties props = (Properties) saveToObject;
		
		// Every key is written on each save, always as "on" or "off", the same strings load
		// compares against.
		if (showChat.isSelected()) {
			props.setProperty(TechProperties.PROP_SHOW_CHAT, "on");
		} else {
			props.setProperty(TechProperties.PROP_SHOW_CHAT, "off");
		}
		
		if (showButtonBar.isSelected()) {
			props.setProperty(TechProperties.PROP_SHOW_MENU, "on");
		} else {
			props.setProperty(TechProperties.PROP_SHOW_MENU, "off");
		}
		
		if (enableEcho.isSelected()) {
			props.setProperty(TechProperties.PROP_ENABLE_TEXT_ECHO, "on");
		} else {
			props.setProperty(TechProperties.PROP_ENABLE_TEXT_ECHO, "off");
		}			
		
		if (showRecording.isSelected()) {
			props.setProperty(TechProperties.PROP_SHOW_RECORDING, "on");
		} else {
			props.setProperty(TechProperties.PROP_SHOW_RECORDING, "off");
		}
		
		
		System.out.println("[LayoutPreferencesPanel] Saving windows size option: "
				+ sizeBox.getSelectedIndex());
		// The index is written as decimal text so that parseInt in load reads it back directly.
		props.setProperty(TechProperties.PROP_WINDOW_SIZE, Integer
				.toString(sizeBox.getSelectedIndex()));
		
		props.setProperty(TechProperties.PROP_ZOOM, Integer
				.toString(zoomBox.getSelectedIndex()));	
	}

	/**
	 * Any checkbox or combo action marks the page as changed.
	 */
	public void actionPerformed(ActionEvent e) {
		super.contentChanged(true);
	}

	/**
	 * No check is needed here, because every control always holds one of its offered choices.
	 */
	public boolean checkIfValid() {
		return true;
	}
}
