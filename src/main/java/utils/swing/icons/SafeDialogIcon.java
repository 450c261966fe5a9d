/*
 * Sets a window icon on dialogs, swallowing any Throwable so icon failures never reach the caller.
 */
package utils.swing.icons;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

public class SafeDialogIcon {
    
    public static void setDialogIcon(JDialog d, ImageIcon icon) {
        setDialogIcon(d, icon.getImage());
    }

    public static void setDialogIcon(JDialog d, Image img) {
        try {
            d.setIconImage(img);
        } catch (Throwable e) {
        }

        // A missing owner or an owner that is not a Frame throws here, and is ignored.
        try {
            final Frame f = (Frame) d.getOwner();
            f.setIconImage(img);
        } catch (Throwable e) {
        }
    }

    public static void setDialogIcon(Dialog d, ImageIcon icon) {
        setDialogIcon(d, icon.getImage());
    }

    public static void setDialogIcon(Dialog d, Image img) {
        try {
            d.setIconImage(img);
        } catch (Throwable e) {
        }
    }    
    
}
