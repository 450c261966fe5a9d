package utils.swing;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

/**
 * Window translucency, used only where the screen supports it.
 */
public class SafeAwtUtilities {

    public static boolean isSupported() {
        try {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Opacity from 0 (invisible) to 1; values outside are clamped. Failures are ignored.
     */
    public static void setWindowOpacity(Window window, float opacity) {
        try {
            window.setOpacity(Math.max(0f, Math.min(1f, opacity)));
        } catch (Throwable t) {
        }
    }
}
