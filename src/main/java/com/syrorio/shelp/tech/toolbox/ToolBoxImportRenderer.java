package com.syrorio.shelp.tech.toolbox;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the shared toolboxes offered for import: a tick in column 0 for those chosen, then the
 * toolbox name, its sharing description and its owner.
 */
public class ToolBoxImportRenderer extends DefaultTableCellRenderer {

	private final JCheckBox tick = new JCheckBox();

	public ToolBoxImportRenderer() {
		tick.setHorizontalAlignment(SwingConstants.CENTER);
		tick.setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		ToolBoxUI.SelectedToolBoxGroup selected = (ToolBoxUI.SelectedToolBoxGroup) value;
		if (column == 0) {
			tick.setSelected(selected.imported);
			tick.setBackground(label.getBackground());
			return tick;
		}
		if (column == 1)
			label.setText(selected.group.getName());
		else if (column == 2)
			label.setText(selected.group.getSharingDescription());
		else
			label.setText(selected.group.getSharedOwnerName());
		return label;
	}
}
