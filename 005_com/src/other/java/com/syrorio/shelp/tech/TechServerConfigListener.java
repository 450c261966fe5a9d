package com.syrorio.shelp.tech;

/**
 * Classes implementing this interface can receive messages relating to the global configuration of the server
 */
public interface TechServerConfigListener {
}
