package com.syrorio.shelp.proxy;

import java.util.HashMap;

import utils.xml.XML14Util;

/**
 * Small pages the web server writes itself rather than serving from a template file.
 */
public class HtmlProvider {

	/**
	 * The form asking for a session recording's password; it posts the password back to the same
	 * recording URL. After a wrong password the page says so.
	 */
	public static String getHTMLForRecordingPasswordDialog(HashMap<String, String> paramsMap, String requestURL, boolean wrongPassword) {
		String title = ServerLanguageCollection.getString(paramsMap, "PASSWORD");
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(XML14Util.escape(title)).append("</title></head>\n");
		sb.append("<body style=\"font-family:sans-serif;text-align:center;margin-top:10%\">\n");
		if (wrongPassword) {
			sb.append("<p style=\"color:#c00\">").append(XML14Util.escape(ServerLanguageCollection.getString(paramsMap, "PASSWORD_INCORRECT"))).append("</p>\n");
		}
		sb.append("<form method=\"POST\" action=\"").append(XML14Util.escape(requestURL)).append("\">\n");
		sb.append("<label>").append(XML14Util.escape(title)).append(" <input type=\"password\" name=\"password\" autofocus></label>\n");
		sb.append("<input type=\"submit\" value=\"OK\">\n</form>\n</body></html>\n");
		return sb.toString();
	}
}
