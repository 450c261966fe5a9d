/*
 * Holds the shared colours and fonts for the access panels as static fields, each set once when
 * the class initialises. Some are final; the others are public and assignable, so any code that
 * reassigns one changes what every later reader gets. The tree selection colour and the group
 * title background are read from other classes at that same load time.
 */
package com.syrorio.shelp.tech.access;

import java.awt.Color;
import java.awt.Font;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.switches.oem.OEMSwitches;

/**
 * Fonts and colours used by the access panels.
 */
public class AccessStyle
{		
	/**
	 * Chosen once at class load: when OEMSwitches.DARK_THEME is false this is RGB 115,163,209,
	 * otherwise SHStyle's dark-theme tab border colour; changing the switch afterwards does not
	 * update it.
	 */
	public static Color TREE_SELECTION_COLOR = !OEMSwitches.DARK_THEME ? new Color(115, 163, 209) : SHStyle.DARK_THEME_TAB_BORDER_H;

	public static final Color MACHINE_BORDER = Color.LIGHT_GRAY;
	public static final Color MACHINE_BACKGROUND = Color.WHITE;
	public static final Color MACHINE_BACKGROUND_DISABLED = new Color(245,245,245);
	public static final Color MACHINE_SELECTED_BORDER = new Color(66, 123, 255);
	public static final Color MACHINE_SELECTED_BORDER_LIGHT = new Color(117, 159, 255);
	/**
	 * Font sizes are scaled by QuaneVikLookAndFeel.scale when the class loads. For example, this
	 * one asks scale for 11.
	 */
	public static Font MACHINE_TABLE_FONT = new Font(null, Font.PLAIN, QuaneVikLookAndFeel.scale(11)); 

	/**
	 * Copied from SHStyle when this class initialises, so it keeps whatever value SHStyle held at
	 * that moment.
	 */
	public static final Color GROUP_TITLE_BACKGROUND = SHStyle.PANEL_BACKGROUND_MEDIUM;
	public static final Color GROUP_TITLE_BORDER_TOP = new Color(200, 200, 200);
	public static final Color GROUP_TITLE_BORDER_BOTTOM = new Color(220, 220, 220);
	public static Color GROUP_TITLE_FONT_COLOR = new Color(100, 100, 100);
	public static Color GROUP_TITLE_FONT_COLOR_BOLD = new Color(30, 30, 30);
	public static Font GROUP_TITLE_FONT = new Font(null, Font.BOLD, QuaneVikLookAndFeel.scale(13));
	public static Font GROUP_MONITOR_FONT = new Font(null, Font.PLAIN, QuaneVikLookAndFeel.scale(11));
	
	public static Font HEADER_TITLE_FONT = new Font(null, Font.PLAIN, QuaneVikLookAndFeel.scale(9));
	public static Color HEADER_TITLE_COLOR = new Color(100, 100, 100);
	
	public static final Color DETAILS_CONTENT_BORDER = new Color(220, 220, 220);
	/**
	 * Alpha 150 of 255 leaves this border partly see-through over what lies beneath it.
	 */
	public static Color MINISTAT_BORDER = new Color(100, 100, 100, 150);
	public static Color MINISTAT_BG = new Color(245, 245, 245);
	public static Color MINISTAT_BG_LIGHT = Color.white;

	public static Color MINISTAT_RED = new Color(245, 69, 51);
	public static Color MINISTAT_ORANGE = new Color(245, 145, 51);
	public static Color MINISTAT_BLUE = new Color(34, 132, 151);
	public static Color MINISTAT_GREEN = new Color(38, 185, 71);
	/**
	 * Uses the same RGB values as MINISTAT_BLUE, and MINISTAT_GREEN_DARKER matches MINISTAT_GREEN,
	 * so each pair currently draws alike.
	 */
	public static Color MINISTAT_BLUE_DARKER = new Color(34, 132, 151);
	public static Color MINISTAT_GREEN_DARKER = new Color(38, 185, 71);

	
	public static Color SESSION_INDICATOR_COLOUR = new Color(250, 250, 250);
	public static Color DELIMITER_COLOR = new Color(10, 10, 10);

	public static Color WARNING_PANEL_BACKGROUND = new Color(253, 252, 159);

	public static void main(String[] args)
	{
	}
}
