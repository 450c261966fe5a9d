package utils.swing;

import java.awt.GraphicsEnvironment;

public class HeadlessUtil {

    /**
     * True when no window can be shown: Java runs headless, or there is no display to connect to
     * (for example no X server) or it has no screens.
     */
    public static boolean isReallyHeadless() {
        if (GraphicsEnvironment.isHeadless()) return true;
        try {
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length == 0;
        } catch (Throwable t) {
            return true;
        }
    }
}
