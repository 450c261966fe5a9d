/*
 * Removes a gateway installation from its fixed install location, driven by a Message from
 * getUninstallMessage that holds a log path and serialized translations. removeSGInstallation
 * loads the translations into Language, checks that the install directory can be written, and
 * shows a notice dialog for up to five seconds that the user can cancel. It then calls removeNow
 * unless cancelled. removeNow finds the directory holding the start script and undoes the setup
 * for each platform: a Windows service through SimpleService.exe, or a cron entry, a macOS agent
 * and the running service on other systems.
 */
package com.syrorio.shelp.util;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.service.SimpleServiceOutputParser;
import com.syrorio.utils.CronTabUtil;
import com.quanevik.macos.MacOSServiceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

import dortanix.logging.ProcessOutputUtil;

import valriza.message.Message;
import utils.ostools.OS;
import utils.progtools.ProcessPrinter;
import utils.swing.images.ImageLoader;
import utils.vm.VMFork;

public class SimpleGatewayUninstallerV3 extends Thread {

	/**
	 * Index 0 is the log file path and index 1 the translation bytes, the order that
	 * removeSGInstallation reads.
	 */
	public static Message getUninstallMessage(String logFileLocation, byte[] translations) {

		Message message = new Message();
		message.append(logFileLocation);
		message.append(translations);

		return message;

	}

	private static ProcessOutputUtil initLog(File logFile) throws FileNotFoundException {
		ProcessOutputUtil output = new ProcessOutputUtil("SimpleGatewayUninstaller", logFile);
		output.logMessage("Created log file: "+logFile.getAbsolutePath());
		return output;
	}

	public static void removeSGInstallation(Message message) throws FileNotFoundException {

		ProcessOutputUtil outputUtil = null;
		// Opened outside the try, so a log that cannot be opened throws FileNotFoundException to
		// the caller and no result is written.
		outputUtil = initLog(new File( (String) message.get(0)));

		try {

			byte[] translations = (byte[]) message.get(1);
			// Language must be loaded from the passed bytes before any Language.get call below
			// builds the dialog text.
			Language.DEFLANG_SRC = translations;
			Language.DEFLANG = new SafeResourceBundle(new ByteArrayInputStream(Language.DEFLANG_SRC));

			File installDir = SimpleGateway.getV3InstallLocation();

			boolean canWriteToAtLeastOneDir = false;
			// getV3InstallLocation returns the cached File, so this tests the same directory as
			// installDir. A failed write throws, which the catch turns into result 2.
			if( SimpleGateway.canWriteToDir(SimpleGateway.getV3InstallLocation()) ) {
				canWriteToAtLeastOneDir = true;
			}

			//Check we can write to location
			if( canWriteToAtLeastOneDir == false ) {
				throw new IOException("SimpleGateway Uninstall: Access Denied.");
			}

			outputUtil.logMessage("[SimpleGatewayUninstaller] Showing visibility dialog");
			// The wait below is on this listener's NOTIFY object, and the decision after it reads
			// the listener's cancelled field.
			SimpleGatewayInstallerV3.CancelListener cl = new SimpleGatewayInstallerV3.CancelListener();
			try {
				SimpleGatewayVisibilityDialog vv = new SimpleGatewayVisibilityDialog(
						Language.get("PERSISTENT_CONNECTION_REMOVED_TITLE"),
						Language.get("CANCEL"),
						ImageLoader.getImageIcon("images/svg/dialogs/information.svg,48"),
						Language.get("PERSISTENT_CONNECTION_REMOVED_MESSAGE"),
						ImageLoader.getImageIcon("images/svg/general/cancel.svg,16")
						);
				cl.vv = vv;
				vv.addActionListener(cl);
				vv.setVisible(true);
				try {
					synchronized(cl.NOTIFY) {
						// Waits at most 5000 ms. A notify on NOTIFY ends the wait early, and
						// either way the dialog is hidden next.
						cl.NOTIFY.wait(5000);
					}
				} catch(Throwable t) {
					t.printStackTrace();
				}
				vv.setVisible(false);
			} catch(Throwable t) {
				// A dialog failure is only logged, and removal still runs unless cancelled was
				// set.
				outputUtil.logMessage("Error showing visibility dialog: "+t.getMessage());
				t.printStackTrace();
			}

			// When cancelled, nothing is removed and no result code is written before the log is
			// closed.
			if( cl.cancelled == false ) {
				removeNow(installDir.getAbsolutePath(), outputUtil);
				outputUtil.writeResult(1);
			}
		} catch (Throwable t) {
			if( outputUtil != null ) {
				outputUtil.writeResult(2);
				outputUtil.logMessage(t.getMessage());
				outputUtil.logError(t.getMessage());
				outputUtil.logStackTrace(t);
			}
		} finally {
			if( outputUtil != null ) {
				outputUtil.close();
			}
		}

	}

	private static void removeNow(String dir, ProcessOutputUtil outputUtil) throws Exception {
		// If the given directory has neither start script, the working directory is tried, then
		// the directory two levels up. When both hold a script, the later two-levels-up path wins.
		// A trailing separator is stripped so later concatenation does not double it.
		if( !(new File(dir+"\\gatewaystart.bat")).exists() && !(new File(dir+"/gatewaystart.sh")).exists() ) {
			if( (new File("./gatewaystart.sh")).exists() || (new File(".\\gatewaystart.bat")).exists() ) {
				dir = new File(".").getCanonicalPath();
				if( dir.endsWith(File.separator) ) {
					dir = dir.substring(0, dir.length()-1);
				}
			}
			if( (new File("../../gatewaystart.sh")).exists() || (new File("..\\..\\gatewaystart.bat")).exists() ) {
				dir = new File(".." + File.separator + ".." + File.separator).getCanonicalPath();
				if( dir.endsWith(File.separator) ) {
					dir = dir.substring(0, dir.length()-1);
				}
			}
		}

		String javaExe = VMFork.getJavaExe();
		if( OS.isWindows() ) {
			outputUtil.logMessage("[SimpleGatewayUninstaller] Removing gatewaystart.bat");
			(new File(dir+File.separator+"gatewaystart.bat")).delete();
			// SimpleService.exe is looked for in dir, then dir/lib, then dir/service. The last
			// path is used as it stands even if no file is there.
			File simpleServiceFile = new File(dir, "SimpleService.exe");
			if( !simpleServiceFile.exists() ) {
				simpleServiceFile = new File(dir+File.separator+"lib", "SimpleService.exe");
			}
			if( !simpleServiceFile.exists() ) {
				simpleServiceFile = new File(dir+File.separator+"service", "SimpleService.exe");
			}
			outputUtil.logMessage("[SimpleGatewayUninstaller] Removing Windows service");
			// Runs with dir as the working directory. The process exit is awaited before the
			// output parser is asked for an outcome.
			Process p = Runtime.getRuntime().exec(new String[] { simpleServiceFile.getAbsolutePath() , "-uninstall", "sgateway.service" } , null, new File(dir));
			new ProcessPrinter(p, System.out, System.out);
			SimpleServiceOutputParser out = new SimpleServiceOutputParser(p);
			p.waitFor();
			try {
				out.parse();
			} catch (IOException t) {
				Throwable tt = t.getCause();
				if( tt == null ) {
					throw t;
				}
				String message = getStacktrace(tt);
				if( message.indexOf("1060:") == -1 ) {
					throw t;
				}
				outputUtil.logMessage("[SimpleGatewayUninstaller] No existing service found");
			}
		} else if ( OS.isMacOS() ) {
			File cronFile = new File(dir+"/cron/cronStart.sh");

			// On macOS the cron entry is removed only if its start script exists. On other
			// non-Windows systems the removal is always attempted.
			if( cronFile.exists() ) {
				outputUtil.logMessage("[SimpleGatewayUninstaller] Removing cron entry");
				CronTabUtil.removeRebootCronJob("sh "+dir+"/cron/cronStart.sh");
			}

			// startLogMessage and endLogMessage bracket the agent removal, whose output goes
			// straight to the log's stream.
			outputUtil.startLogMessage();

			MacOSServiceManager.removeAgent("QuaneVikService", outputUtil.getPrintStream());

			outputUtil.endLogMessage();

			outputUtil.logMessage("[SimpleGatewayUninstaller] Stopping service");

			// The stop class runs from lib/customer.jar relative to dir. The process is not
			// awaited, so the script is deleted right after launch.
			Process p = Runtime.getRuntime().exec(new String[] { javaExe , "-cp", "lib"+File.separator+"customer.jar", "com.syrorio.sgateway.SimpleGatewayServiceStop" } , null, new File(dir));
			new ProcessPrinter(p, System.out, System.out);

			outputUtil.logMessage("[SimpleGatewayUninstaller] Removing gatewaystart.sh");
			(new File(dir+File.separator+"gatewaystart.sh")).delete();

		} else {

			outputUtil.logMessage("[SimpleGatewayUninstaller] Stopping service");

			Process p = Runtime.getRuntime().exec(new String[] { javaExe , "-cp", "lib"+File.separator+"customer.jar", "com.syrorio.sgateway.SimpleGatewayServiceStop" } , null, new File(dir));
			new ProcessPrinter(p, System.out, System.out);

			outputUtil.logMessage("[SimpleGatewayUninstaller] Removing gatewaystart.sh");
			(new File(dir+File.separator+"gatewaystart.sh")).delete();

			outputUtil.logMessage("[SimpleGatewayUninstaller] Removing cron entry");
			CronTabUtil.removeRebootCronJob("sh "+dir+"/cron/cronStart.sh");

		}
	}

	/**
	 * Renders the full stack trace, including causes, into a string for the text search above. The
	 * bytes are decoded with the default charset.
	 */
	private static String getStacktrace(Throwable t) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		t.printStackTrace(ps);
		return os.toString();
	}

}
