/*
 * Creates the parent permissions UI with both arguments null and the flag true.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

public class ViewTechGroupPermissionsUI extends TechGroupPermissionsUI {

	public ViewTechGroupPermissionsUI() {
		super(null, null, true);
	}

}
