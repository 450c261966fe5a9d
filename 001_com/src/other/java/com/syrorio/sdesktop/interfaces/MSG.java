/*
 * Declares an empty interface with no members to implement.
 */
package com.syrorio.sdesktop.interfaces;

public interface MSG {
}
