/*
 * Exposes a host, its port and a separate condenser port.
 */
package com.syrorio.sgateway;

public interface CondenserConfig {

    public String getShHost();
    public int getShPort();
    public int getCondenserPort();
}
