package com.syrorio.sdesktop.client.gui.diagnostics;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

/**
 * Keeps the table rows in which some column's text contains the filter text, ignoring case. With
 * no filter text every row is kept.
 */
public class StringRowFilter<M extends TableModel> extends RowFilter<M, Integer> {

	private String filter;

	public void setFilterText(String text) {
		filter = text == null || text.trim().length() == 0 ? null : text.trim().toLowerCase();
	}

	public boolean include(Entry<? extends M, ? extends Integer> entry) {
		if (filter == null)
			return true;
		for (int i = 0; i < entry.getValueCount(); i++)
			if (entry.getStringValue(i).toLowerCase().contains(filter))
				return true;
		return false;
	}
}
