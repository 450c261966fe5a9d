package utils.swing.simplelist.jtable;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A supplier-based table structure whose editable columns are written back to a named field of
 * the row object.
 */
public class EditableTableStructure<T> extends TableStructure<T>{

    private Field[] fields = null;

    public EditableTableStructure( List<? extends TypedSupplier> suppliers, String[] columnLabels ){
        super( suppliers, columnLabels );
    }

    public EditableTableStructure( List<? extends TypedSupplier> suppliers, String[] columnLabels, int[] columnWidths ){
        this( suppliers, columnLabels );
        setWidths( columnWidths );
    }

    /**
     * @param propertyNames per column, the field an edit is written to ("" for none)
     */
    public void setEditable( Class<T> rowClass, boolean[] editable, String[] propertyNames ){
        setEditable( editable );
        fields = new Field[ propertyNames.length ];
        for( int i = 0; i < propertyNames.length; i++ ){
            if( propertyNames[ i ] == null || propertyNames[ i ].length() == 0 ) continue;
            for( Class<?> c = rowClass; c != null && fields[ i ] == null; c = c.getSuperclass() ){
                try{
                    fields[ i ] = c.getDeclaredField( propertyNames[ i ] );
                    fields[ i ].setAccessible( true );
                }catch( NoSuchFieldException e ){}
            }
        }
    }

    @Override
    public void setValue( Object newValue, Object row, int columnIndex ){
        if( fields == null || columnIndex >= fields.length || fields[ columnIndex ] == null ) return;
        try{ fields[ columnIndex ].set( row, newValue ); } catch( Exception ex ){ ex.printStackTrace(); }
    }
}
