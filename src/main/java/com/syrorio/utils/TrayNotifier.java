package com.syrorio.utils;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.PopupMenu;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * TrayNotifier - taskbar notification, for use in Java applications running on a desktop.
 */
public class TrayNotifier {

    // TrayIcon-specific variables
    private Image image;
    /**
     * Stays null until the constructor has created the icon; setPopupMenu, removeTrayIcon,
     * setImage and displayMessage do nothing before then.
     */
    private Object trayIconObject = null;

    // TrayIcon classes and methods
    private Class trayIconClass;
    /**
     * Resolved by name like the other tray classes; it is java.awt.TrayIcon.MessageType.
     */
    private Class messageTypeClass;

    private Method systemTrayAdd;
    private Method systemTrayRemove;
    private Method trayIconSetPopup;
    private Method trayIconSetImage;
    private Method trayIconDisplayMessage;
    private Method trayIconSetAutoSize;
    private Method trayIconSetTooltip;

    // Notification type enums
    private Object[] messageTypeEnums = null;

    // System-level variables and classes and methods
    private static Object systemTrayObject = null;
    private static Class systemTrayClass;
    /**
     * Tri-state cache: null means not yet probed, otherwise the result of
     * SystemTray.isSupported().
     */
    private static Boolean supported = null;
    /**
     * Filled by isSupported() together with supported; callers read it through getTrayIconSize().
     */
    private static Dimension trayIconSize;

    /**
     * Returns the size of a tray icon, in pixels.
     *
     * @return (Dimension) The current size of a tray icon in pixels, or null if
     * tray icons are not supported.
     */
    public static Dimension getTrayIconSize() {
        // Any failure, including an unsupported tray, is printed and reported as null rather than
        // thrown.
        try {
            if (!isSupported()) {
                throw new TrayIconNotSupportedException();
            }

            return trayIconSize;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Sets the tooltip to display upon mouse hover over this taskbar event.
     *
     * @param tooltip (String) The string to display. If null, then a blank string is set.
     */
    public void setToolTip(String tooltip) {
        if (tooltip == null) {
            tooltip = "";
        }

        try {
            if (!isSupported()) {
                throw new TrayIconNotSupportedException();
            }

            // If the tray is not supported, the tooltip is not set and only a stack trace is
            // printed.
            trayIconSetTooltip.invoke(trayIconObject, tooltip);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Sets whether the tray image is scaled automatically to fit the system's tray icon size.
     * For performance reasons, prefer an image in the size returned by getTrayIconSize().
     *
     * @param size (boolean) Determines whether to automatically scale the image to fit the system's standard tray icon size.
     */
    public void setImageAutoSize(boolean size) {
        try {
            if (!isSupported()) {
                throw new TrayIconNotSupportedException();
            }

            // TrayIcon.setImageAutoSize takes a primitive boolean; reflection unboxes the Boolean
            // argument.
            trayIconSetAutoSize.invoke(trayIconObject, new Boolean(size));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Determines whether the Tray Icon is supported by this system.
     *
     * @return (boolean) True if supported, false otherwise.
     */
    public static boolean isSupported() {
        // After the first probe that reaches the isSupported() result, the cached answer is
        // returned without touching AWT again.
        if (supported != null) {
            return supported.booleanValue();
        }

        // The class holds no compile-time reference to SystemTray; if the class or any lookup is
        // missing, false is returned.
        try {
            // Get SystemTray
            systemTrayClass = Class.forName("java.awt.SystemTray");

            Method method = systemTrayClass.getDeclaredMethod("getSystemTray");
            systemTrayObject = method.invoke(null);

            // Check if this system supports them
            Method isSupported = systemTrayClass.getDeclaredMethod("isSupported");
            // A failure before this line leaves supported null, so the probe runs again on the
            // next call.
            supported = (Boolean) isSupported.invoke(null);

            // Get system tray icon size
            Method getTrayIconSize = systemTrayClass.getMethod("getTrayIconSize");
            // getTrayIconSize is an instance method, so it needs the tray object obtained from
            // getSystemTray.
            trayIconSize = (Dimension) getTrayIconSize.invoke(systemTrayObject);

            return supported.booleanValue();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Creates a taskbar icon with the given image and adds it to the system tray.
     *
     * @param initialImage (Image) The initial image for the taskbar icon.
     * @throws TrayIconNotSupportedException if your system does not support tray icons.
     */
    public TrayNotifier(Image initialImage) throws TrayIconNotSupportedException {

        image = initialImage;

        try {
            if (!isSupported()) {
                throw new TrayIconNotSupportedException();
            }

            // Collect classes
            trayIconClass = Class.forName("java.awt.TrayIcon");
            // Class.forName needs '$' to name a nested class.
            messageTypeClass = Class.forName("java.awt.TrayIcon$MessageType");

            Method getEnumConstants = Class.class.getDeclaredMethod("getEnumConstants");
            // Constants come back in declaration order: ERROR, WARNING, INFO, NONE. displayError,
            // displayWarning, displayInfo and displayMessage use indexes 0 to 3 of this array.
            messageTypeEnums = (Object[]) getEnumConstants.invoke(messageTypeClass);

            systemTrayAdd =
                    systemTrayClass.getMethod("add", new Class[]{trayIconClass});
            systemTrayRemove =
                    systemTrayClass.getMethod("remove", new Class[]{trayIconClass});

            // Create TrayIcon
            Constructor constructor =
                    trayIconClass.getConstructor(new Class[]{Image.class});
            trayIconObject = constructor.newInstance(new Object[]{image});

            // Assign TrayIcon methods
            trayIconSetPopup = trayIconClass.getMethod("setPopupMenu", new Class[]{PopupMenu.class});
            trayIconSetImage = trayIconClass.getMethod("setImage", new Class[]{Image.class});
            trayIconDisplayMessage = trayIconClass.getMethod("displayMessage", new Class[]{String.class, String.class, messageTypeClass});
            trayIconSetAutoSize = trayIconClass.getMethod("setImageAutoSize", new Class[]{Boolean.TYPE});
            trayIconSetTooltip = trayIconClass.getMethod("setToolTip", new Class[]{String.class});

            // The icon is added to the tray only after every method lookup above has succeeded.
            systemTrayAdd.invoke(systemTrayObject, new Object[]{trayIconObject});
        } catch (Throwable t) {
            // Every failure, whatever its cause, reaches the caller as
            // TrayIconNotSupportedException; the original is only printed.
            t.printStackTrace();
            throw new TrayIconNotSupportedException();
        }
    }

    /**
     * Sets the popup menu for the taskbar icon.
     *
     * @param menu
     */
    public void setPopupMenu(PopupMenu menu) {
        // A null menu is ignored, so this cannot clear an existing popup menu.
        if (trayIconObject == null || menu == null) {
            return;
        }

        try {
            trayIconSetPopup.invoke(trayIconObject, new Object[]{menu});
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Removes the taskbar icon, freeing its resources and making a new one necessary if access to the taskbar is required again.
     */
    public void removeTrayIcon() {
        if (trayIconObject == null) {
            return;
        }

        try {
            // trayIconObject keeps its reference after removal.
            systemTrayRemove.invoke(systemTrayObject, new Object[]{trayIconObject});
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Sets the image for the taskbar icon.
     *
     * @param image (Image) The new image for the taskbar icon. If null, the icon is left unchanged.
     */
    public void setImage(Image image) {
        // The field takes the new value even when it is null, while the displayed icon keeps its
        // last non-null image.
        this.image = image;

        if (trayIconObject == null || image == null) {
            return;
        }

        try {
            trayIconSetImage.invoke(trayIconObject, new Object[]{image});
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Displays a taskbar error notification.
     *
     * @param title   (String) The notification title. If null, nothing is displayed.
     * @param message (String) The notification message. If null, nothing is displayed.
     */
    public void displayError(String title, String message) {
        displayMessage(title, message, messageTypeEnums[0]);
    }

    /**
     * Displays a taskbar warning notification.
     *
     * @param title   (String) The notification title. If null, nothing is displayed.
     * @param message (String) The notification message. If null, nothing is displayed.
     */
    public void displayWarning(String title, String message) {
        displayMessage(title, message, messageTypeEnums[1]);
    }

    /**
     * Displays a taskbar information notification.
     *
     * @param title   (String) The notification title. If null, nothing is displayed.
     * @param message (String) The notification message. If null, nothing is displayed.
     */
    public void displayInfo(String title, String message) {
        displayMessage(title, message, messageTypeEnums[2]);
    }

    /**
     * Displays a taskbar message notification.
     *
     * @param title   (String) The notification title. If null, nothing is displayed.
     * @param message (String) The notification message. If null, nothing is displayed.
     */
    public void displayMessage(String title, String message) {
        displayMessage(title, message, messageTypeEnums[3]);
    }

    /**
     * Displays a taskbar notification message.
     *
     * @param title       (String) The notification title. If null, nothing is displayed.
     * @param message     (String) The notification message. If null, nothing is displayed.
     * @param messageType (Object) The notification message type. If null, nothing is displayed.
     */
    private void displayMessage(String title, String message, Object messageType) {
        // Any null argument makes this a silent no-op.
        if (trayIconObject == null ||
                title == null ||
                message == null ||
                messageType == null) {
            return;
        }

        try {
            trayIconDisplayMessage.invoke(trayIconObject, new Object[]{title, message, messageType});
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * An exception class for displaying tray icon not supported errors.
     */
    public static class TrayIconNotSupportedException extends Exception {
    }
}
