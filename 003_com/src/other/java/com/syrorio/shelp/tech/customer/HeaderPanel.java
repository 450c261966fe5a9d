/*
 * Builds a one-row header strip for a list of machines. The row holds an empty leading cell, one
 * column label per requested detail key, and a trailing label that reads the waiting caption or
 * the session-time caption, depending on the constructor flag. setDetailsToShow must be called to
 * fill the panel; until then it has no children. Every label gets the same table-header styling
 * from initLabelSettings. All three size queries pin the panel's height to a fixed value, and
 * setScrollBarWidth pads the right edge.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.common.Language;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

import utils.swing.SwingUtil;
import utils.swing.borders.TopDownGradientBorder;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

public class HeaderPanel extends GbPanel {

	private JLabel os;
	private JLabel waitingFor;
	private JLabel[] detailsLabels;
	/**
	 * Preferred width of the first detail column. Unlike the other fixed widths in this class, it
	 * is not passed through QuaneVikLookAndFeel.scale.
	 */
	private int nameWidth = 250;
	/**
	 * Height used by the leading cell and forced onto the panel in every size query.
	 */
	private int height = 20;
	/**
	 * Stays null until the first setDetailsToShow call, so that first call always builds the row.
	 */
	private ArrayList<String> detailsToShow = null;
	private int scrollBarWidth = 0;
	private boolean isWaitingList;

	/**
	 * The flag only decides which caption the trailing label shows when the row is built.
	 */
	public HeaderPanel(boolean isWaitingList) {
		this.isWaitingList = isWaitingList;
	}

	public void setDetailsToShow(ArrayList<String> detailsToShow) {
		// ArrayList.equals compares elements in order, so passing the same keys again skips the
		// rebuild. A null argument never equals a set list, so it rebuilds with an empty list.
		if (this.detailsToShow != null && this.detailsToShow.equals(detailsToShow)) {
			return;
		}
		if (detailsToShow == null) {
			detailsToShow = new ArrayList<String>();
		}
		this.detailsToShow = detailsToShow;
		// Old labels are discarded before rebuilding, so repeated calls replace the columns
		// instead of adding more.
		removeAll();
		waitingFor = new JLabel() {

			@Override
			public Dimension getPreferredSize() {
				Dimension dim = super.getPreferredSize();
				dim.width = QuaneVikLookAndFeel.scale(100);
				return dim;
			}

		};
		JLabel primaryLabel = new JLabel() {

			@Override
			public Dimension getPreferredSize() {
				Dimension dim = super.getPreferredSize();
				dim.width = nameWidth;
				return dim;
			}

		};
		initLabelSettings(primaryLabel, SwingConstants.LEFT);
		initLabelSettings(waitingFor, SwingConstants.RIGHT);

		if (isWaitingList) {
			waitingFor.setText(Language.get("WAITING"));
		} else {
			waitingFor.setText(Language.get("SESSION_TIME"));
		}
		os = new JLabel();
		SwingUtil.setSize(os, QuaneVikLookAndFeel.scale(24), height);
		// At least one label is always made. For example, an empty list gives labelCount 1: a
		// primary column with no text, because the setText branch below is skipped.
		int labelCount = Math.max(detailsToShow.size(), 1);
		detailsLabels = new JLabel[labelCount];
		for (int i = 0; i < labelCount; i++) {

			if (i == 0) {
				detailsLabels[i] = primaryLabel;
			} else {
				detailsLabels[i] = new JLabel() {

					@Override
					public Dimension getPreferredSize() {
						Dimension dim = super.getPreferredSize();
						dim.width = QuaneVikLookAndFeel.scale(20);
						return dim;
					}

				};
				initLabelSettings(detailsLabels[i], SwingConstants.LEFT);

				detailsLabels[i].setForeground(UIManager.getColor("TableHeader.foreground"));
			}
			// When the list is non-empty, labelCount equals its size, so get(i) stays in range.
			if (detailsToShow.size() > 0) {
				detailsLabels[i].setText(Language.get(detailsToShow.get(i)));
			}
		}

		int column = 0;
		add(os, column++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(0, 2, 0, 2));
		for (int i = 0; i < detailsLabels.length; i++) {
			int widthWeight = 1;
			// The first column keeps its fixed width (weight 0) while the later detail columns
			// share the extra space. When it is the only column, it gets weight 1 and fills the
			// row.
			if (i == 0 && detailsLabels.length != 1) {
				widthWeight = 0;
			}
			add(detailsLabels[i], column++, 0, 1, 1, widthWeight, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(0, 1, 0, 2));
		}

		add(waitingFor, column++, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(0, 1, 0, 2));

		// The children changed, possibly after the panel was already shown, so layout and painting
		// are requested again.
		revalidate();
		repaint();
	}

	/**
	 * Shared look for all header labels: table-header foreground, the smaller font, and a compound
	 * border with the gradient border outside and a 2-unit left padding inside.
	 */
	private void initLabelSettings(JLabel label, int alignment) {
		label.setForeground(UIManager.getColor("TableHeader.foreground"));
		label.setHorizontalAlignment(alignment);

		label.setFont(SHStyle.smallerFont);
		Border emptyBorder = SHBorderFactory.createEmptyBorder(0, 2, 0, 0);
		Border gradientBorder = new TopDownGradientBorder(0, 1, 0, 0, label.getBackground(), SHStyle.TABLE_BORDER_DARK);
		label.setBorder(SHBorderFactory.createCompoundBorder(gradientBorder, emptyBorder));
	}

	@Override
	public Dimension getPreferredSize() {
		// Width comes from the layout; height is always the fixed value, whatever the labels ask
		// for.
		Dimension dim = super.getPreferredSize();
		dim.height = height;
		return dim;
	}

	@Override
	public Dimension getMaximumSize() {
		Dimension dim = super.getMaximumSize();
		dim.height = height;
		return dim;
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension dim = super.getMinimumSize();
		dim.height = height;
		return dim;
	}

	public void setScrollBarWidth(int width) {
		// The border is rebuilt only when the width changes. The new width becomes the right inset
		// of an empty border.
		if (width == this.scrollBarWidth) {
			return;
		}
		this.scrollBarWidth = width;
		this.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, scrollBarWidth));
	}
}
