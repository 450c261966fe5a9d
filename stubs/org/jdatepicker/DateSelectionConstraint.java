package org.jdatepicker;

/**
 * Stand-in for the JDatePicker selection constraint: says whether a day may be chosen.
 */
public interface DateSelectionConstraint {
    public boolean isValidSelection(DateModel<?> model);
}
