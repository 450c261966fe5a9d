/*
 * Paints one machine tile for the grid view: background, screenshot or placeholder screen, wrapped
 * name, CPU and memory graphs or a denied message, status line, OS icon, alert flag and a
 * selection-aware border. It is one reusable component, so initRendererFor must run before each
 * paint to load the machine and its list index; paintComponent reads `machine` without a null
 * check. Visibility of screenshots and metrics depends on the TechGroupPermissions given at
 * construction. The selection model decides the border. A screenshot is decoded once from JPEG
 * bytes and stored back into MachineInfo, so later paints reuse the image.
 */
package com.syrorio.shelp.tech.access.contents.grid;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.contents.ui.MachineStatusLabel;
import com.syrorio.shelp.tech.access.contents.ui.StatusIcon;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.customer.OSIconLoader;

import java.awt.BasicStroke;
import java.awt.Color;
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

import utils.swing.MiniStatGraph;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;

/**
			
			
Custom Cell Renderer for a Machine. This is how a machine is displayed in the
grid view.			
			
 */

public class GridMachineRenderer extends JComponent {

	/**
	 * With a scale that leaves 240 unchanged, HEIGHT is 240 and WIDTH is 240 / 1.2 = 200, giving a
	 * tile taller than it is wide.
	 */
	public static final int HEIGHT = QuaneVikLookAndFeel.scale(240);
	public static final int WIDTH = (int) (HEIGHT / 1.2);
	public static final int PADDING = QuaneVikLookAndFeel.scale(4);
	private static final int BORDER_WIDTH = 1;
	/**
	 * Outline inset by PADDING on every side; drawn last, on the unclipped graphics, so the
	 * selection stroke lands on top of the content.
	 */
	private static final Rectangle2D BORDER_RECTANGLE = new Rectangle2D.Float(
			PADDING, PADDING, WIDTH - 2 * PADDING, HEIGHT - 2 * PADDING);
	/**
	 * Area one pixel inside the border. Its width and height become iWIDTH and iHEIGHT in
	 * paintComponent. With WIDTH 200 and PADDING 4, iWIDTH is 200 - 8 - 1 = 191.
	 */
	private static final Rectangle2D INNER_RECTANGLE = new Rectangle2D.Float(
			PADDING + 1, PADDING + 1, WIDTH - 2 * PADDING - 1, HEIGHT - 2
					* PADDING - 1);

	private Font smallFont = new Font(Font.SANS_SERIF, Font.PLAIN,
			QuaneVikLookAndFeel.scale(10));

	private BasicStroke borderStroke = new BasicStroke(1f);
	private BasicStroke borderStrokeLarger = new BasicStroke(3f);

	/**
	 * Current machine and its row in the selection model, replaced by initRendererFor before every
	 * paint.
	 */
	private Machine machine;
	private MachineTreeModel machineModel;
	MiniStatGraph cpu = new MiniStatGraph(AccessStyle.MINISTAT_BG,
			MiniStatGraph.GREEN, 100);
	MiniStatGraph mem = new MiniStatGraph(AccessStyle.MINISTAT_BG,
			MiniStatGraph.BLUE, 100);
	private ListSelectionModel selectionModel;
	private int machineIndex;
	private MachineStatusLabel statusLabel = new MachineStatusLabel();
	private TechGroupPermissions permissions;
	/**
	 * Placeholder shown when there is no screenshot; the disabled variant is used when screenshots
	 * may not be shown at all.
	 */
	private static final Icon DEFAULT_SCREEN = ImageLoader
			.getImageIcon("images/svg/technology/screen.svg,96");
	private static final Icon DEFAULT_SCREEN_DISABLED = ImageLoader
			.getImageIconDisabled("images/svg/technology/screen.svg,96");

	/**
	 * Fixed size is set here because the component is painted directly as a renderer rather than
	 * laid out.
	 */
	public GridMachineRenderer(ListSelectionModel selectionModel,
			TechGroupPermissions permissions) {
		setSize(WIDTH, HEIGHT);
		this.selectionModel = selectionModel;
		this.permissions = permissions;
	}

	public void setMachineModel(MachineTreeModel machineModel) {
		this.machineModel = machineModel;
	}

	/**
	 * Must be called before each paint so paintComponent draws this machine and checks selection
	 * for this index.
	 */
	public void initRendererFor(int index, Machine machine) {
		this.machine = machine;
		machineIndex = index;
	}

	/**
	 * Returns the natural size when both sides are strictly under the limits; otherwise keeps the
	 * aspect ratio, first trying full width, then full height.
	 */
	private static Dimension getScaledImageSize(Image sourceImage,
			int maxWidth, int maxHeight) {

		int imageWidth = sourceImage.getWidth(null);

		int imageHeight = sourceImage.getHeight(null);

		if (imageWidth < maxWidth && imageHeight < maxHeight) {
			return new Dimension(imageWidth, imageHeight);
		}

		// Example: a 400x300 image with limits 200x118 gives ratio 1.333. Fitting width gives
		// 200x150, and 150 exceeds 118, so it falls through to 118 high and 157 wide.
		double ratio = (double) imageWidth / imageHeight;

		// fit to width if image is too wide

		if (imageWidth > maxWidth) {
			int newWidth = maxWidth;
			int newHeight = (int) (newWidth / ratio);
			if (newWidth <= maxWidth && newHeight <= maxHeight)
				return new Dimension(newWidth, newHeight);
		}

		// fit to height
		int newHeight = maxHeight;
		// Also reached when only the height is too large, or the width equals maxWidth exactly.
		int newWidth = (int) (newHeight * ratio);

		return new Dimension(newWidth, newHeight);

	}

	/**
	 * Paints in layers: background, screen, name, graphs, status line, OS and alert icons, then
	 * the border. Later layers draw over earlier ones.
	 */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);

		// Info stays null for unavailable machines; later sections use that null to pick disabled
		// OS icons and to skip the graphs.
		MachineInfo info = null;
		if (machine.isAvailable()) {
			info = machine.getMachineInfo();
		}

		// 1. background
		if (machine.isAvailable()) {
			g.setColor(AccessStyle.MACHINE_BACKGROUND);
		} else {
			g.setColor(AccessStyle.MACHINE_BACKGROUND_DISABLED);
		}

		// Fills through the original graphics before the inner copy is created, so the fill uses
		// absolute tile coordinates.
		g2d.fill(INNER_RECTANGLE);

		// create new graphics for the inner part
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		Graphics2D original2D = g2d;
		// The copy is translated and clipped to the inner rectangle. Coordinates below are
		// relative to its top-left corner, and drawing cannot spill onto the border.
		g = g.create((int) INNER_RECTANGLE.getX(),
				(int) INNER_RECTANGLE.getY(), (int) INNER_RECTANGLE.getWidth(),
				(int) INNER_RECTANGLE.getHeight());
		g2d = (Graphics2D) g;
		int iHEIGHT = (int) INNER_RECTANGLE.getHeight();
		int iWIDTH = (int) INNER_RECTANGLE.getWidth();

		// 2. draw machine screen
		Image screen = null;
		int maxWidth = iWIDTH;
		// The screenshot is limited to full inner width and a scaled 118 pixels high, leaving the
		// lower part for name, status and graphs.
		int maxHeight = QuaneVikLookAndFeel.scale(118);
		boolean haveScreenshot = false;
		boolean drawDisabledScreen = false;

		// paint screen if possible
		if (permissions.canViewScreenshots() && machine.isAvailable()
				&& info != null) {
			// Uses the image cached on MachineInfo first; decoding happens only when no cached
			// image exists yet.
			Image cachedScreen = (Image) info.getSmallScreenImage();
			if (cachedScreen != null) {
				screen = cachedScreen;
			} else {
				byte[] screenData = info.getSmallScreenJpeg();
				if (screenData != null && screenData.length > 0) {

					try {
						// The decoded image is cached on the info so the JPEG is not decoded again
						// on every repaint.
						screen = ImageIO
								.read(new ByteArrayInputStream(screenData));
						info.setSmallScreenImage(screen);

					} catch (Throwable t) {
						// Any decode failure leaves screen null, so the enabled placeholder is
						// drawn instead; this differs from the disabled one used when permission
						// or availability is missing.
						screen = null;
					}

				}

			}

			if (screen != null) {
				haveScreenshot = true;
			}

			drawDisabledScreen = false;

		} else {
			drawDisabledScreen = true;
		}

		Dimension size;

		if (screen != null) {
			// Without a screenshot, the placeholder's own icon size is used, so both cases centre
			// the same way.
			size = getScaledImageSize(screen, maxWidth, maxHeight);
		} else {
			size = new Dimension(DEFAULT_SCREEN.getIconWidth(),
					DEFAULT_SCREEN.getIconHeight());
		}

		// Centres horizontally; the screen always sits at the top of the inner area.
		int xoffset = (iWIDTH - size.width) / 2;
		int yoffset = 0;

		if (haveScreenshot) {
			g2d.drawImage(screen, xoffset, yoffset, size.width, size.height,
					null);
		} else {
			Icon icon = DEFAULT_SCREEN;
			if (drawDisabledScreen) {
				icon = DEFAULT_SCREEN_DISABLED;
			}
			icon.paintIcon(this, g2d, xoffset, yoffset);
		}

		// 3. draw machine name
		int yTopOffset = 0;
		// if machine name is too long, cut off until it fits and then put rest
		// into a new string
		FontMetrics fontMetrics = g.getFontMetrics(smallFont);
		// Names wider than the inner area are split into two centred lines, and the second line is
		// truncated with "..." if still too wide.
		String name = machine.getMachineName().getName();
		Rectangle2D nameBounds = fontMetrics.getStringBounds(name, g);
		g.setColor(Color.DARK_GRAY);
		g.setFont(smallFont);
		// A negative X means the text is wider than the inner area, which selects the wrapping
		// branch.
		int X = iWIDTH / 2 - (int) (nameBounds.getWidth() / 2);
		if (X >= 0) { // fits just draw it normally
			// This line uses the outer HEIGHT, while the two-line branch uses iHEIGHT.
			g.drawString(name, X, PADDING * 6 + HEIGHT / 2);
			yTopOffset = PADDING * 3 + iHEIGHT / 2 + PADDING;
		} else {
			// X is minus half the excess, so doubling gives the full excess width in pixels.
			float overFlow = -X * 2;
			int characters = name.length();
			// Estimates how many characters fit by assuming equal character widths. Because
			// overFlow is a float, the division is not integer division, which would yield zero.
			// Example: 60 characters, iWIDTH 191, overflow 100 gives 60 * 191 / 291 = 39.
			int wrapIndex = (int) (characters * (iWIDTH / (iWIDTH + overFlow)));
			// With that example, the first line becomes characters 0 to 37 and the second starts
			// at 38.
			wrapIndex--; // start one index before
			String name1 = name.substring(0, wrapIndex).trim();
			String name2 = name.substring(wrapIndex).trim();
			Rectangle2D nameBounds1 = fontMetrics.getStringBounds(name1, g);
			Rectangle2D nameBounds2 = fontMetrics.getStringBounds(name2, g);
			int X1 = iWIDTH / 2 - (int) (nameBounds1.getWidth() / 2);
			int X2 = iWIDTH / 2 - (int) (nameBounds2.getWidth() / 2);

			// if line2 is still too long...
			if (X2 < 0) {
				overFlow = -X2 * 2;
				characters = name2.length();
				wrapIndex = (int) (characters * (iWIDTH / (iWIDTH + overFlow)));
				// Five characters are removed instead of one, making room for the appended "...".
				wrapIndex -= 5; // start a few index before to leave room for "..."
				name2 = name2.substring(0, wrapIndex).trim() + "...";
				nameBounds2 = fontMetrics.getStringBounds(name2, g);
				X2 = iWIDTH / 2 - (int) (nameBounds2.getWidth() / 2);
			}

			// The second line sits one text height plus a padding below the first; yTopOffset is
			// computed but not read later.
			g.drawString(name1, X1, PADDING * 3 + iHEIGHT / 2);
			g.drawString(name2, X2,
					(int) (PADDING * 4 + iHEIGHT / 2 + nameBounds2.getHeight()));

			yTopOffset = (int) (PADDING * 3 + iHEIGHT / 2
					+ nameBounds2.getHeight() + PADDING);
		}

		// draw graphs for memory and cpu
		// the height of the graphs is 1/5 of the inner height
		int gPadding = 2;
		// The graphs take a strip one fifth of the inner height at the bottom, and yBottomOffset
		// marks its top so the status line can sit above it.
		int gHeight = iHEIGHT / 5;
		int yBottomOffset = iHEIGHT - gPadding - gHeight;
		if (info != null && permissions.canViewMetrics()) { // info is only
			// present for available machines
			if (info.allowMonitoring()) {
				// Two equal graphs with three gaps of gPadding. For iWIDTH 191, each is 92 wide;
				// CPU starts at x = 2 and memory at x = 96.
				int gWidth = (iWIDTH - gPadding * 3) / 2;
				cpu.paint(g, machine.getMachineInfo().getCpu(), gPadding,
						iHEIGHT - gPadding - gHeight, gWidth, gHeight, true);
				mem.paint(g, machine.getMachineInfo().getMem(),
						gPadding + gPadding + gWidth,
						iHEIGHT - gPadding - gHeight, gWidth, gHeight, true);
			} else if (machine.supportsMonitoring()) { // monitoring not allowed
														// on customer
				Icon icon = ImageLoader
						.getImageIcon("images/svg/general/accessdenied.svg,16");
				// Shown in the graph strip when the machine could be monitored but
				// info.allowMonitoring() returns false.
				String text = Language.get("MONITOR_DENIED");

				FontMetrics fm = g.getFontMetrics();
				int iconHeight;

				if (icon != null) {
					iconHeight = icon.getIconHeight();
				} else {
					iconHeight = fm.getHeight();
				}

				// Icon and text are centred vertically on the middle of the graph strip, and
				// horizontally as one group of icon plus text.
				int middleIconLine = iHEIGHT - gPadding - gHeight / 2;

				int baseTextLine = middleIconLine + fm.getDescent() + 1;

				int totalWidth = SwingUtilities.computeStringWidth(fm, text)
						+ (icon.getIconWidth());

				int iconX = iWIDTH / 2 - totalWidth / 2;

				g.setColor(AccessStyle.GROUP_TITLE_FONT_COLOR);
				g.setFont(smallFont);

				g.drawString(text,
						iconX + (icon.getIconWidth() + PADDING), baseTextLine);
				icon.paintIcon(null, g, iconX,
						middleIconLine - iconHeight / 2);

			}
		}

		// draw status icon

		statusLabel.setMachine(machine);

		StatusIcon icon = (StatusIcon) statusLabel.getIcon();
		String text = statusLabel.getMachineStateText();

		FontMetrics fm = g.getFontMetrics();
		int iconHeight;

		if (icon != null) {
			iconHeight = icon.getIconHeight();
		} else {
			iconHeight = fm.getHeight();
		}

		// Places the status line above the graph strip, lifted by half the icon height and two
		// paddings.
		int middleIconLine = yBottomOffset - iconHeight / 2 - 2 * PADDING;

		int baseTextLine = middleIconLine + fm.getDescent() + 1;

		int totalWidth = SwingUtilities.computeStringWidth(fm, text) + (icon.getIconWidth());

		// Offset is relative to the translated graphics, so the inner rectangle's X is counted
		// twice from the tile edge.
		int iconX = (int) INNER_RECTANGLE.getX() + 2 * PADDING;

		// The status glyph is drawn by StatusIcon.renderStatus, while the label only supplies the
		// icon width and state text.
		StatusIcon.renderStatus(g2d, machine, iconX, middleIconLine);

		g.setColor(Color.DARK_GRAY);
		g.setFont(smallFont);

		g.drawString(text, iconX + (icon.getIconWidth()), baseTextLine);

		// draw os icon
		Icon osIcon;
		// A null info means the machine is unavailable, which selects the disabled OS icon.
		if (info != null) {
			osIcon = OSIconLoader.getOSIcon(machine.getOsBaseType(),
					machine.getOsVariant(), machine.getOsSummary());
		} else {
			osIcon = OSIconLoader.getOSIconDisabled(machine.getOsBaseType(),
					machine.getOsVariant(), machine.getOsSummary());
		}
		if (osIcon != null) {
			// Right-aligned one padding from the inner edge and centred on the status line.
			osIcon.paintIcon(
					null,
					g2d,
					(int) (INNER_RECTANGLE.getWidth() - osIcon.getIconWidth())
							- PADDING, middleIconLine
							- osIcon.getIconHeight() / 2);
		}

		// alerts - draw yellow flag left of the os icon
		Icon alertIcon = ImageLoader
				.getImageIcon("images/svg/alert-flags/yellow.svg,20");
		// The flag is drawn only when alerts have triggered, offset left by the OS icon's width so
		// the two icons do not overlap.
		if (machine.getMachineInfo() != null
				&& machine.getMachineInfo().hasTriggeredAlerts()) {
			alertIcon
					.paintIcon(

							null,
							g2d,
							(int) (INNER_RECTANGLE.getWidth() - osIcon
									.getIconWidth()) - 2 * PADDING
									- osIcon.getIconWidth(), middleIconLine
									- alertIcon.getIconHeight() / 2);

		}

		// draw border, highlighted if selected
		if (!selectionModel.isSelectionEmpty()
				&& selectionModel.isSelectedIndex(machineIndex)) {
			// Drawn on the original unclipped graphics, because the inner copy would clip the
			// border stroke away.
			original2D.setColor(AccessStyle.MACHINE_SELECTED_BORDER_LIGHT);
			original2D.setStroke(borderStrokeLarger);
			original2D.draw(BORDER_RECTANGLE);
		} else {
			original2D.setColor(AccessStyle.MACHINE_BORDER);
			original2D.setStroke(borderStroke);
			original2D.draw(BORDER_RECTANGLE);
		}

		// Disposes only the inner copy made above; the graphics passed in by Swing is left for its
		// owner.
		g2d.dispose();

	}

}
