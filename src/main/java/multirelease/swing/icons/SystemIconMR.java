package multirelease.swing.icons;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * The system icon of a file at a size, for Java 12 and later.
 */
public class SystemIconMR {

    public static Icon getSystemIconFor(File file, int size) {
        return FileSystemView.getFileSystemView().getSystemIcon(file, size, size);
    }
}
