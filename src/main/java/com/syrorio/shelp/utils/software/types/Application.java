package com.syrorio.shelp.utils.software.types;

/**
 * An entry of a machine's software list: an installed application or an available update.
 */
public interface Application {
}
