package com.syrorio.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Edits the current user's crontab through the crontab command.
 */
public class CronTabUtil {

	/** Removes every "@reboot command" line; returns false if crontab could not be read or written. */
	public static boolean removeRebootCronJob(String command) {
		try {
			Process p = new ProcessBuilder("crontab", "-l").redirectErrorStream(true).start();
			String current = readAll(p.getInputStream());
			if (p.waitFor() != 0) return false; // no crontab at all
			StringBuilder sb = new StringBuilder();
			boolean removed = false;
			for (String line : current.split("\n")) {
				String t = line.trim();
				if (t.startsWith("@reboot") && t.substring(7).trim().equals(command.trim())) {
					removed = true;
					continue;
				}
				if (line.length() > 0) sb.append(line).append('\n');
			}
			if (!removed) return true;
			Process w = new ProcessBuilder("crontab", "-").redirectErrorStream(true).start();
			try (OutputStream out = w.getOutputStream()) {
				out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			}
			readAll(w.getInputStream());
			return w.waitFor() == 0;
		} catch (IOException x) {
			System.out.println("[CronTabUtil] Unable to edit crontab: " + x);
			return false;
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) bout.write(buf, 0, n);
		return new String(bout.toByteArray(), StandardCharsets.UTF_8);
	}
}
