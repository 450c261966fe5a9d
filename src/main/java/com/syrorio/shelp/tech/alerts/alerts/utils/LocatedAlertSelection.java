package com.syrorio.shelp.tech.alerts.alerts.utils;

import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.ResourceContainer;

/**
 * Selection whose element array holds LocatedAlert values. EMPTY is one shared instance.
 */
public class LocatedAlertSelection extends AlertSelection
{
    public static final LocatedAlertSelection EMPTY = new LocatedAlertSelection();

    @Override
    protected ResourceContainer[] initElementArray( int size )
    {
        // The runtime type is LocatedAlert[], so storing another ResourceContainer throws
        // ArrayStoreException.
        return new LocatedAlert[size];
    }
}
