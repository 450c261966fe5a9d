package utils.swing;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class SafeLookAndFeel {

    /**
     * Installs the look and feel; a failure is printed and the current one stays.
     */
    public static void setLookAndFeel(LookAndFeel lookAndFeel) {
        try {
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
