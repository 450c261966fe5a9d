package utils.swing.renderers;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import utils.swing.customlaf.SHBorderFactory;

/**
 * Wraps a table cell renderer and gives each cell component the same border (by default a small
 * empty gap left and right), so text does not touch the cell edges.
 */
public class BorderedTableCellRendererWrapper implements TableCellRenderer {

	private final TableCellRenderer renderer;
	private final Border border;

	public BorderedTableCellRendererWrapper(TableCellRenderer renderer) {
		this(renderer, SHBorderFactory.createEmptyBorder(0, 5, 0, 5));
	}

	public BorderedTableCellRendererWrapper(TableCellRenderer renderer, Border border) {
		this.renderer = renderer;
		this.border = border;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (c instanceof JComponent) {
			((JComponent) c).setBorder(border);
		}
		return c;
	}
}
