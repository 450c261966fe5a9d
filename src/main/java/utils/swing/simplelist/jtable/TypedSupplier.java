package utils.swing.simplelist.jtable;

import java.util.function.Function;

/**
 * Gives a table column's value for a row, and the class of those values.
 */
public class TypedSupplier<T, R>{

    private final Function<T, R> function;
    private final Class<R> type;

    public TypedSupplier( Function<T, R> function, Class<R> type ){
        this.function = function;
        this.type = type;
    }

    public R apply( T row ){
        return function.apply( row );
    }

    public Class<R> getType(){
        return type;
    }
}
