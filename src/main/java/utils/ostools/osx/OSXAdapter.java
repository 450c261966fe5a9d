package utils.ostools.osx;

import java.awt.Image;
import java.awt.Window;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.swing.RootPaneContainer;

import utils.ostools.DesktopUtil;
import utils.ostools.OS;

/**
 * macOS dock and full-screen calls. On other systems, where the facility is missing, the calls do
 * nothing and report false or null.
 */
public class OSXAdapter {

    /**
     * Told when a window enters or leaves macOS full screen.
     */
    public interface OSXFullScreenListener {
        void windowEnteredFullScreen(Window window);

        void windowExitedFullScreen(Window window);
    }

    public static void setDockIcon(Image image) {
        DesktopUtil.setAppImage(image);
    }

    public static void requestUserAttention(boolean critical) {
        DesktopUtil.requestUserAttention(critical, true);
    }

    public static void requestForeground(boolean allWindows) {
        DesktopUtil.requestForeground(allWindows);
    }

    /**
     * The name shown in the macOS menu bar; it must be set before the first window opens.
     */
    public static void setAppName(String name) {
        if (OS.isMacOS()) System.setProperty("apple.awt.application.name", name);
    }

    /**
     * @return true if the window now offers macOS full screen.
     */
    public static boolean enableOSXFullscreen(Window window) {
        if (!OS.isMacOS() || !(window instanceof RootPaneContainer)) return false;
        ((RootPaneContainer) window).getRootPane().putClientProperty("apple.awt.fullscreenable", Boolean.TRUE);
        return true;
    }

    /**
     * @return the handle to pass to removeOSXFullScreenListener, or null if none was added.
     */
    public static Object addOSXFullScreenListener(final Window window, final OSXFullScreenListener listener) {
        try {
            Class<?> type = Class.forName("com.apple.eawt.FullScreenListener");
            Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
                if (method.getName().equals("windowEnteredFullScreen")) listener.windowEnteredFullScreen(window);
                else if (method.getName().equals("windowExitedFullScreen")) listener.windowExitedFullScreen(window);
                return null;
            });
            utilities("addFullScreenListenerTo", type).invoke(null, window, proxy);
            return proxy;
        } catch (Throwable t) {
            System.out.println("[OSXAdapter] No full screen listener: " + t);
            return null;
        }
    }

    public static void removeOSXFullScreenListener(Window window, Object handle) {
        try {
            utilities("removeFullScreenListenerFrom", Class.forName("com.apple.eawt.FullScreenListener")).invoke(null, window, handle);
        } catch (Throwable t) {
            System.out.println("[OSXAdapter] Unable to remove full screen listener: " + t);
        }
    }

    private static Method utilities(String name, Class<?> listenerType) throws Exception {
        return Class.forName("com.apple.eawt.FullScreenUtilities").getMethod(name, Window.class, listenerType);
    }
}
