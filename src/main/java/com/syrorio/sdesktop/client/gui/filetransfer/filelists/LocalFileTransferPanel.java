package com.syrorio.sdesktop.client.gui.filetransfer.filelists;

import com.syrorio.sdesktop.client.gui.filetransfer.FileTransferPanel;
import com.syrorio.sdesktop.client.gui.filetransfer.JobsModel;
import com.syrorio.sdesktop.common.SpecialFolderUtil;
import com.syrorio.sdesktop.interfaces.ReconnectableClientController;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.util.WEnv;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.filechooser.FileSystemView;

import utils.files.RemoteFile;
import utils.ostools.OS;
import utils.swing.components.path.PathBar;
import utils.swing.components.path.elements.FTPVolume;
import utils.swing.images.ImageLoader;

/**
 * Local side of the transfer view: this machine's volumes and special folders, listed directly.
 * It opens in the home folder. Transfer and mirror act as uploads, so their icons point right.
 */
public class LocalFileTransferPanel extends FileListPanel {
    private final FileSystemView fileSystemView = FileSystemView.getFileSystemView();
    private boolean haveSetDirsOnce;

    public LocalFileTransferPanel(ReconnectableClientController con,
                            FileTransferPanel fileTransferPanel,
                            JobsModel jobsModel,
                            FTPDropTargetListener dropTargetListener) {
        super(true, con, fileTransferPanel, jobsModel, dropTargetListener);
    }

    @Override
    protected String getHiddenSessionProperty() {
        return SessionProperties.PROP_FTP_LEFT_HIDDEN;
    }

    @Override
    protected void setupDeleteButton(JButton deleteButton) {
        deleteButton.setToolTipText(Language.get("TT_DELETE_LOCAL"));
    }

    @Override
    protected ArrayList<FileEntry> fetchVolumes() {
        ArrayList<FileEntry> result = new ArrayList<>();
        for (FTPVolume volume : pathBar.getVolumes()) {
            result.add(new FileEntry(volume.path, -1L, -1L, true, false, true, new RemoteFile(volume.path, OS.isWindows()), volume.name));
        }
        return result;
    }

    /** An unreadable folder lists as empty. */
    @Override
    protected ArrayList<FileEntry> fetchDirectoryContents(RemoteFile dir) {
        ArrayList<FileEntry> result = new ArrayList<>();
        File[] files = dir.getFile().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isHidden() || showHidden) {
                    boolean folder = file.isDirectory();
                    result.add(new FileEntry(file.getName(), folder ? -1 : file.length(), file.lastModified(), folder, file.isHidden(),
                            fileSystemView.isFileSystemRoot(file), dir));
                }
            }
        }
        return result;
    }

    @Override
    protected void reloadVolumes() {
        FTPVolume[] roots = PathBar.getLocalVolumes();
        FTPVolume[] special = SpecialFolderUtil.getSpecialFTPVolumes();
        FTPVolume[] all = new FTPVolume[roots.length + special.length];
        System.arraycopy(roots, 0, all, 0, roots.length);
        System.arraycopy(special, 0, all, roots.length, special.length);
        pathBar.setFileSystemRoots(all);
        separator = File.separator;
        if (!haveSetDirsOnce) {
            haveSetDirsOnce = true;
            pathBar.setCurrentFolder(new File(System.getProperty("user.home")));
        }
    }

    @Override
    protected void setupMirrorButton(JButton mirrorButton) {
        mirrorButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_MIRROR_RIGHT));
        mirrorButton.setToolTipText(Language.get("TT_MIRROR_UPLOAD"));
    }

    @Override
    protected void setupTransferButton(JButton transferButton) {
        transferButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_TRANS_RIGHT));
        transferButton.setToolTipText(Language.get("TT_UPLOAD"));
    }

    @Override
    protected void setupNewFolderButton(JButton newFolderButton) {
        newFolderButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_NEW_LEFT));
        newFolderButton.setToolTipText(Language.get("TT_NEW_FOLDER_LOCAL"));
    }

    @Override
    protected void setupRenameButton(JButton renameButton) {
        renameButton.setToolTipText(Language.get("TT_RENAME_FILE_LOCAL"));
        renameButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_NAME_LEFT));
    }

    @Override
    protected void setupSpaceReportButton(JButton spaceReportButton) {
        spaceReportButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_SPACE_REPORT));
        spaceReportButton.setToolTipText(Language.get("TT_SPACE_REPORT"));
    }

    /** Resolved from this machine's environment. */
    @Override
    public String resolveEnvironmental(String env, PathBar source) {
        return OS.isWindows() ? WEnv.getEnv(env) : System.getenv(env);
    }
}
