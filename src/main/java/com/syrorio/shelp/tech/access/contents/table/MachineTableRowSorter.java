/*
 * Lets a TableRowSorter sort a single-column model by many attributes. A wrapper exposes one
 * virtual column per attribute, and each cell is derived from the row object stored in column 0.
 * The active column set is fixed at construction. A non-null sessions mode selects
 * SessionTableColumns. Otherwise MODE_MACHINES selects MachineTableColumns and any other machine
 * mode selects RemoteWorkColumns. The wrapper is read-only and keeps no listeners.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.contents.table.remotework.RemoteWorkColumns;
import com.syrorio.shelp.tech.access.contents.table.sessions.technicians.SessionTableColumns;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import utils.swing.simplelist.jtable.SimpleTableModel;

/**
 * Sorter implementation that will apply to the table group views.
 * Sessions, Machines and Remote Work views.
 */
public class MachineTableRowSorter extends TableRowSorter<TableModel> {

	/**
	 * A non-null sessionsViewMode takes priority over machinesViewMode in every wrapper method.
	 */
	private final TableGroupList.TableGroupViewMode machinesViewMode;
	private final TableGroupList.SessionsViewMode sessionsViewMode;
	
	/**
	 * Used for the machine and remote work views; the sessions mode stays null.
	 */
	public MachineTableRowSorter(SimpleTableModel model, TableGroupList.TableGroupViewMode modeMachines) {
		this(model, modeMachines, null);
	}
	
	public MachineTableRowSorter(SimpleTableModel model, TableGroupList.TableGroupViewMode machinesViewMode, TableGroupList.SessionsViewMode sessionsViewMode) {
		this.machinesViewMode = machinesViewMode;
		this.sessionsViewMode = sessionsViewMode;
		// The sorter sees the wrapper's columns, not the underlying model's single column.
		setModel(new MachineTableModelWrapper(model));
	}

	class MachineTableModelWrapper implements TableModel {

		private final SimpleTableModel model;

		public MachineTableModelWrapper(SimpleTableModel model) {
			this.model = model;
		}

		@Override
		public int getColumnCount() {
			// The column count comes from the active column set's columnsToShow.
			if (sessionsViewMode!=null) {
				return SessionTableColumns.columnsToShow;
			} else {
				if (machinesViewMode == TableGroupList.TableGroupViewMode.MODE_MACHINES) {
					return MachineTableColumns.columnsToShow;
				}
				return RemoteWorkColumns.columnsToShow;
			}			
		}

		@Override
		public String getColumnName(int columnIndex) {
			return null;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Every column reports the same row type: sessions or machines.
			if (sessionsViewMode!=null) {
				return IndexedAbstractSession.class;
			} 
			return Machine.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public int getRowCount() {
			return model.getRowCount();
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Always reads column 0, whatever column is requested, and derives that column's
			// content from the row object. An empty row yields null.
			Object value = model.getValueAt(row, 0);
			if (value != null) {
				if (sessionsViewMode != null) {
					IndexedAbstractSession m = (IndexedAbstractSession)value;
					return SessionTableColumns.getColumnContents(column, m);
				}
				
				Machine m = (Machine)value;
				if (machinesViewMode == TableGroupList.TableGroupViewMode.MODE_MACHINES) {
					return MachineTableColumns.getColumnContents(column, m);
				}
				return RemoteWorkColumns.getColumnContents(column, m);
			}
			return null;
		}

		/**
		 * Writes are ignored; no cell is editable.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}

		/**
		 * Listeners are dropped, and the wrapper never sends model events.
		 */
		@Override
		public void addTableModelListener(TableModelListener l) {
		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
		}

		
	}
}
