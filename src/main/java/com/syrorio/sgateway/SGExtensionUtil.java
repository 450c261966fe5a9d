/*
 * Looks through the installed apps for the gateway extension and keeps it in a static field. get
 * returns null until load succeeds.
 */
package com.syrorio.sgateway;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWApp;

public class SGExtensionUtil
{
	static SGExtension SG_EXTENSION;
	
	
	public static boolean loaded()
	{
		return SG_EXTENSION != null;
	}
	
	
	public static SGExtension get()
	{
		return SG_EXTENSION;
	}
	
	
	public static void load()
	{
		// Once an extension is set, later calls do nothing. A failed load leaves the field null,
		// so the next call tries again.
		if ( SG_EXTENSION == null )
		{
			try
			{
				JWApp[] apps = JWApp.getAllJWApps( JWSystem.getAppFolder(), false );

				// Every app named SGExtension is instantiated, and when there are several, the
				// last one stays.
				for ( JWApp app : apps )
					if ( app.getUserVisibleName().equals( "SGExtension" ) )
					{
						String mainClass = app.getMainClass();

						System.out.println( "[SimpleGatewayService] Found SGExtension: "+mainClass );

						SG_EXTENSION = (SGExtension)Class.forName( mainClass ).newInstance();

						System.out.println( "[SimpleGatewayService] SG Extension loaded OK" );
					}
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}
		}
	}
}
