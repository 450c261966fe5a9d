/*
 * Shows the remote side of a file-transfer view by filling the shared list panel from the
 * controller reached through the connection. Each remote directory listing is cached in a
 * synchronized map keyed by RemoteFile. Volumes, separator and home directory come from that
 * controller when one is present; otherwise the volumes and separator come from the local machine.
 * reloadVolumes sets the path bar roots and, on its first run, opens the remote home directory,
 * while connecting empties the cache. The button setup methods give remote tooltips and direction
 * icons, and startSpaceReport and finishSpaceReport swap the report icon to an animation and back.
 */
package com.syrorio.sdesktop.client.gui.filetransfer.filelists;

import com.syrorio.sdesktop.client.gui.filetransfer.FileTransferPanel;
import com.syrorio.sdesktop.client.gui.filetransfer.JobsModel;
import com.syrorio.sdesktop.interfaces.ReconnectableClientController;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;

import utils.files.RemoteFile;
import utils.ostools.OS;
import utils.ostools.win32.OSWin;
import utils.swing.components.path.PathBar;
import utils.swing.components.path.elements.FTPVolume;
import utils.swing.images.ImageLoader;

public class RemoteFileTransferPanel extends FileListPanel {
    private final ReconnectableClientController con;

    public RemoteFileTransferPanel(ReconnectableClientController con,
                            FileTransferPanel fileTransferPanel,
                            JobsModel jobsModel,
                            FTPDropTargetListener dropTargetListener) {
        super(false, con, fileTransferPanel, jobsModel, dropTargetListener);
        this.con = con;
    }

    @Override
    protected String getHiddenSessionProperty() {
        return SessionProperties.PROP_FTP_RIGHT_HIDDEN;
    }

    @Override
    protected void setupDeleteButton(JButton deleteButton) {
        deleteButton.setToolTipText(Language.get("TT_DELETE_REMOTE"));
    }

    @Override
    public void setConnected(boolean connected) {
        super.setConnected(connected);
        if (connected) {
            // Cached remote listings may be stale after connecting, so flush them
            flushCache();
        }
    }

    @Override
    protected ArrayList<FileEntry> fetchVolumes() {
        ArrayList<FileEntry> result = new ArrayList<>();
        FTPVolume[] volumes = pathBar.getVolumes();
        OS remoteOS = pathBar.getOS();
        for (FTPVolume volume : volumes) {
            // Each volume becomes one FileEntry built from its path, with both numeric fields set
            // to -1; its RemoteFile is marked Windows-style when the path bar's OS is an OSWin.
            result.add(new FileEntry(volume.path, -1L, -1L, true, false, true, new RemoteFile(volume.path, remoteOS instanceof OSWin), volume.name));
        }
        return result;
    }

    @Override
    protected ArrayList<FileEntry> fetchDirectoryContents(RemoteFile rdir) {
        System.out.println("[FileTransferPanel] Querying remote directory " + rdir);

        ArrayList<FileEntry> result = new ArrayList<>();

        // Passing flush=true makes every call fetch again from the controller and overwrite the
        // cache entry whenever a controller exists; the stored listing is only served when there
        // is none.
        FileEntry[] files = cachedRemoteDir(rdir, true);
        // Null when nothing was cached and no controller is available, or when the controller
        // returned null; the result is then an empty list.
        if (files != null) {
            for (FileEntry file : files) {
                // Hidden entries are dropped unless showHidden is set.
                if (!file.isHidden || showHidden) {
                    result.add(file);
                }
            }
        }

        return result;
    }

    @Override
    protected void reloadVolumes() {
        // Set the file system roots
        FTPVolume[] remoteroots;
        // Without a controller the roots and the separator fall back to the local machine, and
        // remoteHomeDir keeps whatever value it already had.
        if (con.hasController()) {
            remoteroots = con.getController().getRemoteVolumes();
        } else {
            remoteroots = PathBar.getLocalVolumes();
        }
        pathBar.setFileSystemRoots(remoteroots);

        if (con.hasController()) {
            separator = con.getController().getRemoteSeparator();
            remoteHomeDir = con.getController().getRemoteHomeDir();
        } else {
            separator = File.separator;
        }

        // Expand home
        System.out.println("[FileTransferPanel] Remote home dir is " + remoteHomeDir);
        // The flag is set before the null check, so the jump to home happens on the first reload
        // only, even when no home directory was known then; later reloads leave the current folder
        // alone.
        if (!haveSetDirsOnce) {
            haveSetDirsOnce = true;
            if (remoteHomeDir != null) {
                pathBar.setCurrentFolder(new File(remoteHomeDir));
            }
        }
    }

    @Override
    protected void setupMirrorButton(JButton mirrorButton) {
        mirrorButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_MIRROR_LEFT));
        mirrorButton.setToolTipText(Language.get("TT_MIRROR_DOWNLOAD"));
    }

    @Override
    protected void setupTransferButton(JButton transferButton) {
        transferButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_TRANS_LEFT));
        transferButton.setToolTipText(Language.get("TT_DOWNLOAD"));
    }

    @Override
    protected void setupNewFolderButton(JButton newFolderButton) {
        newFolderButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_NEW_RIGHT));
        newFolderButton.setToolTipText(Language.get("TT_NEW_FOLDER_REMOTE"));
    }

    @Override
    protected void setupRenameButton(JButton renameButton) {
        renameButton.setToolTipText(Language.get("TT_RENAME_FILE_REMOTE"));
        renameButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_NAME_RIGHT));
    }

    @Override
    protected void setupSpaceReportButton(JButton spaceReportButton) {
        spaceReportButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_SPACE_REPORT));
        spaceReportButton.setToolTipText(Language.get("TT_SPACE_REPORT"));
    }

    public void setOS(OS remoteOS) {
        pathBar.setOS(remoteOS);
    }

    @Override
    public String resolveEnvironmental(String env, PathBar source) {
        // resolve using the remote machine
        String ret = con.getController().getRemoteEnv(env);
        // Returns the trimmed remote value, or null when the remote side gives null, a blank
        // string, or the variable name itself (a lookup of "PATH" that answers "PATH" yields
        // null).
        if (ret != null) {
            ret = ret.trim();
            if (ret.length() > 0) {
                // Only accept a value that differs from the variable itself
                if (ret.equals(env)) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return ret;
    }

    /**
     * Values may be null, since cachedRemoteDir stores whatever the controller returns.
     */
    private final Map<RemoteFile, FileEntry[]> cache = Collections.synchronizedMap(new HashMap<RemoteFile, FileEntry[]>());
    private String remoteHomeDir;
    private boolean haveSetDirsOnce;


    /**
     * Flushes the remote dir cache
     */
    private void flushCache() {
        cache.clear();
    }

    private FileEntry[] cachedRemoteDir(RemoteFile dir, boolean flush) {
        FileEntry[] cached = cache.get(dir);
        // Fetches when there is no entry or a flush is requested, but only with a controller
        // present; otherwise the cached value, possibly null, is returned unchanged.
        if ((con != null) && ((cached == null || flush) && con.hasController())) {
            cached = con.getController().getRemoteDir(dir);
            cache.put(dir, cached);
        }
        return cached;
    }

    public void startSpaceReport() {
        SHProgressAnimatedIcon animIcon = new SHProgressAnimatedIcon();
        // The animated icon stays until finishSpaceReport reruns setupSpaceReportButton, which
        // restores both the normal icon and the tooltip.
        spaceReportButton.setIcon(animIcon);
    }

    public void finishSpaceReport() {
        setupSpaceReportButton(spaceReportButton);
    }
}
