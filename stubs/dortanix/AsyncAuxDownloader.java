package dortanix;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the launcher's background fetch of an auxiliary archive (the native utilities of an
 * OS, such as linutils64). No auxiliary archive is served to this launcher: a fetch ends at once
 * without one, and the program runs without those native utilities.
 */
public class AsyncAuxDownloader {

	/** Told about a fetch (none is ever made here) */
	public interface AsyncAuxDownloaderListener {
	}

	public static class NoSuchDownloaderException extends Exception {
		public NoSuchDownloaderException(String name) {
			super("No auxiliary download was started for " + name);
		}
	}

	private static final Set<String> STARTED = new HashSet<String>();

	public static synchronized void startAuxiliaryArchiveFetch(String name, AsyncAuxDownloaderListener[] listeners) {
		System.out.println("[AsyncAuxDownloader] No auxiliary archive " + name + " is available, continuing without it");
		STARTED.add(String.valueOf(name));
	}

	/** Returns when the fetch of that archive has ended */
	public static synchronized void blockUntilDownloaderFinishes(String name) throws NoSuchDownloaderException {
		if (!STARTED.contains(String.valueOf(name)))
			throw new NoSuchDownloaderException(name);
	}
}
