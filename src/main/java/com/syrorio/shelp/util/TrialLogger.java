/*
 * Detects trial mode from whether a marker file exists, and only then appends timestamped action
 * lines to a setup log file.
 */
package com.syrorio.shelp.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class TrialLogger
{
	public static boolean isTrial()
	{
		File trial=new File("/opt/simplehelptrial");
		
		return trial.exists();
	}
	
	public static void logTrialAction(String action)
	{
		if(isTrial())
		{
			try
			{
				// The file opens in append mode. Any failure is printed and not rethrown, so
				// logging never interrupts the caller.
				FileOutputStream fout = new FileOutputStream(new File("/opt/simplesetup.log"), true);
				
				fout.write((new Date()+": "+action+"\n").getBytes());
				
				fout.close();
			}
			catch(Exception x)
			{
				System.out.println("Unable to log action "+x);
			}
		}
	}
}
