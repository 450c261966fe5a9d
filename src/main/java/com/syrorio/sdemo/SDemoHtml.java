/*
 * Builds HTML fragments for web pages as strings: an https redirect script, shared header blocks
 * for CSS and iOS, an image heading, a full redirect page wrapped in an HttpResponse, and branding
 * title pieces. The two header blocks are built on first request and cached in static fields; the
 * iOS block embeds the CSS block and reads Switches.SH_disableIOSWebApp only during that first
 * build, so later switch changes are not reflected. Most helpers append to a caller's
 * StringBuffer, so the call order decides the element order in the page.
 */
package com.syrorio.sdemo;

import com.syrorio.shelp.proxy.HttpResponse;
import com.syrorio.shelp.proxy.ServerBranding;
import com.syrorio.shelp.proxy.ServerLanguageCollection;

import java.util.HashMap;

import utils.switches.Switches;

public class SDemoHtml {

	public static String NOT_FOUND_MARKER= " not found";
	
	private static String STANDARD_IOS=null;


	
	//writes a script that reloads the current page over https; unless 443 is in the port list,
	//a url without an explicit port first gets ":80" inserted after the host
	public static void appendHttpsRedirectJavascript(StringBuffer sb
		,int[] portList){
	
	
		// Any 443 in the list turns the port insertion off; an empty list keeps it on.
		boolean mustNotAllowImplicitPort=true;
	
		for(int i=0;i<portList.length;i++){
			if (portList[i]==443){ 		
				mustNotAllowImplicitPort=false;
			}
		}
		
		sb.append("<script>");
		sb.append("var hpsRedirLoc = document.location.href;");
		if(mustNotAllowImplicitPort){
			sb.append("if (hpsRedirLoc.indexOf(':',8) == -1) {");
			sb.append("  var hpsIndex = hpsRedirLoc.indexOf('/',8);");
			sb.append("  var hpsFirst = hpsRedirLoc.substring(0,hpsIndex);");
			sb.append("  var hpsRest = hpsRedirLoc.substring(hpsIndex);");
			sb.append("  hpsRedirLoc = hpsFirst + ':80' + hpsRest;");
			sb.append("}");		
		}
		sb.append("document.write('<meta http-equiv=\"refresh\" content=\"2;url=https' + ");
		sb.append("hpsRedirLoc.substring(4) + '\"/>');");
		sb.append("</script>");	
	
	}
	
	
	private static String STANDARD_CSS=null;
	
	public static String getStandardCSSPageHeaders() {
		// Built once and cached; every later call returns the same string.
		if (STANDARD_CSS == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("<LINK href=\"/lightweightfiles/css/quanevik_web.css\" rel=\"stylesheet\" type=\"text/css\"/>\n");
			sb.append("<script src=\"/lightweightfiles/js/filtertable.js\" type=\"text/javascript\"></script>\n");
			STANDARD_CSS=sb.toString();
		}
		
		return STANDARD_CSS;		
		
	}
	
	public static String getStandardIosMobilePageHeaders() {
		if (STANDARD_IOS == null) {
			StringBuffer sb = new StringBuffer();
			// The CSS block comes first, so iOS pages carry both header sets.
			sb.append(getStandardCSSPageHeaders());

			sb.append("<meta name='viewport' content='user-scalable=yes, initial-scale=1.0, width=device-width'/>\n");
		
			if (!Switches.SH_disableIOSWebApp) {
				sb.append("<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />\n");
				sb.append("<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black-translucent\" />\n");
			}
			
			sb.append("<link rel=\"apple-touch-icon\" sizes=\"57x57\" href=\"/iosicon57.png\">");
			sb.append("<link rel=\"apple-touch-icon\" sizes=\"72x72\" href=\"/iosicon72.png\">");
			sb.append("<link rel=\"apple-touch-icon\" sizes=\"114x114\" href=\"/iosicon114.png\">");
			sb.append("<link rel=\"apple-touch-icon\" sizes=\"144x144\" href=\"/iosicon144.png\">");
			
			sb.append("<script>");
			// Picks the iPad splash image when 'ipad' appears anywhere in the lower-cased user
			// agent, and the iPhone one otherwise.
			sb.append("if ((' '+navigator.userAgent).toLowerCase().indexOf('ipad') != -1) {");
			sb.append(" document.write('<link rel=\"apple-touch-startup-image\" href=\"/lightweightfiles/ipadsplash.png\"/>');");
			sb.append("} else {");
			sb.append(" document.write('<link rel=\"apple-touch-startup-image\" href=\"/lightweightfiles/iphonesplash.png\"/>');");
			sb.append("}");
			sb.append("</script>\n");
		
			STANDARD_IOS=sb.toString();
		}
		
		return STANDARD_IOS;
	}
	
	public static void imageHeader(StringBuffer sb, String htag, String imgsrc, String text, boolean newline) {
		sb.append("<").append(htag);
		// With newline false the heading gets display:inline so what follows stays on the same
		// line; for example ("h3", "/a.png", "Hi", true) yields <h3><img ... src='/a.png'>
		// &nbsp;Hi</h3>.
		if (!newline)
			sb.append(" style='display:inline'>");
		else
			sb.append(">");

		sb.append("<img style='display:inline; vertical-align:middle' border='0' src='").append(imgsrc).append("'> &nbsp;").append(text);
		sb.append("</").append(htag).append(">");					
	}
	
	 public static HttpResponse generateRedirectPage(String image, String title, String message, String metaUrl, HashMap paramsMap) {

		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<head>");

		sb.append("<meta name='viewport' content='user-scalable=yes, initial-scale=1.0, width=device-width'/>");
		sb.append(getStandardCSSPageHeaders());
		// The refresh to metaUrl is written by script and fires after 5 seconds; the image name
		// below is resolved under /lightweightfiles/.
		sb.append("<script>document.write('<meta http-equiv=\"refresh\" content=\"5;url=").append(metaUrl).append("\"/>');</script>");
		
		sb.append("</head>");
		sb.append("<body style='font-family: sans-serif'>");
		imageHeader(sb, "h3", "/lightweightfiles/"+image, title, true);
		sb.append(message);
		sb.append("</body>");
		sb.append("</html>");

		// Whether the response is marked UTF-8 is decided from the request parameters in
		// paramsMap.
		return new HttpResponse(sb.toString(),"text/html",ServerLanguageCollection.isUTF8(paramsMap));
	}
	
	public static String getApplicationNameTitleTag(String quaneVikTranslation, boolean isCustomerFacing) {
		
		// The title text is the branding name with version, which depends on isCustomerFacing.
		String appName= ServerBranding.get().getApplicationNameWithVersion(isCustomerFacing);
		
		return "<title>"+appName+"</title>";
	}
	public static String getLanguageEncodingMetaTag(String language) {
		// The same UTF-8 content-type tag is returned for any language; the map overload below
		// resolves a language code first and delegates here.
		return "<meta http-equiv=\"Content-type\" content=\"text/html;charset=UTF-8\">\n";
	}
	public static String getLanguageEncodingMetaTag(HashMap paramsMap) {
		return getLanguageEncodingMetaTag(ServerLanguageCollection.getLanguageCode(paramsMap));
	}

	public static void addSHTitleBranding(StringBuffer sb, boolean isCustomerFacing) {
		// Logo image and branded application name, grouped in one div for the sh_logodiv style.
		sb.append("<div class=\"sh_logodiv\">");
		sb.append("<img src=\"/branding/applet_splash.png\" class=\"sh_logo\" />");
		sb.append("<br>");
		sb.append(ServerBranding.get().getApplicationNameWithVersion(isCustomerFacing));
		sb.append("</div>");
	}
}
