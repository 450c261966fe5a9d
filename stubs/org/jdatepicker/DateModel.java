package org.jdatepicker;

/**
 * Stand-in for the JDatePicker date model: the chosen day (month 0 to 11) and its value, null when
 * no day is chosen.
 */
public interface DateModel<T> {
    public int getYear();

    public int getMonth();

    public int getDay();

    public T getValue();
}
