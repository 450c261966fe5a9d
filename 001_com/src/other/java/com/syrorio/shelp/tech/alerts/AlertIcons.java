/*
 * Builds an alert's icon from its first sub-alert's type icon, adding a half-size overlay when
 * that sub-alert has an overlay key.
 */
package com.syrorio.shelp.tech.alerts;

import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.LocatedAlert;

import java.util.ArrayList;

import javax.swing.Icon;

import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.OverlaySpec;

public class AlertIcons 
{
	public static Icon getIcon(LocatedAlert alert, int size)
	{
		return getIcon(alert.getAlert(), size);
	}
	public static Icon getIcon(Alert alert, int size)
	{
		// Returns null for a null alert or one with no sub-alerts. For size 32 the overlay is
		// drawn at 16.
		if(alert == null)
			return null;
		Icon icon = null;
		ArrayList<Alert> subs = alert.getAllSubAlerts();
		
		if(subs.size() > 0)
		{	// icon is taken from the first sub alert
			Alert first = subs.get(0);
			if(first.getTypeOverlayKey() != null)
				icon = ImageLoader.getImageIcon(new OverlaySpec(new ImageSpec(first.getTypeIconKey(), size),
					new ImageSpec(first.getTypeOverlayKey(), size/2)));
			else
				icon = ImageLoader.getImageIcon(new ImageSpec(first.getTypeIconKey(), size));
		}
		return icon;
	}
	
}
