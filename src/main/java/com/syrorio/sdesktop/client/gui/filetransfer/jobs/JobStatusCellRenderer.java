/*
 * Draws the non-tree cells of the jobs table right-aligned, with alternating row backgrounds and
 * disabled text while the table is disabled. Integer values are drawn as a progress bar instead of
 * text. One progress panel instance is reused for every such cell and recoloured each time.
 */
package com.syrorio.sdesktop.client.gui.filetransfer.jobs;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import utils.swing.components.SHProgressBarPanel;

public class JobStatusCellRenderer extends DefaultTableCellRenderer {
	final SHProgressBarPanel progressPanel = new SHProgressBarPanel(); // must have special one for alternating row colors
    private final JTable jobsTable;

    public JobStatusCellRenderer(JTable jobsTable) {
        this.jobsTable = jobsTable;
    }

    @Override
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// Empty cells return no component at all.
		if (value == null) return null;
		JLabel ret = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected) {
			// Odd rows (1, 3, 5…) use the alternate row colour from UIManager, even rows the
			// normal table background.
			if ((row % 2) == 1) {
				ret.setBackground(UIManager.getColor("Table.alternateRowColor"));
			} else {
				ret.setBackground(UIManager.getColor("Table.background"));
			}
		} else {
			ret.setBackground(UIManager.getColor("Table.selectionBackground"));
		}
        ret.setEnabled(jobsTable.isEnabled());
		// The icons are cleared each time because the same label instance is reused for every
		// cell.
		ret.setDisabledIcon(null);
		ret.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		ret.setIcon(null);
		// Integers go to the shared progress panel, which takes the label's colours and enabled
		// state so the bar blends with its row. A value of exactly 100 is handed on as -1; any
		// other number passes unchanged.
		if (value instanceof Integer) {
			int intVal = ((Integer) value).intValue();
			if (intVal == 100) {
				intVal = -1;
			}
			progressPanel.setPercentage(intVal);
            progressPanel.setEnabled(jobsTable.isEnabled());
			progressPanel.setBackground(ret.getBackground());
			progressPanel.setForeground(ret.getForeground());
			return progressPanel;
		} else {
			return ret;
		}
	}
}
