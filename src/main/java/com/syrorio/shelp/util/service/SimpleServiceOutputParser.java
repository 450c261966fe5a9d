package com.syrorio.shelp.util.service;

import java.io.IOException;

/**
 * Reads the result of a SimpleService wrapper run. The wrapper exits with 0 when it worked and
 * with the Windows error code otherwise (1060: no such service), which parse throws as the cause
 * of an IOException, as "code: text".
 */
public class SimpleServiceOutputParser {
	private final Process process;

	public SimpleServiceOutputParser(Process process) {
		this.process = process;
	}

	public void parse() throws IOException {
		int code;
		try {
			code = process.waitFor();
		} catch (InterruptedException e) {
			throw new IOException("Interrupted waiting for SimpleService", e);
		}
		if (code == 0) return;
		String text = code == 1060 ? "The specified service does not exist as an installed service" : "Windows error";
		throw new IOException("SimpleService failed with code " + code, new IOException(code + ": " + text));
	}
}
