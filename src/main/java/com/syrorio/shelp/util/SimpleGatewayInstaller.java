package com.syrorio.shelp.util;

import build.BuildConstants;

import com.syrorio.sgateway.SimpleGatewayConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;

import dortanix.allplatformwrapper.AllPlatformWrapper;
import dortanix.jwutils.JWSystem;
import dortanix.logging.LogPoller;
import dortanix.logging.ProcessOutputUtil;
import dortanix.logging.ProcessResult;
import dortanix.proxy.JWProxyCredentials;

import valriza.message.Message;
import utils.string.HexData;

/**
 * Silently installs SimpleGateway through AllPlatformWrapper, passing the gateway config and
 * options as launch properties.
 */
public class SimpleGatewayInstaller
{

	private SimpleGatewayConfig			config;
	private String 						updateURL;
	private ProcessOutputUtil			outputUtil 				= null;
	private String						supportedLanguages;
	private JWProxyCredentials.Credentials proxyCredentials;
	private Proxy proxy;
	private boolean						installShortcuts		= true;

	/**
	 * This constructor opens no log and sets no proxy.
	 */
	public SimpleGatewayInstaller(String updateURL, String supportedLanguages, File serviceConfigFile) throws Exception
	{
		this.updateURL = updateURL;
		this.supportedLanguages = supportedLanguages;
		this.config = new SimpleGatewayConfig(serviceConfigFile);
	}

	/**
	 * Field order must match getInstallMessageFor: 0 URL, 1 config bytes, 2 log path, 3 languages,
	 * 4 to 7 proxy host, port, user and password, 8 shortcuts.
	 */
	public SimpleGatewayInstaller(Message installMessage) throws Exception
	{
		updateURL					= installMessage.getAsString(0);
		byte[] configBytes 			= (byte[]) installMessage.get(1);
		String logFileLocation		= installMessage.getAsString(2);
		this.outputUtil 			= initLog(new File(logFileLocation));
		this.config					= new SimpleGatewayConfig(configBytes);
		supportedLanguages			= installMessage.getAsString(3);
		String proxyHost			= installMessage.getAsString(4);
		int proxyPort				= installMessage.getAsInt(5);
		String proxyUser			= installMessage.getAsString(6);
		String proxyPass			= installMessage.getAsString(7);
		System.out.println("[SimpleGatewayInstall] Host = " + proxyHost + " Port = " + proxyPort + " User = " + proxyUser);
		// An empty host means no proxy. Credentials are created only when a user name is given.
		if(proxyHost != null && proxyHost.length() > 0){
			proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyHost,proxyPort));
			proxyCredentials = null;
			if(proxyUser != null && proxyUser.length() > 0){
				proxyCredentials = new JWProxyCredentials.Credentials(proxyUser,proxyPass);
			}
		}
		installShortcuts = installMessage.getAsBoolean(8);
	}

	private static ProcessOutputUtil initLog(File logFile) throws FileNotFoundException
	{
		ProcessOutputUtil output = new ProcessOutputUtil("SimpleGatewayInstaller", logFile);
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

	public static Message getInstallMessageFor(String updateURL, String supportedLanguages,
			byte[] configBytes, String logFileToWriteTo, String proxyHost, int proxyPort,
			String proxyUser, String proxyPass, boolean installShortcuts)
	{
		Message m = new Message();
		m.append(updateURL);
		m.append(configBytes);
		m.append(logFileToWriteTo);
		m.append(supportedLanguages);
		// Null strings are sent as "" so the receiver can test for length instead.
		m.append((proxyHost != null) ? proxyHost : "");
		m.append(proxyPort);
		m.append((proxyUser != null) ? proxyUser : "");
		m.append((proxyPass != null) ? proxyPass : "");
		m.append(installShortcuts);
		return m;
	}

	/**
	 * Writes result 1 on success and 2 on failure; errors are logged, not thrown, and the log is
	 * always closed.
	 */
	public void installSimpleGateway(boolean waitForResult)
	{
		try
		{
			doInstallSimpleGateway(waitForResult);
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

	public void installSimpleGatewayAndThrowErrors(boolean waitForResult) throws Throwable
	{
		try
		{
			doInstallSimpleGateway(waitForResult);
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
			throw t;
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
		if (updateURL.endsWith("/"))
		{
			updateURL = updateURL.substring(0, updateURL.length() - 1);
		}
	}

	public void doInstallSimpleGateway(boolean waitForResult) throws Exception
	{
		checkUpdateURL();
		println("[SimpleGatewayInstaller] Initiating all platforms installation");
		String	appName 					= BuildConstants.BUNDLE_SG_SERVICE;
		String  installType					= "perm_all";
		boolean matchVersions				= false;
		Properties lprops = new Properties();
		lprops.setProperty("sg_silent_install", "true");
		// The saved config travels as a hex string inside a property value.
		lprops.setProperty("sg_silent_install_config_xml", HexData.byteArrayToHexString(config.save(true)));
		if (!installShortcuts)
		{
			lprops.setProperty("sg_install_shortcuts", "false");
		}
		lprops.setProperty("supported_langs", supportedLanguages);
		lprops.setProperty("show_no_ui", "true");
		// Five minutes, or 300,000 ms, both for the debug-logging deadline and for the wait on the
		// result.
		long WAIT = 1000L * 60L * 5L;
		lprops.setProperty("debug_logging_until", "" + (System.currentTimeMillis() + WAIT));
		println("[SimpleGatewayInstaller] Launching JW All Platforms Wrapper now, redirecting all output to log");
		PrintStream originalSout = System.out;
		// Wrapper output goes to the log, when there is one, until the finally block restores
		// System.out, including on early return.
		if (outputUtil != null)
		{
			System.setOut(outputUtil.getPrintStream());
		}
		try
		{
			AllPlatformWrapper apw = new AllPlatformWrapper(appName, updateURL, installType, false, null, matchVersions, lprops, false,"5");
			// A failure to set the proxy is printed and the launch continues.
			try{apw.setProxyToUse(proxy,proxyCredentials);}catch(Throwable t){t.printStackTrace();}
			LogPoller lp = apw.getLogPoller();
			lp.addReturnIfAutoupdateFailed();
			lp.addReturnOnErrorCase("Remote Access Configure");
			lp.addReturnOnAnyCase("Remote Access Service");
			apw.prepareForLaunch();
			apw.launchNow();
			// Without waiting, the launch counts as success and the caller writes result 1.
			if (!waitForResult)
			{
				println("[SimpleGatewayInstaller] JW All Platforms Wrapper launched, ignoring result");
				return;
			}
			println("[SimpleGatewayInstaller] JW All Platforms Wrapper launched, waiting for result");
			ProcessResult result = lp.waitForResult(WAIT);
			println("[SimpleGatewayInstaller] Got result");
			// A null result means the wait timed out.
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
					throw new Exception("SimpleGateway installation failed - " + result);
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
