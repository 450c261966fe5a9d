/*
 * Paints one machine as a fixed-size tile. It fills the background by availability, then draws a
 * screenshot or a default screen image, the machine name (wrapped to two lines and cut with "..."
 * when too wide), either CPU and memory graphs or a lock tip, a status row with the state icon, OS
 * icon and alert icon, and finally a border that reflects selection. paintComponent dereferences
 * the machine, so initRendererFor must be called before painting. Screenshot JPEG bytes are
 * decoded once and the resulting image is stored back into the MachineInfo for later paints.
 */
package com.syrorio.shelp.tech.access.contents.grid;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.contents.ui.MachineStatusLabel;
import com.syrorio.shelp.tech.access.contents.ui.StatusIcon;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.osicons.OSIconLoader;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.graphs.MiniStatGraph;
import utils.swing.images.ImageLoader;

/**
 * Individual machine drawn in the grid
 *
 */
public class GridMachineRenderer extends JComponent
{
    //   Private Static Members
    //    

    public static final int HEIGHT = QuaneVikLookAndFeel.scale(240);
    /**
     * Tile width is derived from the height; for example, if scale(240) yields 240, then WIDTH =
     * 240 / 1.2 = 200.
     */
    public static final int WIDTH = (int) (HEIGHT / 1.2);
    public static final int PADDING = QuaneVikLookAndFeel.scale(4);

    /**
     * Inset by PADDING on every side; with a 200x240 tile and PADDING 4, the border sits at (4,4)
     * and is 192x232.
     */
    private static final Rectangle2D BORDER_RECTANGLE = new Rectangle2D.Float(PADDING, PADDING, WIDTH - 2 * PADDING, HEIGHT - 2 * PADDING);
    /**
     * Starts one pixel further in than the border, so the background fill lies inside the 1px
     * border line; that gives 191x231 in the same example.
     */
    private static final Rectangle2D INNER_RECTANGLE = new Rectangle2D.Float(PADDING + 1, PADDING + 1, WIDTH - 2 * PADDING - 1, HEIGHT - 2 * PADDING - 1);

    //
    //   Private Members
    //
    private Font smallFont = new Font("SansSerif", Font.PLAIN, QuaneVikLookAndFeel.scale(10));

    /**
     * The thin stroke is used for unselected tiles and the 3px stroke for selected ones, both
     * drawn on the border rectangle.
     */
    private BasicStroke borderStroke = new BasicStroke(1f);
    private BasicStroke borderStrokeLarger = new BasicStroke(3f);

    private Machine machine;
    private MachineTreeModel machineModel;
    private StatusIcon statusIcon;
    /**
     * Each graph is fed the current CPU or memory value from MachineInfo on every paint.
     */
    MiniStatGraph cpu = new MiniStatGraph(AccessStyle.MINISTAT_BG, MiniStatGraph.GREEN, 100);
    MiniStatGraph mem = new MiniStatGraph(AccessStyle.MINISTAT_BG, MiniStatGraph.BLUE, 100);
    private ListSelectionModel selectionModel;

    /**
     * Row index tested against selectionModel at paint time to choose the border style.
     */
    private int machineIndex;

    private MachineStatusLabel statusLabel = new MachineStatusLabel();
    private TechGroupPermissions permissions;

    /**
     * Fallback images used when no screenshot is drawn; the disabled variant is chosen when
     * screenshots aren't permitted, the machine is unavailable, or there is no machine info.
     */
    private static final Icon DEFAULT_SCREEN = ImageLoader.getImageIcon(TechnicianIcons.ACCESS_COMPUTER_SCREEN_SMALLER);
    private static final Icon DEFAULT_SCREEN_DISABLED = ImageLoader.getImageIconDisabled(TechnicianIcons.ACCESS_COMPUTER_SCREEN_SMALLER);

    //
    //   Constructor
    //
    public GridMachineRenderer(ListSelectionModel selectionModel, TechGroupPermissions permissions)
    {
        setSize(WIDTH, HEIGHT);
        this.selectionModel = selectionModel;
        this.permissions = permissions;
        statusIcon = new StatusIcon(true);
    }

    //
    //   Public Methods
    //
    public void setMachineModel(MachineTreeModel machineModel) {
        this.machineModel = machineModel;
    }

    /**
     * Sets the machine and index read by paintComponent; paintComponent calls methods on machine
     * without a null check, so this must run first.
     */
    public void initRendererFor(int index, Machine machine)
    {
        this.machine = machine;
        machineIndex = index;
    }
    
    /**
     * Get the proportionally size for this rendering. 
     * @param maxWidth the maximum width
     * @param maxHeight the max height
     * @return the proportionally sized dimension
     */
    private static Dimension getScaledImageSize(Image sourceImage, int maxWidth, int maxHeight)
    {
        // Images smaller than the limits in both dimensions are returned as-is and never upscaled.
        // Example with 400x300 and limits 191x118: ratio is 1.333, the width fit gives 191x143,
        // which is still too tall, so the height fit gives 157x118.
        int imageWidth  = sourceImage.getWidth(null);
        int imageHeight = sourceImage.getHeight(null);

        // Strict comparison, so an image exactly at a limit still goes through the ratio-based
        // path.
        if(imageWidth < maxWidth && imageHeight < maxHeight)
        {
            return new Dimension(imageWidth, imageHeight);
        }

        double ratio     = (double) imageWidth / imageHeight;

        if(imageWidth > maxWidth)
        {
            int newWidth    = maxWidth;
            int newHeight   =  (int) (newWidth / ratio);

            if(newWidth <= maxWidth && newHeight <= maxHeight)
            {
                return new Dimension(newWidth, newHeight);
            }
        }

        // Fits by height when the image is only too tall or when the width fit still overflowed
        // the height; the width follows from the aspect ratio.
        int newHeight   = maxHeight;
        int newWidth    =  (int) (newHeight * ratio);

        return new Dimension(newWidth, newHeight);
    }

    //
    //   Overrides JComponent paint
    //

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                             RenderingHints.VALUE_RENDER_QUALITY);

        MachineInfo info    = null; 
        Icon osIcon;
        // info stays null for unavailable machines, which later disables the screenshot and
        // metrics and selects the disabled OS icon.
        if (machine.isAvailable())
        {
            info = machine.getMachineInfo();
        }

        if (machine.isAvailable())
        {
            g.setColor(AccessStyle.MACHINE_BACKGROUND);
        }
        else
        {
            g.setColor(AccessStyle.MACHINE_BACKGROUND_DISABLED);
        }
        // Filled on the original graphics, in tile coordinates.
        g2d.fill(INNER_RECTANGLE);
        
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_ON);

        /*
         * Draw the screenshot
         */
        Graphics2D original2D   = g2d;
        // From here, g and g2d refer to a child graphics translated to the inner rectangle's
        // origin and clipped to it, so the following coordinates are relative to the inner area;
        // original2D is kept for the border, which lies outside that clip.
        g                       = g.create((int) INNER_RECTANGLE.getX(), (int) INNER_RECTANGLE.getY(), (int) INNER_RECTANGLE.getWidth(), (int) INNER_RECTANGLE.getHeight());
        g2d                     = (Graphics2D) g;

        /*
         * Get the size of the inner component now that we have "graphics2D"
         */
        int iHEIGHT   = (int) INNER_RECTANGLE.getHeight();

        int iWIDTH  = (int) INNER_RECTANGLE.getWidth();

        Image screen = null;

        int maxWidth  = iWIDTH;
        // The screenshot area is capped at about half the tile height, leaving room for the name,
        // status row and graphs.
        int maxHeight = QuaneVikLookAndFeel.scale(118);

        boolean haveScreenshot = false;
        boolean drawDisabledScreen = false;
        
        // If screenshots are permitted but none can be obtained, the enabled default image is
        // used; only a failed condition here selects the disabled one.
        if(permissions.canViewScreenshots() && machine.isAvailable() && info != null)
        {
            Image cachedScreen = info.getSmallScreenImage();

            if(cachedScreen != null)
            {
                screen = cachedScreen;
            }
            else
            {
                // A decode failure of any kind leaves screen null and nothing is cached, so the
                // decode is attempted again on the next paint.
                byte[] screenData = info.getSmallScreenJpeg();

                if(screenData != null && screenData.length > 0)
                {
                    try
                    {
                        screen = ImageIO.read(new ByteArrayInputStream(screenData));
                        info.setSmallScreenImage(screen);
                    }
                    catch(Throwable t)
                    {
	                    screen = null;
                    }
                }
            }

            if(screen != null)
            {
                haveScreenshot = true;
            }
        }
        else
        {
        	drawDisabledScreen = true;
        }

        Dimension size;
        if(screen != null)
        {
            size = getScaledImageSize(screen, maxWidth, maxHeight);
        }
        else
        {
            // The enabled icon's size is used to center whichever default icon is drawn.
            size = new Dimension(DEFAULT_SCREEN.getIconWidth(), DEFAULT_SCREEN.getIconHeight());
        }

        int xoffset, yoffset;
        // Example: (191 - 157) / 2 = 17 pixels from the left.
        xoffset = (iWIDTH - size.width) / 2;	// Centered
        yoffset = 0;
        
        if(haveScreenshot)
        {
            g2d.drawImage(screen, xoffset, yoffset, size.width, size.height, null);
        }
        else
        {
        	Icon icon = DEFAULT_SCREEN;
        	if (drawDisabledScreen)
        	{
        		icon = DEFAULT_SCREEN_DISABLED;
        	}
            icon.paintIcon(this, g2d, xoffset, yoffset);
        }

        /*
         * Draw Name
         */
        int yTopOffset = 0;
        FontMetrics fontMetrics = g.getFontMetrics(smallFont);

        String name = machine.getMachineName().getName();
        Rectangle2D nameBounds = fontMetrics.getStringBounds(name, g);

        g.setColor(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
        g.setFont(smallFont);

        // Left edge for a centered name; a negative value means the name is wider than the inner
        // area.
        int X = iWIDTH / 2  - (int)(nameBounds.getWidth() / 2.0);

        if(X >= 0)
        {
            // Single-line baseline is measured with the full HEIGHT, while the two-line layout
            // below uses iHEIGHT.
            g.drawString(name, X, PADDING * 6 + HEIGHT / 2);
            yTopOffset = PADDING * 3 + iHEIGHT / 2 + PADDING;
        }
        else
        {
            // overFlow is the excess width. overFlow is a float, so iWIDTH / (iWIDTH + overFlow)
            // is floating-point division. Example: iWIDTH 191 and name width 250 give X = -30 and
            // overFlow 60; for 40 characters, 40 * 191 / 251 = 30.4, truncated to 30, then reduced
            // to 29, so characters 0 to 28 go on line one.
            float overFlow = -X * 2;

            int characters = name.length();

            int wrapIndex = (int) (characters * (iWIDTH / (iWIDTH + overFlow)));

            wrapIndex --;

            String name1 = name.substring(0, wrapIndex).trim();
            String name2 = name.substring(wrapIndex).trim();

            Rectangle2D nameBounds1 = fontMetrics.getStringBounds(name1, g);
            Rectangle2D nameBounds2 = fontMetrics.getStringBounds(name2, g);

            int X1 = iWIDTH / 2 - (int)(nameBounds1.getWidth() / 2.0);
            int X2 = iWIDTH / 2 - (int)(nameBounds2.getWidth() / 2.0);
            
            // The second line is still too wide, so it is cut using the same estimate minus five
            // characters, leaving room for the appended "...".
            if(X2 < 0)
            {
                overFlow = -X2 * 2;

                characters = name2.length();

                wrapIndex = (int) (characters * (iWIDTH / (iWIDTH + overFlow)));

                wrapIndex -= 5;

                name2 = name2.substring(0, wrapIndex).trim() + "...";

                nameBounds2 = fontMetrics.getStringBounds(name2, g);
                X2 = iWIDTH / 2 - (int)(nameBounds2.getWidth() / 2.0);
            }

            g.drawString(name1, X1, PADDING * 3 + iHEIGHT / 2);


            // The second baseline sits one text height plus one padding below the first line's
            // baseline.
            g.drawString(name2, X2, (int)(PADDING * 4 + iHEIGHT / 2 + nameBounds2.getHeight()));

            yTopOffset = (int) (PADDING * 3 + iHEIGHT / 2 + nameBounds2.getHeight() + PADDING);
        }

        /*
         * Draw the stats
         */
        int gPadding = 2;
        // Graphs occupy the bottom fifth of the inner area; yBottomOffset is the top of that band.
        // Example: iHEIGHT 231 gives gHeight 46 and yBottomOffset 183. The status row is placed
        // relative to it.
        int gHeight = iHEIGHT / 5;
        int yBottomOffset = iHEIGHT - gPadding - gHeight;
        
        // Metrics are disabled if we can't view metrics or if there is no machine info
        if(info != null && permissions.canViewMetrics())
        {
	        // Make space for CPU and MEM graphs
            if (info.allowMonitoring())
            {
	            // Two graphs share the width with three gaps: (191 - 6) / 2 = 92 each.
	            int gWidth = (iWIDTH - gPadding * 3) / 2;
	            cpu.paint(g, machine.getMachineInfo().getCpu(), gPadding, iHEIGHT - gPadding - gHeight, gWidth, gHeight, true);
	            mem.paint(g, machine.getMachineInfo().getMem(), gPadding + gPadding + gWidth, iHEIGHT - gPadding - gHeight, gWidth, gHeight, true);
            }
            // Metrics were disabled, so we need to display a user tip instead
            else if (machine.supportsMonitoring())
            {
	            // Draw lock and Tip
	            Icon icon = ImageLoader.getImageIcon(TechnicianIcons.ACCESS_MONITORING_LOCKED);
	            // Shown in place of the graphs when the machine supports monitoring but monitoring
	            // isn't allowed; the lock and text are centered as one unit in the graph band.
	            String text = Language.get("MONITOR_DENIED");

	            FontMetrics fm = g.getFontMetrics();
	            int iconHeight;
	    
	            if (icon != null)
	            {
	                iconHeight = icon.getIconHeight();
	            }
	            else
	            {
	            	iconHeight = fm.getHeight();
	            }

                // Vertical middle of the graph band.
                int middleIconLine = iHEIGHT - gPadding - gHeight / 2;
	    
	            // The base line of the text
	            int baseTextLine = middleIconLine+fm.getDescent() + 1;
	            int totalWidth = SwingUtilities.computeStringWidth(fm, text) +icon.getIconWidth();
	            int iconX = iWIDTH / 2 - totalWidth /2;
	            
	            g.setColor(AccessStyle.GROUP_TITLE_FONT_COLOR);
	            g.setFont(smallFont);
	            g.drawString(text, iconX + icon.getIconWidth() + PADDING, baseTextLine);
	            
	            icon.paintIcon(null, g, iconX, middleIconLine- (iconHeight/2));
            }
        }



        /*
         * Connection State
         */
        statusLabel.setMachine(machine);
        // The label supplies the state text and an icon used only for its width and height; the
        // status glyph itself is drawn by statusIcon.renderStatus.
        StatusIcon icon = (StatusIcon) statusLabel.getIcon();
        String text = statusLabel.getMachineStateText();

        FontMetrics fm = g.getFontMetrics();
        int iconHeight;

        if(icon != null)
        {
            iconHeight = icon.getIconHeight();
        }
        else
        {
            iconHeight = fm.getHeight();
        }

        // Centers the status row above the graph band; for example, with a 16px icon and PADDING
        // 4, 183 - 8 - 8 = 167.
        int middleIconLine = yBottomOffset - iconHeight / 2 - 2 * PADDING;
        
        // The base line of the text
        int baseTextLine = middleIconLine+fm.getDescent() + 1;
        int totalWidth = SwingUtilities.computeStringWidth(fm, text) +icon.getIconWidth();
        int iconX = (int)INNER_RECTANGLE.getX() + 2 * PADDING;

        statusIcon.renderStatus(g2d, machine, iconX, middleIconLine);

        g.setColor(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
        g.setFont(smallFont);
        g.drawString(text, iconX+ icon.getIconWidth(), baseTextLine);
        
        /*
         * OS Icon
         */
        if(info != null)
        {
        	// Right-aligned with one PADDING margin and vertically centered on the status row.
        	osIcon = OSIconLoader.getOSIcon(machine.getOS(), machine.getOsSummary());
        }
        else
        {
        	osIcon = OSIconLoader.getOSIconDisabled(machine.getOS(), machine.getOsSummary());
        }
        
        if(osIcon != null)
        {
        	osIcon.paintIcon(null, g2d, (int)(INNER_RECTANGLE.getWidth() - osIcon.getIconWidth()) - PADDING, middleIconLine - osIcon.getIconHeight()/2 );
        }
        

        /*
         * If there are any alerts triggered, then show alerts logo at end
         * of the line.
         */
        Icon alertIcon = ImageLoader.getImageIcon(TechnicianIcons.ALERTS_MEDIUM);
        // Reads getMachineInfo directly rather than info, so alerts can show even when the machine
        // is unavailable. The icon is placed left of the OS icon, offset by twice the OS icon
        // width plus 2 * PADDING from the right edge, or by its own width when there is no OS
        // icon.
        if (machine.getMachineInfo() != null && machine.getMachineInfo().hasTriggeredAlerts())
        {
	        // Set the Alert icon with osIcon
	        int osIconWidth = alertIcon.getIconWidth();
	        if(osIcon != null)
	        {
                osIconWidth = osIcon.getIconWidth();
	        }
        	
        	alertIcon.paintIcon(null, g2d, 
	        					(int)(INNER_RECTANGLE.getWidth() - osIconWidth) - 2 * PADDING - osIconWidth, 
	                			middleIconLine - alertIcon.getIconHeight()/2 );
        }

        /*
         * Border
         */
        if(!selectionModel.isSelectionEmpty() && selectionModel.isSelectedIndex(machineIndex))
        {
            original2D.setColor(AccessStyle.MACHINE_SELECTED_BORDER_LIGHT);
            original2D.setStroke(borderStrokeLarger);
            original2D.draw(BORDER_RECTANGLE);
        }
        else
        {
            original2D.setColor(AccessStyle.MACHINE_BORDER);
            original2D.setStroke(borderStroke);
            original2D.draw(BORDER_RECTANGLE);
        }

        // Disposes only the child graphics created above; g and g2d both refer to it, and the
        // caller's graphics is left intact.
        g2d.dispose();
    }
}
