package com.syrorio.shelp.tech;

import com.syrorio.shelp.proxy.techclient.TechClient;

public interface TechUIInterface {
    /**
     * Returns the tech client if possible, otherwise returns null
     */
    public TechClient getTechClient();
}
