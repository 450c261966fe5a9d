package utils.swing.aa;

/**
 * Asks Swing to draw all text antialiased. Takes effect for components created afterwards.
 */
public class AntiAliasingEnforcer {

	public static void tryToSetAllFontsAntialiased() {
		try {
			System.setProperty("awt.useSystemAAFontSettings", "on");
			System.setProperty("swing.aatext", "true");
		}
		catch (SecurityException e) {
			System.out.println("[AntiAliasingEnforcer] Unable to set antialiased fonts: " + e);
		}
	}
}
