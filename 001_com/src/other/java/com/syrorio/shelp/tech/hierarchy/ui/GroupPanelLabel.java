/*
 * Builds the title strip shown above a tree group: a bold name label on the left and, beneath it,
 * a custom-painted breadcrumb of the group's ancestors. The static block builds the shared borders
 * once, picking a variant by the dark-theme switch. initUI picks one of those borders and
 * assembles the layout. The inner GroupLabel paints its trail by recursing up the parent chain, so
 * the topmost drawn ancestor comes first.
 */
package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.switches.oem.OEMSwitches;

public abstract class GroupPanelLabel<TG extends TreeGroup<TG, TE>, TE extends TreeElement>
		extends JPanel implements ActionListener {
	public static Border BORDER_TOP_BOTTOM;
	public static Border BORDER_TOP;
	public static Border BORDER_PADDED;
	public static Border BORDER_PADDED_TRIM;
	static {
		int largePadding = 8;
		if (!OEMSwitches.DARK_THEME) {
			BORDER_TOP_BOTTOM = SHBorderFactory.createCompoundBorder(
					SHBorderFactory.createCompoundBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP),
							SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_BOTTOM)),
					SHBorderFactory.createMatteBorder(0, 0, 0, 0, SHStyle.PANEL_BACKGROUND_WHITE));
		} else {
			BORDER_TOP_BOTTOM = SHBorderFactory.createCompoundBorder(
					SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP),
					SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_BOTTOM));
		}
		// Draws only a one-pixel line along the bottom edge, with no top rule.
		BORDER_TOP = SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_BOTTOM);

		BORDER_PADDED = SHBorderFactory.createCompoundBorder(BORDER_TOP_BOTTOM,
				SHBorderFactory.createEmptyBorder(largePadding, largePadding, largePadding, largePadding));
		BORDER_PADDED_TRIM = SHBorderFactory.createCompoundBorder(BORDER_TOP,
				SHBorderFactory.createEmptyBorder(largePadding, largePadding, largePadding, largePadding));

	}

	/**
	 * Must be set by the subclass before initUI runs, since initUI reads its name and passes it to
	 * the breadcrumb.
	 */
	protected TG group;

	public class GroupLabel extends JPanel {

		private TreeGroup group;

		public GroupLabel(TreeGroup group) {
			this.group = group;
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension dim = super.getPreferredSize();
			// Height is fixed to one font line plus two scaled pixels, so the breadcrumb row stays
			// compact whatever the layout offers.
			dim.height = getFontMetrics(getFont()).getHeight() + QuaneVikLookAndFeel.scale(2);
			return dim;
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g.setFont(getFont());
			g.setColor(getForeground());
			// Rough vertical centring: half the panel height plus half the font height gives the
			// baseline used for every piece of text.
			int height = getHeight() / 2 + g.getFontMetrics().getHeight() / 2;

			// Starts from the parent, so the group itself is not repeated in its own breadcrumb.
			paintGroup(group.getParent(), g, QuaneVikLookAndFeel.scale(1), height, g.getFontMetrics());
		}

		@SuppressWarnings("rawtypes")
		public int paintGroup(TreeGroup group, Graphics g, int x, int y, FontMetrics fm) {
			if (group == null) {
				return x;
			}
			// A group with no parent is never drawn, and returning x unchanged tells the caller
			// that nothing was painted before it.
			if (group.getParent() == null) {
				return x;
			}
			int oldX = x;
			x = paintGroup(group.getParent(), g, x, y, fm);

			// An unchanged x after the recursive call means no ancestor was drawn, so this name
			// leads and gets no delimiter. For a chain root > A > B, the root is skipped, A is
			// drawn bare, and B follows as A, padding, delimiter, padding, B.
			boolean first = oldX == x;

			if (!first) {
				int padding = QuaneVikLookAndFeel.scale(3);
				x += padding;

				String delimiter = " \u27e9 ";
				int delimiterWidth = SwingUtilities.computeStringWidth(fm, delimiter);
				g.setColor(AccessStyle.DELIMITER_COLOR);
				g.drawString(delimiter, x, y);
				x += delimiterWidth + padding;
			}
			String name = group.groupName.trim();
			int width = SwingUtilities.computeStringWidth(fm, name);

			g.setColor(getForeground());
			g.drawString(name, x, y);
			x += width;
			return x;
		}
	}

	public abstract void updateWithNewStats();

	public TG getGroup() {
		return group;
	}

	protected void initUI(boolean isFirstGroupAdded) {

		setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);
		// The first group added gets the bottom-line-only border, and later groups get the
		// top-and-bottom border, both with 8 pixels of inner padding.
		if (!isFirstGroupAdded) {
			setBorder(BORDER_PADDED);
		} else {
			setBorder(BORDER_PADDED_TRIM);
		}

		setLayout(new BorderLayout());

		JLabel label = new JLabel(group.groupName);
		GroupLabel hierarchy = new GroupLabel(group);

		hierarchy.setBackground(getBackground());
		hierarchy.setForeground(AccessStyle.HEADER_TITLE_COLOR);
		hierarchy.setFont(new Font(null, Font.PLAIN, QuaneVikLookAndFeel.scale(9)));

		label.setForeground(AccessStyle.GROUP_TITLE_FONT_COLOR_BOLD);
		label.setFont(AccessStyle.GROUP_TITLE_FONT);

		add(label, BorderLayout.WEST);
		add(hierarchy, BorderLayout.SOUTH);

	}

}
