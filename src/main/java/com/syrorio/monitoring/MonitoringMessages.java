package com.syrorio.monitoring;

import com.syrorio.tests.TestConfig;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;
import com.syrorio.utils.network.SHIpStats;

import valriza.message.Message;
import valriza.ostools.OSArch;

import dortanix.jwutils.JWGenericOS;

import utils.osstats.ip.IPStatsResult;
import utils.ostools.OS;
import utils.ostools.osx.OSMac;
import utils.ostools.unix.OSLin;
import utils.ostools.win32.OSWin;

/**
 * Helpers that append common monitoring fields to a Message. Each method appends a fixed number of
 * values in a fixed order, so callers and readers of the message depend on that order.
 */
public class MonitoringMessages
{
	//MONITORING HELPER METHODS FOR SOME COMMON MESSAGE COMPONENTS
	
	static Message testing_nets = null;

	/**
	 * Append OS info details to a supplied message. This will automatically check if multi-tenanting is in
	 * use and if so use the live server's data instead of the server it is running on
	 * @param m The message to append OS details to
	 */
	public static void appendOSInfo(Message m)
	{
		OS os = OS.detect();
		if(TestConfig.getBoolean("P_raMultiTenanting"))
		{
			//We have multitenanting. We don't want to see the server's own details, just the live server's
			String hostname = TestConfig.getString("P_raServiceHostname");
			// With multitenanting on but no service hostname set, the locally detected OS is
			// reported unchanged.
			if(hostname != null)
			{
				hostname = hostname.toLowerCase();
				if(hostname.contains("win"))
				{
					// Substrings are tested in this order, so a hostname containing both "7" and
					// "xp" takes the first branch. Any other "win" name falls to the last branch.
					if(hostname.contains("7")) 
						os = new OSWin(7, OSArch.INTEL_64, OSArch.INTEL_64);
					else if(hostname.contains("xp"))
						os = new OSWin(3, OSArch.INTEL_64, OSArch.INTEL_64);
					else if(hostname.contains("2008"))
						os = new OSWin(6, OSArch.INTEL_64, OSArch.INTEL_64);
					else
						os = new OSWin(8, OSArch.INTEL_64, OSArch.INTEL_64);
				}
				else if(hostname.contains("mac"))
				{
					os = new OSMac(-1, OSArch.INTEL_64, OSArch.INTEL_64);
				}
				else
					os = new OSLin(-1, OSArch.INTEL_64, OSArch.INTEL_64);
			}
		}
		
		// Both branches below append the same four values: type, variant, a boolean and a name.
		// os.toMessage() follows, so the layout is the same either way.
		m.append(os.getType().getIndex()); //OS type
		m.append(os.getVariant()); //OS Variation
		
		if(TestConfig.getBoolean("P_raMultiTenanting"))
		{
			m.append(true); //Is 64-bit / intel 64 (we always assume)
			m.append(TestConfig.getString("P_raServiceOsinfo")); //The live server's OS name
		}
		else
		{
			m.append(os.is64BitSystem()); //Is 64-bit / intel 64?
			m.append(os.getName(OS.OSNameFormat.FULL)); //The OS name
		}

		m.append(os.toMessage());
	}
	
	public static void appendHostname(Message m)
	{
		// The first multitenanted call finds testing_nets null, so it gathers the real network
		// list and caches it. Later calls reuse it. This path cannot know the live server's domain
		// or workgroup, so it appends both as null to keep the same four values.
		if(TestConfig.getBoolean("P_raMultiTenanting") && testing_nets != null)
		{
			//We have multitenanting. We don't want to see the server's own machine details, just the live server's
			m.append(TestConfig.getString("P_raServiceHostname")); //The live server's hostname
			//As for the network config, we can't actually know it for the live server. We assume all servers are connected the same way
			m.append(testing_nets);
			m.append((String)null); //Domain unknown for the live server
			m.append((String)null); //Workgroup unknown for the live server
			return;
		}
		
		//Grab the device hostname
		m.append(JWGenericOS.getInstance().getHostname());
		
		//Grab the IP addresses and MAC addresses for each address too
		Message nets = new Message();
		IPStatsResult[] ipMacPairs = SHIpStats.getIpMacPairs();
		for(IPStatsResult ipMacPair : ipMacPairs)
			nets.append(ipMacPair.toString());
		m.append(nets);
		
		//Store values for whenever we're emulating other servers (so we don't need to call SHIpStats methods repeatedly)
		if(TestConfig.getBoolean("P_raMultiTenanting"))
		{
			testing_nets = nets;
		}
		
		//Grab the workgroup and domain too
		String workgroup = null;
		String domain = null;
		if(OS.isWindows())
		{
			try
			{
				NativeWinUtils.WindowsWorkgroup computerDomain = ((NativeWinUtils)NativeWinUtils.getInstance()).getComputerDomain();
				if(computerDomain.isOnDomain)
					domain = computerDomain.workgroupOrDomain;
				else
					workgroup = computerDomain.workgroupOrDomain;
			}
			catch(Throwable t)
			{
				// Unwrap one level so the log shows the underlying error rather than a wrapper.
				if(t.getCause() != null)
					t = t.getCause();
				System.out.println("[MonitoringMessages] [WARNING] Unable to determine workgroup / domain (" + t.getMessage() + ") (" + t.getClass() + ")");
			}
		}
		
		// At most one of these is non-null. Both are null off Windows or when the lookup throws.
		m.append(domain);
		m.append(workgroup);
	}
	
	public static void appendUsername(Message m)
	{
		if(TestConfig.getBoolean("P_raMultiTenanting"))
		{
			//We have multitenanting. We don't want to see our own username
			m.append("root");
			return;
		}
		
		m.append(getUsername());
	}
	
	public static String getUsername()
	{
		if(TestConfig.getBoolean("P_raMultiTenanting"))
		{
			//We have multitenanting. We don't want to see our own username
			return "root";
		}
		else
		{
			// Returns an empty string when there are no console users or the lookup throws.
			// Otherwise it returns the first console user.
			String username = "";
			try
			{
				String[] allUsers = JWGenericOS.getInstance().getAllConsoleUsers();
				if(allUsers != null && allUsers.length > 0)
					username = allUsers[0];
			}
			catch(Throwable t){}
			return username;
		}
	}
}
