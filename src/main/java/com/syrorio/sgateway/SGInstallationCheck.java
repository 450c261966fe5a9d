package com.syrorio.sgateway;

import build.BuildConstants;

import com.syrorio.sgateway.common.SGPortUtil;

import java.io.File;
import java.io.IOException;

import dortanix.allplatformwrapper.AllPlatformWrapper;
import dortanix.jwutils.JWMacOS;
import dortanix.updater.LaunchFile;

import utils.files.FileUtil;
import utils.osstats.OsStats;
import utils.ostools.OS;

/**
 * Locates the SG service in the standard master folder, and checks, stops or removes it.
 */
public class SGInstallationCheck
{
	public static long getSgID() throws IOException
	{
		File master = getStandardSgMasterFolder();
		File config = new File( master, "JWAppsSharedConfig" );
		File serviceid = new File( config, "serviceid.dat" );
		
		return SimpleGatewayID.loadOnlyID( serviceid );
	}
	

	public static File getStandardSgMasterFolder()
	{
		File master = AllPlatformWrapper.getStandardMasterFolder( BuildConstants.BUNDLE_SG_SERVICE, true );
		
		return master;
	}
	
	
	/**
	 * This method is used to see if a SG service is installed in the standard master folder
	 * 
	 */
	public static boolean isSGServiceInstalledOnThisMachine()
	{
		System.out.println( "[SGServiceRunningCheck] Checking for "+BuildConstants.BUNDLE_SG_SERVICE+" installation" );
		
		File master = getStandardSgMasterFolder();
		LaunchFile lf = LaunchFile.getLatestVersionOf( BuildConstants.BUNDLE_SG_SERVICE, master );
		
		// Installed means that at least one launch file version exists. Whether the service is
		// running is checked separately.
		return lf != null;
	}
	

	/**
	 * This method checks for the SG service port file, and whether it is locked.
	 */
	public static boolean isSGServiceRunningOnThisMachine()
	{
		File master = getStandardSgMasterFolder();
		File sgPortFile = SGPortUtil.getSGPortFile( master );
		
		System.out.println( "[SGServiceRunningCheck] "+sgPortFile );
		
		if ( !sgPortFile.exists() )
			return false;
	
		System.out.println( "[SGServiceRunningCheck] File exists..." );
	
		// A port file that exists but is not locked counts as not running.
		return SGPortUtil.isSGPortFileLocked( sgPortFile );
	}
	

	/**
	 * Force terminates every SG service that has a port file in the master folder
	 */
	public static void forceKillAllV4Services()
	{
		File master = getStandardSgMasterFolder();
		File[] portFiles = SGPortUtil.getSgPortFiles( master );
		
		System.out.println( "[SGInstallCheck] Found "+portFiles.length+" port files inside "+master );
		
		for ( File portFile : portFiles )
			forceKillV4Service( portFile );
	}
	
	
	public static void forceKillV4Service(File portFile)
	{
		try 
		{
			// A failure on one port file is only logged, so forceKillAllV4Services goes on with
			// the rest.
			int sport = SGPortUtil.getSgPortFromFile( portFile, true );
			
			System.out.println( "[SGInstallCheck] Force terminating SG service listening on "+sport );
			
			// The process is found by the port recorded in the file, so any process now listening
			// on that port is killed.
			OsStats.getOsStats().killProcessListeningOn( sport, true, true );
		}
		catch ( Exception x )
		{
			x.printStackTrace();
		}		
	}
	

	/**
	 * Attempts to delete the master folder of the SG service
	 */
	public static void forceDeleteV4ServiceFolder()
	{
		if ( OS.isMacOS() )
			// Have to have sudo permissions to delete the service folder
			if ( ! JWMacOS.haveSudoPermissions() ) 
			{
				System.out.println( "[SGInstallCheck] WARNING Service folder cannot be " +
						            "deleted on MacOS without sudo permissions, not attempting to delete" );
				
				return;
			}
		
		File master = getStandardSgMasterFolder();
		
		// Only delete the folder if its name contains DortaNix
		
		if ( master.getName().contains( "DortaNix" ) )
		{
			System.out.println( "[SGInstallCheck] Deleting "+master );
			FileUtil.deleteDir( master );
		}
	}
}
