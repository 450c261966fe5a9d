/*
 * Header strip for one group: its name on the left and, below it, a breadcrumb of the names of the
 * group's ancestors. The subclass must set group before calling initUI, and it supplies
 * updateWithNewStats and the ActionListener handling. The borders depend on whether this is the
 * first group in the list.
 */
package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.awt.BorderLayout;
import java.awt.Color;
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
import utils.swing.customlaf.QuaneVikLookAndFeel;

@SuppressWarnings({"rawtypes", "unchecked", "unused"})
public abstract class GroupPanelLabel<TG extends TreeGroup<TG, TE>, TE extends TreeElement> extends JPanel implements ActionListener {
	
	// A top line and a bottom line in the group-title colours, with an inner one-pixel white line
	// at the top.
	public static final Border BORDER_TOP_BOTTOM = 
			SHBorderFactory.createCompoundBorder(
					SHBorderFactory.createCompoundBorder(
							SHBorderFactory.createMatteBorder(1, 0, 0, 0, AccessStyle.GROUP_TITLE_BORDER_TOP),
							SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_BOTTOM)
					),
					SHBorderFactory.createMatteBorder(1, 0, 0, 0, Color.WHITE)
			);
	
	// Despite the name, this is only a one-pixel bottom line.
	public static final Border BORDER_TOP = SHBorderFactory.createMatteBorder(0, 0, 1, 0, AccessStyle.GROUP_TITLE_BORDER_BOTTOM);

	public static final Border BORDER_PADDED = SHBorderFactory.createCompoundBorder(
			BORDER_TOP_BOTTOM,
			SHBorderFactory.createEmptyBorder(4, 4, 4, 4));

	public static final Border BORDER_PADDED_TRIM = SHBorderFactory.createCompoundBorder(
			BORDER_TOP,
			SHBorderFactory.createEmptyBorder(4, 4, 4, 4));
	
	public abstract void updateWithNewStats();

	protected TG group;

	public TG getGroup() {
		return group;
	}

	protected void initUI(boolean isFirstGroupAdded) {
		setBackground(AccessStyle.GROUP_TITLE_BACKGROUND);
		// The first group gets the trimmed border, with no top lines, since no panel sits above
		// it.
		if (!isFirstGroupAdded)
			setBorder(BORDER_PADDED);
		else
			setBorder(BORDER_PADDED_TRIM);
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

	public class GroupLabel extends JPanel {
		private TreeGroup group;

		public GroupLabel(TreeGroup group) {
			this.group = group;
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension dim = super.getPreferredSize();
			// Width comes from the superclass; the height is one line of the current font plus 2
			// pixels.
			int height = this.getFontMetrics(this.getFont()).getHeight() + 2;
			dim.height = height;
			return dim;
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setFont(this.getFont());
			g.setColor(getForeground());
			// Baseline at half the component height plus half the font height, for example 20/2 +
			// 12/2 = 16.
			int height = getHeight() / 2 + g.getFontMetrics().getHeight() / 2;
			// Starts from the parent, so the group's own name, already shown in the label, is left
			// out.
			paintGroup(group.getParent(), g, 0, height, g.getFontMetrics());
		}

		/**
		 * Recursion paints ancestors root-first and returns the x after the last drawn name. A
		 * group with no parent (the top root) draws nothing, so for root > A > B > G the line
		 * reads "A ⟩ B". An unchanged x after the recursive call marks the first segment, which
		 * gets no delimiter.
		 */
		public int paintGroup(TreeGroup group, Graphics g, int x, int y, FontMetrics fm) {
			if (group == null || group.getParent() == null)
				return x;
			int oldX = x;
			x = paintGroup(group.getParent(), g, x, y, fm);
			boolean first = oldX == x;

			if (!first) {
				final int padding = 3;
				x += padding;
				String delimiter = " ⟩ ";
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
	
}
