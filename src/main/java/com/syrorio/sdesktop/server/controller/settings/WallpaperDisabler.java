/*
 * Hides the desktop wallpaper when the setting is enabled and puts the original back when it is
 * disabled, with one branch per OS. On Windows the original path is kept in an extra registry
 * value beside Wallpaper, Wallpaper is overwritten with a placeholder, and pickupWallpaper pushes
 * the change through native code. On macOS each desktop's picture is saved to a per-user file as a
 * count followed by UTF-8 strings, and every desktop is then set to a solid image. On Linux only
 * the Gnome background is recorded in oldLinuxBackground.txt. Restoring reads that file back and
 * deletes it.
 */
package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.CentralDebugging;
import com.syrorio.ClientManagement;
import com.syrorio.shelp.util.FixedTimeSettingsRunner;
import com.syrorio.shelp.util.WReg;
import com.syrorio.shelp.util.WSessionInfo;
import com.syrorio.utils.NativeUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import dortanix.hidden.JWNativeAPI;

import utils.files.FileUtil;
import utils.ostools.OS;
import utils.progtools.ProcessPrinter;
import utils.stream.StreamUtils;

/**
 * Attempts to blank all wallpaper on all platforms.
 */
public class WallpaperDisabler extends FixedTimeSettingsRunner {

	private static final String WALLPAPERKEY = "Wallpaper";
	private static final String TILEWALLPAPERKEY = "TileWallpaper";
	private static final String WALLPAPERSTYLEKEY = "WallpaperStyle";
	/**
	 * Registry value that holds the original Wallpaper path while the wallpaper is disabled. A
	 * non-blank value here is how both Windows paths tell that the wallpaper is currently
	 * disabled.
	 */
	private static final String SHWALLPAPERKEY = "WallpaperShOrigSetting";
	/**
	 * Placeholder written into Wallpaper on disable. Restore goes ahead only if Wallpaper still
	 * equals it.
	 */
	private static String SHWALLPAPERVALUE = "";
	
	public static WallpaperDisabler INSTANCE = new WallpaperDisabler();

	public WallpaperDisabler() {
		super("WallpaperDisabler");
	}

	/**
	 * Asks System Events for every desktop's picture and parses the comma-separated reply. Each
	 * entry is trimmed and a leading "file " is removed, so the text "file a, file b" becomes
	 * ["a", "b"]. Returns null when osascript exits non-zero.
	 */
	private static String[] getOSXDisplayWallpapers() throws IOException, InterruptedException {
		Process exec = Runtime.getRuntime().exec(new String[] { "osascript", "-e", "tell application \"System Events\" to get picture of every desktop" });
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		new ProcessPrinter(exec, bout, bout);
		int returnCode = exec.waitFor();
		if (returnCode == 0) {
			String result = new String(bout.toByteArray());
			String[] desktopStrings = result.split(",");
			ArrayList wallpapers = new ArrayList();
			for (int i = 0; i < desktopStrings.length; i++) {
				String desktopString = desktopStrings[i].trim();
				if (desktopString.startsWith("file ")) {
					desktopString = desktopString.substring("file ".length());
				}
				wallpapers.add(desktopString);
			}
			System.out.println("[WallpaperDisabler] Picked up " + wallpapers.size() + " wallpapers.");
			String[] resultArray = new String[wallpapers.size()];
			wallpapers.toArray(resultArray);
			return resultArray;
		}
		return null;

	}

	/**
	 * Sends all assignments in one osascript call, with one -e per wallpaper. Desktop numbers are
	 * 1-based, so wallpapers[0] goes to desktop 1. The call does not wait for the process to exit,
	 * and a null array restores nothing.
	 */
	private static void setOSXDisplayWallpapers(String[] wallpapers) throws IOException, InterruptedException {
		if (wallpapers == null)
			return;
		System.out.println("[WallpaperDisabler] Setting OSX display wallpapers ("+wallpapers.length+")");
		ArrayList<String> command = new ArrayList<String>();
		command.add("osascript");
		for (int i = 0; i < wallpapers.length; i++) {
			command.add("-e");
			command.add("tell application \"System Events\" to set picture of desktop " + (i + 1) + " to \"" + wallpapers[i] + "\"");
		}
		String[] commandString = new String[command.size()];
		command.toArray(commandString);
		Process exec = Runtime.getRuntime().exec(commandString);
		new ProcessPrinter(exec, System.out, System.out);
	}

	/**
	 * pidof exits with 0 only when a process with that name is running. isKDE and isXFCE below use
	 * the same test.
	 */
	private static boolean isGnome() throws IOException, InterruptedException {
		Process exec = Runtime.getRuntime().exec(new String[] { "pidof", "gnome-session" });
		new ProcessPrinter(exec, System.out, System.err);
		int code = exec.waitFor();
		if (code==0) return true;
		return false;
	}
	
	private static boolean isKDE() throws IOException, InterruptedException {
		Process exec = Runtime.getRuntime().exec(new String[] { "pidof", "ksmserver" });
		new ProcessPrinter(exec, System.out, System.err);
		int code = exec.waitFor();
		if (code==0) return true;
		return false;
	}
	
	private static boolean isXFCE() throws IOException, InterruptedException {
		Process exec = Runtime.getRuntime().exec(new String[] { "pidof", "xfce-mcs-manage" });
		new ProcessPrinter(exec, System.out, System.err);
		int code = exec.waitFor();
		if (code==0) return true;
		return false;
	}
	
	/**
	 * Restores the wallpaper. Every exception is caught and logged here, so a failed restore never
	 * reaches the caller.
	 */
	@Override
	protected void disableSetting() {
		// restore the original wallpaper.
		try {
			if (OS.isWindows()) {
				enableWindows();
			} else if (OS.isMacOS()) {
				enableMacOS();
			} else if (OS.isLinux()) {
				enableLinux();
			}
		} catch (Exception ex) {
			if (CentralDebugging.WALLPAPER_DISABLING)
				ex.printStackTrace();
			System.out.println("[WallpaperDisabler] unable to enable wallpaper: " + ex);
		}
	}


	/**
	 * Does anything only when the saved file exists, is non-blank and Gnome is running. It tries
	 * gsettings first, then gconftool-2, then gconftool-1.
	 */
	private void enableLinux() throws Exception {
		// detect Gnome.
		File oldLinuxBackgroundFile = new File("oldLinuxBackground.txt");
		if (oldLinuxBackgroundFile.exists()) {
			String oldLocation = StreamUtils.readAllAsStringASCII(new FileInputStream(oldLinuxBackgroundFile));
			if (oldLocation != null && oldLocation.trim().length() > 0) {
				if (isGnome()) {
					System.out.println("[WallpaperDisabler] Detected Gnome. Setting wallpaper.");
					try {
						Process exec = Runtime.getRuntime().exec(new String[] { "gsettings", "set", "org.gnome.desktop.background", "picture-uri", oldLocation });
						new ProcessPrinter(exec, System.out, System.err);
						int ret = exec.waitFor();
						if (ret != 0)
							throw new Exception("GSettings failed. Trying alternative.");
					} catch (Throwable t) {
						System.out.println("[WallpaperDisabler] Unable to use gsettings to set background. Trying alternative. (" + t.getMessage() + ")");
						Process exec;
						exec = Runtime.getRuntime().exec(new String[] { "gconftool-2", "-type", "string", "-set", "/desktop/gnome/background/picture_filename", oldLocation });
						new ProcessPrinter(exec, System.out, System.err);
						int ret = exec.waitFor();
						if (ret != 0) {
							exec = Runtime.getRuntime().exec(new String[] { "gconftool-1", "-type", "string", "-set", "/desktop/gnome/background/picture_filename", oldLocation });
							new ProcessPrinter(exec, System.out, System.err);
							ret = exec.waitFor();
							if (ret != 0)
								throw new Exception("Unable to set Linux background.");
						}
					}
					// This is reached only after one of the tools succeeded. If all fail, an
					// exception leaves the file in place so a later restore can retry.
					oldLinuxBackgroundFile.delete();
				}
			}
		}

	}

	/**
	 * Reads back the file disableMacOS wrote: an int count followed by that many UTF-8 strings. A
	 * missing file throws FileNotFoundException, which disableSetting logs.
	 */
	private void enableMacOS() throws Exception {
		String localUsername = System.getProperty("user.name");
		String normalisedUsername = FileUtil.normaliseAsFilename(localUsername);
		File backgroundSettings = new File("bg_" + normalisedUsername);
		FileInputStream fin = new FileInputStream(backgroundSettings);
		String[] wallpapers = null;
		try {
			int count = StreamUtils.readInt(fin);
			wallpapers = new String[count];
			for (int i = 0; i < count; i++) {
				wallpapers[i] = StreamUtils.readStringUTF8(fin);
			}
		} finally {
			if (fin != null)
				fin.close();
		}
		// The file is deleted before the pictures are applied, so a failed osascript run is not
		// retried from it.
		backgroundSettings.delete();
		if (wallpapers != null) {
			setOSXDisplayWallpapers(wallpapers);
		}
	}

	/**
	 * Picks the registry key. With a SID it uses HKU\<sid>\Control Panel\Desktop, so sid
	 * "S-1-5-21-1" gives HKU\S-1-5-21-1\Control Panel\Desktop. Without one it gives up in a
	 * simple-gateway session and otherwise falls back to HKCU. Unlike disableWindows, there is no
	 * WSessionInfo retry here.
	 */
	private void enableWindows() {
		String ssid = "";
		try {
			ssid = JWNativeAPI.getInstance().getMySessionUserSid();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.out.println("[WallpaperDisabler] SSID is " + ssid);
		String wallpaperPath;
		if (ssid.length() > 0) {
			wallpaperPath = "HKU\\" + ssid + "\\Control Panel\\Desktop";
		} else {
			if (ClientManagement.isSimpleGateway()) {
				System.out.println("[WallpaperDisabler] no sid to identify proper wallpaper, unable to identify user to switch wallpaper in non-user (SG) session");
				return;
			} else {
				wallpaperPath = "HKCU\\Control Panel\\Desktop";
			}
		}
		// get current wallpaper settings.
		// fairly simple to get SHWALLPAPERKEY to see if it exists and if so, etc.
		String wpath = WReg.get(wallpaperPath, SHWALLPAPERKEY, "REG_SZ");
		// A blank stash means disable never recorded an original, so there is nothing to put back.
		if (wpath.length() == 0) {
			// no stored original wallpaper, nothing to restore.
			System.out.println("[WallpaperDisabler] wallpaper already enabled");
			return;
		}
		String currentSettings = WReg.get(wallpaperPath, WALLPAPERKEY, "REG_SZ");
		// If Wallpaper no longer holds the placeholder, the wallpaper was changed while disabled.
		// That newer choice is kept and only the stash is dropped.
		if (!currentSettings.equals(SHWALLPAPERVALUE)) {
			System.out.println("[WallpaperDisabler] Wallpaper altered in the interim, unable to re-enable, deleting old settings");
			WReg.deleteValue(wallpaperPath, SHWALLPAPERKEY);
			return;
		}
		// The original is written back before the stash is deleted, so a failure in between still
		// leaves the path recoverable. Once the stash is gone, a repeat call returns early as
		// already enabled.
		WReg.set(wallpaperPath, WALLPAPERKEY, wpath, "REG_SZ");
		WReg.deleteValue(wallpaperPath, SHWALLPAPERKEY);

		// Tile and style are reread from the same key and pushed together with the restored path.
		String tileWallpaperValue = WReg.get(wallpaperPath, TILEWALLPAPERKEY, "REG_SZ");
		String styleValue = WReg.get(wallpaperPath, WALLPAPERSTYLEKEY, "REG_SZ");
		pickupWallpaper(styleValue, wpath, tileWallpaperValue);
	}

	/**
	 * Enabling the setting is what hides the wallpaper. Exceptions are logged and swallowed, just
	 * as in disableSetting.
	 */
	@Override
	protected void enableSetting() {
		try {
			if (OS.isWindows()) {
				disableWindows();
			} else if (OS.isMacOS()) {
				disableMacOS();
			} else if (OS.isLinux()) {
				disableLinux();
			}
		} catch (Exception x) {
			if (CentralDebugging.WALLPAPER_DISABLING)
				x.printStackTrace();
			System.out.println("[WallpaperDisabler] unable to disable wallpaper: " + x);
		}
	}

	/**
	 * If the native SID lookup throws, the cached WSessionInfo is cleared and rebuilt through the
	 * slow path, and the time taken is logged. The SID from that session is used when present.
	 */
	private void disableWindows() {
		String ssid = "";
		try {
			ssid = JWNativeAPI.getInstance().getMySessionUserSid();
		} catch (Throwable t) {
			t.printStackTrace();
			long T = System.currentTimeMillis();
			WSessionInfo.clearStaticWSessionInfo();
			WSessionInfo session = WSessionInfo.getStaticWSessionInfo_Slow();
			T = System.currentTimeMillis() - T;
			System.out.println("[WallpaperDisabler] Took " + T + " to get session info");
			if (session != null && session.getSessionSid() != null)
				ssid = session.getSessionSid();
		}
		System.out.println("[WallpaperDisabler] SSID is " + ssid);

		String wallpaperPath;
		if (ssid.length() > 0) {
			wallpaperPath = "HKU\\" + ssid + "\\Control Panel\\Desktop";
		} else {
			if (ClientManagement.isSimpleGateway()) {
				System.out.println("[WallpaperDisabler] no sid to identify proper wallpaper, unable to identify user to switch wallpaper in non-user (SG) session");
				return;
			} else {
				wallpaperPath = "HKCU\\Control Panel\\Desktop";
			}
		}

		System.out.println("[WallpaperDisabler] Wallpaperpath is " + wallpaperPath);

		// get current wallpaper settings.
		// fairly simple to get SHWALLPAPERKEY to see if it exists and if so, etc.
		String setAlready = WReg.get(wallpaperPath, SHWALLPAPERKEY, "REG_SZ");
		if (CentralDebugging.WALLPAPER_DISABLING) {
			System.out.println("[WallpaperDisabler] Currently stored wallpaper is " + setAlready);
		}
		// A non-blank stash means the wallpaper is already disabled. Without this return, a second
		// call would copy the placeholder over the saved original and lose it.
		if (setAlready.trim().length() > 0) {
			System.out.println("[WallpaperDisabler] Wallpaper already disabled");
			return;
		}

		// get wallpaper settings
		String wpath = WReg.get(wallpaperPath, WALLPAPERKEY, "REG_SZ");
		System.out.println("[WallpaperDisabler] Windows wallpaper path is currently " + wpath);
		// The current path is stashed before Wallpaper is overwritten with the placeholder.
		WReg.set(wallpaperPath, SHWALLPAPERKEY, wpath, "REG_SZ");
		WReg.set(wallpaperPath, WALLPAPERKEY, SHWALLPAPERVALUE, "REG_SZ");

		String tileWallpaperValue = WReg.get(wallpaperPath, TILEWALLPAPERKEY, "REG_SZ");
		String styleValue = WReg.get(wallpaperPath, WALLPAPERSTYLEKEY, "REG_SZ");
		// The placeholder, not the original path, is what gets pushed to the native refresh.
		pickupWallpaper(styleValue, SHWALLPAPERVALUE, tileWallpaperValue);
	}

	/**
	 * Chooses the replacement image in order: the system solid-colour picture, then a local grey
	 * tile file, then a freshly generated 128x128 image saved under that tile name. It then
	 * records the current pictures and applies the chosen image.
	 */
	private void disableMacOS() throws Exception {
		// Need to set the image file now
		File targetFile = new File("/Library/Desktop Pictures/Solid Colors/Solid Aqua Dark Blue.png");
		if (!targetFile.exists()) {
			// Default to our "grey image"
			targetFile = new File("quanevik_grey_tile.png");
			if (!targetFile.exists()) {
				// no grey image available, so generate one
				createTemporaryImage(targetFile);
			}
		}
		String localUsername = System.getProperty("user.name");
		String normalisedUsername = FileUtil.normaliseAsFilename(localUsername);
		File backgroundSettings = new File("bg_" + normalisedUsername);
		FileOutputStream fout = null;
		try {
			// The settings file is opened before the query, so it is created even when the query
			// returns null. In that case it holds no count at all.
			fout = new FileOutputStream(backgroundSettings);
			String[] existingDisplayWallpapers = getOSXDisplayWallpapers();
			if (existingDisplayWallpapers != null) {
				StreamUtils.writeInt(fout, existingDisplayWallpapers.length);
				for (int i = 0; i < existingDisplayWallpapers.length; i++) {
					StreamUtils.writeStringUTF8(fout, existingDisplayWallpapers[i]);
				}
			}
		} finally {
			if (fout != null)
				fout.close();
		}

		Process exec = Runtime.getRuntime().exec(new String[] { "osascript", "-e", "tell application \"System Events\" to set picture of every desktop to \"" + targetFile.getAbsolutePath() + "\"" });
		new ProcessPrinter(exec, System.out, System.out);
		int returnCode = exec.waitFor();
		// If System Events rejects the command, Finder is asked instead. The second exit code is
		// not examined further.
		if (returnCode != 0) {
			exec = Runtime.getRuntime().exec(
					new String[] { "osascript", "-e", "tell application \"Finder\" to set picture of every desktop to \"" + targetFile.getAbsolutePath() + "\"" });
			new ProcessPrinter(exec, System.out, System.out);
			returnCode = exec.waitFor();
		}
	}

	/**
	 * For Gnome it reads the current background with gsettings, falling back to gconftool-2 and
	 * then gconftool-1. KDE and XFCE are only logged, so no background is recorded for them.
	 */
	private void disableLinux() throws Exception {
		String oldBackground = null;
		File oldLinuxBackgroundFile = new File("oldLinuxBackground.txt");
		// detect Gnome.
		if (isGnome()) {
			System.out.println("[WallpaperDisabler] Detected Gnome");
			try {
				Process exec = Runtime.getRuntime().exec(new String[] { "gsettings", "get", "org.gnome.desktop.background", "picture-uri" });
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				new ProcessPrinter(exec, bout, System.err);
				int ret = exec.waitFor();
				if (ret != 0)
					throw new Exception("GSettings failed. Trying alternative.");
				// The gsettings output is stored as is, while the gconftool output below is
				// trimmed.
				oldBackground = new String(bout.toByteArray(), "ASCII");
			} catch (Throwable t) {
				System.out.println("[WallpaperDisabler] Unable to use gsettings to set background. Trying alternative. (" + t.getMessage() + ")");
				Process exec;
				exec = Runtime.getRuntime().exec("gconftool-2 -type string -get /desktop/gnome/background/picture_filename");
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				new ProcessPrinter(exec, bout, System.err);
				int ret = exec.waitFor();
				if (ret != 0) {
					exec = Runtime.getRuntime().exec("gconftool-1 -type string -get /desktop/gnome/background/picture_filename");
					bout = new ByteArrayOutputStream();
					new ProcessPrinter(exec, bout, System.err);
					ret = exec.waitFor();
					if (ret != 0)
						throw new Exception("Unable to detect Linux background.");
				}
				oldBackground = new String(bout.toByteArray(), "ASCII").trim();
			}
		} else if (isKDE()) {
			System.out.println("[WallpaperDisabler] Detected KDE");
		}
		else if (isXFCE()) {
			System.out.println("[WallpaperDisabler] Detected XFCE");
		}
		
		// The file is written only if it does not already exist. This keeps the first recorded
		// background across repeated calls.
		if (oldBackground != null && !oldLinuxBackgroundFile.exists()) {
			FileOutputStream fout = new FileOutputStream(oldLinuxBackgroundFile);
			fout.write(oldBackground.getBytes("ASCII"));
			fout.close();
		}
	}

	/**
	 * Copies the style into HKU\.DEFAULT\Control Panel\Desktop in every case, then parses it as an
	 * int for the native refresh. For example, style "2" passes 2 together with wpath. A blank
	 * style stops before the native call, and a non-numeric style throws NumberFormatException,
	 * which is caught and printed.
	 */
	private static void pickupWallpaper(String style, String wpath, String tileWallpaper) {
		System.out.println("[WallpaperDisabler] WallpaperDisabler path is " + wpath);
		System.out.println("[WallpaperDisabler] WallpaperDisabler style is " + style);
		System.out.println("[WallpaperDisabler] WallpaperDisabler tile is " + tileWallpaper);
		String wallpaperPath = "HKU\\.DEFAULT\\Control Panel\\Desktop";
		WReg.set(wallpaperPath, WALLPAPERSTYLEKEY, style, "REG_SZ");
		if (style.trim().length()==0) {
			// missing style, do not adjust wallpaper.
			System.out.println("[WallpaperDisabler] Blank (missing) wallpaper style - not adjusting wallpaper");
			return;
		}
		try {
			NativeUtils.getInstance().pickupWallpaperChange(Integer.parseInt(style), wpath);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
	}
	
	/**
	 * Fills a 128x128 RGB image with the colour (120,133,151) and writes it as PNG. A write
	 * failure is only logged.
	 */
	private static void createTemporaryImage(File output) {
		BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setColor(new Color(120, 133, 151));
		g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
		g2d.dispose();
		try {
			ImageIO.write(image, "png", output);
		} catch (IOException e) {
			System.out.println("[WallpaperDisabler] Unable to generate temporary gray image");
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless the runner is enabled. Otherwise it hands off to the inherited
	 * disable().
	 */
	public void restore() {
		if (isEnabled())
			disable();
	}
}
