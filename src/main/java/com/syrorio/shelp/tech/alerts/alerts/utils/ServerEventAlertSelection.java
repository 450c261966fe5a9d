package com.syrorio.shelp.tech.alerts.alerts.utils;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;

/**
 * Selection whose element array holds ServerEvent values. EMPTY is one shared instance.
 */
public class ServerEventAlertSelection extends AlertSelection
{
    public static final ServerEventAlertSelection EMPTY = new ServerEventAlertSelection();

    @Override
    protected ResourceContainer[] initElementArray( int size )
    {
        // The runtime type is ServerEvent[], so storing another ResourceContainer throws
        // ArrayStoreException.
        return new ServerEvent[size];
    }
}
