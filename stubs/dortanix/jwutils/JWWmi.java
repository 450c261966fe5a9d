package dortanix.jwutils;

import dortanix.jwutils.wmi.JWWmiQueryResult;

/**
 * Stand-in for the launcher's Windows WMI queries; WMI is not on this machine.
 */
public class JWWmi {

	public static JWWmiQueryResult runQuery(String wql) {
		throw JWGenericOS.lacking("WMI query " + wql);
	}
}
