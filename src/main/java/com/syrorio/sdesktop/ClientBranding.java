/*
 * Keeps a per-codebase branding folder in the shared application folder in step with a manifest on
 * the server, then loads branding from that folder into INSTANCE. Each manifest entry is
 * downloaded only when the size on disk differs from the required size, and it is deleted when the
 * required size is zero. A reload happens only when the folder's most recent modification time
 * differs from the one stored after the last load. startBrandingDownload runs the server pass on
 * its own executor, and waitForBrandingToComplete must come after it because it uses the future
 * and executor that call stores.
 */
package com.syrorio.sdesktop;

import com.syrorio.shelp.common.AbstractBranding;
import utils.stream.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import dortanix.jwutils.JWSystem;

import utils.progtools.AutoFetchURL;

/**
 * central point for loading and reloading branding
 */
public class ClientBranding extends AbstractBranding {

	/**
	 * Starts at zero, so the first cache load goes ahead unless the folder also reports zero.
	 */
	private static long lastModified = 0; // in milliseconds

	/**
	 * Both fields are replaced on every startBrandingDownload call.
	 */
	private static Future<?> brandingFuture;
	private static ExecutorService brandingExecutor;

	/**
	 * Deletes the file, and if deletion fails, truncates it to zero bytes instead; any error
	 * during truncation is ignored.
	 */
	private static void cleanup(File tosave) {
		if (tosave.exists()) {
			if (!tosave.delete()) {
				try {
					FileOutputStream fout = new FileOutputStream(tosave);
					fout.write(new byte[0]);
					fout.close();
				} catch (Throwable x) {

				}
			}
		}
	}

	/**
	 * Connection callback for AutoFetchURL: it returns false and sets alreadyCached when the
	 * server length equals the local length, returns false when the length is unknown (-1), and
	 * returns true otherwise.
	 */
	public static class URLConnectionLengthInitialiser implements
			AutoFetchURL.URLConnectionInitialiser {

		private long localLength;
		private boolean alreadyCached = false;

		URLConnectionLengthInitialiser(long localLength) {
			this.localLength = localLength;
		}

		public boolean initialiseURLConnection(URLConnection connection) {
			// Reset on every call, so a match seen on an earlier connection does not carry over.
			alreadyCached = false;
			connection.setUseCaches(false);
			int length = connection.getContentLength();
			if (length == localLength) {
				alreadyCached = true;
				return false;
			}
			return length != -1;
		}
	}

	/**
	 * Downloads one manifest entry into the branding folder, unless the file is outside the
	 * folder, already has the required size, or is meant to be removed.
	 */
	private static void downloadFromServer(File brandingFolder, String url,
			String targetName, long requiredFileSize) {
		brandingFolder.mkdirs();

		File tosave = new File(brandingFolder, targetName);
		// Entry names come from the server manifest, so a name such as "../x" that resolves
		// outside the folder is skipped.
		if (!isInsideFolder(brandingFolder, tosave)) {
			System.out.println("[Branding] Ignoring '" + targetName
					+ "', it is not inside " + brandingFolder.getPath());
			return;
		}
		long currentLength = 0;
		if (tosave.exists())
			currentLength = tosave.length();

		// Covers a missing file with a required size of zero too: both sizes are 0, so the method
		// returns without changes.
		if (currentLength == requiredFileSize) {
			return;
		}

		// A required size of zero means the file should not exist locally.
		if (requiredFileSize == 0) {
			tosave.delete();
			return;
		}

		try {
			URL urlobj = new URL(url);
			URLConnectionLengthInitialiser connectionLengthInitialiser = new URLConnectionLengthInitialiser(
					currentLength);
			InputStream urlin = AutoFetchURL.getInputStreamAndHandleTLSDowngrade(urlobj,
					connectionLengthInitialiser);

			// A null stream with alreadyCached set means the local copy already matches; any other
			// null result removes the local file.
			if (urlin == null) {
				if (!connectionLengthInitialiser.alreadyCached) {
					cleanup(tosave);
				}
				return;
			}

			byte tmp[] = StreamUtils.readAll(urlin);
			urlin.close();
			System.out.println("[Branding] Loading '" + targetName
					+ "'... [" + tmp.length + " bytes] -> " + tosave.getPath());
			// An empty body leaves any existing file untouched.
			if (tmp.length == 0) {
				return;
			}

			FileOutputStream fout = new FileOutputStream(tosave);
			fout.write(tmp);
			fout.close();
		} catch (Throwable t) {
			cleanup(tosave);
		}
	}

	/**
	 * Canonical paths resolve ".." and links before the check. The trailing separator stops
	 * "/x/branding2/f" from counting as inside "/x/branding".
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Resolves the folder, downloads every entry listed in codebase + "branding/brandingfiles",
	 * then reloads from the cache folder. A codebase without a trailing slash gets one first, so
	 * that the paths join correctly.
	 */
	public static void loadBrandingFromServer(String codebase)
			throws IOException {

		File brandingFolder = getCodebaseSpecificBrandingFolder(codebase);
		if (brandingFolder == null) {
			return;
		}
		System.out.println("[Branding] Loading branding options from "
				+ codebase + "...");
		if (!codebase.endsWith("/"))
			codebase = codebase + "/";

		VersionFiles.FileInfo parseBrandingFiles[] = VersionFiles
				.parseVersionFiles(codebase + "branding/brandingfiles");
		for (int i = 0; i < parseBrandingFiles.length; i++) {
			downloadFromServer(brandingFolder, codebase + "branding/"
					+ parseBrandingFiles[i].filename,
					parseBrandingFiles[i].filename,
					parseBrandingFiles[i].requiredFileSize);
		}
		loadBrandingFromCacheDir(codebase);
	}

	/**
	 * A null folder means the default branding applies, and nothing is loaded.
	 */
	public static void loadBrandingFromCacheDir(String codebase) {
		File brandingFolder = getCodebaseSpecificBrandingFolder(codebase);
		if (brandingFolder == null) {
			// Assume none for default branding
			return;
		}
		long lastModifiedOnDisk = getMostRecentlyModifiedResource(brandingFolder);
		if (lastModifiedOnDisk == lastModified) {
			System.out.println("[ClientBranding] Skipping reload.");
		} else {
			INSTANCE.loadBrandingFrom(brandingFolder, false);
			lastModified = INSTANCE.getMostRecentLoadedImageLastModified();
		}
	}

	/**
	 * With a null codebase, returns the first subdirectory in listing order, which File.listFiles
	 * does not guarantee, or null when there is none.
	 */
	private static File getCodebaseSpecificBrandingFolder(String codebase) {
		File parent = JWSystem.getAllAppVersionsSharedFolder();
		File brandingFolder = new File(parent, "branding");
		if (codebase == null) {
			// Just pick the first one there
			File[] list = brandingFolder.listFiles();
			if (list != null) {
				for (File file : list) {
					if (file.isDirectory()) {
						return file;
					}
				}
			}
			return null;
		}
		return getBrandingFolderForServer(brandingFolder, codebase);
	}

	/**
	 * Creates a fresh single-thread executor on each call; an IOException from the download is
	 * only printed.
	 */
	public static void startBrandingDownload(final String codebase) {
		brandingExecutor = Executors.newSingleThreadExecutor();
		brandingFuture = brandingExecutor.submit(new Runnable() {
			public void run() {
				try {
					loadBrandingFromServer(codebase);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Waits at most 30 seconds. On timeout or failure it only logs, and shutdownNow then
	 * interrupts the download if it is still running.
	 */
	public static void waitForBrandingToComplete() {
		try {
			brandingFuture.get(30, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			System.out
					.println("[ClientBranding] Downloading the branding failed! Timeout reached!");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		brandingExecutor.shutdownNow();
		System.out.println("[" + ClientBranding.class.getSimpleName()
				+ "] Complete.");
	}

}
