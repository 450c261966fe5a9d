/*
 * Builds the plist path for a launch agent name under /Library/LaunchAgents.
 */
package com.quanevik.service.macos;

import java.io.File;

public class MacOSServiceManager extends com.quanevik.macos.MacOSServiceManager{
	
	public static File getLaunchAgentByName(String name){
		return new File("/Library/LaunchAgents/"+name+".plist");
	}
}
