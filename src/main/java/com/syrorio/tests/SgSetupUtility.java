/*
 * Runs automated install-and-connect tests for a gateway service. It downloads a platform-specific
 * installer, unpacks and runs it, and waits for the service's config and ID files. It can then
 * repoint the config at another server, and proves the install by launching a technician session
 * and watching session logs for a known line. main either runs the whole battery, when launched by
 * setup with no arguments, or one test described by five arguments. Admin passwords are shared
 * through the static creds cache and per-server files. Removal and session checks both kill
 * processes picked by substring matching on their names or command lines.
 */
package com.syrorio.tests;

import com.syrorio.sdesktop.util.Version;
import com.syrorio.sgateway.SGInstallationCheck;
import com.syrorio.shelp.common.TechLaunchAPI;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.utils.ClassPathHacker;
import valriza.stream.NullOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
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
import utils.osstats.OsStats;
import utils.osstats.Stats;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.ProcessPrinter;
import utils.stream.StreamUtils;
import utils.string.CharStack;
import utils.string.Normaliser;
import utils.string.Padder;
import utils.string.StringUtil;

public class SgSetupUtility {
	
	
	
	/**
	 * Passed to platformRun when the program takes no arguments; its length of 0 makes the command
	 * array just the executable path.
	 */
	public static final String[] EMPTY_ARGS=new String[]{};
	
	/**
	 * Compared against runSgTest's type; types 2 and 3 have their own branches, so 0 and 1 both
	 * download and install and differ only in the extra query parameters added to the download
	 * URL.
	 */
	public static final int TYPE_INSTALL_NORMAL_MANUAL=0;
	public static final int TYPE_INSTALL_PRECONFIGURED=1;
	public static final int TYPE_INSTALL_MANUAL_DELETE=2;
	public static final int TYPE_INSTALL_STOP_START_SERVICE_UPGRADE=3;
	
	
	private static Object creds_LOCK=new Object();
	private static Properties creds=new Properties();
	
	/**
	 * Returns the cached password, or else shows a dialog prefilled from a per-server file in the
	 * shared all-versions folder. If that folder lookup throws, the working directory is used
	 * instead. The answer is cached and written back so later runs preload it. The file name uses
	 * the normalised server string, so each server gets its own file.
	 */
	private static String getPasswordFor(String server) throws IOException {
		if(creds.containsKey(server)) {
			return creds.getProperty(server);
		}else {
			
			File folder=new File(".");
			try {
				folder=JWSystem.getAllAppVersionsSharedFolder();
			}catch(Exception ignore) {
				
			}
			
			File adminPassFile=new File(folder,"techTestServerPass_"+Normaliser.normaliseShort(server));
			String pass;
			if(adminPassFile.exists()) {
				pass=getInput("Admin pass for "+server, FileUtil.readFileAsStringUTF8(adminPassFile));
			}else {
				pass=getInput("Admin pass for "+server,"");
			}
			creds.setProperty(server, pass);
			
			FileUtil.writeFileAsStringUTF8(adminPassFile, pass);
			
			return pass;
		}
	}
	private static String getInput(String message,String initial) {
		String value=JOptionPane.showInputDialog(null,message,initial);
		return value;
	}
	private static void haltForMessage(String message) {
		JOptionPane.showMessageDialog(null, message);
	}
	/**
	 * Retries the single-shot check up to retries times and stops at the first success. Each
	 * failure is reported, and only the last attempt's exception is rethrown. With retries=2, a
	 * failure then a success reports one fail and returns normally. With retries of 0 or less, no
	 * attempt is made and the method returns without error.
	 */
	public static void testSgWorkingOk(String serverBaseURL,int retries) throws Exception {
		
		for(int i=0;i<retries;i++) {
			try {
				testSgWorkingOk(serverBaseURL);
				break;
			}catch(Exception x) {
				JWTesting.reportStandaloneFail("Failed to connect through "+serverBaseURL, x);
				if(i==retries-1) {
					//that was the last attempt, rethrow
					throw x;
				}
			}
		}
		
	}
	/**
	 * Snapshots the running processes, then launches a technician session to this machine's
	 * gateway ID through the server. It polls the shared log folder for a recent session log
	 * containing the match text. On success it kills only processes that appeared after the
	 * snapshot and whose name or arguments contain a keyword, so processes that were already
	 * running survive.
	 */
	public static void testSgWorkingOk(String serverBaseURL) throws Exception {
		
		long sgid;
		try {
			// Without the installed ID there is no machine name to target, so the IOException is
			// turned into a plain failure before anything is launched.
			sgid=SGInstallationCheck.getSgID();
		} catch (IOException x) {
			x.printStackTrace();
			throw new Exception("Unable to get SG ID to even try a connection, SG is not installed correctly?");
		}
		
		JWSystem.clearPreparedFork();
		Thread.sleep(1000);
		
		
		
		Stats stats=OsStats.getOsStats();
		
		// Maps process id to command line before the session starts; later only the key set is
		// used to tell new processes from old ones.
		HashMap<String,String> present=new HashMap<>();
		
		stats.update();
		Stats.ProcessStatistic[] procs=stats.getProcessStatistics();
		for(Stats.ProcessStatistic proc:procs) {
			System.out.println("Existing process: "+proc.id+", "+proc.name+", "+proc.cmdLineArgs);
			present.put(proc.id, proc.cmdLineArgs);
		}
		
		//launch session
		long sessionTimeout=60000;
		TechLaunchAPI api=new TechLaunchAPI();
		
		// The machine name is "SG_" followed by the numeric ID, so ID 1234 gives "SG_1234".
		api.setDirectMachine("SG_"+sgid);
		
		String pass=getPasswordFor(serverBaseURL);
		
		//just use the correct stored admin password
		api.setTechLogin(OemBranding.OEM_ADMIN_USERNAME, pass);
		
		api.launch(serverBaseURL);
		
		
		
		// Text a session writes to its log once it is running; finding it in any recently modified
		// session log is taken as proof that the connection works.
		String match="FTP Server version is";
		
		
		
		File logdir=JWSystem.getAllAppLoggingFolder();
		
		boolean success=false;
		// The deadline is 60000 ms after launch. Each pass sleeps 3 s before scanning, which gives
		// about 20 scans at most.
		long giveUp=System.currentTimeMillis()+sessionTimeout;
		
		while(System.currentTimeMillis()<giveUp && !success) {
			
			Thread.sleep(3000);
			
			File[] files=logdir.listFiles();
			for(File file:files) {
				
				String name=file.getName();
				
				//only check session logs updated within the last 30 secs
				if(name.indexOf("SessionUI")!=-1 && (System.currentTimeMillis()-file.lastModified())<30000) {
					
					System.out.println("Checking SessionUI file "+name);
					
					// Each pass reads the whole file again; a match breaks only the inner loop,
					// and the while condition then ends the polling.
					String contents=FileUtil.readFileAsString(file);
					
					if(contents.contains(match)) {
						success=true;
						break;
					}
				}
				
			}
			
		}
		
		if(!success) {
			throw new Exception("Failed to verify with successful session");
		}else {
			//success, terminate the new processes started by the test session
			String[] killprocs=new String[] {"session","tech","access","simplegateway","osxwrapper","osxlauncher"};
			
			// Refreshes the same stats object. A process counts as new only if its id was absent
			// from the snapshot, so a reused id is treated as old and left running.
			stats.update();
			Stats.ProcessStatistic[] testprocs=stats.getProcessStatistics();
			for(Stats.ProcessStatistic proc:testprocs) {
				if(!present.containsKey(proc.id)) {
					System.out.println("New process: "+proc.id+", "+proc.name+", "+proc.cmdLineArgs);
					
					boolean matches=false;
					
					// Each keyword is searched as a substring of the lowercased name plus
					// arguments; for example, a process named "Session.exe" matches "session".
					String info=proc.name.toLowerCase()+" "+proc.cmdLineArgs.toLowerCase();
					for(String kill:killprocs) {
						if(info.indexOf(kill.toLowerCase())!=-1) {
							matches=true;
							break;
						}
					}
					
					if(matches) {
						System.out.println("Terminating "+proc.id);
						OsStats.getOsStats().killProcess(proc.id);
					}
				}
			}
		}
	}
	
	/**
	 * Ensures no installation remains when the master folder exists. It kills matching processes,
	 * force-kills the remaining services, waits 10 s on Windows and force-deletes the service
	 * folder. It throws if the master folder is still there afterwards. If the folder is already
	 * absent, nothing is killed or deleted.
	 */
	private static void removeSgInstall(boolean tryNormalUninstall) throws Exception {
		File master = SGInstallationCheck.getStandardSgMasterFolder();
		
		//normal uninstall is currently disabled, always force
		tryNormalUninstall=false;
		
		// This branch runs the platform launcher with "uninstall". On Linux it falls back to the
		// 64-bit binary name when the plain one is missing. An IOException is only logged, and
		// control continues to the forced removal below.
		if(tryNormalUninstall) {
			//do it normally
			
			System.out.println("[SgSetupUtility] Trying to uninstall v4 service via cmdline normally");
			
			//uninstall the service normally via cmdline
			try {
				File exe;
				
				if(OS.isWindows()) {
					String path=master.getCanonicalPath();
					if(!path.endsWith("\\")) {
						path+="\\";
					}
					path+="Remote AccessWinLauncher.exe";
					
					platformRun(new File(path), new String[] {"uninstall"});
					
					
					
				}else if(OS.isLinux()) {
					String path=master.getCanonicalPath();
					if(!path.endsWith("/")) {
						path+="/";
					}
					String bin=path+"Remote AccessLinLauncher";
					if(!new File(bin).exists()) {
						bin=path+"Remote AccessLinLauncher64";
					}
					
					exe=new File(bin);
					
					platformRun(exe, new String[] {"uninstall"});
					
				}else if(OS.isMacOS()) {
					String path=master.getCanonicalPath();
					if(!path.endsWith("/")) {
						path+="/";
					}
					String bin=path+"JWAppsSharedConfig/SimpleGatewayService/SimpleGatewayService.app";
					
					exe=new File(bin);
					
					platformRun(exe, new String[] {"uninstall"});
				}
			} catch (IOException x) {
				System.out.println("[SgSetupUtility] Unable to run uninstaller: "+x);
			}
			
			if(master.exists()) {
				System.out.println("[SgSetupUtility] WARNING ran SG uninstall but master folder still exists");
			}
		}
		
		//force kill anything SG related that is still running
		if(master.exists()) {
		
			//normal uninstall failed or wasn't run, force it
			System.out.println("[SgSetupUtility] Master folder exists, uninstall either didn't work or wasn't run, will force terminate and delete master folder");
		
			Stats stats=OsStats.getOsStats();
			stats.update();
			Stats.ProcessStatistic[] procs=stats.getProcessStatistics();
			for(Stats.ProcessStatistic proc:procs) {
				System.out.println("[SgSetupUtility] Process: "+proc.name+" "+proc.id+" "+proc.cmdLineArgs);
				
				//while testing we just kill everything remote accessy
				
				
				String lc=proc.cmdLineArgs.toLowerCase();
				
				// The match runs on the lowercased command line only and is broad. Any process
				// whose arguments contain one of these substrings, including "cmd.exe", is
				// terminated, not only gateway processes.
				if(lc.contains("remote access") || lc.contains("simpleservice") || lc.contains("simplegateway") || lc.contains("jucheck") || lc.contains("jusched") || lc.contains("-online.exe") || lc.contains("-offline.exe") || lc.contains("cmd.exe")) {
					System.out.println("[SgSetupUtility] Terminating "+proc.name+" "+proc.id);
					JWGenericOS.getInstance();
					// Ids from the process stats are strings and must parse as an int here.
					boolean dokill=JWGenericOS.terminateProcess(Integer.parseInt(proc.id));
					if(!dokill) {
						System.out.println("[SgSetupUtility] WARNING unable to terminate process "+proc.id);
						// Fallback used when terminateProcess reports failure: a forced taskkill
						// by PID, with its output and result ignored.
						RunCommandGetOutput.runCommandIgnoreOutput("taskkill.exe /PID "+proc.id+" /F");
					}
				}
			}
			
			
			//uninstall the service forcibly
			
			try {
				System.out.println("[SgSetupUtility] Forcibly terminating any remaining v4 services");
				// Throwable is caught so that a failure here still lets the folder deletion and
				// the recheck run.
				SGInstallationCheck.forceKillAllV4Services();
			}catch(Throwable t) {
				t.printStackTrace();
			}
			
			//give windows time to catch up after the processes were killed
			if(OS.isWindows()) {
				try {
					System.out.println("[SgSetupUtility] Sleeping to let windows catch up");
					Thread.sleep(10000);
				}catch(Exception ignore) {}
			}
			
			System.out.println("[SgSetupUtility] Forcibly deleting the v4 service folder");
			// Deletion comes after the kills and the Windows pause, since files held open by
			// running processes can block removal.
			SGInstallationCheck.forceDeleteV4ServiceFolder();
			
			
			//recheck
			
			if(master.exists()) {
				System.out.println("[SgSetupUtility] ERROR ran SG force delete but master folder still exists");
				// Prints whatever is still running before throwing, so the log shows which
				// processes were present when deletion failed.
				stats=OsStats.getOsStats();
				stats.update();
				procs=stats.getProcessStatistics();
				for(Stats.ProcessStatistic proc:procs) {
					System.out.println("[SgSetupUtility] Process: "+proc.name+" "+proc.id);
				}
				
				throw new Exception("Tried to forcibly terminate and delete SG but master folder still exists");
			}
		
		}
		
	}
	
	/**
	 * Swaps the file name's extension. A dot counts only if it lies in the name part, not in a
	 * parent directory. "dl/macos64-online.dmg" with ".app" gives "dl/macos64-online.app", and
	 * with "" gives "dl/macos64-online". A suffix without a dot gets one added. "a.b/file" is
	 * returned unchanged, because its only dot is in the directory.
	 */
	private static File replaceSuffix(File orig,String suffix) {
		String path=orig.getPath();
		int index=path.lastIndexOf('.');
		if(index!=-1 && index>=path.length()-orig.getName().length()) {
			path=path.substring(0,index);
			if(suffix.length()!=0) {
				if(suffix.startsWith(".")) {
					path+=suffix;
				}else {
					path+="."+suffix;
				}
			}
		}
		
		return new File(path);
	}
	/**
	 * Turns the downloaded archive into something runnable. On Windows the installer is returned
	 * as it is. On macOS the disk image is mounted, its .app copied beside the archive, and the
	 * image detached. Otherwise the archive is untarred and the folder it is expected to create is
	 * returned.
	 */
	private static File platformExtract(File archive) throws IOException {
		if(OS.isWindows()) {
			return archive;
		}
		
		//need to extract and install
		if(OS.isMacOS()) {
			
			RunCommandGetOutput.CommandResponse response=RunCommandGetOutput.runCommand(new String[] {"hdiutil","attach",archive.getCanonicalPath()});
			if(response.returnCode!=0) {
				System.out.println("hdiutil output:\n"+response.stdout);
				System.out.println("hdiutil errors:\n"+response.stderr);
				throw new IOException("hdiutil returned non-zero return code");
			}
			String diskPath=null;
			String volumePath=null;
			// Every output line is scanned, and the last line containing " /" or "\t/" wins. In
			// the example, that is the third line, which supplies both the /Volumes mount path and
			// the device column.
			String[] lines=response.stdout.trim().split("\n");
			for(String line:lines) {
				System.out.println("Line: "+line);
				
				//EXPECT something like
				/*
				/dev/disk2          	 FDisk_partition_scheme        	
				/dev/disk2s2        	 0xEF                          	
				/dev/disk2s1        	                               /Volumes/Remote Access Client	
				*/
				//the mount point is the text from the first " /" or "\t/", the disk is the first column
				
				int maxIndex=Math.max(line.indexOf(" /"), line.indexOf("\t/"));
				if(maxIndex!=-1) {
					volumePath=line.substring(maxIndex+1).trim();
					diskPath=new CharStack(line).popText(true);
				}
			}
			if(volumePath==null) {
				System.out.println("hdiutil output:\n"+response.stdout);
				System.out.println("hdiutil errors:\n"+response.stderr);
				throw new IOException("unable to get volume path from hdiutil output");
			}
			
			// Strips one trailing slash so the mount path is a plain directory path before it is
			// listed.
			if(volumePath.endsWith("/")) {
				volumePath=volumePath.substring(0,volumePath.length()-1);
			}
			
			//so we've got a volume mount point, find the .app folder on it
			
			File target=replaceSuffix(archive, ".app");
			
			File volume=new File(volumePath);
			File[] files=volume.listFiles();
			if(files==null) {
				throw new IOException("Unable to list volume provided by hdiutil "+volumePath);
			}
			// If the volume holds several .app entries, the last one in listing order is used.
			File source=null;
			for(File file:files) {
				if(file.getName().endsWith(".app")) {
					source=file;
				}
			}
			
			if(source==null) {
				throw new IOException("Couldn't find .app file in volume provided by hdiutil "+volumePath);
			}
			
			System.out.println("Copying "+source+" to "+target);
			// The old target is removed first because cp -r into an existing directory would nest
			// the source inside it rather than replace it.
			FileUtil.deleteDir(target);
			System.out.println("Deleting "+target);
			if(target.exists()) {
				System.out.println("ERROR unable to delete "+target);
			}
			RunCommandGetOutput.runCommand(new String[] {"cp","-r",source.getCanonicalPath(),target.getCanonicalPath()});
			System.out.println("Copying finished");
			
			
			//make the copied app fully accessible
			System.out.println("chmodding "+target);
			// chmod is not recursive here, so only the top .app folder's own mode is set.
			RunCommandGetOutput.runCommand(new String[] {"chmod","777",target.getCanonicalPath()});
			
			
			//unmount the disk image
			RunCommandGetOutput.runCommandNoWait(new String[] {"hdiutil","detach",diskPath});
			
			return target;
			
		}else {
			//linux presumably
			System.out.println("Extracting tar archive");
			
			// tar extracts into the working directory. runSgTest passes a bare file name such as
			// "linux64-online.tar", whose getParentFile() is null, so the expected folder below is
			// resolved against the working directory too.
			RunCommandGetOutput.runCommand(new String[] {"tar","-xf",archive.getCanonicalPath()});
			
			//assume the archive is <name><archsuffix> e.g. linux64-online.tar
			//and that it extracts to a folder Remote Access-<name> e.g. Remote Access-linux64-online
			//(don't forget stripping the extension first!)
			
			String extractFolderName=replaceSuffix(archive, "").getName();
			// For "linux64-online.tar", the suffix is stripped to "linux64-online" and the folder
			// name is the fixed prefix followed by that base name.
			File extracted=new File(archive.getParentFile(),"Remote Access-"+extractFolderName);
			
			System.out.println("chmodding "+extracted);
			RunCommandGetOutput.runCommand(new String[] {"chmod","777",extracted.getCanonicalPath()});
			
			return extracted;
			
			
		}
	}
	
	/**
	 * Defaults to waiting for the program to exit.
	 */
	private static RunCommandGetOutput.CommandResponse platformRun(File app,String[] args) throws IOException {
		return platformRun(app, args, true);
	}
	/**
	 * Runs the app with args, with the working directory set to the executable's folder; on macOS
	 * the app is first converted to its wrapper executable. With wait false, the child's stdin is
	 * closed, its output goes to discarding sinks through ProcessPrinter, and null is returned.
	 * Otherwise the finished response is returned, and output is printed only on a non-zero exit.
	 * Callers in this class ignore the response.
	 */
	private static RunCommandGetOutput.CommandResponse platformRun(File app,String[] args,boolean wait) throws IOException {
		
		//on mac, given a file /path/to/SomeApp.app we need to convert it to /path/to/SomeApp.app/Contents/MacOS/osxwrapper
		
		System.out.println("[PlatformRun] Original: "+app);
		app=convertToExe(app);
		
		
		System.out.println("[PlatformRun] Converted: "+app);
		
		// The command is the executable path followed by args, so app X with {"uninstall"} gives
		// {X, "uninstall"}.
		String[] cmd=new String[1+args.length];
		cmd[0]=app.getCanonicalPath();
		System.arraycopy(args, 0, cmd, 1, args.length);

		for(String param:cmd) {
			System.out.println("[PlatformRun] Cmd: "+param);
		}
		
		if(!wait) {
			//not waiting, just launch it
			
			Process p=Runtime.getRuntime().exec(cmd,null,app.getParentFile());
			p.getOutputStream().close();
			
			new ProcessPrinter(p, new NullOutputStream(), new NullOutputStream());
			
			return null;
			
		}else {
		
			RunCommandGetOutput.CommandResponse response=RunCommandGetOutput.runCommand(cmd,app.getParentFile());
			
			System.out.println("[PlatformRun] Retcode: "+response.returnCode);
			if(response.returnCode!=0) {
				System.out.println("[PlatformRun] Stdout: "+response.stdout);
				System.out.println("[PlatformRun] Stderr: "+response.stderr);
			}
		
			return response;
		}
	}
	
	/**
	 * On macOS, "/p/Foo" and "/p/Foo.app" both become "/p/Foo.app/Contents/MacOS/osxwrapper", and
	 * a path already ending in osxwrapper is returned unchanged. Other platforms get the file back
	 * as it is.
	 */
	private static File convertToExe(File app) {
		if(OS.isMacOS()) {
			//NOT /path/to/SomeApp but /path/to/SomeApp.app
			
			String name=app.getName();
			if(name.endsWith("osxwrapper")) {
				//already done!
				return app;
			}
			
			if(!name.endsWith(".app")) {
				app=new File(app.getAbsolutePath()+".app");
			}
			
			return new File(new File(new File(app,"Contents"),"MacOS"),"osxwrapper");
		}else {
			return app;
		}
	}
	
	/**
	 * Builds the path only and does not check that the file exists; runSgTest polls until this
	 * file and the ID file both appear.
	 */
	public static File getServiceXmlConfig() throws IOException {
		File master = SGInstallationCheck.getStandardSgMasterFolder();
		File config=new File(master,"JWAppsSharedConfig");
		File xml=new File(config,"serviceconfig.xml");
		
		return xml;
	}
	
	public static File getServiceIdFile() throws IOException {
		File master = SGInstallationCheck.getStandardSgMasterFolder();
		File config=new File(master,"JWAppsSharedConfig");
		File xml=new File(config,"serviceid.dat");
		
		return xml;
	}
	
	/**
	 * Replaces every line containing "<ConnectTo" with a bare "<ConnectTo>url</ConnectTo>",
	 * dropping that line's indentation and any other text on it; other lines are kept. The output
	 * is rejoined with "\n", so the file always ends with exactly one newline. If no line matches,
	 * only that trailing newline may change.
	 */
	private static void resetServiceServerURL(String targetURL) throws IOException {
		
		File xml=getServiceXmlConfig();
		
		
		String utf8=FileUtil.readFileAsStringUTF8(xml);
		
		String[] lines=utf8.split("\n");
		boolean added=false;
		ArrayList<String> results=new ArrayList<>();
		for(String line:lines) {
			if(line.indexOf("<ConnectTo")==-1) {
				results.add(line);
			}else {
				results.add("<ConnectTo>"+targetURL+"</ConnectTo>");
				added=true;
			}
		}
		
		StringBuffer sb=new StringBuffer();
		for(String line:results) {
			sb.append(line).append("\n");
		}
		FileUtil.writeFileAsStringUTF8(xml, sb.toString());
	}
	
	
	
	/**
	 * With no arguments under a setup launch, the full battery runs. With no arguments otherwise,
	 * usage is printed and the process exits with status 0. Any other call expects all five
	 * arguments.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length<=0 && JWLaunchProperties.isDortaNixSetup()) {
			
			//this has been run via installer or updater as part of our internal testing
			
			JWTesting.reportStandaloneSuccess("SgSetupUtility launched OK");
			
			runSgUpgradeTestBattery();
			
		}else {
			System.out.println("[SgSetupUtility] Testing mode, usage: SgSetupUtility <dloadserver> <targetserver> <online|offline> <clean|overwrite> <normal|preconfigured|stopstart|delete>");
			//just for testing purposes, manually run this
			
			String downloadServerURL;
			String targetServerURL;
			boolean online;
			boolean clean;
			int type;
			
			
			if(args.length==0) {
				System.exit(0);
			}
			
			
			downloadServerURL=args[0];
			targetServerURL=args[1];
			online=args[2].equals("online");
			clean=args[3].equals("clean");
			// "normal" maps to 0, "stopstart" to 3 and "delete" to 2; any other word, including
			// "preconfigured", maps to 1. The connection check then gets a single attempt.
			if(args[4].equals("normal")) {
				type=0;
			}else if(args[4].equals("stopstart")) {
				type=3;
			}else if(args[4].equals("delete")) {
				type=2;
			}else {
				type=1;
			}
			
			runSgTest(downloadServerURL, targetServerURL, online, clean, type,1);
		}
	}
	
	/**
	 * Appends "version" to the base URL and reads the whole response. It returns the trimmed text
	 * only if it contains "SSuite-", and null for anything else, including network errors. The
	 * battery treats null as meaning no further servers exist.
	 */
	private static String getVersion(String server) {
		if(!server.endsWith("/")) {
			server+="/";
		}
		server+="version";
		
		try {
			URL url=new URL(server);
			System.out.println("Querying for version "+url);
			InputStream in=url.openStream();
			String version=StreamUtils.readAllAsString(in);
			in.close();
			if(version.indexOf("SSuite-")==-1) {
				throw new Exception("Not a valid SH server");
			}
			return version.trim();
			
		} catch (Exception x) {
			return null;
		}
	}
	
	/**
	 * Loads the command-line API jar from the update server onto the classpath; a failed download
	 * is reported and the battery continues. It then finds older servers, gathers every password,
	 * and runs numbered cases, each reported on its own.
	 */
	private static void runSgUpgradeTestBattery() {
		
		//test downloads from each older sh4x server until one is the same version or newer, and try to connect through each one
		
		
		//check what the latest version is on this server
		String target = JWLaunchProperties.getProperty("update_url");
		JWLaunchProperties.getProperty("password");

		
		try {
			String apijar=StringUtil.ensureTrailing(target, "/")+"technician/QuaneVik%20Technician-java-online.jar";
			URL url=new URL(apijar);
			System.out.println("Attempting to download cmd API jar from "+url);
			InputStream in=url.openStream();
			byte[] dat=utils.stream.StreamUtils.readAll(in);
			
			File jar=new File("techapi.jar");
			FileUtil.writeFile(jar, dat);
			
			ClassPathHacker.addFile(jar);
			
			JWTesting.reportStandaloneSuccess("Successfully loaded cmdline API jar");
			
		} catch (IOException x) {
			x.printStackTrace();
			JWTesting.reportStandaloneFail("Successfully loaded cmdline API jar",x);
		}
		
		
		String build = getVersion(target);
		
		
		ArrayList<String> testurls=new ArrayList<>();
		StringBuffer details=new StringBuffer();
		// Probes numbered servers upward from 2 and stops at the first that gives no valid
		// version, or where Version.isBuildSameOrNewer(build, otherBuild) holds. Only a contiguous
		// run of servers is tested. If servers 2 to 5 qualify and 6 does not, 2 to 5 are tested
		// and higher numbers are never probed.
		for(int i=2;i<=99;i++) {
			String test="http://sh4"+i+".test-servers.example";
			
			String otherBuild=getVersion(test);
			if(otherBuild==null) {
				//can't get this version at all, no more versions
				break;
			}
			if(Version.isBuildSameOrNewer(build, otherBuild)) {
				//no more versions older than this one
				break;
				
			}else {
				//at least this version is downloadable, and older, so test it!
				testurls.add(test);
				
				System.out.println("Will test: "+test+" "+otherBuild+" < "+build);
				details.append("Will test: "+test+" "+otherBuild+" < "+build+"\n");
			}
		}
		
		
		// All password prompts happen here, the target first, so the long runs below need no
		// further input.
		try {
			getPasswordFor(target);
		} catch (IOException x) {
			x.printStackTrace();
		}
		
		for(String testurl:testurls) {
			try {
				getPasswordFor(testurl);
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		
		JWTesting.reportStandaloneSuccess("Got test servers x"+testurls.size(),details.toString());

		
		
		String name="SgSetupUtilityAutotest";
		
		String attempt="";
		
		// Case numbers are padded to two digits (T01, T02 and so on). There are four fixed cases
		// plus two per older server, so three older servers give cases T01 to T10.
		int T=1;
		
		// Cases involving older servers get more connection attempts, 5, than cases on the latest
		// version only, 2.
		int latestAttempts=2;
		int oldServerAttempts=5;
		
		boolean online=true;
		boolean offline=false;
		
		// Each case has its own try block, so a failure is reported and the next case still runs.
		try {
			
			attempt="T"+Padder.padStart(""+(T++), 2,'0')+" - Install latest version from clean, online, preconfigured";
			
			runSgTest(target,target,online,true,TYPE_INSTALL_PRECONFIGURED,latestAttempts);
			
			JWTesting.reportStandaloneSuccess(attempt);
		} catch (Exception x) {
			
			JWTesting.reportStandaloneFail(attempt, x);
		}
		
		try {
			
			attempt="T"+Padder.padStart(""+(T++), 2,'0')+" - Install latest version from clean, offline, preconfigured";
			
			runSgTest(target,target,offline,true,TYPE_INSTALL_PRECONFIGURED,latestAttempts);
			
			JWTesting.reportStandaloneSuccess(attempt);
			
		} catch (Exception x) {
			
			JWTesting.reportStandaloneFail(attempt, x);
		}
		
		
		try {
			
			attempt="T"+Padder.padStart(""+(T++), 2,'0')+" - Manually forcibly delete, then install online preconfigured";
			
			// The delete type skips the clean step in runSgTest and instead runs
			// removeSgInstall(false) in its own branch. The second call then reinstalls from
			// clean.
			runSgTest(target,target,online,true,TYPE_INSTALL_MANUAL_DELETE,latestAttempts);
			runSgTest(target,target,online,true,TYPE_INSTALL_PRECONFIGURED,latestAttempts);
			
			JWTesting.reportStandaloneSuccess(attempt);
		} catch (Exception x) {
			
			JWTesting.reportStandaloneFail(attempt, x);
		}
		
		try {
			
			attempt="T"+Padder.padStart(""+(T++), 2,'0')+" - Manually forcibly delete, then install offline preconfigured";
			
			runSgTest(target,target,offline,true,TYPE_INSTALL_MANUAL_DELETE,latestAttempts);
			runSgTest(target,target,offline,true,TYPE_INSTALL_PRECONFIGURED,latestAttempts);
			
			JWTesting.reportStandaloneSuccess(attempt);
		} catch (Exception x) {
			
			JWTesting.reportStandaloneFail(attempt, x);
		}
		
		
		for(String oldserver:testurls) {
			String oldname=oldserver;
			int index=oldname.indexOf("://");
			oldname=oldname.substring(index+3);
			
			try {
				
				attempt="T"+Padder.padStart(""+(T++), 2,'0')+" - Connecting to RA service downloaded from "+oldname;
				
				// Installs the older server's offline package and connects through the latest
				// target. Because the download and target URLs differ, runSgTest rewrites the
				// config to the target first. The next case does the reverse.
				runSgTest(oldserver,target,offline,true,TYPE_INSTALL_PRECONFIGURED,oldServerAttempts);
				
				JWTesting.reportStandaloneSuccess(attempt);
			} catch (Exception x) {
				
				JWTesting.reportStandaloneFail(attempt, x);
				
			}
			
			
			try {
				
				attempt="T"+Padder.padStart(""+(T++), 2,'0')+" - Connecting to Latest RA service via "+oldname;
				
				runSgTest(target,oldserver,offline,true,TYPE_INSTALL_PRECONFIGURED,oldServerAttempts);
				
				JWTesting.reportStandaloneSuccess(attempt);
			} catch (Exception x) {
				
				JWTesting.reportStandaloneFail(attempt, x);
			}
		}
		
		JWTesting.reportStandaloneSuccess("All tests completed");
			
		
	}
	
	public static void runSgTest(String downloadServerURL, String targetServerURL, boolean online, boolean clean,int type,int connectAttempts) throws Exception {
		
		String serviceName="SgSetupUtilityTestService";

		if(OS.isMacOS()) {
			if(!JWMacOS.haveSudoPermissions()) throw new Exception("SgSetupUtility MUST be run as ROOT");
		}else if(OS.isLinux()) {
			if(!JWLinuxOS.haveSudoPermissions()) throw new Exception("SgSetupUtility MUST be run as ROOT");
		}
		
		
		File master = SGInstallationCheck.getStandardSgMasterFolder();

		System.out.println("[SgSetupUtility] Master folder is "+master+" (exists="+master.exists()+")");
		System.out.println("[SgSetupUtility] Download Server URL: "+downloadServerURL);
		System.out.println("[SgSetupUtility] SH Server URL: "+targetServerURL);
		System.out.println("[SgSetupUtility] Clean: "+clean);
		System.out.println("[SgSetupUtility] Type: "+type);
		
		// The delete type skips this step because its own branch performs the same removal.
		if(clean && type!=2) {
			//uninstall if its there
			System.out.println("[SgSetupUtility] Attempting to uninstall SG, will delete if necessary");
			removeSgInstall(true);
		}
		
		if (!downloadServerURL.endsWith("/")) {
			downloadServerURL += "/";
		}

		
		//work out the archive name to fetch from the download server
		String platform;
		// Picks the archive name by platform. For example, 64-bit Linux online gives
		// "linux64-online.tar". Windows XP/2003 gets the 32-bit build, and any other Windows gets
		// the 64-bit one.
		if(OS.isMacOS()) {
			if(online) {
				platform="macos64-online.dmg";
			}else {
				platform="macos64-offline.dmg";
			}
		}else if(OS.isLinux64bit()) {
			if(online) {
				platform="linux64-online.tar";
			}else {
				platform="linux64-offline.tar";
			}
		}else if(OS.isLinux()){
			if(online) {
				platform="linux32-online.tar";
			}else {
				platform="linux32-offline.tar";
			}
			
		}else if(OS.isWindowsXpOr2003()) {
			if(online) {
				platform="windows32-online.exe";
			}else {
				platform="windows32-offline.exe";
			}
		}else {
			//assume modern
			if(online) {
				platform="windows64-online.exe";
			}else {
				platform="windows64-offline.exe";
			}
		}
		
		if(type==TYPE_INSTALL_STOP_START_SERVICE_UPGRADE) {
			//launch stopservice,startservice and leave it do its thing.
			
			System.out.println("[SgSetupUtility] Stop-starting service to trigger upgrade");
			
			
			// The stop and start apps live in a folder named after the service under the master
			// folder. They run in that order, each waited for, and on macOS each is resolved to
			// its wrapper executable.
			File stopper=new File(new File(master,serviceName),serviceName+"Stop.app");
			File starter=new File(new File(master,serviceName),serviceName+".app");
			
			System.out.println("Stopping service...");
			platformRun(stopper, EMPTY_ARGS);
			System.out.println("Starting service...");
			platformRun(starter, EMPTY_ARGS);
					
		}else if(type==TYPE_INSTALL_MANUAL_DELETE) {
			//this terminates the service and deletes the service folder if its there.
			System.out.println("[SgSetupUtility] Terminating the service and deleting install folder");
			removeSgInstall(false);
			
		}else {	
			//TYPE_INSTALL can be normal/preconfigured
			
			System.out.println("[SgSetupUtility] Downloading service from dl server URL and pointing at target server URL");
			
			String download=downloadServerURL+"access/Remote%20Access-"+platform+"?language=en&hostname="+URLEncoder.encode(downloadServerURL);
			boolean popupHelp=false;
			// The preconfigured type adds the service name, silent mode and the server list; the
			// normal type sends only language and hostname.
			if(type==TYPE_INSTALL_PRECONFIGURED) {
				//install silently with a named service preconfigured with the server
				download+="&name="+serviceName+"&silent=yes&servers="+URLEncoder.encode(downloadServerURL);
			}
			
			URL downloadURL=new URL(download);
			System.out.println("[SgSetupUtility] Downloading from "+downloadURL);
			BufferedInputStream bin=new BufferedInputStream(downloadURL.openStream());
			
			
			byte[] dat= utils.stream.StreamUtils.readAll(bin);
			System.out.println("[SgSetupUtility] Read "+dat.length+" bytes");
			
			// The archive is written to the working directory under the platform name, replacing
			// any earlier download. A failed delete is only logged.
			File output=new File(platform);
			output.delete();
			if(output.exists()) {
				System.out.println("[SgSetupUtility] ERROR unable to delete archive ready for download");
			}
			FileUtil.writeFile(output,dat);
			System.out.println("[SgSetupUtility] Downloaded to file "+output);
			System.out.println("[SgSetupUtility] Absolute path "+output.getAbsolutePath());
			
			
			
			//NOTE on mac, this copies the .app out of the .dmg next to the archive, on linux it untars into a single dir
			File extracted=platformExtract(output);
			
			// Runs the installer and waits for it to exit before the version-specific start and
			// the file polling below.
			platformRun(extracted,EMPTY_ARGS);
			
			//services downloaded from a 4.2 server have to be started manually
			if(downloadServerURL.contains("sh42.")) {
				
				// Waits up to 60 s for the start program to appear, pauses 7 s more, then launches
				// it without waiting. On an unrecognised OS, start stays null and this step is
				// skipped.
				File config=new File(SGInstallationCheck.getStandardSgMasterFolder(),"JWAppsSharedConfig");
				File sgservice=new File(config,"SimpleGatewayService");
				
				File start=null;
				
				if(OS.isWindows()) {
					start=new File(sgservice,"SimpleGatewayService.exe");
				}else if(OS.isMacOS()){
					start=new File(sgservice,"SimpleGatewayService.app");
				}else if(OS.isLinux()) {
					start=new File(sgservice,"SimpleGatewayService");
				}
				
				if(start!=null) {
				
					long timeout=System.currentTimeMillis()+60000;
					while(!start.exists()) {
						System.out.println("[SgSetupUtility] Waiting for 4.2 service start shortcut to appear");
						Thread.sleep(1000);
						if(System.currentTimeMillis()>timeout) {
							throw new Exception("4.2 service start shortcut never appeared");
						}
					}
					
					Thread.sleep(7000);
					System.out.println("[SgSetupUtility] Attempting to manually start 4.2 SG service...");
					platformRun(start,EMPTY_ARGS,false);
				}
			}
			
			
			// Polls once a second for up to 300 s until both files exist. It then optionally
			// rewrites the server URL after a 5 s pause, counts down 10 s, runs the connection
			// check with connectAttempts tries and returns.
			File xml=getServiceXmlConfig();
			File iddat=getServiceIdFile();
			long giveup=System.currentTimeMillis()+300000;
			do {
				
				if(xml.exists() && iddat.exists()) {
					
					//if the server has been overridden, rewrite it now, then launch the test session
					if (!downloadServerURL.equals(targetServerURL)) {
						
						Thread.sleep(5000);
						//rewrite the server URL in the XML config
						System.out.println("[SgSetupUtility] Overwriting config server URL to "+targetServerURL);
						resetServiceServerURL(targetServerURL);
						
					}
					
					for(int i=10;i>0;i--) {
						System.out.println("[SgSetupUtility] Launching session in "+i+"...");
						Thread.sleep(1000);
					}
					System.out.println("[SgSetupUtility] Launching session via "+targetServerURL);
					testSgWorkingOk(targetServerURL,connectAttempts);
					
					return;
					
				}else {
					System.out.println("[SgSetupUtility] Waiting for SG XML config and SGID file to appear...");
					Thread.sleep(1000);
				}
			} while(System.currentTimeMillis()<=giveup);
			
			
			
			// Reached only when the 300 s deadline passes; the message records which of the two
			// files was missing.
			throw new IOException("SG XML file or SGID didn't appear (xml="+xml.exists()+") (iddat="+iddat.exists()+")");
		}
	}
	
	
	
}
