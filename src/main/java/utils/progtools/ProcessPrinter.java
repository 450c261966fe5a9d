package utils.progtools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a process's output and error streams to the given streams on two daemon threads, so the
 * process never blocks on a full pipe.
 */
public class ProcessPrinter {

	public ProcessPrinter(Process process, OutputStream out, OutputStream err) {
		pipe(process.getInputStream(), out, "ProcessPrinter-out");
		pipe(process.getErrorStream(), err, "ProcessPrinter-err");
	}

	public static void printAllOutputToStdout(Process process) {
		new ProcessPrinter(process, System.out, System.out);
	}

	private static void pipe(final InputStream in, final OutputStream out, String name) {
		Thread t = new Thread(name) {
			@Override
			public void run() {
				byte[] buf = new byte[4096];
				try {
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException x) {
				} finally {
					try {
						in.close();
					} catch (IOException x) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
