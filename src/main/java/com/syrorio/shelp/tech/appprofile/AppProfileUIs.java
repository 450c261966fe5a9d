/*
 * Picks the editor for an app profile by its type's ID string: each of three known IDs maps to its
 * own AbstractProfileUI subclass, and any other type yields null. A null client is only logged,
 * then passed to the editor as is.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.appprofile.ui.AbstractProfileUI;
import com.syrorio.shelp.tech.appprofile.ui.GroupAccessProfileUI;
import com.syrorio.shelp.tech.appprofile.ui.PresentOnlyProfileUI;
import com.syrorio.shelp.tech.appprofile.ui.RemoteAccessProfileUI;

import javax.swing.RootPaneContainer;

public class AppProfileUIs {
	
	
	
	public static AbstractProfileUI initProfileUIFor(AppProfile app, ProfileUIListener listener, RootPaneContainer rpc, TechClient client) {		
		if (client==null) {
			System.out.println("[AppProfileUIs] Created with NULL techClient!");
		}
		if (app.getType().getID().equals("RemoteAccessID")) {
			return new RemoteAccessProfileUI(app, listener, rpc, client);
		} 
		if (app.getType().getID().equals("PresentOnlyID")) {
			return new PresentOnlyProfileUI(app, listener, rpc, client);
		} 
		if (app.getType().getID().equals("GroupAccessID")) {
			return new GroupAccessProfileUI(app, listener, rpc, client);
		}
		return null;
	}
}
