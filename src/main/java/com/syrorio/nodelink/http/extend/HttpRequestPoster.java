package com.syrorio.nodelink.http.extend;

import com.syrorio.nodelink.utils.BlockingObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Makes one HTTP POST request.
 */
public interface HttpRequestPoster {

	/**
	 * Posts body to url. Without more, the request is just body and the response stream is
	 * returned. With more, the request is streamLen bytes long: body, then the byte arrays taken
	 * from more as they come; it returns when the request is complete.
	 */
	public InputStream doPost(URL url, byte[] body, int streamLen, BlockingObjectInputStream more) throws IOException;

	public void close();

}
