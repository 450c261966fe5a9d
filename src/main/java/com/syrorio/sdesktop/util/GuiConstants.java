package com.syrorio.sdesktop.util;

/**
 * Marks the classes that make up the session window. The window's shared values live in
 * SessionProperties and the look and feel, so nothing is declared here.
 */
public interface GuiConstants {
}
