/*
 * Describes the columns of a table shown by SimpleTableModel: labels, value classes, how each cell
 * value is read from a row object, editability, alignment and widths. Values come from one of two
 * sources: a list of TypedSuppliers, one per column, or reflection, where createTableStructure
 * resolves each property name on the row class to a field and a no-argument method and caches both
 * with a boxed value class. getValue and getColumnClass use the suppliers when present and the
 * reflection caches otherwise; setValue writes only through cached fields. The optional per-column
 * arrays are read by column index, and null means no setting.
 */
package utils.swing.simplelist.jtable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/** TODO: why not make this implement TableModel too? Thread model needs to
 * be integrated carefully of course.
 */

public class TableStructure<T>{

    /**
     * Leaves every field null; createTableStructure fills in the reflection fields and builds the
     * caches after calling it.
     */
    public TableStructure(){
    }

    /** Columns whose values come from the suppliers, one per column. */
    public TableStructure( List<? extends TypedSupplier> suppliers, String[] columnLabels ){
        // When columnLabels is not null its length sets the column count, so it should match the
        // number of suppliers.
        this.suppliers = suppliers;
        this.columnLabels = columnLabels;
    }

    /** A single column. */
    public TableStructure( TypedSupplier supplier, String columnLabel ){
        this( Collections.singletonList( supplier ), new String[]{ columnLabel } );
    }

    /** Columns that each show the whole row object; the labels are blank. */
    public static <T> TableStructure<T> createIdentityTable( Class<T> rowClass, int columns ){
        // A column count of 0 gives a table with no columns.
        List<TypedSupplier> suppliers = new ArrayList<>();
        String[] labels = new String[ columns ];
        for( int i = 0; i < columns; i++ ){
            suppliers.add( new IdentityTypedSupplier<>( rowClass ) );
            labels[ i ] = "";
        }
        return new TableStructure<>( suppliers, labels );
    }

    /**
     * When not null, this takes priority over the reflection caches in getValue and
     * getColumnClass.
     */
    private List<? extends TypedSupplier> suppliers = null;

    /** Helper method to avoid complicated constructor arguments */
    public static TableStructure createTableStructure(
      Class rowClass, String[] propertyNames, String[] columnLabels
    ){
        TableStructure structure = new TableStructure();
        structure.propertyNames = propertyNames;
        structure.columnLabels = columnLabels;
        structure.rowClass = rowClass;
        // createClasses reads propertyNames and rowClass, so it has to run after both are set.
        structure.createClasses();
        return structure;
    }

    /** Helper method to avoid complicated constructor arguments */
    public static TableStructure createTableStructure(
      Class rowClass, String[] propertyNames, String[] columnLabels,
      int[] columnWidths, boolean[] editable
    ){
        TableStructure structure = new TableStructure();
        structure.propertyNames = propertyNames;
        structure.columnLabels = columnLabels;
        structure.rowClass = rowClass;
        structure.columnWidths = columnWidths;
        // editable needs an entry for every column, because isColumnEditable indexes it without a
        // length check.
        structure.editable = editable;
        structure.createClasses();
        return structure;
    }

    private String[] propertyNames = null;
    private Class[] cellClass = null;
    private String[] columnLabels = null;
    private Class rowClass;
    /**
     * Parallel to propertyNames; an entry stays null when the name is null or nothing on the row
     * class matches it.
     */
    private Field[] cachedFields = null;
    private Method[] cachedMethods = null;

    //OPTIONAL FIELDS
    private int[] columnWidths = null;
    private boolean[] editable = null;
    /**
     * Per-column JLabel alignment constants read by the table's cell renderer.
     */
    private int[] alignment = null;
    private int[] minWidths = null;    
    private int[] maxWidths = null;

    /** Widths are optional */
    public void setWidths( int[] widths ){
        this.columnWidths = widths;
    }
    
    /** Widths are optional */
    public void setMinWidths( int[] minWidths ){
        this.minWidths = minWidths;
    }

    /** Widths are optional */
    public void setMaxWidths( int[] maxWidths ){
        this.maxWidths = maxWidths;
    }

    /** Widths already scaled for the screen */
    public void setScaledMinWidths( int[] minWidths ){
        // Stored exactly like setMinWidths; no scaling is applied here.
        this.minWidths = minWidths;
    }

    public void setScaledMaxWidths( int[] maxWidths ){
        this.maxWidths = maxWidths;
    }

    public void setEditable( boolean[] editable ){
        this.editable = editable;
    }
    
    /** Alignment (left, right, center) is optional */
    public void setAlignment( int[] alignment ){
        this.alignment = alignment;
    }
    
    /**
     * Each width array may be shorter than the column count and negative entries are skipped, e.g.
     * columnWidths {120, -1} with 3 columns sets column 0's preferred width to 120 and leaves
     * columns 1 and 2 alone.
     */
    public void initTableDimensions( JTable table ){
        TableColumn column = null;
        int columnCount = table.getColumnModel().getColumnCount();
        int width = 0;
        for( int i = 0; i < columnCount; i++ ){
            column = table.getColumnModel().getColumn(i);
            if( ( columnWidths != null ) && ( columnWidths.length > i ) ){
                width = columnWidths[ i ];
                if( width >= 0 ){
                    column.setPreferredWidth( width );
                }
            }
            if( ( minWidths != null ) && ( minWidths.length > i ) ){
                width = minWidths[ i ];
                if( width >= 0 ){
                    column.setMinWidth( width );
                }
            }
            if( ( maxWidths != null ) && ( maxWidths.length > i ) ){
                width = maxWidths[ i ];
                if( width >= 0 ){
                    column.setMaxWidth( width );
                }
            }
        }
        // Lays the table out again so the new widths take effect.
        table.doLayout();
    }

    /**
     * Labels decide the count when present; otherwise the suppliers list must be set, or this
     * throws NullPointerException.
     */
    public int getColumnCount(){ return columnLabels != null ? columnLabels.length : suppliers.size(); }

    public Object getValue( int column, Object rowObject ){
        // A null row gives an empty cell in every column.
        if( rowObject == null ) return null;
        if( suppliers != null ) return suppliers.get( column ).apply( rowObject );
        Field field = cachedFields[ column ];
        Method method = cachedMethods[ column ];
        if( field != null ){ //try reading the field value using reflection
            try{
                // Private fields can be read because createClasses made them accessible; any
                // failure is printed and the cell shows null.
                Object result = field.get( rowObject );
                return result;
            } catch( Exception e ){
                e.printStackTrace();
                return null;
            }
        }else if( method != null ){
            try{
               // Calls the no-argument method found in createClasses, with the same
               // print-and-return-null handling.
               Object result = method.invoke( rowObject );
                return result;
            } catch( Exception e ){
                e.printStackTrace();
                return null;
            }
        }else //return the row itself if no fields or methods were given
            return rowObject;
    }

    /** Sets the value of a column on a row object. Only field-backed columns
    * can be set; failures are printed.
    */
    public void setValue( Object newValue, Object row, int columnIndex ){
        // Supplier-based structures never build cachedFields, so edits to their cells are dropped.
        if( cachedFields == null ) return;
        Field field = cachedFields[ columnIndex ];
        // Method-backed and unresolved columns have no field and are not changed; a value of the
        // wrong type makes field.set throw, and that is printed.
        if( field != null )
            try{ field.set( row, newValue ); } catch( Exception ex ){ ex.printStackTrace(); }
    }

    public Class getColumnClass( int column ){
        if( suppliers != null ) return getNonPrimitiveClassFor( suppliers.get( column ).getType() );
        return cellClass[ column ];
    }

    public String getColumnName( int columnIndex ){
       // Without labels every column header is an empty string.
       return columnLabels != null ? columnLabels[ columnIndex ] : "";
    }

    private void createClasses(){
        cellClass = new Class[ propertyNames.length ];
        cachedFields = new Field[ propertyNames.length ];
        cachedMethods = new Method[ propertyNames.length ];
        for( int i = 0; i < propertyNames.length; i++ ){
            String property = propertyNames[ i ];
            if( property != null ){
                Field field = getField( property, rowClass );
                cachedFields[ i ] = field;
                Method method = getMethod( property, rowClass );
                cachedMethods[ i ] = method;
                // Nothing matched, so the column is typed Object and getValue returns the row
                // itself.
                if( ( field == null ) && ( method == null ) )
                    cellClass[ i ] = Object.class;
                else if( field != null ){
                    cellClass[ i ] = getNonPrimitiveClassFor( field.getType() );
                    // Makes non-public fields readable and writable by getValue and setValue.
                    field.setAccessible( true );
                }
                else{
                    cellClass[ i ] = getNonPrimitiveClassFor( method.getReturnType() );
                    method.setAccessible( true );
                }
            }
        }
    }

    /**
     * Boxing lets JTable pick its renderers and editors by wrapper class, e.g. an int column
     * becomes Integer and a boolean column becomes Boolean; char is not listed and passes through
     * unchanged.
     */
    private Class getNonPrimitiveClassFor( Class clazz ){
        if( clazz.equals( int.class ) )
            return Integer.class;
        if( clazz.equals( short.class ) )
            return Short.class;
        if( clazz.equals( boolean.class ) )
            return Boolean.class;
        if( clazz.equals( double.class ) )
            return Double.class;
        if( clazz.equals( float.class ) )
            return Float.class;
        if( clazz.equals( byte.class ) )
            return Byte.class;
        if( clazz.equals( long.class ) )
            return Long.class;
        return clazz; //no need to use the wrapper
    }

    private static Field getField( String property, Class rowClass ){
        Field field = null;
        try{
            // getField finds public fields, inherited ones included, and a failed lookup is
            // swallowed so the declared-field search can run.
            field = rowClass.getField( property );
        }catch( Exception e ){}
        if( field == null )
          try{
              // getDeclaredField finds a field of any access, but only one declared in rowClass
              // itself.
              field = rowClass.getDeclaredField( property );
          }catch( Exception e2 ){}
        return field;
    }

    private static Method getMethod( String methodName, Class rowClass ){

        Method method = null;
        try{
            // Only methods with no parameters are looked up, public ones first, then any declared
            // in rowClass itself; failures leave null.
            method = rowClass.getMethod( methodName );
        }catch( Exception e ){}
        if( method == null )
          try{
              method = rowClass.getDeclaredMethod( methodName );
          }catch( Exception e2 ){}
        return method;
    }

    public static void main( String[] args ){
        // Resolves three names against Field's own members and prints the structure, which shows
        // Object's default string since toString is not overridden.
        TableStructure s = createTableStructure(
            Field.class, new String[]{ "signature", "slot", "name" }, new String[]{ "1", "2", "3" }
        );
        System.out.println( s );
    }

    public boolean isColumnEditable( int columnIndex ){
    		if( editable == null ) return false;
        // Every column index asked about must be inside the editable array.
        return editable[ columnIndex ];
    }

    public int getAlignmentForColumn( int column ){
    		// -1 tells the renderer to keep its default alignment; otherwise the array must cover
    		// the column.
    		if( alignment == null ) return -1;
        return alignment[ column ];
    }

}
