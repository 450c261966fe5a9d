package com.quanevik.service.linux;

import java.io.File;
import java.io.IOException;

import utils.files.FileUtil;
import utils.ostools.RunCommandGetOutput;

public class LinuxServiceManager extends com.quanevik.linux.LinuxServiceManager{

	

	public LinuxServiceManager() {
	    super(
	    	    "2 3 4 5",  // Start in multi-user modes
	    	    "0 1 6",    // Stop in halt, single-user, and reboot
	    	    "80",       // Start priority
	    	    "20"        // Stop priority
	    	);
	}

	public LinuxServiceManager(String startRunLevels, String stopRunLevels, String startPriority, String stopPriority) {
	    super(startRunLevels, stopRunLevels, startPriority, stopPriority);
	}

	
	/**
	 * Makes sure the deployed systemd unit for the service keeps restarting after it exits:
	 * adds start limit and restart settings if they are missing, reloads systemd when the
	 * unit was changed, and resets the service's failed state.
	 * 
	 * @return false if no systemd unit file exists for the service
	 */
 public boolean ensureSystemDServiceRestarts(String serviceName) throws IOException
 {
  // The name is lowercased and stripped of all whitespace before it is used for both the unit file
  // and systemctl, so "My Service" becomes "myservice".
  serviceName = serviceName.toLowerCase();
  serviceName = serviceName.replaceAll( "\\s", "" );
  File targetFile = getSystemDScriptFile(serviceName);
  if(targetFile.exists())
  {
   //service exists, does it have restart info?
   boolean save = false;
   String contents = FileUtil.readFileAsStringISO88951(targetFile);
   if(!contents.contains( "StartLimitIntervalSec" ))
   {
    // The first blank line ends the first section. The insertion goes just after its first
    // newline, so for "[Unit]\nA=1\n\n[Service]" the limit keys land after "A=1\n", still inside
    // [Unit].
    int firstSpace = contents.indexOf( "\n\n" );
    if(firstSpace != -1)
    {
     contents = contents.substring( 0, firstSpace + 1 ) + "StartLimitIntervalSec=500\nStartLimitBurst=5\n" +
       contents.substring( firstSpace + 1 );
     save = true;
    }
   }
   if(!contents.contains( "Restart=" ))
   {
    // Restart settings are added only when the unit has a WorkingDirectory= line, and go directly
    // before it. Without that line this part leaves the unit unchanged.
    int target = contents.indexOf( "WorkingDirectory=" );
    if(target!=-1)
    {
     //insert before
     String toInsert = "Restart=always\nRestartSec=5s\n";
     contents = contents.substring( 0, target ) + toInsert + contents.substring( target );
     save = true;
    }
   }
   // systemd is reloaded only when the file was rewritten.
   if(save)
   {
    //update the service
    FileUtil.writeFileAsStringISO88951(targetFile,contents);
    //reload the daemon
    RunCommandGetOutput.runCommand( new String[]{"systemctl","daemon-reload"} );
   }
   //reset service limits
   RunCommandGetOutput.runCommand( new String[]{"systemctl","reset-failed",serviceName} );
   return true;
  }
  return false;
 }
}
