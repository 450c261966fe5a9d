/*
 * Holds the static column layout shared by the alert header and every row renderer: how many
 * columns fit and where each trailing column is centered. cumulativeColumnWidths[i] is the width
 * taken by the rightmost i columns, paddings included. The centers are negative offsets from a
 * component's right edge. Because the state is static, every alert table shares one layout, which
 * the header sets from its own width. callPaintMethods dispatches painting by the visible column
 * count.
 */
package com.syrorio.shelp.tech.alerts.alerts.contents.table;

import com.syrorio.shelp.tech.alerts.alerts.utils.StatusIcon;

import java.awt.Graphics;

import utils.swing.customlaf.QuaneVikLookAndFeel;

public class AlertTableColumns {

	/**
	 * Counts the name column too: 1 shows only the name, 2 adds status, and 3 adds machines.
	 */
	public static int columnsToShow=0;
	public static final int PADDING = QuaneVikLookAndFeel.scale(4);
	public static final int STATUS_ICON_WIDTH = StatusIcon.getStdWidth();
	public static final int MACHINES_WIDTH = StatusIcon.getStdWidth();
	public static int[] cumulativeColumnWidths=new int[3];
	public static int statusCenter;
	public static int machinesCenter;
	static {
		cumulativeColumnWidths[0]=0;
		cumulativeColumnWidths[1]=cumulativeColumnWidths[0]+PADDING+STATUS_ICON_WIDTH;
		cumulativeColumnWidths[2]=cumulativeColumnWidths[1]+PADDING+MACHINES_WIDTH;
		// All three columns start visible; availableWidth starts at 0, so a later call with width
		// 0 returns early and keeps this.
		setColumnsToShow(3);
	}
	private static int availableWidth;
	
	public static void setAvailableWidth(int width) {
		if (width==availableWidth) return;
		availableWidth=width;
		// A scaled 200 pixels is reserved for the name column before any trailing column is
		// allowed.
		int metricsWidth=width-QuaneVikLookAndFeel.scale(200);
		if (metricsWidth<0) setColumnsToShow(1);
		else {
			int colCount=cumulativeColumnWidths.length-1;
			// The loop finds the largest number of trailing columns that fits. For example, with
			// cumulative widths 0, 24 and 48 and metricsWidth 30, it stops at 1. Entry 0 is 0, so
			// the loop always stops by index 0.
			while (colCount>0) {
				if (cumulativeColumnWidths[colCount]<=metricsWidth) break;
				colCount--;
			}
			// Adds the name column, so the result is always between 1 and 3.
			colCount++;
			setColumnsToShow(colCount);
		}
	}
	
	public static int getColumnsWidth() {
		if (columnsToShow==0) return -1;
		// For 3 columns this returns the width of both trailing columns, for 2 only the status
		// width, and for 1 it returns 0.
		return cumulativeColumnWidths[columnsToShow-1];
	}
	
	private static void setColumnsToShow(int count) {
		columnsToShow=count;
		// For 1 the centers keep their old values; callPaintMethods draws only the name then, so
		// they are not read.
		switch (columnsToShow) {
		case 2:
			statusCenter=-PADDING-STATUS_ICON_WIDTH/2;
			break;
		case 3:
			machinesCenter=-PADDING-MACHINES_WIDTH/2;
			// Status sits left of machines: with PADDING 4 and both widths 20, machinesCenter is
			// -14 and statusCenter is -38.
			statusCenter=machinesCenter-PADDING-MACHINES_WIDTH/2-STATUS_ICON_WIDTH/2;
			break;
		}
	}

	public static void callPaintMethods(Graphics g,int width,int height,AlertColumnPainter painter) {
		// Fall-through is intended: each count also paints every column of the lower counts,
		// ending with the name.
		switch(columnsToShow) {
		case 3:
			painter.paintMachines(g,width,height);
		case 2:
			painter.paintStatus(g,width,height);
		case 1:
			painter.paintAlertName(g,width,height);
			break;
		case 0:
			painter.paintAlertName(g,width,height);
		}
	}
	
	public interface AlertColumnPainter {
		public void paintStatus(Graphics g,int col_width,int row_height);
		public void paintMachines(Graphics g,int col_width,int row_height);
		public void paintAlertName(Graphics g,int col_width,int row_height);
	}
	
}
