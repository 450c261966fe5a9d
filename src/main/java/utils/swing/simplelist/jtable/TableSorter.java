/*
 * Connects clicks on a JTable header to the order of a SortWrapper through a SmartComparator. The
 * constructor gives the comparator to the wrapper and, when a table is given, adds a header mouse
 * listener. Each click maps the clicked view column to its model index, flips direction if that
 * column was clicked last or starts ascending for a new column, stores that state in the
 * comparator, then clears the wrapper and hands it the comparator again so it re-sorts.
 */
package utils.swing.simplelist.jtable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import utils.swing.simplelist.wrapper.SortWrapper;

public class TableSorter<E>{

    private final SortWrapper<E> sortWrapper;
    private final JTable         table;
    private final SmartComparator smartComparator;

    public TableSorter( JTable table, SortWrapper<E> sortWrapper, SmartComparator<E> comparator ){
    	this.table = table;
        this.sortWrapper = sortWrapper;
        smartComparator = comparator;
        sortWrapper.setComparator( smartComparator );
        // A null table is allowed; the wrapper then keeps the comparator's initial state, since no
        // clicks can change it.
        if( table != null )
            table.getTableHeader().addMouseListener(new MouseHandler());
    }

    public static abstract class SmartComparator<T> implements Comparator<T>{

        /**
         * Both fields keep their defaults, false and 0, until setSortState is first called.
         */
        protected boolean ascending;
        protected int column;

        public abstract int compare( T o1, T o2 );
        /** This comparator is dumb until it knows what to compare. This
        method is called when the user clicks on the column header of the table.
        Setting the sort column and ascending makes the compare method
        actually work when complications are needed.
         */
        public void setSortState( int column, boolean ascending ){
            this.column = column;
            this.ascending = ascending;
        }

    }

    private class MouseHandler extends MouseAdapter{
        /**
         * Starts as if column 0 were already sorted ascending, so a first click on column 0 gives
         * descending, while a first click on column 2 gives ascending with lastColumn 2.
         */
        int lastColumn = 0;
        boolean ascending = true;

    	public void mouseClicked( MouseEvent e ){
            JTableHeader h = ( JTableHeader ) e.getSource();
            TableColumnModel columnModel = h.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX( e.getX() );
            // -1 means the click landed outside every column.
            if( viewColumn == -1 )
                return;
            // The model index is used so the sort follows the data column even after the user
            // drags columns into a new order.
            int column = columnModel.getColumn( viewColumn ).getModelIndex();
            if( column != -1 ){
                if( column == lastColumn )
                    ascending = !ascending;
                else{
                    ascending = true;
                    lastColumn = column;
                }
                // The new state must be in the comparator before the wrapper is given it again, or
                // the re-sort would use the old column and direction.
                smartComparator.setSortState( lastColumn, ascending );
                sortWrapper.clear();
                sortWrapper.setComparator( smartComparator );
            }
        }
    }

}
