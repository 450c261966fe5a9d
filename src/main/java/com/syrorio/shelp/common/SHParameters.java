package com.syrorio.shelp.common;

/**
 * Names of the startup parameters the customer and technician apps read (launch properties, or
 * download URL parameters copied into the launch properties).
 */
public class SHParameters {

	private static final String[] ALL = {
		// customer app (CommonHelpUtil)
		"AUTOCONNECT", "connectnow", "invite", "requestelevation", "disableuac", "technician",
		"techniciangroup", "chat", "filetransfer", "remotedesktop", "password_required",
		"reuse_cust_id",
		// technician app (StandaloneTechnician)
		"password", "default_password", "machine", "machine_filter", "customer_filter", "machinepwd",
		"sid", "sid64",
		// window sizes (CommonStandalone, details and disclaimer dialogs)
		"width", "height", "details_width", "details_height", "disclaimer_width", "disclaimer_height",
		"windows_app_id"
	};

	public static String[] getAllParameters() {
		return ALL.clone();
	}
}
