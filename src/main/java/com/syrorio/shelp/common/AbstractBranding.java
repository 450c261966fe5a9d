/*
 * Holds the application's branding: logos, tray icons, a splash image in full and scaled form, and
 * the customer and technician application names. A single shared instance starts with names from
 * OemBranding and logos from bundled resources. loadBrandingFrom then replaces these with PNG
 * files and branding.properties found in a branding folder, and can rewrite each PNG with its
 * chunks stripped. Image loading hands raw bytes through the lastReadImageData field, so the
 * splash bytes must be captured right after each load. Static helpers pick a per-server branding
 * folder and report the newest relevant file time in it.
 */
package com.syrorio.shelp.common;

import com.syrorio.SafeResourceBundle;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.licence.OemBranding;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import utils.files.FileUtil;
import utils.progtools.net.URLParser;
import utils.string.Normaliser;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.images.PNGChunkRemover;

public class AbstractBranding {

	/**
	 * When present in branding.properties, the customer application names are also used as the technician
	 * application names.
	 */
	public static final String HOSTED_RESALE_BRANDING = "HOSTED_RESALE_BRANDING";

	/**
	 * Shared instance returned by get(); the splash fields below are static, so they are shared by
	 * every instance.
	 */
	protected static AbstractBranding INSTANCE = new AbstractBranding();

	protected static BufferedImage splashImage = null;
	protected static BufferedImage scaledSplashImage = null;
	protected static byte[] splashImageBytes = null;
	protected static byte[] scaledSplashImageBytes = null;
	protected ImageIcon fullLogo = null;
	protected ImageIcon shLogo16 = null;
	protected ImageIcon shLogo32 = null;
	protected ImageIcon shLogo48 = null;
	protected ImageIcon shLogo256 = null;
	protected ImageIcon sgLogo16 = null;
	protected ImageIcon sgLogo32 = null;
	protected ImageIcon sgLogo48 = null;
	protected ImageIcon sgLogo256 = null;
	protected ImageIcon systemTrayBlue16 = null;
	protected ImageIcon systemTrayRed16 = null;
	protected ImageIcon systemTrayBlue36 = null;
	protected ImageIcon systemTrayRed36 = null;
	/**
	 * Defaults used until branding.properties overrides them; the version text comes from
	 * Version.getExtendedUserFacing().
	 */
	protected String technicianApplicationNameWithVersion = (OemBranding.OEM_IS_SH ? OemBranding.OEM_APPLICATION_NAME + " " + Version.getExtendedUserFacing() : OemBranding.OEM_APPLICATION_NAME + " " + Version.getExtendedUserFacing());
	protected String technicianApplicationName = (OemBranding.OEM_IS_SH ? OemBranding.OEM_APPLICATION_NAME : OemBranding.OEM_APPLICATION_NAME);
	protected String customerApplicationNameWithVersion = (OemBranding.OEM_IS_SH ? OemBranding.OEM_APPLICATION_NAME + " " + Version.getExtendedUserFacing() : OemBranding.OEM_APPLICATION_NAME + " " + Version.getExtendedUserFacing());
	protected String customerApplicationName = (OemBranding.OEM_IS_SH ? OemBranding.OEM_APPLICATION_NAME : OemBranding.OEM_APPLICATION_NAME);
	protected String supportExeName = null;
	/**
	 * Both default to true and keep that value unless branding.properties sets the matching key to
	 * a readable value.
	 */
	protected boolean supportExeKeepOS = true;
	protected boolean supportExeKeepType = true;

	/**
	 * Newest modification time seen across loaded branding files; updateLastModified only ever
	 * raises it.
	 */
	protected long lastModified = 0;

	public static AbstractBranding get() {
		return INSTANCE;
	}

	/**
	 * Returns a copy of the image that fits inside 300x200 and leaves its PNG bytes in
	 * lastReadImageData, which loadBrandingFrom stores as the scaled splash bytes. Returns null if
	 * scaling or encoding fails.
	 */
	public BufferedImage createScaledVersionOf(BufferedImage image) {
		lastReadImageData = null;
		BufferedImage scaledSplash = ImageHelper.scaleDownToFitInside(image, 300, 200);
		if (scaledSplash == null) return null;

		lastReadImageData = getImageBytes(scaledSplash);
		if (lastReadImageData == null) return null;
		// Keep halving the bounds while the PNG data is larger than 100000 bytes.
		int w = 300;
		int h = 200;
		// Trace: the bounds go 300x200, 150x100, 75x50, 37x25. Halving needs both bounds at least
		// 50, so 37x25 is the smallest size tried, even if its PNG is still over 100000 bytes.
		while (lastReadImageData.length > 100000 && w >= 50 && h >= 50) {
			w /= 2;
			h /= 2;
			scaledSplash = ImageHelper.scaleDownToFitInside(image, w, h);
			lastReadImageData = getImageBytes(scaledSplash);

		}

		return scaledSplash;
	}

	/**
	 * Get the given image as bytes, in PNG format. Null on exception.
	 */
	protected static byte[] getImageBytes(BufferedImage image) {
		// A null image gives null bytes, which callers treat as failure.
		if (image == null) return null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", bout);
			return bout.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** The full-size splash image. */
	public BufferedImage getSplashImage() {
		return getSplashImage(false);
	}

	public BufferedImage getSplashImage(boolean scaledDown) {
		if (scaledDown) {
			return scaledSplashImage;
		} else {
			return splashImage;
		}
	}

	public byte[] getSplashImageBytes(boolean scaledDown) {
		if (scaledDown) {
			return scaledSplashImageBytes;
		} else {
			return splashImageBytes;
		}

	}

	public String getRemoteSupportDownloadName() {
		return supportExeName;
	}

	public boolean shouldRemoteSupportDownloadKeepOS() {
		return supportExeKeepOS;
	}

	public boolean shouldRemoteSupportDownloadKeepType() {
		return supportExeKeepType;
	}

	/**
	 * Returns the versioned name only when it contains the built-in default name. Custom names
	 * from branding.properties carry no version, so for those the plain name is returned.
	 */
	public String getApplicationNameWithVersion(boolean customerFacing) {
		if (customerFacing) {
			if (customerApplicationNameWithVersion.contains("QuaneVik")) {
				return customerApplicationNameWithVersion;
			} else {
				return customerApplicationName;
			}
		} else {
			if (technicianApplicationNameWithVersion.contains("QuaneVik")) {
				return technicianApplicationNameWithVersion;
			} else {
				return technicianApplicationName;
			}
		}
	}

	public String getApplicationName(boolean customerFacing) {
		return customerFacing ? customerApplicationName : technicianApplicationName;
	}

	/**
	 * Both of these variants delegate unchanged to the methods above.
	 */
	public String getApplicationNameWithVersionSH(boolean customerFacing) {
		return getApplicationNameWithVersion(customerFacing);
	}

	public String getApplicationNameWithSH(boolean customerFacing) {
		return getApplicationName(customerFacing);
	}

	/**
	 * Uses the loaded logo_full.png if there is one, otherwise the bundled large logo.
	 */
	public Icon getFullLogo(boolean sh) {
		if (fullLogo != null) return fullLogo;
		return ImageLoader.getImageIcon(Icons.SH_LOGO_LARGE);
	}

	public ImageIcon getLogo32(boolean sh) {
		return returnWorkingImage(sh, shLogo32, "images/svg/logos/quanevik-blue.svg,32", shLogo32, "images/svg/logos/quanevik-blue.svg,32");
	}

	public ImageIcon getLogo16(boolean sh) {
		return returnWorkingImage(sh, shLogo16, "images/svg/logos/quanevik-blue.svg,16", shLogo16, "images/svg/logos/quanevik-blue.svg,16");
	}

	public ImageIcon getLogo48(boolean sh) {
		return returnWorkingImage(sh, shLogo48, "images/svg/logos/quanevik-blue.svg,48", shLogo48, "images/svg/logos/quanevik-blue.svg,48");
	}

	public ImageIcon getLogo256(boolean sh) {
		return returnWorkingImage(sh, shLogo256, "images/svg/logos/quanevik-blue.svg,256", sgLogo256, "images/svg/logos/quanevik-blue.svg,256");
	}

	/**
	 * Returns the cached icon for the chosen branch if one was loaded. Otherwise it builds a new
	 * icon from the resource key on every call, and the result is not cached.
	 */
	private static ImageIcon returnWorkingImage(boolean first, ImageIcon firstCached, String firstKey, ImageIcon secondCached, String secondKey) {
		if (first) {
			if (firstCached != null) return firstCached;
			return new ImageIcon(ImageLoader.getAsImage(firstKey));
		} else {
			if (secondCached != null) return secondCached;
			return new ImageIcon(ImageLoader.getAsImage(secondKey));
		}
	}

	public long getMostRecentLoadedImageLastModified() {
		return lastModified;
	}

	/**
	 * Scratch buffer holding the raw bytes of the last image read or encoded. loadBrandingFrom
	 * reads it right after each splash step, so any other image load in between would overwrite
	 * what gets stored.
	 */
	private byte[] lastReadImageData = null;

	/**
	 * Reads the whole file into lastReadImageData and decodes the image from those bytes. A
	 * missing, empty or failing file returns null, and every error is swallowed.
	 */
	private BufferedImage loadImage(File imageFile, boolean stripStrangePNGBlocks, boolean trackLastModified) {
		try {
			if (imageFile.exists() == false) return null;
			if (imageFile.length() > 0) {
				lastReadImageData = FileUtil.readFile(imageFile);
			} else {
				lastReadImageData = null;
			}
			if (stripStrangePNGBlocks) {
				// When stripping, the unmodified bytes are first saved beside the file as
				// name.original. The stripped output is written to a temp file that then replaces
				// the original. The image returned below is still decoded from the bytes read
				// before stripping.
				File originalFileCopy = new File(imageFile.getParentFile(), imageFile.getName() + ".original");
				FileUtil.writeFile(originalFileCopy, lastReadImageData);
				File tmpFile = File.createTempFile(imageFile.getName(), "stripped");
				InputStream fin = new BufferedInputStream(new ByteArrayInputStream(lastReadImageData));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
				try {
					System.out.println("[Branding] Stripping PNG chunks from " + imageFile.getName());
					PNGChunkRemover.remove(fin, out);
				} finally {
					try {
						fin.close();
					} catch (Exception e) {
					}
					try {
						out.close();
					} catch (Exception e) {
					}
				}
				if (!tmpFile.renameTo(imageFile)) {
					// Rename failed, so copy the contents instead.
					FileUtil.copy(tmpFile, imageFile);
					tmpFile.delete();
				}

			}
			// Runs for any existing file, even an empty one, so such a file still raises
			// lastModified.
			updateLastModified(imageFile.lastModified());

			if (imageFile.length() <= 0) return null;

			return ImageIO.read(new ByteArrayInputStream(lastReadImageData));
		} catch (Throwable t) {
		}
		return null;
	}

	private void updateLastModified(long lastModified) {
		// Taking the max keeps the value from going down: with a current value of 5000 and a file
		// time of 3000, it stays 5000.
		this.lastModified = Math.max(lastModified, this.lastModified);
	}

	private BufferedImage loadImage(File parent, String path, boolean stripPngBlocks, boolean trackLastModified) {
		return loadImage(new File(parent, path), stripPngBlocks, trackLastModified);
	}

	private ImageIcon loadImageIcon(File imageFile, boolean stripPngBlocks, boolean trackLastModified) {
		try {
			Image i = loadImage(imageFile, stripPngBlocks, trackLastModified);
			if (i == null) return null;
			return new ImageIcon(i);
		} catch (Throwable t) {
		}
		return null;
	}

	/**
	 * Passing zero as the starting time makes lastModified start from 0.
	 */
	public void loadBrandingFrom(File brandingFolder, boolean stripChunks) {
		loadBrandingFrom(brandingFolder, stripChunks, 0);
	}

	/**
	 * @param brandingFolder    folder holding the branding images and branding.properties
	 * @param stripChunks       rewrite each PNG with its chunks stripped, keeping a ".original" copy
	 * @param otherLastModified starting value for the most recent last modified time
	 */
	public void loadBrandingFrom(File brandingFolder, boolean stripChunks, long otherLastModified) {
		// Each call restarts lastModified from the given value; every branding file loaded
		// afterwards can only raise it.
		lastModified = otherLastModified;
		boolean trackLastModified = otherLastModified != 0;
		// A missing or unreadable file sets its field to null, so the getters fall back to bundled
		// resources.
		fullLogo = loadImageIcon(new File(brandingFolder, "logo_full.png"), stripChunks, trackLastModified);
		shLogo16 = loadImageIcon(new File(brandingFolder, "logo_blue_16.png"), stripChunks, trackLastModified);
		shLogo32 = loadImageIcon(new File(brandingFolder, "logo_blue_32.png"), stripChunks, trackLastModified);
		shLogo48 = loadImageIcon(new File(brandingFolder, "logo_blue_48.png"), stripChunks, trackLastModified);
		shLogo256 = loadImageIcon(new File(brandingFolder, "logo_blue_256.png"), stripChunks, trackLastModified);
		sgLogo16 = loadImageIcon(new File(brandingFolder, "logo_green_32.png"), stripChunks, trackLastModified);
		sgLogo32 = loadImageIcon(new File(brandingFolder, "logo_green_32.png"), stripChunks, trackLastModified);
		sgLogo48 = loadImageIcon(new File(brandingFolder, "logo_green_48.png"), stripChunks, trackLastModified);
		sgLogo256 = loadImageIcon(new File(brandingFolder, "logo_green_256.png"), stripChunks, trackLastModified);
		systemTrayBlue16 = loadImageIcon(new File(brandingFolder, "systemtray_blue_16.png"), stripChunks, trackLastModified);
		systemTrayRed16 = loadImageIcon(new File(brandingFolder, "systemtray_red_16.png"), stripChunks, trackLastModified);
		systemTrayBlue36 = loadImageIcon(new File(brandingFolder, "systemtray_blue_36.png"), stripChunks, trackLastModified);
		systemTrayRed36 = loadImageIcon(new File(brandingFolder, "systemtray_red_36.png"), stripChunks, trackLastModified);
		splashImage = loadImage(new File(brandingFolder, "applet_splash.png"), stripChunks, trackLastModified);
		// Must come straight after the splash load, before createScaledVersionOf overwrites
		// lastReadImageData.
		splashImageBytes = lastReadImageData;
		if (splashImage != null) {
			scaledSplashImage = createScaledVersionOf(splashImage);
			// At this point lastReadImageData holds the final scaled PNG bytes from
			// createScaledVersionOf.
			if (scaledSplashImage != null) scaledSplashImageBytes = lastReadImageData;
		} else {
			scaledSplashImage = null;
			scaledSplashImageBytes = null;
		}

		try {
			File properties = new File(brandingFolder, "branding.properties");
			if (properties.exists()) {
				Properties newProperties = new Properties();
				newProperties.load(new FileInputStream(properties));
				// A missing APPLICATION_NAME restores the default name with its version. A value
				// equal to the default name gets the version added. Any other value is used as is
				// for both fields.
				customerApplicationNameWithVersion = (String) newProperties.get("APPLICATION_NAME");
				customerApplicationName = customerApplicationNameWithVersion;
				if (customerApplicationNameWithVersion == null) {
					customerApplicationNameWithVersion = "QuaneVik " + Version.getExtendedUserFacing();
					customerApplicationName = "QuaneVik";
				} else if (customerApplicationNameWithVersion.equals("QuaneVik")) {
					customerApplicationNameWithVersion = "QuaneVik " + Version.getExtendedUserFacing();
				}
				// Only the presence of the key matters, not its value.
				if (newProperties.getProperty(HOSTED_RESALE_BRANDING) != null) {
					technicianApplicationNameWithVersion = customerApplicationNameWithVersion;
					technicianApplicationName = customerApplicationName;
				}
				// The value is trimmed, and an empty result becomes null.
				supportExeName = (String) newProperties.get("SUPPORT_EXE_NAME");
				if (supportExeName != null) {
					supportExeName = supportExeName.trim();
					if (supportExeName.length() == 0) {
						supportExeName = null;
					} else {
						// Replace characters that are not allowed in a CD file name.
						supportExeName = new String(convertToValidCDName(supportExeName.toCharArray()));
					}
				}
				// A missing key makes the cast yield null, so equalsIgnoreCase throws; the catch
				// then keeps the current value. The same holds for the next key.
				try {
					supportExeKeepOS = ((String) newProperties.get("SUPPORT_EXE_NAME_KEEP_OS")).equalsIgnoreCase("true");
				} catch (Exception e) {
				}
				try {
					supportExeKeepType = ((String) newProperties.get("SUPPORT_EXE_NAME_KEEP_TYPE")).equalsIgnoreCase("true");
				} catch (Exception e) {
				}

			}
		} catch (Throwable t) {
		}
		// A non-default customer name is registered with SafeResourceBundle as a replacement for
		// the default name, with OEM_ADMIN_USERNAME passed in the array argument.
		if (customerApplicationName != null && customerApplicationName.equals("QuaneVik") == false) {
			SafeResourceBundle.addReplaceString("QuaneVik", customerApplicationName, new String[] { OemBranding.OEM_ADMIN_USERNAME });
		}
	}

	/**
	 * Changes the array in place: any character other than a space, an underscore, an ASCII digit
	 * or an ASCII letter becomes an underscore. For example, "My App!.exe" becomes "My App__exe".
	 */
	private char[] convertToValidCDName(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] == ' ') continue;
			if (cs[i] == '_') continue;
			if (cs[i] >= '0' && cs[i] <= '9') continue;
			if (cs[i] >= 'A' && cs[i] <= 'Z') continue;
			if (cs[i] >= 'a' && cs[i] <= 'z') continue;
			cs[i] = '_';
		}
		return cs;
	}

	/**
	 * Creates the folder if needed, then returns the newest modification time among names ending
	 * in png, ico or branding.properties. It returns Long.MIN_VALUE when no name matches or every
	 * match reports 0.
	 */
	protected static long getMostRecentlyModifiedResource(File brandingFolder) {
		brandingFolder.mkdirs();
		File[] files = brandingFolder.listFiles();
		long lastModified = 0;
		if (files != null) {
			for (File aFile : files) {
				// Only images, icons and branding.properties count; other files such as temporary ones are ignored.
				if (aFile.getName().toLowerCase().endsWith("png") || aFile.getName().toLowerCase().endsWith("ico") || aFile.getName().toLowerCase().endsWith("branding.properties")) {
					lastModified = Math.max(lastModified, aFile.lastModified());
				}
			}
		}
		if (lastModified == 0L) return Long.MIN_VALUE;
		return lastModified;
	}

	/**
	 * @param branding base branding folder
	 * @param codebase server address; if null or empty the base folder is returned
	 * @return the branding folder for the server's host and port
	 */
	protected static File getBrandingFolderForServer(File branding, String codebase) {
		// Otherwise the codebase is lower-cased, and its host, plus ":port" when the parsed port
		// is positive, names a subfolder that is created if absent. For example, host example.com
		// with port 8080 gives a subfolder named from "example.com:8080".
		if (codebase == null || codebase.length() == 0) return branding;
		codebase = codebase.toLowerCase();
		URLParser parser = new URLParser(codebase);
		String hostAndPort = parser.getHostname();
		int port = parser.getPort(false);
		if (port > 0) hostAndPort = hostAndPort + ":" + port;
		File result = new File(branding, Normaliser.safeWithoutNormalising(hostAndPort));
		result.mkdirs();
		return result;
	}
}
