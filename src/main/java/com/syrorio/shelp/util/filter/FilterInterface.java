package com.syrorio.shelp.util.filter;

/**
 * The model a filter panel narrows down by the text typed in its search field.
 */
public interface FilterInterface {
}
