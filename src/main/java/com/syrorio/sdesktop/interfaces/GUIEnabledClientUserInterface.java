/*
 * Adds no members to ClientUserInterface; it only marks a subtype of it.
 */
package com.syrorio.sdesktop.interfaces;

public interface GUIEnabledClientUserInterface extends ClientUserInterface{

}
