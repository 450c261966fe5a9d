package com.syrorio.shelp.utils.software.types;

/**
 * An update available for a machine's software.
 */
public abstract class AbstractUpdate implements Application {
}
