package utils.swing.simplelist.jtable;

/**
 * A column whose value is the row object itself, for renderers that draw the whole row.
 */
public class IdentityTypedSupplier<T> extends TypedSupplier<T, T>{

    public IdentityTypedSupplier( Class<T> type ){
        super( row -> row, type );
    }
}
