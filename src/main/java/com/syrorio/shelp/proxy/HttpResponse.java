package com.syrorio.shelp.proxy;

import java.nio.charset.StandardCharsets;

/**
 * A reply from one of the web query handlers. WebDownloadServer sends a redirect when redirect is
 * set, an authentication request when authorizeRealm is set, the printer's output when printer
 * is set, and otherwise data with the given mime type.
 */
public class HttpResponse {

	public byte[] data;
	public String mime;
	public String cookie;
	public String redirect;
	public String authorizeRealm;
	public String contentDisposition;
	public HttpResponsePrinter printer;

	public HttpResponse(byte[] data, String mime) {
		this.data = data;
		this.mime = mime;
	}

	public HttpResponse(String content, String mime) {
		this(content, mime, true);
	}

	/**
	 * The text is sent as UTF-8 when utf8 is set, and as ISO-8859-1 otherwise; the charset is named
	 * in the mime type.
	 */
	public HttpResponse(String content, String mime, boolean utf8) {
		this(content.getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1),
				mime + "; charset=" + (utf8 ? "utf-8" : "iso-8859-1"));
	}

	public HttpResponse(HttpResponsePrinter printer, String mime) {
		this.data = new byte[0];
		this.printer = printer;
		this.mime = mime;
	}
}
