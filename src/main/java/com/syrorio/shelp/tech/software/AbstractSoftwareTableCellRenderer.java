package com.syrorio.shelp.tech.software;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import utils.swing.customlaf.SHBorderFactory;

/**
 * Renderer shared by the software tables: the value's text in a label padded from the cell edges.
 */
public class AbstractSoftwareTableCellRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		label.setBorder(SHBorderFactory.createEmptyBorder(0, 4, 0, 4));
		return label;
	}
}
