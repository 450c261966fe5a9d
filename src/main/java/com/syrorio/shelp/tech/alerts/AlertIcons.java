/*
 * Builds an alert's icon from its first sub-alert's type icon at the requested size. If that type
 * has an overlay key, the overlay is drawn at half size; for example, size 32 gives a 16-pixel
 * overlay. Returns null for a null alert or one with no sub-alerts.
 */
package com.syrorio.shelp.tech.alerts;

import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.LocatedAlert;

import java.util.ArrayList;

import javax.swing.Icon;

import utils.swing.images.ImageLoader;

public class AlertIcons {

	public static Icon getIcon(LocatedAlert alert, int size){
		return getIcon(alert.getAlert(),size);
	}

	public static Icon getIcon(Alert alert, int size){

		if (alert==null)
			return null;

		Icon icon=null;

		ArrayList<Alert> subs=alert.getAllSubAlerts();

		if (subs.size()>0){
			Alert first=subs.get(0);
			if (first.getTypeOverlayKey()!=null){
				icon= ImageLoader.getImageIcon(Icons.overlay(
					Icons.overrideSize(first.getTypeIconKey(),size),
					Icons.overrideSize(first.getTypeOverlayKey(),size/2)
				));
			}else{
				icon= ImageLoader.getImageIcon(Icons.overrideSize(first.getTypeIconKey(),size));
			}
		}

		return icon;

	}


}
