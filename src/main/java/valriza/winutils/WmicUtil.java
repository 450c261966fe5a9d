/*
 * Starts the wmic executable with the temporary directory as its working directory and collects
 * everything it prints into bout on this thread. An inner Ignore thread reads and discards its
 * error stream. Draining both outputs keeps the child process from blocking on a full pipe.
 */
package valriza.winutils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WmicUtil extends Thread {
	protected InputStream in;
	protected OutputStream out;
	protected ByteArrayOutputStream bout = new ByteArrayOutputStream();
	protected static String wmicExe = "wmic.exe";

	public WmicUtil() {
		try {
			Process p = launchWmicCommand("");
			in = new BufferedInputStream(p.getInputStream());
			out = p.getOutputStream();
			new Ignore(new BufferedInputStream(p.getErrorStream()));
			out.write('\n');
		} catch (Exception x) {
			x.printStackTrace();
		}
		start();
	}

	public static Process launchWmicCommand(String suffix) throws IOException {
		File ff = new File(System.getProperty("java.io.tmpdir"));
		Process p = Runtime.getRuntime().exec("\"" + wmicExe + "\" " + suffix, null, ff);
		return p;
	}

	@Override
	public void run() {
		// Reads byte by byte until end of stream; a read error ends collection silently, so bout
		// holds only what arrived before it, and it is complete only after this method returns.
		try {
			int n = in.read();
			while (n != -1) {
				bout.write(n);
				n = in.read();
			}
		} catch (Exception x) {
		}

	}

	class Ignore extends Thread {
		InputStream in;

		public Ignore(InputStream in) {
			this.in = in;
			start();
		}

		@Override
		public void run() {
			try {
				int n = 0;
				byte[] buf = new byte[1024];
				while (n != -1) {
					n = in.read(buf, 0, buf.length);
				}
			} catch (Exception x) {
			}
		}
	}

}
