/*
 * Runs after installation and uses the sg_install_shortcuts launch property to decide whether the
 * installer continues with its standard setup.
 */
package com.syrorio.sgateway;

import dortanix.jwutils.JWInstallApp;
import dortanix.updater.JWLaunchProperties;

import utils.string.StringUtil;

public class PostInstallRemoteAccessService
{
	public static void main( String[] args )
	{
		String property         = JWLaunchProperties.getProperty( "sg_install_shortcuts" );
											   	 
	    // True is passed as the fallback value, so setup runs unless the property says otherwise.
	    boolean installShortcuts = StringUtil.stringToBoolean( property, true );
	    
	    System.out.println( "[PostInstallRemoteAccessService] Install shortcuts is "+installShortcuts+" ("+property+")" );
	    	    
	    if ( installShortcuts )
	    	JWInstallApp.exitJvm_ContinueAndPerformStandardSetup();
	    else
	    	JWInstallApp.exitJvm_ContinueAndSkipStandardSetup();
	}
}
