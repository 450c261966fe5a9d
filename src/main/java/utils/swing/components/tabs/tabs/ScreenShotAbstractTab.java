/*
 * Base Swing panel for one tab in a ScreenShotView strip, sizing itself either as a screenshot
 * thumbnail or as a compact title strip. getPreferredSize derives the size from the enclosing
 * JScrollPane, the view's width and this tab's index. The same size is returned as minimum and
 * maximum, so layouts cannot stretch or shrink a tab. Subclasses supply all painting and read the
 * shared screen, view and colorType state.
 */
package utils.swing.components.tabs.tabs;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.swing.components.tabs.ScreenShotOption;
import utils.swing.components.tabs.ScreenShotView;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public abstract class ScreenShotAbstractTab<T> extends JPanel {

	/**
	 * SwingConstants.HORIZONTAL lays tabs out in a row; any other value sizes the tab for a
	 * vertical stack.
	 */
	private final int orientation;
	protected final ScreenShotView<T> view;
	protected final SHStyle.ColorType colorType;

	protected ScreenShotOption<T> screen;

	/**
	 * True gives thumbnail-sized tabs; false gives strips scale(40) tall.
	 */
	private boolean drawScreenShot = true;
	protected Icon notificationIcon = null;

	public void setNotificateIcon(final Icon icon) {
		this.notificationIcon = icon;
		repaint();
	}

	/**
	 * Subclasses must paint the whole tab themselves.
	 */
	@Override
	public abstract void paintComponent(Graphics g);

	public ScreenShotAbstractTab(final ScreenShotView<T> view, final ScreenShotOption<T> screen, final int orientation, final SHStyle.ColorType colorType) {
		this.orientation = orientation;
		this.view = view;
		this.colorType = colorType;
		setImage(screen);
	}

	public ScreenShotOption<T> getScreen() {
		return screen;
	}

	public void setImage(final ScreenShotOption<T> screen) {
		this.screen = screen;
		revalidate();
		repaint();
	}

	/**
	 * This setter neither revalidates nor repaints, so callers must trigger layout for the new
	 * size to take effect.
	 */
	public void setDrawScreenShot(final boolean draw) {
		this.drawScreenShot = draw;
	}

	public boolean drawScreenShot() {
		return drawScreenShot;
	}

	@Override
	public Dimension getPreferredSize() {
		final int numberOfTabs = view.getNumberOfTabs();
		final int thisTabIndex = view.getTabIndex(this);
		// The tab must sit inside a JScrollPane, because both orientations read this ancestor's
		// size.
		final Container ancestorOfClass = SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
		final Dimension d = super.getPreferredSize();
		if (orientation == SwingConstants.HORIZONTAL) {
			if (drawScreenShot) {
				d.height = ancestorOfClass.getHeight();
				final JScrollPane pane = (JScrollPane) ancestorOfClass;
				final JScrollBar horizontalScrollBar = pane.getHorizontalScrollBar();
				if (horizontalScrollBar != null) {
					final int barHeight = pane.getHorizontalScrollBar().getPreferredSize().height;
					if (horizontalScrollBar.isVisible()) {
						// The visible horizontal bar takes space from the viewport, so the
						// thumbnail shrinks to keep it uncovered.
						d.height -= barHeight;
					}
				}
			} else {
				d.height = QuaneVikLookAndFeel.scale(40);
			}
			if (drawScreenShot || view.getTabBehaviour() == 0) {
				// This keeps a 1.6 aspect ratio with a floor of scale(200); for example, a height
				// of 250 gives a width of 400.
				d.width = Math.max(QuaneVikLookAndFeel.scale(200), (int) (d.height * 1.6));
			} else {
				final int totalWidth = view.getWidth();
				// The view's width is shared out evenly; a zero result happens when the view is
				// narrower than the tab count, for example before layout.
				int maxWidth = totalWidth / numberOfTabs;

				// The remainder pixels are given one each to the first diff tabs; with
				// scale(200)=200, a width of 610 over 4 tabs gives 153, 153, 152 and 152.
				final int diff = totalWidth - maxWidth * numberOfTabs;

				if (maxWidth == 0) {
					maxWidth = QuaneVikLookAndFeel.scale(200);
				}

				d.width = Math.min(QuaneVikLookAndFeel.scale(200), maxWidth);

				if (d.width < QuaneVikLookAndFeel.scale(200) && thisTabIndex < diff) {
					d.width++;
				}
			}
		} else {
			d.width = ancestorOfClass.getWidth();
			if (drawScreenShot) {
				// This mirrors the horizontal rule: a width of 480 gives a height of
				// max(scale(200), 300).
				d.height = Math.max(QuaneVikLookAndFeel.scale(200), (int) (d.width / 1.6));
			} else {
				d.height = QuaneVikLookAndFeel.scale(40);
			}
		}
		return d;
	}

	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

}
