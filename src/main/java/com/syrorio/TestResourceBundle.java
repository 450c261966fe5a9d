/*
 * A resource bundle that answers any lookup by returning the requested key itself as its value.
 */
package com.syrorio;

import java.util.Enumeration;
import java.util.ResourceBundle;

public class TestResourceBundle extends ResourceBundle {

    @Override
    public Enumeration<String> getKeys() {
        return null;
    }

    @Override
    protected Object handleGetObject(String key) {
        return key;
    }

}
