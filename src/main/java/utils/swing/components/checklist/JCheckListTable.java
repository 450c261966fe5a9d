package utils.swing.components.checklist;

import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import utils.swing.components.SHJTable;

/**
 * A table of rows, each with a tick box and the row's text. Where the ticks are kept is up to the
 * subclass, through isSelected and setSelected.
 */
public abstract class JCheckListTable<T> extends SHJTable {

    private List<T> rows = Arrays.asList();

    private final AbstractTableModel model = new AbstractTableModel() {
        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }

        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        public Object getValueAt(int row, int column) {
            T object = rows.get(row);
            return column == 0 ? (Object) isSelected(object) : String.valueOf(object);
        }

        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                setSelected(rows.get(row), Boolean.TRUE.equals(value));
                fireTableCellUpdated(row, column);
            }
        }
    };

    public JCheckListTable() {
        setModel(model);
        setTableHeader(null);
        getColumnModel().getColumn(0).setMaxWidth(getRowHeight() + 8);
    }

    public abstract boolean isSelected(T object);

    public abstract void setSelected(T object, boolean selected);

    public void setRowData(T[] data) {
        rows = data == null ? Arrays.asList() : Arrays.asList(data);
        model.fireTableDataChanged();
    }
}
