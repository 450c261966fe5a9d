/*
 * Holds the shared colours and fonts for the access panels as static fields, all set once when the
 * class first loads. Several values choose between a light and a dark colour by
 * OEMSwitches.DARK_THEME. Font sizes pass through scale, so they also depend on state at load
 * time.
 */
package com.syrorio.shelp.tech.access;

import static utils.swing.customlaf.QuaneVikLookAndFeel.scale;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

import utils.swing.customlaf.SHStyle;
import utils.switches.oem.OEMSwitches;

/**
 * All necessary style tokens for Access panels
 *
 *
 */
public class AccessStyle {

    /**
     * The theme switch is read only once, during class initialisation, so a later change to
     * DARK_THEME does not update this colour. Because the field is not final, other code can
     * reassign it.
     */
    public static Color TREE_SELECTION_COLOR
            = !OEMSwitches.DARK_THEME
                    ? new Color(115, 163, 209) : SHStyle.ROW_SELECTION_BACKGROUND;

    public static final Color MACHINE_BORDER = SHStyle.BORDER_COLOR;
    public static final Color MACHINE_BACKGROUND = SHStyle.PANEL_BACKGROUND_WHITE;
    public static final Color MACHINE_BACKGROUND_DISABLED = SHStyle.PANEL_BACKGROUND_MEDIUM;
    public static final Color MACHINE_SELECTED_BORDER = new Color(66, 123, 255);
    public static final Color MACHINE_SELECTED_BORDER_LIGHT = new Color(117, 159, 255);
    /**
     * A null font name makes java.awt.Font use its default logical font. The size 11 is passed
     * through scale before use.
     */
    public static Font MACHINE_TABLE_FONT = new Font(null, Font.PLAIN, scale(11));

    public static final Color GROUP_TITLE_BACKGROUND = !OEMSwitches.DARK_THEME ? SHStyle.PANEL_BACKGROUND_MEDIUM : SHStyle.BLACK_BLUE;
    public static final Color GROUP_TITLE_BORDER_TOP = SHStyle.BORDER_COLOR;
    public static final Color GROUP_TITLE_BORDER_BOTTOM = SHStyle.BORDER_COLOR_LIGHTER;
    public static Color GROUP_TITLE_FONT_COLOR = SHStyle.EXAMPLE_TEXT_COLOR;
    public static Color GROUP_TITLE_FONT_COLOR_BOLD = SHStyle.EXAMPLE_TEXT_COLOR_DARKER;
    public static Font GROUP_TITLE_FONT = new Font(null, Font.BOLD, scale(13));
    public static Font GROUP_MONITOR_FONT = new Font(null, Font.PLAIN, scale(11));
    public static Font HEADER_TITLE_FONT = new Font(null, java.awt.Font.PLAIN, scale(9));
    /**
     * Read from the installed look and feel when this class loads, so the look and feel must be
     * set before then. UIManager returns null if the key is missing.
     */
    public static Color HEADER_TITLE_COLOR = UIManager.getColor("TableHeader.foreground");
    public static final Color DETAILS_CONTENT_BORDER = SHStyle.BORDER_COLOR_LIGHTER;

    /**
     * An alpha of 150 out of 255 makes this border partly transparent over whatever lies beneath
     * it.
     */
    public static Color MINISTAT_BORDER = new Color(100, 100, 100, 150);
    /**
     * Near-white in the light theme and near-black in the dark theme. The _LIGHT variant below
     * goes fully to white or black.
     */
    public static Color MINISTAT_BG = !OEMSwitches.DARK_THEME ? new Color(245, 245, 245) : new Color(20, 20, 20);
    public static Color MINISTAT_BG_LIGHT = !OEMSwitches.DARK_THEME ? Color.white : Color.black;

    public static Color MINISTAT_RED = new Color(245, 69, 51);
    public static Color MINISTAT_ORANGE = new Color(245, 145, 51);
    public static Color MINISTAT_BLUE = new Color(34, 132, 151);
    public static Color MINISTAT_GREEN = new Color(38, 185, 71);

    public static Color MINISTAT_BLUE_DARKER = new Color(34, 132, 151);
    public static Color MINISTAT_GREEN_DARKER = new Color(38, 185, 71);

    public static Color SESSION_INDICATOR_COLOUR = new Color(250, 250, 250);

    public static Color DELIMITER_COLOR = new Color(10, 10, 10);

    public static Color WARNING_PANEL_BACKGROUND = new Color(253, 252, 159);
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
       
    }

}
