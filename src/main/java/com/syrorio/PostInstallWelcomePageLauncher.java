package com.syrorio;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;

import utils.files.FileUtil;
import utils.swing.browser.Browser;

/**
 * Waits for the server address file written after installing AEM and opens a
 * browser window to the welcome page.
 * 
 */
public class PostInstallWelcomePageLauncher {
	public static void main(String[] args) throws Exception {
		// The argument is always replaced, so the address file is looked for in the working
		// directory.
		args = new String[] { "." };

		// Read the ServerWebAddress file to fetch the url to load, then poll
		// until the url is reachable before opening it.
		File dir = new File(args[0]);

		File serverAddressFile = new File(dir, "ServerWebAddress.txt");

		// Try every second, give up after 3 minutes.
		long giveUpTime = System.currentTimeMillis() + 180000;
		System.out.println("Waiting for file to appear...");
		while (!serverAddressFile.exists()) {
			Thread.sleep(1000);
			// Check if we should give up
			if (System.currentTimeMillis() > giveUpTime) {
				// Give up
				System.out.println("Giving up");
				System.exit(1);
			}
		}

		// Likewise, wait for the file to stop changing before reading it.
		// We preserve original lastModified for comparison, then wait until no
		// change.
		giveUpTime = System.currentTimeMillis() + 180000;
		System.out.println("File appeared, waiting for no change...");
		long last;
		// The file counts as settled only once lastModified is the same one second apart. The
		// give-up check runs first, so a file still changing after three minutes ends the program
		// with status 1.
		do {
			last = serverAddressFile.lastModified();
			Thread.sleep(1000);
			// Check if we should give up
			if (System.currentTimeMillis() > giveUpTime) {
				// Give up
				System.out.println("Giving up");
				System.exit(1);
			}
		} while (last != serverAddressFile.lastModified());

		Thread.sleep(1000);
		System.out.println("Reading file");
		String contents = FileUtil
				.readFileAsString(serverAddressFile.getAbsolutePath());
		System.out.println("Contents:\n" + contents + "\n");

		// -----------------------------------------------
		// Search for the first local address, which begins with
		// this pattern.
		String begin = "http://127.0.0.1";

		// Search from the beginning for the first case of begin,
		System.out.println("Searching for local URL (" + begin + "...)");
		int index = contents.indexOf(begin);

		// Search for the next / after the begin-pattern; the rest of the
		// string after it is dropped.
		int lastIndex = contents.indexOf('/', index + begin.length());

		// Get the portion up to lastIndex, inclusive
		String url = contents.substring(index, lastIndex + 1);

		// ----------------------------------------------------------
		// Now wait for that url to get loadable.
		giveUpTime = System.currentTimeMillis() + 180000;
		boolean isUp = false;
		// The deadline is checked only between tries. Any Throwable from connect counts as not up
		// yet, and the first success ends the loop.
		while (!isUp && System.currentTimeMillis() < giveUpTime) {
			System.out.println("Checking if the url is up yet...");
			// Wait a second between tries
			Thread.sleep(1000);
			URL urlObject = new URL(url);
			URLConnection connection = urlObject.openConnection();
			// One second read timeout
			connection.setReadTimeout(1000);

			try {
				connection.connect();
				isUp = true;
			} catch (Throwable t) {
				isUp = false;
			}
		}

		// If the url never answered, no browser opens, yet the exit status is still 0.
		if (isUp) {
			try {
				// Use some utility class to open a browser with that url
				System.out.println("Opening " + url);
				Browser.openURL(new URL(url));
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		System.out.println("Exiting in 3...");
		Thread.sleep(3000);
		System.exit(0);
	}
}
