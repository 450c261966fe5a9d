package dortanix.jwutils;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the launcher's UI API: the app logo is the bundle's splash image.
 */
public class JWSystemUI {

	/** @return the logo, or null if the bundle has none */
	public static Image getMyAppLogoImage() throws IOException {
		return ImageIO.read(new ByteArrayInputStream(JWSystem.getAppBundleSplashPNG()));
	}
}
