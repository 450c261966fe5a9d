package dortanix.logging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the launcher's result poller: waits for a process result line (written by
 * JWLogging) that one of the cases asked for.
 */
public class LogPoller {

	public static final long POLL_FREQ = 250;

	private final File results;
	private long after = System.currentTimeMillis() - 1;
	/** Each case: app name (null for any) and the codes it returns on (null for any) */
	private final List<Object[]> cases = new ArrayList<Object[]>();

	public LogPoller(File results) {
		this.results = results;
	}

	public void returnResultsAfter(long time) {
		after = time;
	}

	private void addCase(String app, int... codes) {
		cases.add(new Object[] { app, codes });
	}

	public void addReturnOnAnyCase(String app) {
		cases.add(new Object[] { app, null });
	}

	/** Running or crashed */
	public void addReturnOnLaunchedOkCase(String app) {
		addCase(app, ProcessResult.LAUNCHED_OK, ProcessResult.ERROR);
	}

	public void addReturnOnErrorCase(String app) {
		addCase(app, ProcessResult.ERROR);
	}

	public void addReturnOnSuccessCase(String app) {
		addCase(app, ProcessResult.SUCCESS);
	}

	public void addReturnIfAutoupdateFailed() {
		addCase(null, ProcessResult.AUTOUPDATE_FAILED);
	}

	private boolean matches(ProcessResult r) {
		for (Object[] c : cases) {
			if (c[0] != null && !c[0].equals(r.source))
				continue;
			if (c[1] == null)
				return true;
			for (int code : (int[]) c[1])
				if (code == r.code)
					return true;
		}
		return false;
	}

	/** @return the first matching result, or null when none came within the timeout */
	public ProcessResult waitForResult(long timeoutMS) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + timeoutMS;
		while (true) {
			if (results.exists()) {
				for (String line : Files.readAllLines(results.toPath(), StandardCharsets.UTF_8)) {
					String[] f = line.split("\t", 4);
					if (f.length < 4 || Long.parseLong(f[0]) < after)
						continue;
					ProcessResult r = new ProcessResult();
					r.time = Long.parseLong(f[0]);
					r.source = f[1];
					r.code = Integer.parseInt(f[2]);
					r.stacktrace = f[3].replace("\\n", "\n").replace("\\\\", "\\");
					if (matches(r))
						return r;
				}
			}
			if (System.currentTimeMillis() > end)
				return null;
			Thread.sleep(POLL_FREQ);
		}
	}
}
