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

import valriza.message.Message;

/**
 * Silently uninstalls the SimpleGateway software through the JW All Platforms Wrapper.
 */
public class SimpleGatewayUninstaller
{

	private String 				updateURL;
	private ProcessOutputUtil 	outputUtil 				= null;
	private String				supportedLanguages;

	/**
	 * This constructor opens no log.
	 */
	public SimpleGatewayUninstaller(String updateURL, String supportedLanguages) throws Exception
	{
		this.updateURL = updateURL;
		this.supportedLanguages = supportedLanguages;
	}

	/**
	 * Field order must match getUninstallMessageFor: 0 URL, 1 log path, 2 languages.
	 */
	public SimpleGatewayUninstaller(Message installMessage) throws Exception
	{
		updateURL					= installMessage.getAsString(0);
		String logFileLocation		= installMessage.getAsString(1);
		this.outputUtil 			= initLog(new File(logFileLocation));
		supportedLanguages			= installMessage.getAsString(2);
	}

	private static ProcessOutputUtil initLog(File logFile) throws FileNotFoundException
	{
		ProcessOutputUtil output = new ProcessOutputUtil("SimpleGatewayUninstaller", logFile);
		output.logMessage("Created log file: " + logFile.getAbsolutePath());
		return output;
	}

	/**
	 * SimpleGateway gets installed from the /access path of the update host
	 *
	 */
	public static String getSGUpdateURL()
	{
		String updateURL = JWSystem.getUpdateURL();
		int doubleSlash = updateURL.indexOf("://");
		int nextSlash = updateURL.indexOf('/', doubleSlash + 3);
		if (nextSlash != -1)
		{
			updateURL = updateURL.substring(0, nextSlash);
		}
		updateURL = updateURL + "/access";
		return updateURL;
	}

	public static Message getUninstallMessageFor(String updateURL, String supportedLanguages, String logFileToWriteTo)
	{
		Message m = new Message();
		m.append(updateURL);
		m.append(logFileToWriteTo);
		m.append(supportedLanguages);
		return m;
	}

	/**
	 * Writes result 1 on success and 2 on failure, logs errors without throwing, and always closes
	 * the log.
	 */
	public void uninstallSimpleGateway(boolean waitForResult)
	{
		try
		{
			doUninstallSimpleGateway(waitForResult);
			if (outputUtil != null)
			{
				outputUtil.writeResult(1);
			}
		}
		catch (Throwable t)
		{
			error(t.getMessage());
			stacktrace(t);
			if (outputUtil != null)
			{
				outputUtil.writeResult(2);
			}
		}
		finally
		{
			if (outputUtil != null)
			{
				outputUtil.close();
			}
		}
	}

	private void checkUpdateURL()
	{
		// Removes one trailing slash so the wrapper gets the URL without it.
		if (updateURL.endsWith("/"))
		{
			updateURL = updateURL.substring(0, updateURL.length() - 1);
		}
	}

	public void doUninstallSimpleGateway(boolean waitForResult) throws Exception
	{
		checkUpdateURL();
		println("[SimpleGatewayInstaller] Initiating all platforms installation");
		String	appName 					= BuildConstants.BUNDLE_SG_SERVICE;
		String  installType					= "perm_all";
		boolean matchVersions				= false;

		Properties lprops = new Properties();
		// Unlike the install, no config, shortcut option or proxy is passed.
		lprops.setProperty("sg_silent_uninstall", "true");
		lprops.setProperty("supported_langs", supportedLanguages);
		lprops.setProperty("show_no_ui", "true");
		// Five minutes, or 300,000 ms, used for the debug-logging deadline and for the result
		// wait.
		long WAIT = 1000L * 60L * 5L;
		lprops.setProperty("debug_logging_until", "" + (System.currentTimeMillis() + WAIT));
		println("[SimpleGatewayInstaller] Launching JW All Platforms Wrapper now");
		PrintStream originalSout = System.out;
		// Output is sent to the log while the wrapper runs and restored in finally, even on early
		// return.
		if (outputUtil != null)
		{
			System.setOut(outputUtil.getPrintStream());
		}
		try
		{
			AllPlatformWrapper apw = new AllPlatformWrapper(appName, updateURL, installType, false, null, matchVersions, lprops, false,"5");
			LogPoller lp = apw.getLogPoller();
			lp.addReturnIfAutoupdateFailed();
			lp.addReturnOnErrorCase("Remote Access Configure");
			lp.addReturnOnAnyCase("Remote Access Service");
			apw.prepareForLaunch();
			apw.launchNow();
			if (!waitForResult)
			{
				println("[SimpleGatewayInstaller] JW All Platforms Wrapper launched, ignoring result");
				return;
			}
			println("[SimpleGatewayInstaller] JW All Platforms Wrapper launched, waiting for result");
			ProcessResult result = lp.waitForResult(WAIT);
			println("[SimpleGatewayInstaller] Got result");
			// A null result means the five-minute wait expired. Otherwise the exception carries
			// the result's errors.
			if (result == null || !result.isOK())
			{
				if (result == null)
				{
					println("[SimpleGatewayInstaller] Silent install timed out");
					throw new Exception("SimpleGateway installation timed out");
				}
				else
				{
					println("[SimpleGatewayInstaller] Silent install failed " + result);
					throw new Exception("SimpleGateway installation failed - " + result.getErrors());
				}
			}
			else
			{
				println("[SimpleGatewayInstaller] Silent install worked");
			}
		}
		finally
		{
			System.setOut(originalSout);
		}
	}

	private void error(String err)
	{
		System.err.println(err);
		if (outputUtil != null)
		{
			outputUtil.logError(err);
		}
	}

	private void stacktrace(Throwable t)
	{
		t.printStackTrace();
		if (outputUtil != null)
		{
			outputUtil.logStackTrace(t);
		}
	}

	private void println(String s)
	{
		System.out.println(s);
		if (outputUtil != null)
		{
			outputUtil.logMessage(s);
		}
	}

}
