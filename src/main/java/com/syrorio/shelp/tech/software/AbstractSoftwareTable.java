package com.syrorio.shelp.tech.software;

import com.syrorio.shelp.tech.access.AccessPanelListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.table.TableCellRenderer;

import utils.swing.components.SHJTable;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jtable.SimpleTableModel;
import utils.swing.simplelist.jtable.TableStructure;

/**
 * Base of the tables that list a machine's software. Rows are held in list; the subclass gives
 * the columns and the renderer, which draws every column.
 */
public abstract class AbstractSoftwareTable<T> {

	protected final AccessPanelListener accessPanelListener;
	protected final SimpleList<T> list = new SimpleList<>();
	protected final SHJTable table;
	private final JScrollPane rootComponent;

	/**
	 * Calls getTableStructure and createTableRenderer, so they must not rely on subclass fields.
	 */
	public AbstractSoftwareTable(AccessPanelListener accessPanelListener) {
		this.accessPanelListener = accessPanelListener;
		TableStructure structure = getTableStructure();
		table = new SHJTable(new SimpleTableModel<T>(list, structure));
		TableCellRenderer renderer = createTableRenderer();
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			table.getColumnModel().getColumn(i).setCellRenderer(renderer);
		}
		structure.initTableDimensions(table);
		rootComponent = new JScrollPane(table);
		rootComponent.setBorder(SHBorderFactory.createEmptyBorder());
	}

	protected abstract TableCellRenderer createTableRenderer();

	protected abstract TableStructure getTableStructure();

	public JComponent getRootComponent() {
		return rootComponent;
	}
}
