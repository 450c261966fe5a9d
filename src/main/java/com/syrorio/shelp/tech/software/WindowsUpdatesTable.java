/*
 * Lists a machine's Windows updates in a table, mapping eight WindowsUpdate properties to
 * localized column headers. Its own cell renderer turns the flag and reboot columns into words.
 * load replaces the whole table contents in one batch.
 */
package com.syrorio.shelp.tech.software;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.access.AccessPanelListener;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import utils.software.windows.WindowsSoftware;
import utils.software.windows.WindowsUpdate;
import utils.swing.simplelist.jtable.TableStructure;

public class WindowsUpdatesTable extends AbstractSoftwareTable<WindowsUpdate> {

	public WindowsUpdatesTable(AccessPanelListener accessPanelListener) {
		super(accessPanelListener);
	}

	@Override
	protected TableCellRenderer createTableRenderer() {
		return new SoftwareRenderer();
	}

	@Override
	protected TableStructure getTableStructure() {
		// Property names and header texts are matched by position, and the renderer's column
		// numbers 3, 4 and 7 depend on this order.
		return TableStructure.createTableStructure(WindowsUpdate.class,
				new String[] {
						"id",
						"name",
						"updateVersion",
						"isRecommended",
						"restartRequired",
						"severity",
						"description",
						"rebootBehaviour"
				},
				new String[] {
						Language.get("SOFTWARE_UPDATE_ID"),
						Language.get("SOFTWARE_APP_NAME"),
						Language.get("SOFTWARE_APP_VERSION"),
						Language.get("SOFTWARE_UPDATE_RECOMMENDED"),
						Language.get("SOFTWARE_UPDATE_RESTART"),
						Language.get("SOFTWARE_UPDATE_SEVERITY"),
						Language.get("SOFTWARE_APP_DESCRIPTION"),
						Language.get("SOFTWARE_UPDATE_REBOOT")
				});
	}

	public void load(WindowsSoftware software) {
		ArrayList<WindowsUpdate> applications = software.getUpdatesArray();
		// endBatch sits in finally so the batch is always closed, even when setting the contents
		// throws.
		list.startBatch();
		try {
			list.setListContents(applications);
		} finally {
			list.endBatch();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public class SoftwareRenderer extends AbstractSoftwareTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// True shows the localized yes text and false leaves the cell blank, so only flagged
			// updates stand out.
			if(column == 3) { // recommended
				boolean b = (Boolean) value;
				if(b)
					label.setText(Language.get("YES"));
				else
					label.setText("");
			}
			else if(column == 4) { // restart required
				boolean b = (Boolean) value;
				if(b)
					label.setText(Language.get("YES"));
				else
					label.setText("");
			}
			else if(column == 7) { // reboot
				// 1 shows required, 0 shows no, and any other value, for example 2, shows
				// possibly.
				int b = (Integer) value;
				if(b == 1)
					label.setText(Language.get("REQUIRED"));
				else if(b == 0)
					label.setText(Language.get("NO"));
				else
					label.setText(Language.get("POSSIBLY"));
			}
			return label;
		}
	}

}
