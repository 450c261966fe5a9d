/*
 * Adapts a SimpleList to Swing's TableModel: rows come from the list, and column names, classes,
 * values, editability and alignment come from a TableStructure. The constructor registers an inner
 * listener on the list, so each list insert, remove or change becomes a matching TableModelEvent
 * over the same block of rows. The fire methods and that listener deliver events to registered
 * listeners on the event dispatch thread, directly when already on it and otherwise queued through
 * EventFirer with invokeLater. assignToTable installs the model, an alignment renderer and column
 * widths, while captureSelection and applySelection keep the same row objects selected across list
 * changes.
 */
package utils.swing.simplelist.jtable;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.listener.ListEvent;
import utils.swing.simplelist.listener.ListListener;

public class SimpleTableModel<T> implements TableModel{

    protected    SimpleList<T>         list;
    /**
     * Raw list of TableModelListener objects; fireTableEvent casts each entry back when
     * delivering.
     */
    private      final ArrayList       listeners = new ArrayList();
    private      TableStructure        tableStructure;

    /**
     * Constructor needs an actual list of items to represent, and some info
     * about how to display them
     */
    public SimpleTableModel( SimpleList<T> list, TableStructure<?> tableStructure ){
        this.list = list;
        this.tableStructure = tableStructure;
        // From here on every change to the list is forwarded to this model's table listeners.
        list.addListListener( this.new SimpleTableListener() );
    }
    
    /** Returns the list this model represents. */
    public SimpleList<T> getBackingList(){ return list; }

    /**
     * rowIndex is a model index; a view row from a sorted or filtered table must go through
     * convertRowIndexToModel first.
     */
    public T getRow( int rowIndex ){
        return list.get( rowIndex );
    }

    /** The rows selected in the table, to be selected again by applySelection after a change. */
    public ArrayList<T> captureSelection( JTable table ){
        ArrayList<T> selection = new ArrayList<>();
        for( int viewRow : table.getSelectedRows() ){
            int row = table.convertRowIndexToModel( viewRow );
            // Selected rows whose model index is no longer inside the list are skipped instead of
            // throwing.
            if( row >= 0 && row < list.size() ) selection.add( list.get( row ) );
        }
        return selection;
    }

    public void applySelection( ArrayList<T> selection, JTable table ){
        table.clearSelection();
        for( T element : selection ){
            int row = list.indexOf( element );
            // A row object that is no longer in the list is skipped.
            if( row < 0 ) continue;
            int viewRow = table.convertRowIndexToView( row );
            // convertRowIndexToView gives -1 when a row sorter hides the row, so filtered rows
            // stay unselected.
            if( viewRow >= 0 ) table.addRowSelectionInterval( viewRow, viewRow );
        }
    }

    /** Moves the row at from to index to in the backing list. */
    public void reorder( int from, int to ){
        // The target index applies to the list after removal, e.g. [a, b, c] with reorder(0, 2)
        // removes a to give [b, c], then inserts at 2 to give [b, c, a].
        T row = list.remove( from );
        list.add( to, row );
    }
    
    public void assignToTable( JTable table ){
        // setModel makes the table register itself through addTableModelListener and rebuild its
        // columns from this model.
        table.setModel( this );
        table.setDefaultRenderer(
            Object.class,
            this.new AlignmentCellRenderer()
        );
        // Widths are applied after setModel because the table's columns are created from the model
        // during that call.
        this.tableStructure.initTableDimensions( table );
    }
    
    public Class getColumnClass( int columnIndex ){
        return tableStructure.getColumnClass( columnIndex );
    }
    public int getColumnCount(){ return tableStructure.getColumnCount(); }

    public String getColumnName( int columnIndex ){
        return tableStructure.getColumnName( columnIndex );
    }
    public int getRowCount(){ return list.size(); }
    public Object getValueAt( int rowIndex, int columnIndex ){
        // The structure turns the row object into the cell value; columnIndex is a model column.
        return tableStructure.getValue( columnIndex, list.get( rowIndex ) );
    }
    public boolean isCellEditable( int rowIndex, int columnIndex ){
        return tableStructure.isColumnEditable( columnIndex );
    }
    public void setValueAt( Object aValue, int rowIndex, int columnIndex ){
        tableStructure.setValue( aValue, list.get( rowIndex ), columnIndex );
    }

    public void addTableModelListener( TableModelListener l ){
        listeners.add( l );
    }
    public void removeTableModelListener( TableModelListener l ){
        listeners.remove( l );
    }

    //--------------- EVENT HANDLING ---------------------//                        
    private void fireTableEvent( TableModelEvent tme ){
        // Listeners are notified in the order they were added.
        for( int i = 0; i < listeners.size(); i++ )
            ( ( TableModelListener ) listeners.get( i ) ).
                tableChanged( tme );
    }
    public void fireAllRowDataChanged(){
        // An event with only a source tells the table that every row may have changed.
        TableModelEvent tme = new TableModelEvent( SimpleTableModel.this );
        if( EventQueue.isDispatchThread() )
            fireTableEvent( tme );
        else
            EventQueue.invokeLater( this.new EventFirer( tme ) );
    }
    public void fireStructureChanged(){
        // HEADER_ROW marks a structure change, so the table rebuilds its columns.
        TableModelEvent tme = new TableModelEvent( this, TableModelEvent.HEADER_ROW );
        if( EventQueue.isDispatchThread() )
            fireTableEvent( tme );
        else
            EventQueue.invokeLater( this.new EventFirer( tme ) );
    }    
    public void fireCellChanged( int row, int column ){
        // Covers one cell: first and last row are both row.
        TableModelEvent tme = new TableModelEvent( this, row, row, column );
        if( EventQueue.isDispatchThread() )
            fireTableEvent( tme );
        else
            EventQueue.invokeLater( this.new EventFirer( tme ) );
    }    
    //--------------- INTERNAL CLASS -----------------//
    class EventFirer implements Runnable{
       /**
        * The event held until run is called on the dispatch thread.
        */
       private TableModelEvent lde;
 
       public EventFirer( TableModelEvent lde ){
          this.lde = lde;
       }
 
       public void run(){
          fireTableEvent( lde );
       }
    }
    //--------------- INTERNAL CLASS -----------------//
    /** Listens to our SimpleList and transforms its events into
        TableModelEvents on the dispatch thread.
     */
    class SimpleTableListener implements ListListener{

        public void listAltered( ListEvent event ){
            int startIndex = event.getBlockStart();
            int endIndex = event.getBlockEnd();
            // INSERT is the fallback, so an unknown block type is printed and still fired as an
            // insert.
            int type = TableModelEvent.INSERT;
            switch( event.getBlockType() ){
                case ListEvent.INSERT:
                    type = TableModelEvent.INSERT;
                    break;
                case ListEvent.REMOVE:
                    type = TableModelEvent.DELETE;
                    break;
                case ListEvent.CHANGE:
                    type = TableModelEvent.UPDATE;
                    break;
                default:
                    System.out.println( "UNKNOWN TYPE!" );
            }
            TableModelEvent tde = new TableModelEvent(
                SimpleTableModel.this, 
                startIndex, 
                endIndex, 
                TableModelEvent.ALL_COLUMNS, 
                type
            );            
            // Same thread rule as the fire methods: deliver now on the dispatch thread, otherwise
            // queue it.
            if( EventQueue.isDispatchThread() )
                fireTableEvent( tde );
            else
                EventQueue.invokeLater( SimpleTableModel.this.new EventFirer( tde ) );
        }
    }

    //---------- INTERNAL CLASS -------------//
    class AlignmentCellRenderer extends DefaultTableCellRenderer{

        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
        		Component component = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
        		int alignment = tableStructure.getAlignmentForColumn( column );
        		// -1 means no alignment was configured for this column, so the default renderer's
        		// label is returned untouched.
        		if( alignment == -1 ) return component;
        		if( component instanceof JLabel ){
        		    JLabel label = ( JLabel ) component;
        		    // The value is a JLabel horizontal alignment constant taken from the
        		    // structure's alignment array.
        		    label.setHorizontalAlignment( alignment );
        		}
        		return component;
        }
        

    }

}
