/*
 * Adapts a one-column SimpleTableModel, which holds one Machine or session object per row, into a
 * many-column read-only TableModel so a standard TableRowSorter can sort by any displayed column.
 * Each column value is computed on demand from the row's object through the matching
 * getColumnContents helper. The sessionTable flag chooses the machine or the session column layout
 * and is fixed when the sorter is built.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.contents.table.sessions.SessionTableColumns;
import com.syrorio.shelp.tech.access.contents.table.sessions.SessionsTable;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import utils.swing.simplelist.jtable.SimpleTableModel;

public class MachineTableRowSorter extends TableRowSorter< TableModel >
{
    private final boolean sessionTable;

    public MachineTableRowSorter( SimpleTableModel model )
    {
        // This defaults to the machine-table layout.
        this(model, false);
    }

    public MachineTableRowSorter( SimpleTableModel model, boolean sessionTable )
    {
        this.sessionTable = sessionTable;
        // The sorter sorts the wrapper, not the original model. Its row count comes from the
        // original model, so view and model indices stay aligned.
        setModel( new MachineTableModelWrapper( model ) );
    }
    
    
    class MachineTableModelWrapper implements TableModel
    {
        private final SimpleTableModel model;
        
        public MachineTableModelWrapper( SimpleTableModel model )
        {
            this.model = model;
        }

        @Override
        public int getColumnCount()
        {
            if(sessionTable) {
                // The column count comes from the shared columnsToShow value of the chosen layout,
                // not from the wrapped model.
                return SessionTableColumns.columnsToShow;
            }

            return MachineTableColumns.columnsToShow;
        }

        @Override
        public String getColumnName( int columnIndex )
        {
            return null;
        }

        @Override
        public Class<?> getColumnClass( int columnIndex )
        {
            if(sessionTable) {
                // One class is reported for every column, whatever getColumnContents actually
                // returns for that column.
                return SessionsTable.IndexedAbstractSession.class;
            }

            return Machine.class;
        }

        @Override
        public boolean isCellEditable( int rowIndex, int columnIndex )
        {
            return false;
        }

        @Override
        public int getRowCount()
        {
            return model.getRowCount();
        }

        @Override
        public Object getValueAt( int row, int column )
        {
            // Only column 0 of the wrapped model is read, because it holds the whole row object. A
            // null object gives null for every column.
            Object value = model.getValueAt( row, 0 );
            if( value != null )
            {
                if(sessionTable) {
                    SessionsTable.IndexedAbstractSession m = (SessionsTable.IndexedAbstractSession) value;
                    return SessionTableColumns.getColumnContents(column, m);
                } else {
                    Machine m = (Machine) value;
                    return MachineTableColumns.getColumnContents(column, m);
                }
            }
            return null;
        }

        @Override
        public void setValueAt( Object aValue, int rowIndex, int columnIndex )
        {

        }

        @Override
        public void addTableModelListener( TableModelListener l )
        {
            // No listener is stored, so this wrapper passes no model-change events on to the
            // sorter.
            System.out.println("112121");

        }

        @Override
        public void removeTableModelListener( TableModelListener l )
        {
            System.out.println("112121");
        }
        
        public Integer getIdentifier( int row )
        {
            // The row index is used directly as the row's identifier.
            return row;
        }
    }

}
