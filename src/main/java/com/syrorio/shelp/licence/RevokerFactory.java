/*
 * Loads LicenseRevoker by class name and creates it through its no-argument constructor. If the
 * class is absent or cannot be created, the exception is logged and a NonRevoker is returned
 * instead.
 */
package com.syrorio.shelp.licence;

public class RevokerFactory {

	@SuppressWarnings("unchecked")
	public static Revoker getRevoker() {

		Class<? extends Revoker> revoker = null;
		try {
			
			revoker = (Class<? extends Revoker>) Class
					.forName("com.syrorio.shelp.licence.LicenseRevoker");

			return revoker.newInstance();
			
		} catch (Exception e) {
			
			System.out.println("[RevokerFacotry] loading the default permissive revoker, due to: " + e.getMessage());
		}

		return new NonRevoker();
	}

}
