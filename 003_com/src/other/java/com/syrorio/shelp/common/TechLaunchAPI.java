/*
 * Collects technician launch settings in a property set and starts the technician application
 * against a server URL through JWCommandLineWrapper. Settings come from the setter methods or, in
 * the second constructor, from a caller's Properties plus an optional URL query string. Most
 * setters write keys into lprops, while language, request-access and view-only are kept in plain
 * fields. launch copies lprops into a fresh set and, when a machine, machine filter or customer
 * filter is set, adds the arguments built by buildTechHelpUIArguments so the session opens
 * directly. TechLaunchAPIResolver, in the same package, reads lprops and calls
 * buildTechHelpUIArguments itself.
 */
package com.syrorio.shelp.common;

import com.syrorio.nodelink.utils.ProxyUtil;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechHelpUIArguments;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import dortanix.cmdline.JWCommandLineWrapper;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.string.Base64;

public class  TechLaunchAPI
{
	
	public final static String ON="on";
	public final static String OFF="off";
	public final static String OPTIONAL="optional";
	/**
	 * Session modes for setSessionMode; buildTechHelpUIArguments maps each one to an initial
	 * session type.
	 */
	public final static String MODE_SCREEN="screen";
	public final static String MODE_FILE_TRANSFER="file";
	public final static String MODE_DIAGNOSTICS="diagnostics";
	public final static String MODE_TERMINAL="terminal";
	
	/**
	 * Key/value settings handed to the launched app; package-visible so TechLaunchAPIResolver can
	 * read it. The fields below stay outside it and reach the app only through
	 * buildTechHelpUIArguments.
	 */
	Properties lprops=new Properties();
	String lang;
	boolean requestAccess;
	long requestAccessTimeout;
	boolean viewOnly;
	
	public TechLaunchAPI()
	{
		lprops.setProperty("supported_langs",Language.getAllSupportedLanguages());
	}
	
	public TechLaunchAPI(Properties props, String url)
	{
		JWLaunchProperties.addAllProperties(lprops,props);
		// Only the literal value alllangs is expanded to the full list from Language; any other
		// value stays as copied.
		String s=props.getProperty("supported_langs");
		if (s!=null && s.equals("alllangs"))
			lprops.setProperty("supported_langs",Language.getAllSupportedLanguages());	
		System.out.println("[TechLaunchAPI] Got URI config: '"+url+"'");
		// Query parameters override the copied properties, e.g. ?JW_mode=file&machine=m1 sets
		// mode=file and machine=m1; a null or empty url leaves the copy as it is.
		if (url!=null&&url.length()>0)
		{
			Map<String,String> splitQuery=splitQuery(url);
			for (Iterator<String> key=splitQuery.keySet().iterator();key.hasNext();)
			{
				String k=key.next();
				String value=splitQuery.get(k);
				// The jw_ prefix is matched in any case and dropped, and the rest of the key keeps
				// its case.
				if (k.toLowerCase().startsWith("jw_"))
					k=k.substring(3);
				System.out.println("[TechLaunchAPI] [URIConfig] Setting "+k+" to "+value);
				lprops.setProperty(k,value);
			}
		}
	}
	
	/**
	 * Decodes the part after the first '?' into an ordered map. Pairs without '=' are skipped, and
	 * a repeated key keeps its first position but takes the last value. Example: a?x=1&y&z=%41
	 * gives {x=1, z=A}; a url without '?' gives an empty map.
	 */
	public static Map<String, String> splitQuery(String url)  
	{
		Map<String,String> query_pairs=new LinkedHashMap<String,String>();
		if (url.indexOf('?')==-1)
			return query_pairs;
	    String query=url.substring(url.indexOf('?')+1);
	    String[] pairs=query.split("&");
	    for (String pair:pairs) 
	    {
	    	int idx=pair.indexOf("=");
	    	if (idx==-1)
	    		continue;
	        try
			{
	            query_pairs.put(URLDecoder.decode(pair.substring(0,idx),"UTF-8"),URLDecoder.decode(pair.substring(idx+1),"UTF-8"));
			} catch (UnsupportedEncodingException ex)
			{
				ex.printStackTrace();
		}
	    }
	    return query_pairs;
	}
	
	public void setForceSingleLanguage(String langcode)
	{
		lprops.setProperty("supported_langs", langcode);
	}

	public void setSessionMode(String mode)
	{
		lprops.setProperty("mode",mode);
	}
	
	public void setDirectMachine(String machine)
	{
		lprops.setProperty("machine",machine);
	}
	
	public void setDirectMachine(String machine, String password)
	{
		lprops.setProperty("machine",machine);
		lprops.setProperty("machinepwd",password);
	}

	public void setDirectMachineByFilter(String machineFilter, String password)
	{
		lprops.setProperty("machine_filter",machineFilter);
		lprops.setProperty("machinepwd",password);
	}


	public void setDirectMachineByFilter(String machineFilter)
	{
		lprops.setProperty("machine_filter",machineFilter);
	}

	public void setDirectCustomerByFilter(String customerFilter)
	{
		lprops.setProperty("customer_filter", customerFilter);
	}

	
	public void setTechLogin(String username, String password)
	{
		lprops.setProperty("technician",username);
		lprops.setProperty("password",password);
	}
	
	public void setTechVisibleName(String tech)
	{
		lprops.setProperty("techname",tech);
	}
	
	public void launch(String serverHost, int serverPort) throws MalformedURLException
	{
		launch("http://"+serverHost+":"+serverPort+"/");
	}

	public void launch(String serverHost, int serverPort, boolean https) throws MalformedURLException
	{
		if (https)
			launch("https://"+serverHost+":"+serverPort+"/");
		else
			launch("http://"+serverHost+":"+serverPort+"/");
	}
	
	
	/**
	 * Stored Base64-encoded under splash_image; launch removes it again unless the server's
	 * branding allows a splash.
	 */
	public void setSplashImagePNG(byte[] PNG) 
	{
		lprops.setProperty("splash_image", Base64.byteArrayToBase64(PNG));
	}
	
	public void setSplashImagePNG(File PNG) throws IOException
	{
		lprops.setProperty("splash_image", Base64.byteArrayToBase64(FileUtil.readFile(PNG.getAbsolutePath())));
	}
	
	public void setLanguage(String lang)
	{
		this.lang=lang;
	}
	
	public void setRequestAccess(boolean request, long timeout)
	{
		requestAccess=request;
		requestAccessTimeout=timeout;
	}
	
	public void setViewOnly(boolean viewOnly)
	{
		this.viewOnly=viewOnly;
	}
	
	/**
	 * Turns lprops and the plain fields into TechHelpUIArguments for a session that connects
	 * straight to a machine or customer. An empty url gets no trailing slash, and any other url
	 * gets one if it lacks it.
	 */
	TechHelpUIArguments buildTechHelpUIArguments(String url) throws MalformedURLException
	{
		if (url.length()>0&&!url.endsWith("/"))
			url+="/";
		TechHelpUIArguments args = new TechHelpUIArguments();		
		args.setLanguage(lang);
		args.setIsMachine(true);
		args.setHostAndPortFromURL(url);	
		// Host and port are read back after the URL is parsed and are used below only for proxy
		// detection.
		String pulledHost= args.getPopulatedProperties().getProperty("TechHelpUiHost");
		int pulledPort=Integer.parseInt(args.getPopulatedProperties().getProperty("TechHelpUiPort"));		
		args.setUsername(lprops.getProperty("technician"));
		args.setPassword(lprops.getProperty("password"));
		args.setConnectCustomerOrMachineByID(lprops.getProperty("machine"));
		args.setConnectMachineFilter(lprops.getProperty("machine_filter"));
		args.setConnectCustomerFilter(lprops.getProperty("customer_filter"));
		args.setMachinePassword(lprops.getProperty("machinepwd"));
		// The visible tech name falls back to the login name when techname is empty.
		if (JWLaunchProperties.isNonEmpty(lprops.getProperty("techname")))
		{
			args.setTechName(lprops.getProperty("techname"));
		} else
		{
			args.setTechName(lprops.getProperty("technician"));
		}
		args.setSHRetry(true);
		// An empty mode, or any value other than the four mode constants, opens a screen session.
		if (JWLaunchProperties.isNonEmpty(lprops.getProperty("mode")))
		{
			String mode=lprops.getProperty("mode");
			if (mode.equals(TechLaunchAPI.MODE_SCREEN))
			{
				args.setInitialSessionScreen();
			}
			else if (mode.equals(TechLaunchAPI.MODE_FILE_TRANSFER))
			{
				args.setInitialSessionFiles();
			}
			else if (mode.equals(TechLaunchAPI.MODE_DIAGNOSTICS))
			{
				args.setInitialSessionDiagnostics();
			}
			else if (mode.equals(TechLaunchAPI.MODE_TERMINAL))
			{
				args.setInitialSessionTerminal();
			} else
			{
				args.setInitialSessionScreen();
			}
		} else
			args.setInitialSessionScreen();
		args.setRequestAccess(requestAccess);
		args.setRequestTimeout(requestAccessTimeout);
		
		args.setViewOnly(viewOnly);
		
		

		args.setTTSessionID(TechClient.NULL_SESSION_ID);	
		String [] proxyInfo = null;
		try
		{
			// A null result from detectProxy makes reading proxyInfo[0] throw
			// NullPointerException, which is logged as no proxy; other failures are logged with a
			// stack trace. The proxy fields are set only when proxyInfo is non-null.
			proxyInfo=ProxyUtil.detectProxy(new URL("http://"+pulledHost+":"+pulledPort+"/"));
			System.out.println("Proxy Host: "+proxyInfo[0]);
			System.out.println("Proxy Port: "+proxyInfo[1]);
		}
		catch (NullPointerException t)
		{
			System.out.println("No proxy detected");
		} catch (Throwable t) {
			System.out.println("Failed to detect proxy: "+t);
			t.printStackTrace();
		}
		if (proxyInfo!=null)
		{
			args.setProxyHost(proxyInfo[0]);
			args.setProxyPort(proxyInfo[1]);
		}
		return args;
	}
	
	/**
	 * Works on the copy in mprops, so adding arguments and dropping splash_image leave lprops
	 * unchanged.
	 */
	public void launch(String url) throws MalformedURLException
	{
		JWCommandLineWrapper jwc = new JWCommandLineWrapper();
		if (!url.endsWith("/"))
			url+="/";
		Properties mprops = new Properties();
		JWLaunchProperties.addAllProperties(mprops,lprops);
		boolean isDirectSGSession=false;
		// Any one of machine, machine_filter or customer_filter makes this a direct session.
		// Otherwise the built arguments, and with them the language, view-only and request-access
		// fields, are not added.
		if (JWLaunchProperties.isNonEmpty(lprops.getProperty("machine"))||
				JWLaunchProperties.isNonEmpty(lprops.getProperty("machine_filter"))||
				JWLaunchProperties.isNonEmpty(lprops.getProperty("customer_filter")))
			isDirectSGSession=true;
		if (isDirectSGSession)
		{
			System.out.println("[TechLaunchAPI] Direct connection");
			TechHelpUIArguments args = buildTechHelpUIArguments(url);
			JWLaunchProperties.addAllProperties(mprops,args.getPopulatedProperties());
			mprops.setProperty("gu_virt_app", "SessionUI");
		}
		boolean splashAllowed=false;
		// The splash stays off unless url/branding/branding.properties loads and its
		// HOSTED_RESALE_BRANDING value equals yes in any case. A missing key throws inside the
		// inner try and is ignored; a failed load is only logged.
		try
		{
			URL burl=new URL(url+"branding/branding.properties");
			Properties branding=new Properties();
			InputStream in=burl.openStream();
			branding.load(in);
			try
			{
				splashAllowed=branding.getProperty("HOSTED_RESALE_BRANDING").equalsIgnoreCase("yes");
			} catch (Exception iex) {}
			in.close();
		} catch (Throwable t) {
			System.err.println("Unable to load branding.properties - "+t);
			t.printStackTrace();
		}
		if (!splashAllowed)
			mprops.remove("splash_image");
		jwc.overrideUpdateURL(url+"technician/");
		jwc.overrideApp(OemBranding.OEM_TECHNICIAN_APP_NAME, true, "perm_user");
		
		jwc.setLaunchProperties(mprops);
		jwc.updateAndLaunchAppNow();
	}

	


}
