package multirelease.ostools;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Taskbar;
import java.util.function.Supplier;

/**
 * The desktop utilities of DesktopUtil, for Java 9 and later (java.awt.Taskbar and Desktop). A
 * call the platform does not support throws UnsupportedOperationException.
 */
public class DesktopUtilMR {

    public static final DesktopUtilMR INSTANCE = new DesktopUtilMR();

    public void setAppImage(Image image) {
        Taskbar.getTaskbar().setIconImage(image);
    }

    public void requestUserAttention(boolean isCritical, boolean enabled) {
        Taskbar.getTaskbar().requestUserAttention(enabled, isCritical);
    }

    public void requestForeground(boolean moveAllWindowsForeward) {
        Desktop.getDesktop().requestForeground(moveAllWindowsForeward);
    }

    public void setAboutHandler(Supplier<Boolean> handler) {
        Desktop.getDesktop().setAboutHandler(e -> handler.get());
    }

    public void setPreferencesHandler(Supplier<Boolean> handler) {
        Desktop.getDesktop().setPreferencesHandler(e -> handler.get());
    }

    /** The handler says whether to quit */
    public void setQuitHandler(Supplier<Boolean> handler) {
        Desktop.getDesktop().setQuitHandler((e, response) -> {
            if (handler.get())
                response.performQuit();
            else
                response.cancelQuit();
        });
    }
}
