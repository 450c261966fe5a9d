/*
 * Logs the settings held in a TechLaunchAPI, then feeds the arguments built from them into
 * JWLaunchProperties as dynamic property overrides.
 */
package com.syrorio.shelp.common;

import com.syrorio.shelp.tech.TechHelpUIArguments;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Properties;

import dortanix.updater.JWLaunchProperties;

public class TechLaunchAPIResolver
{
	
	public static void resolveIntoLaunchProps(TechLaunchAPI api) throws MalformedURLException
	{
		Properties jwprops=api.lprops;
		Enumeration keys=jwprops.keys();
		while (keys.hasMoreElements())
		{
			String key=(String)keys.nextElement();
			// Values longer than 100 characters are cut to their first 99 plus '...', so a
			// 150-character splash_image logs 99 characters.
			String val=jwprops.getProperty(key);
			// keep passwords out of the log
			if (key.equals("password")||key.equals("machinepwd"))
				System.out.println("[TechLaunchAPI] JWLaunchProperty: <"+key+">=(***)");
			else if (val!=null&&val.length()>100)
				System.out.println("[TechLaunchAPI] JWLaunchProperty: <"+key+">=("+val.substring(0, 99)+"...)");
			else
				System.out.println("[TechLaunchAPI] JWLaunchProperty: <"+key+">=("+val+")");
		}
		// The server URL comes from serverurl and falls back to update_url when that is null or
		// empty; buildTechHelpUIArguments then adds a trailing slash.
		String launchURL=JWLaunchProperties.getProperty("serverurl");
		if (launchURL==null||launchURL.length()==0)
			launchURL=JWLaunchProperties.getProperty("update_url");
		TechHelpUIArguments args=api.buildTechHelpUIArguments(launchURL);
		Properties techargs=args.getPopulatedProperties();
		keys=techargs.keys();
		while (keys.hasMoreElements())
		{
			String key=(String)keys.nextElement();
			String val=techargs.getProperty(key);
			System.out.println("[TechLaunchAPI] Overriding tech launch prop "+key);
			JWLaunchProperties.overrideDynamicProperty(key, val);
		}
		
		
	}
	
}
