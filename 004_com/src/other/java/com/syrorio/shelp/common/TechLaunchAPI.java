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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import dortanix.cmdline.JWCommandLineWrapper;
import dortanix.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.string.Base64;

/**
 * Collects launch settings as string properties in lprops. launch() copies them, adds session
 * arguments for a direct connection, and hands them to the command-line wrapper that updates and
 * starts the technician app.
 */
public class TechLaunchAPI{
	
	//These strings are exposed in this file for use by API consumers.
	public static final String ON = "on";
	public static final String OFF = "off";
	public static final String OPTIONAL = "optional";
	
	/**
	 * Values for "mode" that buildTechHelpUIArguments recognises. Any other value falls back to
	 * the screen session.
	 */
	public static final String MODE_SCREEN = "screen";
	public static final String MODE_FILE_TRANSFER = "file";
	public static final String MODE_DIAGNOSTICS = "diagnostics";

	/**
	 * Every setter writes here. Properties rejects null values, so passing null to a
	 * single-property setter throws NullPointerException.
	 */
	Properties lprops = new Properties();
	String lang;
	boolean requestAccess;
	long requestAccessTimeout;
	boolean viewOnly;
	
	public TechLaunchAPI(){
		lprops.setProperty("supported_langs", Language.getAllSupportedLanguages());
	}
	
	/**
	 * Query parameters are set after props are copied, so a key in the URL replaces the same key
	 * from props. For example, "?JW_mode=file" sets "mode" to "file".
	 */
	public TechLaunchAPI(Properties props, String url){
		JWLaunchProperties.addAllProperties(lprops, props);
		String s = props.getProperty("supported_langs");
		// Only the exact value "alllangs" is expanded into the full language list.
		if(s != null && s.equals("alllangs")){
			lprops.setProperty("supported_langs", Language.getAllSupportedLanguages());
		}
		
		System.out.println("[TechLaunchAPI] Got URI config: '"+url+"'");
		if(url != null && url.length() > 0){
			Map<String, String> splitQuery = splitQuery(url);
			for(String key: splitQuery.keySet()){
				String value = splitQuery.get(key);
				// The prefix test ignores case, so "JW_" and "jw_" are both stripped. The rest of
				// the key keeps its case.
				if(key.toLowerCase().startsWith("jw_")){
					key = key.substring(3);
				}
				System.out.println("[TechLaunchAPI] [URIConfig] Setting "+key+" to "+value);
				lprops.setProperty(key, value);
			}
		}
	}
	
	/**
	 * Only the text after the first '?' is read, and name and value are both URL-decoded as UTF-8.
	 * A later duplicate replaces the earlier value but keeps the first position. For example,
	 * "h/?a=1&b&a=2" gives {a=2}. A URL with no '?' gives an empty map.
	 */
	public static Map<String, String> splitQuery(String url){
	    Map<String, String> query_pairs = new LinkedHashMap<String, String>();
	    if(url.indexOf('?') == -1){return query_pairs;}
	    String query = url.substring(url.indexOf('?')+1);
	    String[] pairs = query.split("&");
	    for (String pair : pairs) {
	        int idx = pair.indexOf("=");
	        // pairs without a value are skipped
	        if(idx == -1){continue;}
	        try{
				query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}catch(UnsupportedEncodingException ex){ex.printStackTrace();}
	    }
	    return query_pairs;
	}
	
	/**
	 * Restricts the supported languages to the given language code.
	 * 
	 * @param langcode
	 *            The language code, e.g. 'en'.
	 */
	public void setForceSingleLanguage(String langcode) {
		lprops.setProperty("supported_langs", langcode);
	}
	
	public void setSessionMode(String mode){
		lprops.setProperty("mode", mode);
	}

	/**
	 * Connects directly to a specific machine based on its ID.
	 * 
	 * @param machine
	 *            The machines ID
	 */
	public void setDirectMachine(String machine) {
		lprops.setProperty("machine", machine);
	}
	
	/**
	 * Connects directly to a specific machine based on its ID.
	 * 
	 * @param machine
	 *            The machines ID
	 * @param password
	 *            The machines password
	 */
	public void setDirectMachine(String machine, String password ) {
		lprops.setProperty("machine", machine);
		lprops.setProperty("machinepwd", password);
	}

	 /**
	  * Shares "machinepwd" with setDirectMachine(machine, password), so whichever is called last
	  * wins.
	  */
	 public void setDirectMachineByFilter(String machineFilter, String password) {
	 lprops.setProperty("machine_filter", machineFilter);
	 lprops.setProperty("machinepwd", password);
	 }

	 public void setDirectMachineByFilter(String machineFilter) {
	 lprops.setProperty("machine_filter", machineFilter);
	 }

	 public void setDirectCustomerByFilter(String customerFilter) {
	 lprops.setProperty("customer_filter", customerFilter);
	 }

	/**
	 * Sets the technician name to be shown. If not set, the login name is
	 * used.
	 * 
	 * @param tech
	 *            The name to be shown.
	 */
	public void setTechVisibleName(String tech) {
		lprops.setProperty("techname", tech);
	}

	/**
	 * Sets the technician login. The parameter "password" will be passed in
	 * the "password" property.
	 */
	public void setTechLogin(String username, String password) {
		lprops.setProperty("technician", username);
		lprops.setProperty("password", password);
	}
	/**
	 * Launches against the given server over the HTTP protocol.
	 */
	
	public void launch(String serverHost, int serverPort) throws MalformedURLException{
		String serverURlStr = "http://" + serverHost + ":" + serverPort + "/";
		launch(serverURlStr);
	}
	
	public void launch(String serverHost, int serverPort, boolean https) throws MalformedURLException{
		if(https) {
			launch("https://" + serverHost + ":" + serverPort + "/");
		} else{
			launch("http://" + serverHost + ":" + serverPort + "/");
		}
	}
	/**
	 * Sets the splash image, which is only used if the server branding allows it.
	 */
	public void setSplashImagePNG(File PNG) throws IOException {
		// The whole file is read into memory and stored as Base64. launch() drops it unless the
		// server branding allows a splash.
		lprops.setProperty("splash_image", Base64.byteArrayToBase64(FileUtil.readFile(PNG.getAbsolutePath())));
	}
	public void setSplashImagePNG(byte [] PNG){
		lprops.setProperty("splash_image", Base64.byteArrayToBase64(PNG));
	}

	/**
	 * Sets the language used for a direct connection.
	 * 
	 * @param lang
	 *            The language code, e.g. 'en'.
	 */
	public void setLanguage(String lang) {
		this.lang = lang;
	}
	
	/**
	 * @param request
	 *            Whether access must be requested from the machine
	 * @param timeout
	 *            The request timeout
	 */
	public void setRequestAccess(boolean request, long timeout){
		requestAccess = request;
		requestAccessTimeout = timeout;
	}

	public void setViewOnly(boolean viewOnly){
		this.viewOnly =  viewOnly;
	}
	
	/**
	 * A trailing slash is added only to a non-empty URL. The port is read back as text, so
	 * Integer.parseInt throws NumberFormatException if it is absent or not numeric.
	 */
	TechHelpUIArguments buildTechHelpUIArguments(String url) throws MalformedURLException{
		if(url.length() > 0 && !url.endsWith("/")){
			url += "/";
		}

		TechHelpUIArguments args = new TechHelpUIArguments();
		
		args.setLanguage(lang);
		args.setIsMachine(true);
		args.setHostAndPortFromURL(url);

		String pulledHost = args.getPopulatedProperties().getProperty("TechHelpUiHost");
		int pulledPort = Integer.parseInt(args.getPopulatedProperties().getProperty("TechHelpUiPort"));
		
		// Set new username, password, and API mode.
		args.setUsername(lprops.getProperty("technician"));
		args.setPassword(lprops.getProperty("password"));
		args.setConnectCustomerOrMachineByID(lprops.getProperty("machine"));
		args.setConnectMachineFilter(lprops.getProperty("machine_filter"));
		args.setConnectCustomerFilter(lprops.getProperty("customer_filter"));
		args.setMachinePassword(lprops.getProperty("machinepwd"));
		
		// When techname is null or empty, the login name is shown instead.
		if(JWLaunchProperties.isNonEmpty(lprops.getProperty("techname"))){
			args.setTechName(lprops.getProperty("techname"));
		}else{
			args.setTechName(lprops.getProperty("technician"));
		}
		args.setSHRetry(true);
		
		// An empty or unrecognised mode starts a screen session.
		if(JWLaunchProperties.isNonEmpty(lprops.getProperty("mode"))){
			String mode = lprops.getProperty("mode");
			if(mode.equals(MODE_SCREEN)){
				args.setInitialSessionScreen();
				}
			else if(mode.equals(MODE_FILE_TRANSFER)){
				args.setInitialSessionFiles();
			}
			else if(mode.equals(MODE_DIAGNOSTICS)){
				args.setInitialSessionDiagnostics();
			}
			else{
				args.setInitialSessionScreen();
			}
		}else{
			args.setInitialSessionScreen();
		}
		
		args.setRequestAccess(requestAccess);
		args.setRequestTimeout(requestAccessTimeout);
		args.setViewOnly(viewOnly);
		
		args.setTTSessionID(TechClient.NULL_SESSION_ID);

		
		 String[] proxyInfo = null;
	        try {
	            // Proxy detection always probes a plain http URL built from the parsed host and
	            // port, even for an https server. If detectProxy returns null, proxyInfo[0] throws
	            // NullPointerException, which is reported as no proxy. proxyInfo then stays null
	            // and no proxy is set. Any other failure is logged and the launch continues
	            // without a proxy.
	            proxyInfo = ProxyUtil.detectProxy(new URL("http://" + pulledHost + ":" + pulledPort + "/"));
	            System.out.println("Proxy Host: " + proxyInfo[0]);
	            System.out.println("Proxy Port: " + proxyInfo[1]);
	        } catch (NullPointerException t) {
	            System.out.println("No proxy detected");
	        } catch (Throwable t) {
	           System.out.println("Failed to detect proxy: " + t);
	           t.printStackTrace();
	        }
	        
	        if(proxyInfo != null){
		        args.setProxyHost(proxyInfo[0]);
		        args.setProxyPort(proxyInfo[1]);
	        }

		
		return args;
	}

	/**
	 * Called to launch/update the application. The other setters should have
	 * been called before launch() is called.
	 * 
	 * @param url
	 *            The server URL
	 */
	public void launch(String url) throws MalformedURLException{
		JWCommandLineWrapper jwc = new JWCommandLineWrapper();

		if(!url.endsWith("/")){
			url += "/";
		}
		
		Properties mprops = new Properties();
		JWLaunchProperties.addAllProperties(mprops, lprops);
		
		// A direct session is used when any of machine, machine_filter or customer_filter is
		// non-empty. Its arguments are added on top of the copied settings.
		boolean isDirectSGSession = JWLaunchProperties.isNonEmpty(lprops.getProperty("machine")) || JWLaunchProperties.isNonEmpty(lprops.getProperty("machine_filter")) || JWLaunchProperties.isNonEmpty(lprops.getProperty("customer_filter"));
				
		if(isDirectSGSession){
			System.out.println("[TechLaunchAPI] Direct connection");
			TechHelpUIArguments args = buildTechHelpUIArguments(url);
			JWLaunchProperties.addAllProperties(mprops, args.getPopulatedProperties());
			mprops.setProperty("gu_virt_app", "SessionUI");
		}
		
		boolean splashAllowed = false;
	
		// Any failure to fetch or read branding.properties leaves splashAllowed false, which
		// removes the splash image.
		try{
			URL burl = new URL(url + "branding/branding.properties");
			Properties branding = new Properties();
			InputStream in = burl.openStream();
			branding.load(in);
			try{
				// A missing HOSTED_RESALE_BRANDING throws inside this try and leaves splashAllowed
				// false. Only "yes", in any case, allows the splash.
				splashAllowed = branding.getProperty("HOSTED_RESALE_BRANDING").equalsIgnoreCase("yes");
			}catch(Exception e){}
			in.close();
		}catch(Throwable t){
			System.err.println("Unable to load branding.properties - "+t);
			t.printStackTrace();
		}

		if(!splashAllowed){
			mprops.remove("splash_image");
		}
		// Finalize the update and launch.
		jwc.overrideUpdateURL(url + "technician/");
		jwc.overrideApp(OemBranding.OEM_TECHNICIAN_APP_NAME, true,"perm_user");
		
		jwc.setLaunchProperties(mprops);
		jwc.updateAndLaunchAppNow();
	}

}
