/*
 * Paints a screenshot tab as a button-style background with borders, an optional aspect-fitted
 * screenshot, and a faded-out title with an optional close cross and notification icon.
 * paintComponent runs drawTab, then drawScreen (only when screenshots are enabled), then drawText.
 * drawText renders the title into a static off-screen image through getCachedImage. A mouse press
 * inside the close box asks the view whether the tab may close and then removes it. A press
 * anywhere else selects the tab. Global enter and exit events switch highlightClose, which changes
 * how the close cross is drawn.
 */
package utils.swing.components.tabs.tabs;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import utils.ostools.osx.OSMac;
import utils.swing.GlobalEventListener;
import utils.swing.SwingThreadPools;
import utils.swing.SwingUtil;
import utils.swing.components.tabs.ScreenShotOption;
import utils.swing.components.tabs.ScreenShotView;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SHUI;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.switches.oem.OEMSwitches;

public class ScreenShotUberTab<T> extends ScreenShotAbstractTab<T> implements GlobalEventListener.SwingEventHandler {

	private final Color borderColor;
	private boolean highlightClose = false;

	/**
	 * This is the hit box for the close click, 16 square with about scale(4) of margin around the
	 * 8-pixel cross that drawText draws. It must stay aligned with the x1/y1 arithmetic there.
	 */
	private Rectangle getCloseIconBounds() {
		final int x = getWidth() - 2 * TAB_PADDING - QuaneVikLookAndFeel.scale(12);
		final int y = getHeight() - view.getScrollBarSize() - 3 * TAB_PADDING - QuaneVikLookAndFeel.scale(12);
		return new Rectangle(x, y, QuaneVikLookAndFeel.scale(16), QuaneVikLookAndFeel.scale(16));
	}

	public ScreenShotUberTab(final ScreenShotView<T> view, final ScreenShotOption<T> screen, final int orientation, final SHStyle.ColorType colorType) {
		super(view, screen, orientation, colorType);
		borderColor = SHButtonUI.getBorderColor(SHUI.BUTTON_NORMAL, false);

		final MouseAdapter adapter = new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent e) {
				if (screen.showClose() && getCloseIconBounds().contains(e.getPoint())) {
					// The close check and removal are handed to SwingThreadPools.UI_THREAD_POOL.
					// Listeners are notified only after the view has removed the screen.
					SwingThreadPools.UI_THREAD_POOL.runImmediately(() -> {
						if (view.canCloseTab(screen.getMetadata())) {
							view.removeScreen(screen.getMetadata());
							view.notifyScreenClosed(screen.getTitle(), screen.getMetadata());
						}
					});
				} else {
					view.setSelected(screen);
				}
			}

		};

		addMouseMotionListener(adapter);
		addMouseListener(adapter);

		// add mouse over highlight for close button
		GlobalEventListener.registerMouseEnterListener(this, this);
		GlobalEventListener.registerMouseExitListener(this, this);
	}

	@Override
	public void paintComponent(final Graphics g) {
		final Graphics2D g2d = (Graphics2D) g;

		if (screen.isSelected()) {
			drawTab(g2d, true);
		} else {
			drawTab(g2d, false);
		}

		if (drawScreenShot()) {
			drawScreen(g2d);
		}
		drawText(g2d);
	}

	private void drawScreen(final Graphics2D g2d) {
		// The transform returned here is restored in the finally block, so later painting is not
		// affected by the Retina scaling.
		final AffineTransform affineTransform = SwingUtil.prepareForRetina(g2d);
		try {
			final BufferedImage image = screen.getScreenshot();
			if (image != null) {
				final int imageWidth = image.getWidth();
				final int imageHeight = image.getHeight();
				final double imageWidthHeightFactor = imageWidth / (double) imageHeight;

				int targetWidth = getWidth();
				// The thumbnail area leaves room below for the title row (7 * TAB_PADDING) and for
				// the view's scroll bar.
				int targetHeight = getHeight() - 7 * TAB_PADDING - view.getScrollBarSize();

				int dx = 0;
				int dy = 0;

				if (OSMac.isOSXRetina()) {
					targetWidth *= 2;
					targetHeight *= 2;
				}

				// This fits the image inside the target area and centres it along the spare axis.
				// For example, a 400x200 target with a 1600x900 image gives 400/1.778 = 225, which
				// is more than 200. The width therefore becomes 355 and dx becomes 22.
				if (targetWidth / imageWidthHeightFactor > targetHeight) {
					dx = targetWidth;
					targetWidth = (int) (targetHeight * imageWidthHeightFactor);
					dx -= targetWidth;
					dx /= 2;
				} else {
					dy = targetHeight;
					targetHeight = (int) (targetWidth / imageWidthHeightFactor);
					dy -= targetHeight;
					dy /= 2;
				}
				// A null screenshot simply leaves the background showing.
				g2d.drawImage(image, dx, dy, dx + targetWidth, dy + targetHeight, 0, 0, imageWidth, imageHeight, null);
			}
		} finally {
			g2d.setTransform(affineTransform);
		}
	}

	/**
	 * This single image is shared by every tab. It is reallocated only on a size change, and it is
	 * fully cleared and redrawn on each getCachedImage call before it is drawn.
	 */
	private static BufferedImage cachedImage = null;

	private BufferedImage getCachedImage() {
		int w = getWidth();
		// Retina sizes are doubled so the title is rendered at device resolution. The Retina
		// transform in drawText maps it back to tab size.
		int h = getHeight() - view.getScrollBarSize();

		float factor = 1.0f;
		if (OSMac.isOSXRetina()) {
			factor = 2.0f;
			w *= 2;
			h *= 2;
		}

		if (cachedImage == null || cachedImage.getWidth() != w || cachedImage.getHeight() != h) {
			cachedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}

		final Graphics2D g2d = cachedImage.createGraphics();
		if (OSMac.isOSXRetina()) {
			g2d.setFont(SHStyle.largeFont);
		} else {
			g2d.setFont(SHStyle.bitBiggerFont);
		}
		final Color color = g2d.getColor();
		try {
			// CLEAR wipes the pixels left by the previous tab. SRC_OVER is then restored so text
			// blends normally.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
			g2d.fillRect(0, 0, w, h);
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
		} finally {
			g2d.setColor(color);
		}

		final int x = (int) (factor * 3 * TAB_PADDING);
		// The title baseline sits 3 * TAB_PADDING above the bottom, scaled like the image.
		final int y = (int) (h - factor * 3 * TAB_PADDING);

		int gradientWidth = (int) (w - factor * 5 * TAB_PADDING);
		if (notificationIcon != null) {
			// The title area shrinks by the icon width plus a gap, so text never runs under the
			// notification icon.
			gradientWidth -= factor * (notificationIcon.getIconWidth() + QuaneVikLookAndFeel.scale(8));
		}
		// The mask stays opaque to 85% of gradientWidth and then fades to transparent at its end.
		final LinearGradientPaint lgp = new LinearGradientPaint(new Point(0, 0), new Point(gradientWidth, 0), new float[] { 0, 0.85f, 1 }, new Color[] { new Color(0, 0, 0, 255), new Color(0, 0, 0, 255), new Color(0, 0, 0, 0) });

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		final Shape clip = g2d.getClip();
		try {
			// The clip cuts off any title text past gradientWidth before the fade is applied.
			g2d.setClip(0, 0, gradientWidth, h);
			g2d.setColor(QuaneVikLookAndFeel.windowForegroundColor.get(colorType));
			if (screen.getTitle() != null) {
				g2d.drawString(screen.getTitle(), x, y);
				if (colorType == SHStyle.ColorType.DARK) {
					// Drawing the same string again over itself with SRC_OVER builds up the
					// antialiased edges and gives heavier text on dark backgrounds.
					g2d.drawString(screen.getTitle(), x, y);
				}
			}

			// fade out the end of the title
			final Composite composite = g2d.getComposite();
			// DST_IN multiplies the existing title alpha by the gradient alpha, so only the last
			// 15% of the title area fades out.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
			try {
				g2d.setPaint(lgp);
				g2d.fillRect(0, 0, gradientWidth, h);
			} finally {
				g2d.setComposite(composite);
			}
		} finally {
			g2d.setClip(clip);
		}

		g2d.dispose();
		return cachedImage;
	}

	/**
	 * Padding unit in scaled pixels, used for the close box, text baselines and the thumbnail
	 * area.
	 */
	public static final int TAB_PADDING = QuaneVikLookAndFeel.scale(5);

	private void drawText(final Graphics2D g2d) {
		g2d.setFont(SHStyle.bitBiggerFont);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		final Color color = g2d.getColor();
		try {
			g2d.setColor(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
			if (colorType == SHStyle.ColorType.DARK) {
				g2d.setColor(Color.white);
			}
			// This baseline lines up the close cross and the icon with the title row, above the
			// scroll bar.
			final int y = getHeight() - 3 * TAB_PADDING - view.getScrollBarSize();

			final BufferedImage cachedImage = getCachedImage();

			final AffineTransform affineTransform = SwingUtil.prepareForRetina(g2d);
			try {
				g2d.drawImage(cachedImage, 0, 0, null);
			} finally {
				g2d.setTransform(affineTransform);
			}

			final int x1 = getWidth() - 2 * TAB_PADDING - QuaneVikLookAndFeel.scale(8);
			int y1 = y - QuaneVikLookAndFeel.scale(8);

			if (screen.showClose()) {
				if (highlightClose) {
					g2d.setColor(highlightColor.get(colorType));
					// The 20-pixel disc spans x1-6 to x1+14, so it centres on the 8-pixel cross at
					// x1+4.
					g2d.fillArc(x1 - QuaneVikLookAndFeel.scale(6), y1 - QuaneVikLookAndFeel.scale(6), QuaneVikLookAndFeel.scale(20), QuaneVikLookAndFeel.scale(20), 0, 360);
					g2d.setColor(highlightCross.get(colorType));
				} else {
					g2d.setColor(cross.get(colorType));
				}

				final int x2 = x1 + QuaneVikLookAndFeel.scale(8);
				int y2 = y1 + QuaneVikLookAndFeel.scale(8);
				g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g2d.drawLine(x1, y1, x2, y2);
				// The first stroke ran from top-left to bottom-right. Swapping the ends to (x1, y)
				// and (x2, old y1) draws the other diagonal, since y equals y1 + scale(8).
				y2 = y1;
				y1 = y;
				g2d.drawLine(x1, y1, x2, y2);
			}

			if (notificationIcon != null) {
				// The icon sits scale(8) left of the cross and is centred vertically on the
				// cross's middle. It keeps this place even when no close cross is shown.
				final int iconY = y - QuaneVikLookAndFeel.scale(4) - notificationIcon.getIconHeight() / 2;
				notificationIcon.paintIcon(null, g2d, x1 - QuaneVikLookAndFeel.scale(8) - notificationIcon.getIconWidth(), iconY);
			}
		} finally {
			g2d.setColor(color);
		}
	}

	private static final SHStyle.LightDarkColor highlightColor = new SHStyle.LightDarkColor(new Color(230, 230, 230), new Color(80, 80, 80));
	private static final SHStyle.LightDarkColor highlightCross = new SHStyle.LightDarkColor(new Color(120, 120, 120), new Color(200, 200, 200));
	private static final SHStyle.LightDarkColor cross = new SHStyle.LightDarkColor(new Color(160, 160, 160), new Color(180, 180, 180));

	private void drawTab(final Graphics2D g, final boolean selected) {
		final Color c = g.getColor();
		try {
			// Explicit LIGHT, or any type other than DARK while the OEM dark theme is off, uses
			// the normal fill. Otherwise a selected tab gets the blue fill.
			if (colorType == SHStyle.ColorType.LIGHT || (colorType != SHStyle.ColorType.DARK && !OEMSwitches.DARK_THEME)) {
				if (selected) {
					g.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL, true, getHeight()));
				} else {
					g.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL, false, getHeight()));
				}
			} else {
				if (selected) {
					g.setPaint(SHButtonUI.getFill(SHUI.BUTTON_BLUE, true, getHeight()));
				} else {
					g.setPaint(SHButtonUI.getFill(SHUI.BUTTON_NORMAL, false, getHeight()));
				}
			}
			g.fillRect(0, 0, getWidth(), getHeight());

			g.setColor(borderColor);
			g.setStroke(SHButtonUI.getBorderStroke());

			final float width = SHButtonUI.getBorderStrokeWidth();
			// A right edge is drawn only on the last tab and a left edge on every tab after the
			// first, so neighbours share one divider. An unselected tab also gets a bottom line,
			// which a selected tab lacks. Lines are inset by the stroke width so they stay inside
			// the bounds.
			if (view.getTabIndex(this) == view.getNumberOfTabs() - 1) {
				g.draw(new Line2D.Float(getWidth() - width, 0, getWidth() - width, getHeight() - width));
			}
			if (view.getTabIndex(this) > 0) {
				g.draw(new Line2D.Float(0, 0, 0, getHeight() - width));
			}
			if (!selected) {
				g.draw(new Line2D.Float(0, getHeight() - width, getWidth() - width, getHeight() - width));
			}
		} finally {
			g.setColor(c);
		}
	}

	@Override
	public void mouseNear(final JComponent component, final int distance) {
		// nop
	}

	@Override
	public void mouseEntered(final JComponent component) {
		// The guard avoids a repaint for each repeated enter event once the highlight is already
		// on.
		if (!highlightClose) {
			highlightClose = true;
			repaint();
		}
	}

	@Override
	public void mouseExited(final JComponent component) {
		if (highlightClose) {
			highlightClose = false;
			repaint();
		}
	}
}
