/*
 * Lets a sub-section expose components outside its visible tree so that save listeners reach them.
 */
package com.syrorio.shelp.tech.admin.subsections;

import java.awt.Component;

public interface HiddenPanelContainer 
{
	Component[] getHiddenComponents();
}
