package utils.swing;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import utils.ostools.OS;
import utils.ostools.OSDirs;
import utils.progtools.SensitivePII;

public class SafeJFileChooser extends JFileChooser{

    // accepts names ending in any of the extensions, or everything if there are none
    static class ExtensionFilter implements FilenameFilter
    {
        /**
         * A null array accepts every name, while an empty array accepts none.
         */
        private final String[] EXTENSIONS;

        public ExtensionFilter( String[] extensions)
        {
            EXTENSIONS = extensions;
        }
        public boolean accept( File dir, String name)
        {
            if (EXTENSIONS == null) return true;
            for (String extension : EXTENSIONS)
            {
                // This is a case-insensitive suffix match, so ".png" accepts "A.PNG". Without the
                // leading dot, "png" would also accept "xpng".
                if (name.toLowerCase().endsWith(extension.toLowerCase()))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /** Save this file, defaulting to the default folder */
    public static File saveFile(Component parent, String defaultFilename){
        return saveFile(parent, getDefaultFolder(), null, defaultFilename);
    }

    /** Save this file, defaulting to the default folder */
    public static File saveFile(Component parent, String[] extensions, String defaultFilename){
        return saveFile(parent, getDefaultFolder(), extensions, defaultFilename);
    }

    public static File pickFile(Component parent)
    {
        return pickFile(parent, getDefaultFolder(),(String[])null);
    }

    public static File pickFile(Component parent, String[] extensions)
    {
        return pickFile(parent, getDefaultFolder(), extensions);
    }

    /** These extensions should be put in the format ".png" for example.
     * @return file, or null if not picked or cancelled */
    public static File pickFile(Component parent, File currentDirectory, String[] acceptedExtensions)
    {
        Frame frame = SwingUtil.getParentFrame(parent);
        FileDialog dialog = new FileDialog(frame, "", FileDialog.LOAD);
        init(dialog, frame, acceptedExtensions, currentDirectory);
        dialog.setVisible(true);

        // getFile() is null when the dialog is cancelled.
        if (dialog.getFile() == null) return null;
        else return new File(dialog.getDirectory(), dialog.getFile());
    }

    /** These extensions should be put in the format ".txt" for example.
     * @return file, or null if no file picked or cancelled */
    public static File pickSave(Component parent, String[] extensions)
    {
        return pickSave(parent, getDefaultFolder(), extensions);
    }

    /** These extensions should be put in the format ".txt" for example.
     * @return file, or null if no file picked or cancelled */
    public static File pickSave(Component parent, File currentDirectory, String[] acceptedExtensions)
    {
        Frame frame = SwingUtil.getParentFrame(parent);
        FileDialog dialog = new FileDialog(frame, "", FileDialog.SAVE);
        init(dialog, frame, acceptedExtensions, currentDirectory);
        dialog.setVisible(true);

        if (dialog.getFile() == null) return null;
        else return new File(dialog.getDirectory(), dialog.getFile());
    }

    /** Return an array of all the files, or null if they are cancelled */
    public static File[] pickFiles(Component parent)
    {
        return pickFiles(parent, getDefaultFolder(),(String[]) null);
    }

    /** Return an array of all the files, or null if they are cancelled. Produces a Chooser Dialog
     * @param acceptedExtensions in the format ".png" for example, or null to accept all */
    public static File[] pickFiles(Component parent, File currentDirectory, String[] acceptedExtensions)
    {
        Frame frame = SwingUtil.getParentFrame(parent);
        FileDialog dialog = new FileDialog(frame, "", FileDialog.LOAD);

        init(dialog, frame, acceptedExtensions, currentDirectory);
        // multiple mode may not be supported everywhere
        try
        {
            // Failures here are only logged, and the dialog is still shown.
            dialog.setMultipleMode(true);
        }
        catch (Exception e){ e.printStackTrace(); }

        dialog.setVisible(true);

        try
        {
            File[] result = dialog.getFiles();
            // An empty selection is reported as null rather than as an empty array.
            if (result == null || result.length == 0) return null;
            return result;
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }

        // This fallback is reached only if getFiles threw, and it returns the single chosen file.
        if (dialog.getFile() == null) return null;
        else return new File[]{new File(dialog.getDirectory(), dialog.getFile())};
    }

    /** Returns the file to save as, or null if cancelled.
     * @param acceptedExtensions in the format ".png" for example, or null to accept all
     */
    public static File saveFile(Component parent, File currentDirectory, String[] acceptedExtensions, String defaultFilename){

        Frame frame = SwingUtil.getParentFrame(parent);
        FileDialog dialog = new FileDialog(frame, "TEST", FileDialog.SAVE);

        init(dialog, frame, acceptedExtensions, currentDirectory);
        // When defaultFilename is null, the dialog keeps its own default name.
        if (defaultFilename != null) dialog.setFile(defaultFilename);
        dialog.setVisible(true);

        if (dialog.getFile() == null) return null;
        else return new File(dialog.getDirectory(), dialog.getFile());

    }

    /**
     * @param acceptedExtensions in the format ".png" or ".mp4", or null to accept all */
    private static void init(FileDialog dialog, Frame frame, String[] acceptedExtensions, File currentDirectory)
    {
        dialog.setLocationRelativeTo(frame);
        dialog.setFilenameFilter(new ExtensionFilter(acceptedExtensions));
        // currentDirectory must be non-null, otherwise getAbsolutePath throws.
        dialog.setDirectory(currentDirectory.getAbsolutePath());
    }

    /** Saving to a directory. Mac and Windows change. Returns the selected directory, or null if cancelled
     */
    public static File saveDirectory(Component parent)
    {
        return saveDirectory(parent, getDefaultFolder());
    }

    /**
     * While this is false, the default folder is always the desktop, and getPiiFolder is never
     * called.
     */
    private static boolean USE_PII_FOLDER = false;

    private  static File getDefaultFolder(){
        if (USE_PII_FOLDER){
            return  SensitivePII.getPiiFolder();
        } else {
            return OSDirs.getDesktopDir();
        }
    }

    /** Saving to a directory. Mac and Windows change. Returns the selected directory, or null if cancelled
     * @param startingPath will save to this directory by default
    */
    public static File saveDirectory(Component parent, File startingPath) {
        return saveDirectory(parent, startingPath, null); // defaults title
    }

    /** Saving to a directory. Mac and Windows change. Returns the selected directory, or null if cancelled
     * @param startingPath will save to this directory by default
     */
    public static File saveDirectory(Component parent, File startingPath, String title)
    {
        Frame frame = SwingUtil.getParentFrame(parent);
        if (OS.isMacOS())
        {
            // make the native dialog pick directories instead of files
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            try
            {
                FileDialog dialog = new FileDialog(frame, "");
                dialog.setDirectory(startingPath.getAbsolutePath());
                if (title != null) dialog.setTitle(title);
                dialog.setVisible(true);
                // In directory mode the chosen directory comes back split into its parent
                // (getDirectory) and its name (getFile).
                if (dialog.getFile() == null) return null;
                else return new File(dialog.getDirectory(), dialog.getFile());
            } finally {
                // This runs in finally so that later FileDialogs pick files again even if showing
                // this one throws. It always resets to "false", not to the earlier value.
                System.setProperty("apple.awt.fileDialogForDirectories", "false");
            }
        } else {
            JFileChooser chooser = getSafeJFileChooser();

            chooser.setCurrentDirectory(startingPath);
            // The SAVE_DIALOG type gives the approve button its save label.
            chooser.setDialogType(JFileChooser.SAVE_DIALOG); // show the 'save' button
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            if (title!= null) chooser.setDialogTitle(title);
            // Together with DIRECTORIES_ONLY, removing the accept-all filter leaves only
            // directories selectable.
            chooser.setAcceptAllFileFilterUsed(false);   // prevention of all files to show
            if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
            {
                return chooser.getSelectedFile();
            }
            else return null;
        }
    }

    public static SafeJFileChooser getSafeJFileChooser() {
        return new SafeJFileChooser();
    }

    private SafeJFileChooser(File currentDirectory){
        super(FileSystemView.getFileSystemView());
        setCurrentDirectory(currentDirectory);
    }
    private SafeJFileChooser() {
        this(getDefaultFolder());
    }

    @Override
    public void updateUI() {
        // updateUI also runs from inside the JFileChooser constructor, before this class's
        // constructor body, so this must not rely on instance fields. The property is set before
        // super.updateUI so the installed UI reads it.
        if (OS.isWindows()) putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
        super.updateUI();
    }
}
