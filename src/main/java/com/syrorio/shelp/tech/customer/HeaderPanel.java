/*
 * Builds the one-row header strip above a machine list. It holds an OS icon cell, one label for
 * each chosen detail column, and a trailing label whose caption is the waiting time or the session
 * time, depending on the constructor flag. The constructor adds nothing, so the strip stays empty
 * until setDetailsToShow is called; that call rebuilds every child whenever the column list
 * changes. The size getters pin the height to 20 pixels, and setScrollBarWidth pads the right edge
 * by a given width.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.common.Language;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import utils.swing.SwingUtil;
import utils.swing.borders.TopDownGradientBorder;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

public class HeaderPanel extends GbPanel {
	private JLabel os; // the os icon column
	private JLabel waitingFor; // the waiting / session time label
	private JLabel[] detailsLabels; // the other columns
	private int nameWidth = 250;
	private int height = 20;
	private ArrayList<String> detailsToShow = null; // null means nothing has been chosen yet
	private int scrollBarWidth = 0;
	private boolean isWaitingList;
	
	public HeaderPanel(boolean isWaitingList) {
		this.isWaitingList = isWaitingList;
	}
	
	public void setDetailsToShow(ArrayList<String> detailsToShow) {
		// Equal lists return early, so the existing labels are kept; the first call always goes
		// through because the field starts as null.
		if (this.detailsToShow != null && this.detailsToShow.equals(detailsToShow)) {
			return; // no change
		}
		// A null argument becomes an empty list, which still yields one blank primary column
		// because labelCount below is at least 1.
		if (detailsToShow == null) {
			detailsToShow = new ArrayList<>();
		}
		this.detailsToShow = detailsToShow;
		// Every child is dropped before rebuilding, so old column labels can't stay in the grid.
		removeAll();
		
		//Name can be a different size, but others should be fixed
		waitingFor = new JLabel() {
			public Dimension getPreferredSize() {
				Dimension dim = super.getPreferredSize();
				dim.width = 100;
				return dim;
			}
		};
		JLabel primaryLabel = new JLabel() {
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
		SwingUtil.setSize(os, 24, height);

		// For example, three details give labels at grid x 1 to 3, with the OS cell at x 0 and the
		// time label at x 4.
		int labelCount = Math.max(detailsToShow.size(), 1);
		detailsLabels = new JLabel[labelCount];
		for (int i = 0; i < labelCount; i++) {
			if (i == 0) {
				detailsLabels[i] = primaryLabel;
			} else {
				detailsLabels[i] = new JLabel() {
					public Dimension getPreferredSize() {
						Dimension dim = super.getPreferredSize();
						dim.width = 20; // jlabel so it displays correctly, but minimal amount of space (see layout manager below)
						return dim;
					}
				};
				initLabelSettings(detailsLabels[i], SwingConstants.LEFT);
				detailsLabels[i].setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			}

			// With an empty list the single label stays blank; otherwise label i shows the
			// translation of key i.
			if (detailsToShow.size() > 0) {
				detailsLabels[i].setText(Language.get(detailsToShow.get(i)));
			}
		}
		
		int X = 0;
		add(os,					X++,0,1,1,0,0,GridBagConstraints.CENTER,0,new Insets(0,2,0,2));
		for (int i = 0; i < detailsLabels.length; i++) {
			int widthWeight = 1;
			// With several columns, the first gets weight 0 and keeps its 250-pixel width, while
			// the 20-pixel detail labels share the extra space; a lone column takes weight 1 and
			// stretches.
			if (i == 0 && detailsLabels.length != 1) {
				widthWeight = 0;
			}
			add(detailsLabels[i],	X++,0,1,1,widthWeight,1,GridBagConstraints.WEST,1,new Insets(0,1,0,2));
		}
		add(waitingFor,	X++,		0,1,1,0,1,GridBagConstraints.EAST,1,new Insets(0,1,0,2));

		revalidate();
		repaint();
	}
	
	private void initLabelSettings(JLabel label, int alignment) {
		label.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		label.setHorizontalAlignment(alignment);
		label.setFont(SHStyle.smallerFont);
		
		// The gradient border is the outer part of the compound border and the 2-pixel left
		// padding the inner part, so the padding only moves the text.
		Border emptyBorder = SHBorderFactory.createEmptyBorder(0,2,0,0);
		Border gradientBorder = new TopDownGradientBorder(0,1,0,0,label.getBackground(), SHStyle.TABLE_BORDER_DARK);
		label.setBorder(SHBorderFactory.createCompoundBorder(gradientBorder,emptyBorder));
	}
	/**
	 * The three size getters all force the height to the field value, so no layout can stretch or
	 * squash the strip vertically.
	 */
	public Dimension getPreferredSize() {
		Dimension dim = super.getPreferredSize();
		dim.height = height;
		return dim;
	}
	public Dimension getMaximumSize() {
		Dimension dim = super.getMaximumSize();
		dim.height = height;
		return dim;
	}

	public Dimension getMinimumSize() {
		Dimension dim = super.getMinimumSize();
		dim.height = height;
		return dim;
	}

	/**
	 * An equal width returns early, so the border is not rebuilt on every call; otherwise the
	 * right empty border is set to the new width.
	 */
	public void setScrollBarWidth(int width) {
		if (width == scrollBarWidth) {
			return;
		}
		scrollBarWidth = width;
		setBorder(SHBorderFactory.createEmptyBorder(0,0,0,scrollBarWidth));
	}
}
