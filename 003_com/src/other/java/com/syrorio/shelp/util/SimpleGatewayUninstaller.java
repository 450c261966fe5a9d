/*
 * Launches the same service bundle through AllPlatformWrapper to remove it, with
 * sg_silent_uninstall set and no config payload or proxy. Instances come from a URL and a language
 * list, or from a Message laid out by getUninstallMessageFor, which also opens a log.
 * uninstallSimpleGateway wraps doUninstallSimpleGateway, writes result 1 or 2 to the log when
 * there is one, closes it, and never lets an exception escape.
 */
package com.syrorio.shelp.util;

import build.BuildConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Properties;

import dortanix.allplatformwrapper.AllPlatformWrapper;
import dortanix.jwutils.JWSystem;
import dortanix.logging.LogPoller;
import dortanix.logging.ProcessOutputUtil;
import dortanix.logging.ProcessResult;

import utils.message.Message;

public class SimpleGatewayUninstaller {

	private String updateURL;
	/**
	 * Null unless the instance was built from a Message. Every log call below checks for this.
	 */
	private ProcessOutputUtil outputUtil = null;
	private String supportedLanguages;

	public SimpleGatewayUninstaller(String updateURL, String supportedLanguages) throws Exception {

		this.updateURL = updateURL;
		this.supportedLanguages = supportedLanguages;

	}


	public SimpleGatewayUninstaller(Message installMessage) throws Exception {

		// Indices follow getUninstallMessageFor: 0 URL, 1 log path, 2 languages.
		updateURL = installMessage.getAsString(0);

		String logFileLocation = installMessage.getAsString(1);
		outputUtil = initLog(new File(logFileLocation));

		supportedLanguages = installMessage.getAsString(2);

	}

	private static ProcessOutputUtil initLog(File logFile) throws FileNotFoundException {
		ProcessOutputUtil output = new ProcessOutputUtil("SimpleGatewayUninstaller", logFile);
		output.logMessage("Created log file: "+logFile.getAbsolutePath());
		return output;
	}

	public static String getSGUpdateURL() {
		String updateURL = JWSystem.getUpdateURL();
		int doubleSlash = updateURL.indexOf("://");
		// Same reduction as in the installer: the scheme and authority are kept and the path is
		// replaced by /access.
		int nextSlash = updateURL.indexOf('/', doubleSlash+3);
		if( nextSlash != -1 ) {
			updateURL = updateURL.substring(0, nextSlash);
		}
		updateURL += "/access";
		return updateURL;
	}

	public static Message getUninstallMessageFor(String updateURL, String supportedLanguages, String logFileToWriteTo) {
		Message m = new Message();
		m.append(updateURL);
		m.append(logFileToWriteTo);
		m.append(supportedLanguages);
		return m;
	}

	/**
	 * Any throwable, including a timeout, is logged and turned into result 2 rather than passed
	 * on.
	 */
	public void uninstallSimpleGateway(boolean waitForResult) {
		try {
			doUninstallSimpleGateway(waitForResult);
			if( outputUtil != null ) {
				outputUtil.writeResult(1);
			}
		} catch (Throwable t) {
			error(t.getMessage());
			stacktrace(t);
			if( outputUtil != null ) {
				outputUtil.writeResult(2);
			}
		} finally {
			if( outputUtil != null ) {
				outputUtil.close();
			}
		}
	}

	/**
	 * Removes at most one trailing slash before the URL is given to the wrapper.
	 */
	private void checkUpdateURL() {
		if( updateURL.endsWith("/") ) {
			updateURL = updateURL.substring(0, updateURL.length()-1);
		}
	}

	public void doUninstallSimpleGateway(boolean waitForResult) throws Exception {
		checkUpdateURL();
		println("[SimpleGatewayInstaller] Initiating all platforms installation");
		String appName = BuildConstants.BUNDLE_SG_SERVICE;
		String installType = "perm_all";
		boolean matchVersions = false;
		Properties lprops = new Properties();
		lprops.setProperty("sg_silent_uninstall", "true");
		lprops.setProperty("supported_langs", supportedLanguages);
		lprops.setProperty("show_no_ui", "true");
		// The debug-logging deadline and the wait for a result share this 300000 ms value.
		long WAIT = 5*60000; //5 minutes
		lprops.setProperty("debug_logging_until", ""+(System.currentTimeMillis()+WAIT));
		println("[SimpleGatewayInstaller] Launching JW All Platforms Wrapper now");
		// Console output goes to the log's stream during the launch and is restored in the
		// finally, including on the early return.
		PrintStream originalSout = System.out;
		if( outputUtil != null ) {
			System.setOut(outputUtil.getPrintStream());
		}
		try {
			AllPlatformWrapper apw = new AllPlatformWrapper(appName, updateURL, installType, false, null, matchVersions, lprops, false, "5", false);
			LogPoller lp = apw.getLogPoller();
			lp.addReturnIfAutoupdateFailed();
			lp.addReturnOnErrorCase("Remote Access Configure");
			lp.addReturnOnAnyCase("Remote Access Service");
			apw.prepareForLaunch();
			apw.launchNow();
			// When not waiting, the uninstall counts as done as soon as the wrapper is launched.
			if( !waitForResult ) {
				println("[SimpleGatewayInstaller] JW All Platforms Wrapper launched, ignoring result");
				return;
			} else {
				println("[SimpleGatewayInstaller] JW All Platforms Wrapper launched, waiting for result");
			}
			ProcessResult result = lp.waitForResult(WAIT);
			println("[SimpleGatewayInstaller] Got result");
			// Null means the five-minute wait ended with no result. Otherwise the failure message
			// carries result.getErrors().
			if( result == null || result.isOK() == false ) {
				if( result == null ) {
					println("[SimpleGatewayInstaller] Silent install timed out");
					throw new Exception("SimpleGateway installation timed out");
				} else {
					println("[SimpleGatewayInstaller] Silent install failed "+result);
					throw new Exception("SimpleGateway installation failed - "+result.getErrors());
				}
			} else {
				println("[SimpleGatewayInstaller] Silent install worked");
			}
		} finally {
			System.setOut(originalSout);
		}
	}

	private void error(String err) {
		System.err.println(err);
		if( outputUtil != null ) {
			outputUtil.logError(err);
		}
	}

	private void stacktrace(Throwable t) {
		t.printStackTrace();
		if( outputUtil != null ) {
			outputUtil.logStackTrace(t);
		}
	}

	private void println(String s) {
		System.out.println(s);
		if( outputUtil != null ) {
			outputUtil.logMessage(s);
		}
	}

}
