package utils.swing.icons;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;

import multirelease.swing.icons.SystemIconMR;

import utils.files.FileUtil;
import utils.ostools.OS;
import utils.swing.customlaf.SHLF;

/**
 * Allows to be/use the hook to the underlying OS that may provide an icon
 * based on file path (permissions, extension, type).
 */
public class SystemIconUtil {
    
    private static final SystemIconUtil INSTANCE = new SystemIconUtil();
    
    /**
     * Each icon is created on first request. A failed lookup leaves it null, so the next call
     * tries again.
     */
    private static Icon defaultFolderIcon = null;
    private static Icon defaultFileIcon = null;
    private static Icon defaultDriveIcon = null;
    
    /**
     * 
     * @return The instance.
     */
    public static SystemIconUtil getInstance() {
        return INSTANCE;
    }
    
    /**
     * 
     * @return The system default folder icon.
     */
    public static Icon getDefaultFolderIcon() {
        if (defaultFolderIcon != null) {
            return defaultFolderIcon;
        }
        
        try {
            // A real, freshly created directory is queried so that the system returns its generic
            // folder icon. It is deleted in finally even if the lookup throws.
            File f = FileUtil.createTempDirectory("systemicontmp");
            try {
                defaultFolderIcon = getSystemIconFor(f);
            } finally {
                f.delete();
            }
        } catch (IOException ex) {
            // On failure the error is printed and null is returned.
            ex.printStackTrace();
        }
        
        return defaultFolderIcon;
    }
    
    /**
     * 
     * @return The system default drive icon.
     */
    public static Icon getDefaultDriveIcon() {
        if (defaultDriveIcon != null) {
            return defaultDriveIcon;
        }
        
        if (OS.isMacOS()) {
            defaultDriveIcon = getSystemIconFor(new File("/"));
        } else if (OS.isWindows()) {
            // Windows uses drive C: as its sample drive. Other systems use the root directory.
            defaultDriveIcon = getSystemIconFor(new File("C:"));
        } else {    // Unix
            defaultDriveIcon = getSystemIconFor(new File("/"));
        }
        
        return defaultDriveIcon;
    }
    
    /**
     * 
     * @return The system default file icon.
     */
    public static Icon getDefaultFileIcon() {
        if (defaultFileIcon != null) {
            return defaultFileIcon;
        }
        
        try {
            // A temporary file stands in for an ordinary file. It is removed after the lookup
            // whether that succeeds or not.
            File f = File.createTempFile("systemicontmp", "dat");
            try {
                defaultFileIcon = getSystemIconFor(f);
            } finally {
                f.delete();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
        return defaultFileIcon;
    }
    
    /**
     * Returns the system icon for the given file.
     * 
     * @param file  The file.
     * @return The system icon.
     */
    public static Icon getSystemIconFor(File file) {
        // The default size is 16, passed through SHLF.scale.
        return getSystemIconFor(file, SHLF.scale(16));
    }
    
    /**
     * Returns the system icon for the given file at the given size.
     * 
     * @param file  The file.
     * @param size  The icon size.
     * @return The system icon.
     */
    public static Icon getSystemIconFor(File file, int size) {
        return SystemIconMR.getSystemIconFor(file, size);
    }

}
