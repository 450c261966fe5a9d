package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.proxy.techclient.TwoTierKey;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import utils.swing.images.ImageLoader;

/**
 * Renders a two-tier key row: the technician in column 0 and the hostname the key belongs to in
 * column 1.
 */
public class KeyRenderer extends DefaultTableCellRenderer {

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		TwoTierKey key = (TwoTierKey) value;
		if (column == 0) {
			label.setIcon(ImageLoader.getImageIcon("images/svg/users/technician.svg,16"));
			label.setText(key.techUsername);
		} else {
			label.setIcon(ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"));
			label.setText(key.hostname);
		}
		return label;
	}
}
