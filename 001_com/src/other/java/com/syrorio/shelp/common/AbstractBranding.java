/*
 * Loads branding assets from a folder into protected fields that the getters read: logo icons at
 * several sizes, tray icons, a splash image with a 2x variant, and a properties file that sets the
 * application names. loadBrandingFrom is the entry point, and it reads each asset through
 * loadImageIcon or loadImage. Both keep the field's current value when a file is missing, empty or
 * unreadable, so a later load only replaces what the new folder supplies. When a logo field is
 * still null, the getters fall back to bundled icons. lastModified is reset at the start of each
 * load and raised to the newest image timestamp read. Static helpers pick a per-server subfolder
 * and find a folder's newest asset timestamp.
 */
package com.syrorio.shelp.common;

import com.syrorio.CentralDebugging;
import com.syrorio.SafeResourceBundle;
import com.syrorio.ServerManagement;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.branding.BrandingSettings;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.licence.OemBranding;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import utils.files.FileUtil;
import utils.progtools.HashUtil;
import utils.progtools.net.URLParser;
import utils.string.StringNormaliser;
import utils.swing.images.ImageLoader;
import utils.swing.images.PNGChunkRemover;
import utils.swing.images.transofmspecs.TransformedImage;

public class AbstractBranding {	

	/**
	 * Each holds the raw file bytes and their hash as well as the decoded image, and stays null
	 * until a load succeeds. Only the 1x image is exposed through getSplashImage.
	 */
	protected LoadedImage splashImage     = null;
	protected LoadedImage splashImage2x     = null;
	
	protected ImageIcon fullLogo = null;
	
	protected ImageIcon shLogo16   = null;
	protected ImageIcon shLogo32   = null;
	protected ImageIcon shLogo48   = null;
	protected ImageIcon shLogo256   = null;
	
	protected ImageIcon sgLogo16   = null;
	protected ImageIcon sgLogo32   = null;
	protected ImageIcon sgLogo48   = null;
	protected ImageIcon sgLogo256   = null;
	
	protected ImageIcon systemTrayBlue16 = null;
	protected ImageIcon systemTrayRed16  = null;
	
	protected ImageIcon systemTrayBlue36 = null;
	protected ImageIcon systemTrayRed36  = null;
	
	/**
	 * These defaults are the OEM name plus the version. The customer names are replaced whenever
	 * the properties load gets that far, but the technician names are replaced only when
	 * hostedResaleBranding is true.
	 */
	protected String technicianApplicationNameWithVersion = OemBranding.OEM_APPLICATION_NAME + " " + Version.getExtendedUserFacing();
	protected String technicianApplicationName            = OemBranding.OEM_APPLICATION_NAME; 	
	protected String customerApplicationNameWithVersion   = OemBranding.OEM_APPLICATION_NAME + " " + Version.getExtendedUserFacing();
	protected String customerApplicationName              = OemBranding.OEM_APPLICATION_NAME;
	
	/**
	 * This one instance is reused across loads, and loadFromProperties fills it from
	 * branding.properties.
	 */
	protected BrandingSettings brandingSettings = new BrandingSettings();
	
	/**
	 * Holds the newest modification time, in milliseconds, among image files read in the current
	 * load, or the baseline passed to loadBrandingFrom if that is greater.
	 */
	protected long lastModified = 0;
	
	public BufferedImage getSplashImage() {
		// Returns null when no splash file has loaded, or when every attempt failed without an
		// earlier image to keep.
		if (splashImage != null) {
			return splashImage.bufferedImage;
		}
		return null;
	}
	
	/**
	 * Returns the customer facing or technician facing application name.
	 */
	public String getApplicationName(boolean customerFacing) {
		if (customerFacing) {
			return customerApplicationName;
		} else {
			return technicianApplicationName;
		}
	}
	
	public Icon getFullLogo(boolean sh) {
		// The flag does not affect the choice: a loaded full logo wins, otherwise the bundled
		// large logo is returned.
		if (fullLogo != null) {
			return fullLogo;
		} else {
			return ImageLoader.getImageIcon(ClientBaseIcons.SH_LOGO_LARGE);
		}
	}
	
	public ImageIcon getLogo32(boolean sh) {
		// Both branches pass the same cached field and key, so the flag does not change the result
		// here.
		return returnWorkingImage(sh, shLogo32, ClientBaseIcons.SH_BLUE_32, shLogo32, ClientBaseIcons.SH_BLUE_32);
	}
	
	public ImageIcon getLogo16(boolean sh) {
		return returnWorkingImage(sh, shLogo16, ClientBaseIcons.SH_BLUE_16, shLogo16,	ClientBaseIcons.SH_BLUE_16);
	}
	
	public ImageIcon getLogo48(boolean sh) {
		return returnWorkingImage(sh, shLogo48, ClientBaseIcons.SH_BLUE_48, shLogo48,	ClientBaseIcons.SH_BLUE_48);
	}

	public ImageIcon getLogo256(boolean sh) {
		// Unlike the smaller sizes, the false branch checks sgLogo256, but it falls back to the
		// same blue key as the true branch.
		return returnWorkingImage(sh, shLogo256, ClientBaseIcons.SH_BLUE_256, sgLogo256,  ClientBaseIcons.SH_BLUE_256);
	}
	
	/**
	 * The flag picks a pair. The cached icon is returned as is, otherwise a new ImageIcon is built
	 * from the bundled key on every call and is not stored.
	 */
	private static ImageIcon returnWorkingImage(boolean first, ImageIcon firstCached, TransformedImage firstKey, ImageIcon secondCached, TransformedImage secondKey) {
		if (first) {
			if (firstCached != null) {
				return firstCached;
			}
			return new ImageIcon(ImageLoader.getAsImage(firstKey));
		} else {
			if (secondCached != null) {
				return secondCached;
			}
			return new ImageIcon(ImageLoader.getAsImage(secondKey));
		}
	}

	public long getMostRecentLoadedImageLastModified() {
		return lastModified;
	}
	
	// ==================================================================================
	
	protected class LoadedImage {
		public BufferedImage bufferedImage;
		public byte[] rawPNGData;
		public byte[] sha1Hash;
		
		public void computeHash() {
			// Call this only after rawPNGData is set. The hash covers the file bytes as read,
			// after any chunk stripping, not the decoded pixels.
			sha1Hash = HashUtil.sha1Hash(rawPNGData);
		}
	}	
	
	
	/**
	 * Keeps a copy of the original file and rewrites the png
	 * without its dubious chunks.
	 */
	private void stripDubiousPNGChunks(File png) throws Exception {
		
		// The backup is written before the rewrite, so the unstripped bytes remain beside the file
		// under the name plus .original.
		FileUtil.copy(png, new File(png.getParentFile(), png.getName() + ".original"));
		
		// The stripped image is buffered in memory and the input closed before the same path is
		// written back.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream fin = new BufferedInputStream(new FileInputStream(png));
		try {
			PNGChunkRemover.remove(fin, out);
		} finally {
			FileUtil.robustClose(fin);
		}
		
		FileUtil.writeFile(png, out.toByteArray());
	}
	
	/**
	 * A missing or zero-length file returns the default without touching lastModified. Any
	 * Throwable is logged and also yields the default. lastModified is raised before decoding, so
	 * a file that fails to decode still counts. If ImageIO cannot decode the bytes, the result is
	 * returned with a null bufferedImage.
	 */
	private LoadedImage loadImage(File imageFile, LoadedImage defaultImage) {
		try {
			if (!imageFile.exists() || imageFile.length()==0) {
				return defaultImage;
			}			
			// Only on a server JVM are files whose names end in lowercase "png" rewritten in
			// place, so rawPNGData and the hash then reflect the stripped file.
			if (ServerManagement.isServerJVM() && imageFile.getName().endsWith("png")) {
				stripDubiousPNGChunks(imageFile);
			}
			LoadedImage result = new LoadedImage();
			result.rawPNGData = FileUtil.readFile(imageFile);
			updateLastModified(imageFile.lastModified());
			result.bufferedImage = ImageIO.read(new ByteArrayInputStream(result.rawPNGData));
			result.computeHash();
			return result;
		} catch (Throwable t) {
			System.out.println("[AbstractBranding] Unable to load image: " + imageFile + " (" + t.getClass().getSimpleName() + ": " + t.getMessage() + ")");
			return defaultImage;
		}
	}
	
	private void updateLastModified(long lastModified) {
		// Keeps the newest time whatever the order: files stamped 1000 and then 2500, or 2500 and
		// then 1000, both leave 2500.
		this.lastModified = Math.max(lastModified, this.lastModified);
	}
	
	/**
	 * Passes a null default so that any failure, including a null decoded image, can be detected
	 * and turned into defaultIcon, which callers pass as the field's current value.
	 */
	private ImageIcon loadImageIcon(File imageFile, ImageIcon defaultIcon) {
		try {
			LoadedImage image = loadImage(imageFile, null);
			if (image == null || image.bufferedImage == null) {
				return defaultIcon;
			}
			return new ImageIcon(image.bufferedImage);
		} catch (Throwable t) {
			return defaultIcon;
		}
	}
	
	/**
	 * Load all of the branding information, images, properties.
	 */
	public void loadBrandingFrom(File brandingFolder) {
		loadBrandingFrom(brandingFolder, 0);
	}
	
	/**
	 * Doubles each dimension with bilinear interpolation; a 400x300 image becomes 800x600 ARGB and
	 * is written as PNG. Errors are printed and swallowed, and loadImage then keeps the previous
	 * 2x image if no usable file results.
	 */
	private void createUpscaled2xVersion(File splash1x, File splash2x) {

		try {
			
			BufferedImage original1x = ImageIO.read(splash1x);
			int w = original1x.getWidth()*2;
			int h = original1x.getHeight()*2;	
			BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			
			AffineTransform at = new AffineTransform();
			at.scale(2, 2);
			AffineTransformOp scaleOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
			result = scaleOp.filter(original1x, result);
			ImageIO.write(result, "PNG", splash2x);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
	}
	
	/**
	 * Load all of the branding information, images, properties.
	 */
	public void loadBrandingFrom(File brandingFolder, long otherLastModified) {
		
		// Sets the baseline to the caller's timestamp, which the one-argument overload gives as 0;
		// loadImage can only raise it from here.
		this.lastModified = otherLastModified;
		
		// the logo
		fullLogo = loadImageIcon(new File(brandingFolder, "logo_full.png"), fullLogo);
		
		shLogo16    = loadImageIcon(new File(brandingFolder, "logo_blue_16.png"),   shLogo16);
		shLogo32    = loadImageIcon(new File(brandingFolder, "logo_blue_32.png"),   shLogo32);
		shLogo48    = loadImageIcon(new File(brandingFolder, "logo_blue_48.png"),   shLogo48);
		shLogo256   = loadImageIcon(new File(brandingFolder, "logo_blue_256.png"),   shLogo256);
		
		sgLogo16    = loadImageIcon(new File(brandingFolder, "logo_green_32.png"),   sgLogo16);
		sgLogo32    = loadImageIcon(new File(brandingFolder, "logo_green_32.png"),   sgLogo32);
		sgLogo48    = loadImageIcon(new File(brandingFolder, "logo_green_48.png"),   sgLogo48);
		sgLogo256   = loadImageIcon(new File(brandingFolder, "logo_green_256.png"),   sgLogo256);
		
		systemTrayBlue16 = loadImageIcon(new File(brandingFolder, "systemtray_blue_16.png"),   systemTrayBlue16);
		systemTrayRed16  = loadImageIcon(new File(brandingFolder, "systemtray_red_16.png"),    systemTrayRed16);				
		
		systemTrayBlue36  = loadImageIcon(new File(brandingFolder, "systemtray_blue_36.png"),    systemTrayBlue36);
		systemTrayRed36   = loadImageIcon(new File(brandingFolder, "systemtray_red_36.png"),    systemTrayRed36);
		
		// now the splash
		File splash2x = new File(brandingFolder, "applet_splash@2x.png");
		File splash1x = new File(brandingFolder, "applet_splash.png");
		
		// autocreate 2x
		if (splash1x.exists() && !splash2x.exists()) {
			createUpscaled2xVersion(splash1x, splash2x);
		}
		
		// The 2x file is loaded after the generation step, so a file created just above is picked
		// up in the same call.
		splashImage2x   = loadImage(splash2x, splashImage2x);
		splashImage     = loadImage(splash1x, splashImage);
		// This also fires when loading failed but a splash image from an earlier load was kept.
		if (splashImage!=null) {
			splashLoaded();
		}
		
		// now the properties
		try {
			File properties = new File(brandingFolder, "branding.properties");
			brandingSettings.loadFromProperties(properties);
			
			// With a null appName the default name plus the version is used. If the name is
			// exactly the default, only the with-version variant gets the version. Any other name
			// is used verbatim for both fields.
			customerApplicationNameWithVersion = brandingSettings.appName;
			customerApplicationName = customerApplicationNameWithVersion;
			
			if (customerApplicationNameWithVersion == null) {
				customerApplicationNameWithVersion = "QuaneVik " + Version.getExtendedUserFacing();
				customerApplicationName            = "QuaneVik";
			} else if (customerApplicationNameWithVersion.equals("QuaneVik")) {
				customerApplicationNameWithVersion = "QuaneVik " + Version.getExtendedUserFacing();
			}			
			
			// Otherwise the technician names keep their OEM defaults.
			if (brandingSettings.hostedResaleBranding()) {
				technicianApplicationNameWithVersion = customerApplicationNameWithVersion;
				technicianApplicationName = customerApplicationName;
			}
		} catch (Throwable tt) {
			// load failures are ignored
			if (CentralDebugging.REPORT_BRANDING_LOAD_ERRORS) {
				tt.printStackTrace();
			}
		}
		
		// update translations
		if (customerApplicationName != null) {
			// A blank name is reset to the default. The default name is never registered, while
			// any other name is added as the APPNAME translation and as the replacement for the
			// {APPNAME} placeholder.
			if (customerApplicationName.trim().length() == 0) {
				customerApplicationName = "QuaneVik";
			}
			
			if (!customerApplicationName.equals("QuaneVik")) {								
				SafeResourceBundle.addGlobalTranslation("APPNAME", customerApplicationName);
				SafeResourceBundle.addReplaceString("{APPNAME}", customerApplicationName);
			}			
		} else {
			if (CentralDebugging.REPORT_BRANDING_LOAD_ERRORS) {
				System.out.println("[AbstractBranding] No application name set");
			}
		}
		
	}
	
	/**
	 * An empty hook for subclasses. It runs during loadBrandingFrom after the splash fields are
	 * set and before the properties are read.
	 */
	protected void splashLoaded() {
	}
	
	// ===========================================================================
	
	/** might return Long.MIN_VALUE in case no files were found */
	protected static long getMostRecentlyModifiedResource(File brandingFolder) {
		// Creates the folder if it does not exist. Only names ending in png, ico or
		// branding.properties, matched without regard to case, are counted.
		brandingFolder.mkdirs();
		File[] file = brandingFolder.listFiles();
		long lastModified = 0;
		if (file != null) {
			for (int i=0; i<file.length; i++) {
				if (file[i].getName().toLowerCase().endsWith("png") || file[i].getName().toLowerCase().endsWith("ico") || file[i].getName().toLowerCase().endsWith("branding.properties")) {
					lastModified = Math.max(lastModified, file[i].lastModified());
				}
			}
		}
		// A maximum of 0 means no matching file with a nonzero timestamp was found. Returning
		// Long.MIN_VALUE makes that compare older than any real time.
		if (lastModified == 0) {
			return Long.MIN_VALUE;
		}
		return lastModified;
	}
	
	/**
	 * Return the folder where the branding information for the given codebase
	 * exists: a subfolder named after the codebase host and port, or the input
	 * folder itself when no codebase is given.
	 * 
	 * @param branding The base branding folder to use as a parent to the result
	 * @param codebase The fully qualified codebase url to where branding exists
	 * @return The codebase specific branding folder.
	 */
	protected static File getBrandingFolderForServer(File branding, String codebase) {
		if (codebase == null || codebase.length() == 0) {
			return branding;
		}
		
		// Lowercasing maps the same host written in different cases to the same folder. For
		// example, a codebase with host Help.Example.com and port 8443 gives
		// help.example.com:8443, which is then passed through safeWithoutNormalising.
		codebase = codebase.toLowerCase();
				
		URLParser parser = new URLParser(codebase);
		String hostAndPort = parser.getHostname();
		int port = parser.getPort(false);
		// The port is appended only when getPort returns a positive value.
		if (port > 0) {
			hostAndPort += (":" + port);
		}
		
		File result = new File(branding, StringNormaliser.safeWithoutNormalising(hostAndPort));		
		// The folder is created before it is returned, so callers can write into it straight away.
		result.mkdirs();
		return result;
	}
	
}
