/*
 * Automated install-and-session test for a gateway remote-access service, run from main when there
 * are no arguments and the launch properties report a test setup. runSgUpgradeTestBattery
 * downloads a technician API jar onto the classpath, finds older numbered test servers and maps
 * their build numbers to versions. It then runs action sets through runActionSet: remove the
 * install, download and silently run an installer, wait for its config files, optionally point it
 * at another server, then launch a session and check the session logs. Static state is shared
 * across calls: cached passwords, the attempt and part counters (nextAttempt must precede
 * nextPart), the build-to-version map and the restore handler.
 */
package com.syrorio.tests;

import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.SGInstallationCheck;
import com.syrorio.shelp.common.TechLaunchAPI;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.utils.ClassPathHacker;
import com.syrorio.utils.NullOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JOptionPane;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWLinuxOS;
import dortanix.jwutils.JWMacOS;
import dortanix.jwutils.JWSystem;
import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.files.PathUtil;
import utils.osstats.OsStats;
import utils.osstats.Stats;
import utils.osstats.WindowsStats;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.PrintingUtil;
import utils.progtools.ProcessPrinter;
import utils.progtools.time.Times;
import utils.stream.StreamUtils;
import utils.string.CharStack;
import utils.string.Normaliser;
import utils.string.StringUtil;

public class SgSetupUtility
{
	//app settings
	
	//if true the test session is launched through TechLaunchUtility,
	//if false it is launched through TechLaunchAPI
	public static boolean LAUNCH_FROM_EXES = false;
	
	//launch the test session both ways in turn
	public static boolean LAUNCH_BOTH_METHODS = true;
	
	//no arguments for platformRun
	public static final String[] EMPTY_ARGS = new String[0];
	
	public static final int TYPE_INSTALL_NORMAL_MANUAL          = 0;
	public static final int TYPE_INSTALL_PRECONFIGURED          = 1;
	public static final int TYPE_INSTALL_MANUAL_DELETE          = 2;
	public static final int TYPE_INSTALL_STOP_START_SERVICE_UPGRADE = 3;
	
	
	private static Object creds_LOCK = new Object();
	/**
	 * Server URL to admin password for this process, filled only by getPasswordFor, so each server
	 * is prompted for at most once per run.
	 */
	private static Properties creds = new Properties();
	
	
	
	//asks for the admin password of a server, prefilled with the one last saved for it
	private static String getPasswordFor(String server) throws IOException
	{
		// A cached answer is returned without opening a dialog or touching the saved file.
		if (creds.containsKey(server)) return creds.getProperty(server);
		
		File folder = new File(".");
		// If the shared folder cannot be resolved, the password file falls back to the current
		// working directory.
		try {folder = JWSystem.getAllAppVersionsSharedFolder();} catch (Exception x) {}
		// Each server gets its own file, named from the normalised server string, so passwords for
		// different servers do not overwrite each other.
		File adminPassFile = new File(folder, "techTestServerPass_"+Normaliser.normaliseShort(server));
		String pass;
		// The previously saved password prefills the dialog, so on later runs the user can accept
		// it unchanged.
		if (adminPassFile.exists()) pass = getInput("Admin pass for "+server, FileUtil.readFileAsStringUTF8(adminPassFile));
		else pass = getInput("Admin pass for "+server, "");
		creds.setProperty(server, pass);
		// The answer is written back every time, so the next run is prefilled with the latest
		// value.
		FileUtil.writeFileAsStringUTF8(adminPassFile, pass);
		return pass;
	}
	
	/**
	 * JOptionPane.showInputDialog returns null when the dialog is cancelled.
	 */
	private static String getInput(String message, String initial) {return JOptionPane.showInputDialog(null, message, initial);}
	private static void haltForMessage(String message)
	{
		// Blocks the calling thread until the user dismisses the dialog.
		JOptionPane.showMessageDialog(null, message);
	}
	
	public static String getUrlHost(String baseurl)
	{
		try {return new URL(baseurl).getHost();} catch (IOException x) {return baseurl;}
	}
	
	
	//tries to establish a session with a given server
	//if everything goes OK it returns on its own without error
	public static void testSgWorkingOk(String myprefix, String serverBaseURL) throws Exception
	{
		long sgid;
		try {
			// The SG ID forms the machine name "SG_<id>" that both launch paths below target, so
			// without it no session can be addressed.
			sgid = SGInstallationCheck.getSgID();
		} catch (IOException x)
		{
			x.printStackTrace();
			throw new Exception("Unable to get SG ID to even try a connection, SG is not installed correctly?");
		}
		
		//clear any prepared fork, then record the processes running before the test
		//so that any launched during it can be terminated afterwards
		JWSystem.clearPreparedFork();
		Thread.sleep(1000L);
		
		Stats stats = OsStats.getOsStats();
		
		// Snapshot of processes running before the test, keyed by process id; only the keys are
		// used later, to tell which processes are new.
		HashMap<String, String> present = new HashMap<String, String>();
		
		stats.update();
		Stats.ProcessStatistic[] procs = stats.getProcessStatistics();
		for (Stats.ProcessStatistic proc : procs)
		{
			present.put(proc.id, proc.cmdLineArgs);
		}
		
		try
		{
	
			// Two minutes, used as the window for polling the session logs below.
			long sessionTimeout = 2*Times.ONE_MINUTE;
			
			// With LAUNCH_BOTH_METHODS true, both launch blocks run one after the other; with it
			// false, exactly one runs, chosen by LAUNCH_FROM_EXES.
			if (LAUNCH_BOTH_METHODS || LAUNCH_FROM_EXES)
			{
				TechLaunchUtility.launchSession(serverBaseURL, "QuaneVikAdmin", getPasswordFor(serverBaseURL), "SG_"+sgid, true);
			}
			
			if (LAUNCH_BOTH_METHODS || ! LAUNCH_FROM_EXES)
			{
				//launch a session directly to the SG machine via TechLaunchAPI
				TechLaunchAPI api = new TechLaunchAPI();
				api.setDirectMachine("SG_"+sgid);
				String pass = getPasswordFor(serverBaseURL);
				api.setTechLogin(OemBranding.OEM_ADMIN_USERNAME, pass);
				System.out.println("[SgSetupUtility] Launching session via "+getUrlHost(serverBaseURL));
				api.launch(serverBaseURL);
			}
			
			// This only records that the launch calls returned without throwing; actual connection
			// is judged from the logs below.
			JWTesting.reportStandaloneSuccess(myprefix+" - Launch session");
			
			//look for this text in recently modified session logs
			String match = "FTP Server version is";

			File logdir = JWSystem.getAllAppLoggingFolder();
			System.out.println("[SgSetupUtility] Logs dir is "+logdir);
			boolean success = false;
			
			long giveUp = System.currentTimeMillis() + sessionTimeout;
			
			System.out.println("[SgSetupUtility] Checking logs for "+sessionTimeout);
			
			// Polls every 3 seconds until the deadline or a match; each pass rescans the whole
			// logging folder.
			while (System.currentTimeMillis() < giveUp && ! success)
			{
				Thread.sleep(3000L);
				for (File file : logdir.listFiles())
				{
					String name = file.getName();
					if (name.indexOf("SessionUI") != -1)
					{
						System.out.println("[SgSetupUtility] Session log file: "+name);
						// Only logs modified within the last 30 seconds are read, so older session
						// logs that already contain the text cannot pass the check.
						if (System.currentTimeMillis() - file.lastModified() < 30000L)
						{
							System.out.println("[SgSetupUtility] Searching recently modified log file "+name);
							//found a recent tech session log
							String contents = FileUtil.readFileAsString(file);
							if (contents.contains(match))
							{
								System.out.println("[SgSetupUtility] Session verified as SUCCESSFUL");
								success = true;
								// The break only leaves the file loop; the while condition then
								// sees success and ends polling.
								break;
							}
						}
					}
				}
			}
			
			// On failure, the tech and service logs are gathered into a timestamped folder before
			// throwing, so each failed attempt keeps its own evidence.
			if (! success) 
			{
				File techLogs = JWSystem.getAllAppLoggingFolder();
				JWTesting.reportStandaloneFail(myprefix+" - Session via "+getUrlHost(serverBaseURL)+" failed to connect - logs in "+techLogs);
				File raLogs = getRaServiceLogFolder();
				File[] techFiles = techLogs.listFiles();
				File[] raFiles = raLogs.listFiles();
				// Concatenates both listings into one array: tech files first, then service log
				// files.
				File[] all = new File[techFiles.length + raFiles.length];
				System.arraycopy(techFiles, 0, all, 0, techFiles.length);
				System.arraycopy(raFiles, 0, all, techFiles.length, raFiles.length);
				//copy contents into error reporting logs area
				File errorLogs = new File(techLogs, "RaUpgradeTestFailure_"+PrintingUtil.formatYMDHMSS(new Date()));
				errorLogs.mkdirs();
				for (File file : all)
				{
					// The failure folder is created inside the tech logs folder, so earlier
					// failure folders appear in the listing and are skipped here.
					if (! file.getName().contains("RaUpgradeTestFailure"))
					{
						FileUtil.copy(file, new File(errorLogs, file.getName()));
					}
				}
				
				// Propagates through doAction to runActionSet, which reports the failure and
				// retries the whole action set.
				throw new Exception("Failed to verify with successful session");
			} else
			{
				JWTesting.reportStandaloneSuccess(myprefix+" - Session via "+getUrlHost(serverBaseURL)+" connected OK");
			}
	
		
		} finally
		{
				
			// Runs after both success and failure, so session processes started by this test do
			// not survive into the next attempt.
			stats.update();
			Stats.ProcessStatistic[] testprocs = stats.getProcessStatistics();
			System.out.println("[SgSetupUtility] Terminating session process and any others launched during our test run");
			for (Stats.ProcessStatistic proc : testprocs)
			{
				// Only processes whose id was absent from the starting snapshot are candidates.
				if (! present.containsKey(proc.id)) 
				{
					System.out.println("New process: "+proc.id+", "+proc.name+", "+proc.cmdLineArgs);
					//it's a new process since our test began. Is it the session launched
					//by our test? If so, terminate it to restore peace.
					String info = proc.name.toLowerCase()+" "+proc.cmdLineArgs.toLowerCase();
					// A new process is killed if its lowercased name or command line contains any
					// of these substrings.
					String[] killprocs = new String[] {"session", "tech","access", "simplegateway", "osxwrapper", "osxlauncher"};
					boolean matches = false;
					for (String kill : killprocs)
					{
						if (info.indexOf(kill.toLowerCase()) != -1)
						{
							matches = true;
							break;
						}
					}
					
					if (matches) 
					{
						System.out.println("Terminating "+proc.id);
						OsStats.getOsStats().killProcess(proc.id);
					}
				}	
			}
		}
		
	}
	
	//removes an existing SG installation. If the master folder is still there its processes
	//are terminated and the folder is forcibly deleted.
	private static void removeSgInstall(boolean tryNormalUninstall) throws Exception
	{
		// Both the uninstaller paths and the existence checks below use this folder as the marker
		// of an installation.
		File master = SGInstallationCheck.getStandardSgMasterFolder();
		//the normal uninstall is currently disabled, the installation is always force removed
		tryNormalUninstall = false;
		if (tryNormalUninstall)
		{
			System.out.println("[SgSetupUtility] Trying to uninstall v4 service via cmdline normally");
			//try running the uninstaller
			try {
				if (OS.isWindows())
				{
					String path = master.getCanonicalPath();
					if (! path.endsWith("\\")) path += "\\";
					path += "Remote AccessWinLauncher.exe";
					
					platformRun(new File(path), new String[] {"uninstall"});
				} else if (OS.isLinux())
				{
					String path = master.getCanonicalPath();
					if (! path.endsWith("/")) path += "/";
					String bin = path+"Remote AccessLinLauncher";
					if (!(new File(bin)).exists()) bin = path+"Remote AccessLinLauncher64";
					
					File exe = new File(bin);
					platformRun(exe, new String[] {"uninstall"});
				} else if (OS.isMacOS())
				{
					String path = master.getCanonicalPath();
					if (! path.endsWith("/")) path += "/";
					String bin = path+"JWAppsSharedConfig/SimpleGatewayService/SimpleGatewayService.app";
					
					File exe = new File(bin);
					platformRun(exe, new String[] {"uninstall"});
				}
			} catch (IOException x) {System.out.println("[SgSetupUtility] Unable to run uninstaller: "+x);}
			
			if (master.exists()) System.out.println("[SgSetupUtility] WARNING ran SG uninstall but master folder still exists");
		}
		
		//either the uninstaller was either not attempted, or failed then
		//manually shut down processes and delete the files
		
		if (master.exists())
		{
			System.out.println("[SgSetupUtility] Master folder exists, uninstall either didn't work or wasn't run, will force terminate and delete master folder");
			
			
			//terminate all processes which this app could be
			Stats stats = OsStats.getOsStats();
			
			stats.update();
			Stats.ProcessStatistic[] procs = stats.getProcessStatistics();
			for (Stats.ProcessStatistic proc : procs)
			{
				System.out.println("[SgSetupUtility] Process: "+proc.name+" "+proc.id+" "+proc.cmdLineArgs);
				
				String lc = proc.cmdLineArgs.toLowerCase();
				
				// Matching is done on the lowercased command line, not the process name.
				if (lc.contains("remote access") ||
					lc.contains("simpleservice") ||
					lc.contains("simplegateway") ||
					lc.contains("jucheck") ||
					lc.contains("jusched") ||
					lc.contains("-online.exe") ||
					lc.contains("-offline.exe") ||
					lc.contains("cmd.exe")
				)
				{
					System.out.println("[SgSetupUtility] Terminating "+proc.name+" "+proc.id);
					JWGenericOS.getInstance();
					// proc.id must parse as an int here; a non-numeric id throws
					// NumberFormatException out of this method.
					if (! JWGenericOS.terminateProcess(Integer.parseInt(proc.id)))
					{
						System.out.println("[SgSetupUtility] WARNING unable to terminate process "+proc.id);
						// If terminateProcess reports failure, falls back to a forced taskkill by
						// PID, ignoring its output.
						RunCommandGetOutput.runCommandIgnoreOutput("taskkill.exe /PID "+proc.id+" /F");
					}
				}
			}
			
			//shut down services
			try {
				System.out.println("[SgSetupUtility] Forcibly terminating any remaining v4 services");
				SGInstallationCheck.forceKillAllV4Services();
			} catch (Throwable t)
			{
				t.printStackTrace();
			}
			
			//forcibly delete files
			if (OS.isWindows())
			{
				try
				{
					System.out.println("[SgSetupUtility] Sleeping to let windows catch up");
					// On Windows, waits ten seconds after terminating processes before deleting
					// the folder.
					Thread.sleep(10000L);
				} catch (Exception x) {}
					
			}
			System.out.println("[SgSetupUtility] Forcibly deleting the v4 service folder");
			SGInstallationCheck.forceDeleteV4ServiceFolder();
			
			// Final check: remaining processes are listed for diagnosis, then the exception makes
			// runActionSet record a failure and retry.
			if (master.exists())
			{
				System.out.println("[SgSetupUtility] ERROR ran SG force delete but master folder still exists");
				Stats stats1 = OsStats.getOsStats();
				
				stats1.update();
				Stats.ProcessStatistic[] procs1 = stats1.getProcessStatistics();
				for (Stats.ProcessStatistic proc : procs1)
				{
					System.out.println("[SgSetupUtility] Process: "+proc.name+" "+proc.id);
				}
				throw new Exception("Tried to forcibly terminate and delete SG but master folder still exists");
			}
		}
	}
	
	
	
	//turns a downloaded archive into something runnable: windows exes are returned as they are,
	//mac dmgs have their .app copied out of the mounted volume and tar archives are extracted
	public static File platformExtract(File archive) throws IOException
	{
		// On Windows the downloaded installer is already the runnable exe, so it is returned
		// unchanged.
		if (OS.isWindows())
		{
			return archive;
		} else if (OS.isMacOS())
		{
			//dmg. Mount it to the default volume path
			//output of this command looks like:
			///dev/disk1              Apple_partition_scheme          
			///dev/disk1s1             Apple_partition_map             
			///dev/disk1s2             Apple_HFS                       /Volumes/Remote Access-macos64-offline
			
			//mount, copy the .app out of the volume to a file named after the archive, then unmount
			
			//mount
			RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[] {"hdiutil", "attach", archive.getCanonicalPath()});
			// A non-zero exit from attach aborts with both output streams logged.
			if (response.returnCode != 0)
			{
				System.out.println("hdiutil output:\n"+response.stdout);
				System.out.println("hdiutil errors:\n"+response.stderr);
				throw new IOException("hdiutil returned non-zero return code");
			}
			
			String diskPath = null;
			String volumePath = null;
			// Every line is scanned and later matches overwrite earlier ones, so the last line
			// with a mount path wins; in the sample above only the third line matches.
			for (String line : response.stdout.trim().split("\n"))
			{
				System.out.println("Line: "+line);
				//the volume path follows the first space or tab followed by a /
				
				int maxIndex = Math.max(line.indexOf(" /"), line.indexOf("\t/"));
				// Math.max gives -1 only when neither a space-slash nor a tab-slash occurs; adding
				// 1 skips the whitespace so the substring starts at the slash, giving the volume
				// path.
				if (maxIndex != -1)
				{
					maxIndex += 1;
					volumePath = line.substring(maxIndex).trim();
					// The device path is taken from the start of the same line and is used later
					// for detach.
					diskPath = new CharStack(line).popText(true);
				}
			}
			
			if (volumePath == null) 
			{
				System.out.println("hdiutil output:\n"+response.stdout);
				System.out.println("hdiutil errors:\n"+response.stderr);
				throw new IOException("unable to get volume path from hdiutil output");
			}
			
			
			// A trailing slash is removed before the path is turned into a File.
			if (volumePath.endsWith("/")) volumePath = volumePath.substring(0, volumePath.length()-1);
			//same name as archive but ending .app, contents copied with cp
			
			File target = PathUtil.replaceSuffix(archive, ".app");
			File volume = new File(volumePath);
			File[] files = volume.listFiles();
			if (files == null) throw new IOException("Unable to list volume provided by hdiutil "+volumePath);
			File source = null;
			// If the volume holds several .app entries, the last one in the listing is used.
			for (File file : files) if (file.getName().endsWith(".app")) source = file;
			if (source == null) throw new IOException("Couldn't find .app file in volume provided by hdiutil "+volumePath);
			System.out.println("Copying "+source+" to "+target);
			
			// The old target is removed first because cp -r into an existing directory would copy
			// the bundle inside it instead of replacing it.
			FileUtil.deleteDir(target);
			
			System.out.println("Deleting "+target);
			if (target.exists()) System.out.println("ERROR unable to delete "+target);
			
			// The return code of cp is not checked; failures show only in later steps.
			RunCommandGetOutput.runCommand(new String[] {"cp", "-r", source.getCanonicalPath(), target.getCanonicalPath()});
			
								
			System.out.println("Copying finished");
			
			//chmod
			System.out.println("chmodding "+target);
			// chmod without -R changes only the top-level bundle directory.
			RunCommandGetOutput.runCommand(new String[] {"chmod", "777", target.getCanonicalPath()});
			
			//unmount
			RunCommandGetOutput.runCommandNoWait(new String[] {"hdiutil", "detach", diskPath});
			
			return target;
			
			
			
		} else
		{
			//nix tar archive
			//tar -xf
			System.out.println("Extracting tar archive");
			// tar without -C extracts into the process working directory; the downloaded archive
			// is a relative path there, so getParentFile() is null and the expected folder also
			// resolves against the working directory.
			RunCommandGetOutput.runCommand(new String[] {"tar", "-xf", archive.getCanonicalPath()});
			// For example, "linux64-offline.tar" is expected to produce a folder named with the
			// fixed prefix followed by "linux64-offline".
			File extracted = new File(archive.getParentFile(), "Remote Access-"+PathUtil.replaceSuffix(archive, "").getName());
			
			//chmod
			System.out.println("chmodding "+extracted);
			RunCommandGetOutput.runCommand(new String[] {"chmod", "777", extracted.getCanonicalPath()});
			
			return extracted;
		}
	}
	
	//run something which isn't necessarily an exe, individually prepared for each platform type
	//on mac that means converting the target path from .app to the executable inside it
	private static RunCommandGetOutput.CommandResponse platformRun(File app, String[] args) throws IOException 
	{
		// Defaults to waiting for the process and returning its response.
		return platformRun(app, args, true);
	}
	private static RunCommandGetOutput.CommandResponse platformRun(File app, String[] args, boolean wait) throws IOException 
	{
		System.out.println("[PlatformRun] Original: "+app);
		//on osx
		//Remote Access.app -> Remote Access.app/Contents/MacOS/osxwrapper
		//SimpleGatewayService.app -> SimpleGatewayService.app/Contents/MacOS/osxwrapper
		
		app = convertToExe(app);
		
		System.out.println("[PlatformRun] Converted: "+app);
		
		// The command is the executable path followed by the given arguments; for example,
		// uninstall gives {exe, "uninstall"}.
		String[] cmd = new String[args.length+1];
		cmd[0] = app.getCanonicalPath();
		
		System.arraycopy(args, 0, cmd, 1, args.length);
		for (String param : cmd) System.out.println("[PlatformRun] Cmd: "+param);

		
		// In the no-wait path stdin is closed and the output streams go to ProcessPrinter with
		// discarding outputs; null is returned, so callers passing false get no response.
		if (! wait)
		{
			Process p = java.lang.Runtime.getRuntime().exec(cmd, null, app.getParentFile());
			p.getOutputStream().close();
			new ProcessPrinter(p, new NullOutputStream(), new NullOutputStream());
			return null;
		}
			
		
		// The child runs with the executable's own folder as its working directory.
		RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(cmd, app.getParentFile());
		System.out.println("[PlatformRun] Retcode: "+response.returnCode);
		if (response.returnCode != 0)
		{
			System.out.println("[PlatformRun] Stdout: "+response.stdout);
			System.out.println("[PlatformRun] Stderr: "+response.stderr);
		}
		return response;
	}
	
	
	private static File convertToExe(File app)
	{
		if (OS.isMacOS())
		{
			String name = app.getName();
			// Already-converted paths come back unchanged, so converting twice is harmless.
			if (name.endsWith("osxwrapper")) return app;
			// A bare name gets ".app" appended: "Foo" becomes "Foo.app/Contents/MacOS/osxwrapper".
			if (! name.endsWith(".app")) app = new File(app.getAbsolutePath()+".app");
			return new File(new File(new File(app, "Contents"), "MacOS"), "osxwrapper");
		}
		// On other platforms the given file is run as is.
		return app;
	}
	
	public static File getRaServiceLogFolder() throws IOException
	{
		File master = SGInstallationCheck.getStandardSgMasterFolder();
		File logs = new File(master, "logs");
		return logs;
	}
	
	
	public static String getRaServiceVersion() throws IOException
	{
		File master = SGInstallationCheck.getStandardSgMasterFolder();
		File logs = new File(master, "logs");
		File[] files = logs.listFiles();
		// Returns "NONE" when the logs folder is missing or unreadable, or when it has no matching
		// service log.
		if (files == null) return "NONE";
		// After sorting, the last matching file in name order is the one read.
		Arrays.sort(files);
		File target = null;
		for (File file : files) if (file.getName().contains("Remote Access Service")) target = file;
		if (target == null) return "NONE";
		
		CharStack cs = new CharStack(FileUtil.readFileAsStringUTF8(target));
		cs.popUntil("App Bundle Version:");
		// The build is the remainder of the line after "App Bundle Version:".
		String build = cs.popLine(true).trim();
		
		//turn 0000004607 into 4607
		try {build = ""+Long.parseLong(build);} catch (Exception x) {}

		System.out.println("Version: "+build+", from "+target);

		//tease out the version from the build number
		String version = raBuildToVersion.get(build);
		if (version != null) return version;
		
		return build;
		
	}
	
	public static File getServiceXmlConfig() throws IOException
	{
		//<Master>/JWAppsSharedConfig/serviceconfig.xml
		File master = SGInstallationCheck.getStandardSgMasterFolder();
		File config = new File(master, "JWAppsSharedConfig");
		File xml = new File(config, "serviceconfig.xml");
		return xml;
	}
	public static File getServiceIdFile() throws IOException
	{
		File master = SGInstallationCheck.getStandardSgMasterFolder();
		File config = new File(master, "JWAppsSharedConfig");
		File xml = new File(config, "serviceid.dat");
		return xml;
	}
	
	//replaces any <ConnectTo> line in the service xml with the target URL
	private static void resetServiceServerURL(String targetURL) throws IOException
	{
		//read service xml
		File xml = getServiceXmlConfig();
		
		//parse line by line
		String utf8 = FileUtil.readFileAsStringUTF8(xml);
		// Lines are split on "\n" only, so a trailing "\r" stays on each kept line.
		String[] lines = utf8.split("\n");
		
		boolean added = false;
		ArrayList<String> results = new ArrayList<String>();
		for (String line : lines)
		{
			// Each line containing "<ConnectTo" is replaced whole, dropping its indentation and
			// anything else on that line; when several lines match, all of them are replaced.
			if (line.indexOf("<ConnectTo") == -1) results.add(line);
			else 
			{
				results.add("<ConnectTo>"+targetURL+"</ConnectTo>");
				added = true;
			}
		}
		
		StringBuffer sb = new StringBuffer();
		// Every line, including the last, is written with "\n", so the rewritten file always ends
		// in a newline.
		for (String line : results) sb.append(line).append("\n");
		//write
		FileUtil.writeFileAsStringUTF8(xml, sb.toString());
	}
	
	
	/**
	 * T numbers test attempts starting at 1 and N numbers the parts within the current attempt;
	 * both are read and advanced only by the methods below.
	 */
	static int T = 1;
	static int N = 1;
	
	static String testNum;
	static String attempt;
	
	/**
	 * First call: testNum becomes "T1", T becomes 2, attempt becomes "T1 - name", and the part
	 * counter restarts.
	 */
	static void nextAttempt(String name) 
	{
		testNum = "T"+(T++);
		attempt = testNum+" - "+name;
		N = 1;
		JWTesting.reportAttempt(attempt, "", 600000);
	}
	/**
	 * Called at the start of each retry, so a retried attempt reuses part numbers T1.1, T1.2 and
	 * so on.
	 */
	static void resetPart() {N = 1;}
	static String nextPart()
	{
		// Returns the number before incrementing: with N=1 the result is "T1.1" and N becomes 2.
		N++;
		return testNum+"."+(N-1);
	}
	static void success()
	{
		JWTesting.reportSuccess(attempt);
	}
	static void failure(Throwable x)
	{
		JWTesting.reportStandaloneFail(attempt, x);
	}
	
	
	/**
	 * Maps a build number string, without leading zeros, to "major.minor"; read by
	 * getRaServiceVersion.
	 */
	static HashMap<String, String> raBuildToVersion = new HashMap<String, String>();
	
	private static void populateBuildToVersion(String server) throws IOException
	{
		if (! server.endsWith("/")) server +="/";
		server += "allversions";
		URL url = new URL(server);

		//query for version
		InputStream in = url.openStream();
		String content = com.syrorio.utils.StreamUtils.readAllAsStringUTF8(in);
		CharStack cs = new CharStack(content);
		cs.popUntil("SSuite-");
		// major and minor are the next two dash-delimited pieces after "SSuite-".
		String major = cs.popUntil('-', true);
		String minor = cs.popUntil('-', true);
		
		
		cs.popUntil("Access Version:");
		// Casting to long turns the parsed number into a plain integer string, matching the
		// zero-stripped build from getRaServiceVersion; for example 4607 maps to "major.minor".
		String build = ""+(long)cs.popNumber(true);
		System.out.println("[SgSetupUtility] Mapping build "+build+" to version "+major+minor);
		
		raBuildToVersion.put(build, major+"."+minor);
		return;
		
	}
	
	private static ArrayList<String> discoverTestURLs(String targetServerURL)
	{
		String build = getVersion(targetServerURL);
		JWTesting.reportStandaloneSuccess("Target is "+build);
		
		ArrayList<String> testurls = new ArrayList<String>();

		StringBuffer details = new StringBuffer();
		boolean foundValid = false;
		
		//collect the numbered test servers running builds older than the target
		for (int i=44; i<=99; i++)
		{
			// The loop tries 44 first, then i++ gives 45, which jumps to 50, so the hosts probed
			// are 44 and 50 through 99.
			if (i == 45) i=50;
			
			String test = "http://sh"+i+".test-servers.example";
			String otherBuild = getVersion(test);
			
			// Gaps are skipped until the first valid server is found; after that, the first
			// unreachable number ends the scan.
			if (otherBuild == null)
			{
				if (foundValid) break;
				continue;
			}
			JWTesting.reportStandaloneSuccess("Verified "+test);
			JWTesting.reportStandaloneSuccess("Version is "+otherBuild);
			
			// Scanning stops at the first server for which isBuildSameOrNewer(build, otherBuild)
			// holds; servers added before it are logged as older than the target.
			if (Version.isBuildSameOrNewer(build, otherBuild)) break;
			testurls.add(test);
			System.out.println("Will test: "+test+" "+otherBuild+" < "+build);
			details.append("Will test: "+test+" "+otherBuild+" < "+build+"\n");
			foundValid = true;
		}
		
		return testurls;
	}

	
	private static String getVersion(String server)
	{
		if (! server.endsWith("/")) server +="/";
		server += "version";
		
		try {
		URL url = new URL(server);

		//query for version
		InputStream in = url.openStream();
		// Any exception, including a reachable server whose reply lacks "SSuite-", makes this
		// method return null instead of throwing.
		String version = StreamUtils.readAllAsString(in);
		in.close();
		
		if (version.indexOf("SSuite-") == -1) throw new Exception("Not a valid SH server");
		return version.trim();
		} catch (Exception x)
		{
		return null;
		}
		
		
	}
	
	private static void loadTechLaunchAPI(String targetServerURL)
	{
		try
		{
			
			// Downloads the technician jar from the target server's technician path.
			String apijar = StringUtil.ensureTrailing(targetServerURL, "/")+"technician/QuaneVik%20Technician-java-online.jar";
			URL url = new URL(apijar);
			System.out.println("Attempting to download cmd API jar from "+url);
			InputStream in = url.openStream();
			byte[] dat = com.syrorio.utils.StreamUtils.readAll(in);
			// Saved as techapi.jar in the working directory and added to the classpath at runtime,
			// so TechLaunchAPI classes resolve in testSgWorkingOk.
			File jar = new File("techapi.jar");
			FileUtil.writeFile(jar, dat);
			ClassPathHacker.addFile(jar);
			JWTesting.reportStandaloneSuccess("Successfully loaded cmdline API jar");
		} catch (IOException x)
		{
			x.printStackTrace();
			// Failure is reported but not thrown, so the battery continues and later session
			// launches depend on the classes being available elsewhere.
			JWTesting.reportStandaloneFail("Unable to load cmdline API jar", x);
		}
	}
	
	/**
	 * doAction compares these constants by identity, so only the static instances below select a
	 * branch; name is the label shown in reports through toString.
	 */
	static class ActionType
	{
		String name;
		
		public ActionType(String name)
		{
			this.name = name;
		}
		
		public String toString() {return name;}
		
		static final ActionType DOWNLOAD_ONLINE_RUN_SILENT      = new ActionType("Download and install the online RA service");
		static final ActionType DOWNLOAD_OFFLINE_RUN_SILENT      = new ActionType("Download and install the offline RA service");
		
		static final ActionType STOP_START_SERVICE             = new ActionType("Stop Start RA service (to ensure it is properly upgraded)");
		static final ActionType UNINSTALL_OR_DELETE           = new ActionType("Uninstall First (delete if necessary)");
		static final ActionType FORCED_DELETE                 = new ActionType("Forced deletion (no uninstall attempted)");
	}
	
	/**
	 * One step of an action set; the single-argument constructor leaves both URLs null, which only
	 * the removal actions accept.
	 */
	static class RaAction
	{
		ActionType type;
		String downloadServerURL;
		String sessionServerURL;
		
		public RaAction(ActionType type)
		{
			this.type = type;
		}
		
		public RaAction(ActionType type, String downloadServerURL, String sessionServerURL)
		{
			this.type = type;
			this.downloadServerURL = downloadServerURL;
			this.sessionServerURL = sessionServerURL;
		}
		
		public void run() throws Exception
		{
			doAction(type, downloadServerURL, sessionServerURL);
		};
	}

	/**
	 * Created once per battery run; runActionSet calls restoreAll before every try.
	 */
	static OsRestore restore;
	
	/**
	 * Runs the RA service install and session tests against the update server and each older test server
	 */
	private static void runSgUpgradeTestBattery()
	{
		String target   = JWLaunchProperties.getProperty("update_url");
		String password = JWLaunchProperties.getProperty("password");

		// PIDs of the parent test process and of this process are excluded, so clearing old
		// sessions does not terminate the test itself.
		String[] excludes = new String[] {JWLaunchProperties.getProperty("TEST_PARENT_PID"), JWTesting.getMyPid()};

		try
		{
			
			System.out.println("[SgSetupUtility] Terminating any existing tech sessions that might get in the way...");
			// Kills processes launched from the folder above the logging folder, other than the
			// excluded ones.
			new WindowsStats(true,true).killProcessLaunchedFrom(JWSystem.getAllAppLoggingFolder().getParentFile().getCanonicalFile().getAbsolutePath(), excludes);
		} catch (Exception x)
		{
			x.printStackTrace();
		}
			
		//create a restore handler
		
		restore = new OsRestore();
		
		//load the TechLaunchAPI classes so we can launch sessions
		
		loadTechLaunchAPI(target);
		
		//build a list of servers to test against
		ArrayList<String> testurls = discoverTestURLs(target);
			
		//ask for the admin password of each server up front
		
		try {getPasswordFor(target);} catch (IOException x) {x.printStackTrace();}
		for (String testurl : testurls)
		{
			try {getPasswordFor(testurl);} catch (IOException x) {x.printStackTrace();}
		}
		
		
		JWTesting.reportStandaloneSuccess("Got test servers x"+testurls.size(), "");
		

		//grab the ra version IDs from the servers and map them to the (potentially multiple) 
		//SH versions they represent
		
		System.out.println("[SgSetupUtility] Grabbing RA build versions from each server and mapping them to SH major/minor versions");
		
		// The version map must be filled before any action runs, because getRaServiceVersion uses
		// it to translate builds in the reports.
		try {populateBuildToVersion(target);} catch (IOException x) {x.printStackTrace();}
		for (String testurl : testurls)
		{
			try {populateBuildToVersion(testurl);} catch (IOException x) {x.printStackTrace();}
		}
		
		
		String name = "SgSetupUtilityAutotest";
		
		
		boolean ONLINE = true;
		boolean OFFLINE = false;
		
		ArrayList<RaAction> actions = new ArrayList<RaAction>();
		
		
		//STEP 1
		
		//perform initial online and offline downloads and installs from current version
		actions.clear();
		// Each runActionSet call is one reported attempt; clearing the list first keeps actions
		// from earlier sets out of it.
		actions.add(new RaAction(ActionType.UNINSTALL_OR_DELETE));
		actions.add(new RaAction(ActionType.DOWNLOAD_ONLINE_RUN_SILENT, target, target));
		runActionSet(actions, "Current online version from clean");
		
		actions.clear();
		actions.add(new RaAction(ActionType.UNINSTALL_OR_DELETE));
		actions.add(new RaAction(ActionType.DOWNLOAD_OFFLINE_RUN_SILENT, target, target));
		runActionSet(actions, "Current offline version from clean");

		//repeat offline and online installs but trying to force-delete the installation
		actions.clear();
		actions.add(new RaAction(ActionType.FORCED_DELETE));
		actions.add(new RaAction(ActionType.DOWNLOAD_ONLINE_RUN_SILENT, target, target));
		runActionSet(actions, "Current online version from clean (forced)");
		
		actions.clear();
		actions.add(new RaAction(ActionType.FORCED_DELETE));
		actions.add(new RaAction(ActionType.DOWNLOAD_OFFLINE_RUN_SILENT, target, target));
		runActionSet(actions, "Current offline version from clean (forced)");
		
		String targetHost = getUrlHost(target);
		
		//STEP 2.
		for (String oldserver : testurls)
		{
			String oldname = getUrlHost(oldserver);
			
			
			//old server's RA connecting to the current server
			actions.clear();
			actions.add(new RaAction(ActionType.UNINSTALL_OR_DELETE));
			// Installer generated by the old server, then configured to connect through the
			// current target.
			actions.add(new RaAction(ActionType.DOWNLOAD_OFFLINE_RUN_SILENT, oldserver, target));
			runActionSet(actions, "Connect to "+oldname+" via current");
			
			//current server's RA connecting to the old server
			actions.clear();
			actions.add(new RaAction(ActionType.UNINSTALL_OR_DELETE));
			// Installer generated by the current target, then configured to connect through the
			// old server.
			actions.add(new RaAction(ActionType.DOWNLOAD_OFFLINE_RUN_SILENT, target, oldserver));
			runActionSet(actions, "Connect to current via "+oldname);
			
		}
		
		JWTesting.reportStandaloneSuccess("All tests completed");
	}
	
	static void runActionSet(ArrayList<RaAction> actions, String testName)
	{
		nextAttempt(testName);
		// Up to three tries per set, each starting from restoreAll and restarted part numbering;
		// the first full success stops retrying.
		for (int i=0; i<3; i++)
		{
			restore.restoreAll();
			try
			{
				resetPart();
				for (RaAction action : actions)
				{
					action.run();
				}

				
				success();
				break;
			} catch (Throwable x)
			{
				// Each failed try is reported; if all three fail, the method returns normally and
				// the battery moves on to the next set.
				failure(x);
			}
		}
	}
	
	/**
	 * 
	 * @param action
	 * @param downloadServerURL The SH server to ask to generate a installer
	 * @param sessionServerURL The SH server to configure the new RA to cconnect to
	 * @throws Exception
	 */
	public static void doAction(ActionType action, String downloadServerURL, String sessionServerURL) throws Exception
	{
		boolean preReported = false;
		String serviceName = "SgSetupUtilityTestService";
		// Takes the next part number even when the root check below throws.
		String myprefix = nextPart();
		String myrole = myprefix+" - "+action;
		
		JWTesting.reportAttempt(myrole, "Download Server: "+downloadServerURL+"\nSession Server: "+sessionServerURL, 600000);
		
		// On macOS and Linux, the process must have root permissions or the action fails before
		// touching the installation.
		if (OS.isMacOS())
		{
			if (! JWMacOS.haveSudoPermissions())
			{
				throw new Exception("SgSetupUtility MUST be run as ROOT");
			}
		} else if (OS.isLinux())
		{
			if (! JWLinuxOS.haveSudoPermissions())
			{
				throw new Exception("SgSetupUtility MUST be run as ROOT");
			}
		}
		
		File master = SGInstallationCheck.getStandardSgMasterFolder();
		
		System.out.println("[SgSetupUtility] Master folder is "+master+" (exists="+master.exists()+")");
		
		if (downloadServerURL != null)
		{
			System.out.println("[SgSetupUtility] Download Server URL: "+downloadServerURL);
			// A trailing slash is ensured so that the installer path is appended cleanly.
			if (! downloadServerURL.endsWith("/")) downloadServerURL += "/";
		}
		if (sessionServerURL != null)
		{
			System.out.println("[SgSetupUtility] SH Server URL: "+sessionServerURL);
		}
		
		System.out.println("[SgSetupUtility] Action: "+action);

		//pick the installer for this platform
		boolean online;
		// Only the online download action picks an online installer; every other action gets an
		// offline name, but only the download branch uses it.
		if (action == ActionType.DOWNLOAD_ONLINE_RUN_SILENT) 
		{
			online = true;
		} else
		{
			online = false;
		}
		String platform;
		
		// Checks run in order: macOS, 64-bit Linux, other Linux, XP or 2003 (32-bit Windows), then
		// 64-bit Windows for anything else; the 64-bit Linux test must come before the general
		// Linux one.
		if (OS.isMacOS()) 
		{
			if (online) platform = "macos64-online.dmg";
				else platform = "macos64-offline.dmg";
		}
		else if (OS.isLinux64bit()) 
		{
			if (online) platform = "linux64-online.tar";
				else platform = "linux64-offline.tar";
		}else if (OS.isLinux())
		{
			if (online) platform = "linux32-online.tar";
				else platform = "linux32-offline.tar";
		} else if (OS.isWindowsXpOr2003()) 
		{
			if (online) platform = "windows32-online.exe";
				else platform = "windows32-offline.exe";
		}
		else 
		{	
			if (online) platform = "windows64-online.exe";
				else platform = "windows64-offline.exe";
		}
		
		if (action == ActionType.UNINSTALL_OR_DELETE)
		{
			System.out.println("[SgSetupUtility] Attempting to uninstall RA, will delete if necessary");
			removeSgInstall(true);
		} else if (action == ActionType.FORCED_DELETE)
		{
			System.out.println("[SgSetupUtility] Attempting forced deletion of RA folder");
			removeSgInstall(false);
		} else if (action == ActionType.STOP_START_SERVICE)
		{
			System.out.println("[SgSetupUtility] Stop-starting service to trigger upgrade");
			
			
			// Paths sit under master/serviceName; platformRun converts them to the wrapper
			// executable inside the bundle on macOS.
			File stopper = new File(new File(master, serviceName), serviceName+"Stop.app");
			File starter = new File(new File(master, serviceName), serviceName+".app");
			System.out.println("Stopping service...");
			platformRun(stopper, EMPTY_ARGS);
			System.out.println("Starting service...");
			platformRun(starter, EMPTY_ARGS);
		} else if (action == ActionType.DOWNLOAD_ONLINE_RUN_SILENT ||
				   action == ActionType.DOWNLOAD_OFFLINE_RUN_SILENT)
		{
			System.out.println("[SgSetupUtility] Downloading service from dl server URL and pointing at target server URL");
			
			// hostname and servers both name the download server; pointing the install at a
			// different session server is done afterwards by rewriting the config.
			String download = downloadServerURL+"access/Remote%20Access-"+platform+"?language=en&hostname="+URLEncoder.encode(downloadServerURL);
			
			// The fixed serviceName here is the one the stop/start branch uses to locate the
			// service folder.
			download += "&name="+serviceName+"&silent=yes";
			
			download += "&servers="+URLEncoder.encode(downloadServerURL);
			
			boolean popupHelp = false;
			
			//download it
			URL downloadURL = new URL(download);
			System.out.println("[SgSetupUtility] Downloading from "+downloadURL);
			
			BufferedInputStream bin = new BufferedInputStream(downloadURL.openStream());
			
			byte[] dat = com.syrorio.utils.StreamUtils.readAll(bin);
			System.out.println("[SgSetupUtility] Read "+dat.length+" bytes");
			
			// The archive is saved in the working directory under the platform name, for example
			// "windows64-offline.exe", after deleting any earlier copy.
			File output = new File(platform);
			
			output.delete();
			if (output.exists()) System.out.println("[SgSetupUtility] ERROR unable to delete archive ready for download");
			FileUtil.writeFile(output, dat);
			JWTesting.reportStandaloneSuccess(myprefix+" - Download RA service from "+downloadURL.getHost());
			System.out.println("[SgSetupUtility] Downloaded to file "+output);
			System.out.println("[SgSetupUtility] Absolute path "+output.getAbsolutePath());
			File extracted = platformExtract(output);
			JWTesting.reportStandaloneSuccess(myprefix+" - Extracted RA service");
			
			// Waits for the installer process to exit before checking for its files.
			platformRun(extracted, EMPTY_ARGS);
			
			JWTesting.reportStandaloneSuccess(myprefix+" - Launched RA app");
			
			//attempt to verify installation completion via the xml config file
			//on whatever platform
			File xml = getServiceXmlConfig();
			File iddat = getServiceIdFile();
			
			//wait up to 5 minutes
			long giveup = System.currentTimeMillis()+300000L;
			// The do-while checks at least once, then once per second until the deadline.
			do
			{
				if (xml.exists() && iddat.exists())
				{
					JWTesting.reportStandaloneSuccess(myprefix+" - RA config file is ready");
					break;
				}
				System.out.println("[SgSetupUtility] Waiting for SG XML config and SGID file to appear...");
				Thread.sleep(1000L);
			} while (System.currentTimeMillis() <= giveup);
			
			// Checked again because the loop ends both when the files appear and on timeout.
			if (xml.exists() && iddat.exists())
			{
				// The config is rewritten only when the session server differs from the one baked
				// into the installer.
				if (! downloadServerURL.equals(sessionServerURL))
				{
					Thread.sleep(5000L);
					
					//reset the server URL
					System.out.println("[SgSetupUtility] Overwriting config server URL to "+sessionServerURL);
					SgSetupUtility.resetServiceServerURL(sessionServerURL);
				}
				
				JWTesting.reportStandaloneSuccess(myprefix+" - RA build is "+getRaServiceVersion());
				JWTesting.reportStandaloneSuccess(myprefix+" - RA configured to "+sessionServerURL);
				
				for (int i=10; i>0; i--)
				{
					System.out.println("[SgSetupUtility] Launching session in "+i+"...");
					Thread.sleep(1000L);
				}
				
				JWTesting.reportStandaloneSuccess(myprefix+" - Session to RA service via "+getUrlHost(sessionServerURL));
				System.out.println("[SgSetupUtility] Launching session via "+sessionServerURL);
				
				// Throws when no session log confirms a connection, so this action and its set
				// fail and get retried.
				testSgWorkingOk(myprefix, sessionServerURL);
				
				JWTesting.reportStandaloneSuccess(myprefix+" - Verified session to "+getRaServiceVersion()+" via "+getUrlHost(sessionServerURL));
				
			} else
			{
				throw new IOException("SG XML file or SGID didn't appear (xml="+xml.exists()+") (iddat="+iddat.exists()+")");
			}
			
		}
		
		// Reached by every action that did not throw, including the removal and stop/start
		// branches.
		JWTesting.reportSuccess(myrole);
		
		
	}

	public static void main(String[] args) throws Exception
	{
		// The test battery runs only with no arguments and when the launch properties report a
		// test setup; any other case just prints a warning.
		if (args.length <= 0 && JWLaunchProperties.isDortaNixSetup())
		{
			try
			{
				JWTesting.reportStandaloneSuccess("SgSetupUtility launched OK");
				runSgUpgradeTestBattery();
			} finally
			{
				// Exit happens in finally, so the JVM ends with code 0 even if the battery throws.
				System.exit(0);
			}
		} else
		{
			System.out.println("WARNING THIS MODE IS NO LONGER IN SERVICE");
			System.exit(0);
		}
	}
}
