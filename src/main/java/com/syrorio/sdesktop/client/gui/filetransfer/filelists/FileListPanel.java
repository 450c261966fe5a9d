package com.syrorio.sdesktop.client.gui.filetransfer.filelists;

import com.syrorio.sdesktop.client.gui.filetransfer.FileTransferPanel;
import com.syrorio.sdesktop.client.gui.filetransfer.JobsModel;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ReconnectableClientController;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.BorderLayout;
import java.awt.dnd.DropTarget;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import utils.files.RemoteFile;
import utils.swing.SwingUtil;
import utils.swing.components.path.PathBar;
import utils.swing.components.path.PathBarListener;
import utils.swing.components.path.elements.PathElement;
import utils.swing.customlaf.SHCheckBoxIcon;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.formatters.DataSizeFormatter;
import utils.swing.images.ImageLoader;

/**
 * One side of the transfer view: a path bar over the files of the current folder (the volumes
 * when there is none), and buttons to transfer or mirror the selection to the other side, make a
 * folder, rename, delete and report the space used. Subclasses fetch the listings and dress the
 * buttons; listings are fetched off the event thread.
 */
public abstract class FileListPanel extends JPanel implements PathBarListener {

    protected final boolean local;
    protected final FileTransferPanel fileTransferPanel;
    protected final JobsModel jobsModel;
    protected final PathBar pathBar;
    protected String separator = File.separator;
    protected boolean showHidden;
    protected final JButton spaceReportButton = new JButton();

    private final ReconnectableClientController controller;
    private final JButton transferButton = new JButton(), mirrorButton = new JButton(), newFolderButton = new JButton(),
            renameButton = new JButton(), deleteButton = new JButton();
    private final ArrayList<FileEntry> entries = new ArrayList<>();
    private final FileTableModel tableModel = new FileTableModel();
    private final JTable table = new JTable(tableModel);
    private final Object RELOAD_LOCK = new Object();

    protected FileListPanel(boolean local, ReconnectableClientController controller, FileTransferPanel fileTransferPanel,
            JobsModel jobsModel, FTPDropTargetListener dropTargetListener) {
        super(new BorderLayout());
        this.local = local;
        this.controller = controller;
        this.fileTransferPanel = fileTransferPanel;
        this.jobsModel = jobsModel;
        pathBar = new PathBar(local);
        pathBar.setShowHiddenFiles(true, Language.get("FILE_TRANSFER_SHOW_HIDDEN"), new SHCheckBoxIcon(), null);
        pathBar.addPathBarListener(this);
        showHidden = SessionProperties.INSTANCE.getBooleanProp(getHiddenSessionProperty(), false);

        setupTransferButton(transferButton);
        setupMirrorButton(mirrorButton);
        setupNewFolderButton(newFolderButton);
        setupRenameButton(renameButton);
        deleteButton.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_REDX));
        setupDeleteButton(deleteButton);
        setupSpaceReportButton(spaceReportButton);

        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        for (JButton b : new JButton[] { transferButton, mirrorButton, newFolderButton, renameButton, deleteButton, spaceReportButton }) {
            b.addActionListener(e -> action(b));
            buttons.add(b);
            buttons.add(Box.createVerticalStrut(4));
        }
        SwingUtil.setSizesToWidest(transferButton, mirrorButton, newFolderButton, renameButton, deleteButton, spaceReportButton);

        table.setShowGrid(false);
        table.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if (e.getClickCount() == 2)
                    openSelectedFolder();
            }
        });
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    openSelectedFolder();
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    action(deleteButton);
                }
            }
        });
        if (dropTargetListener != null)
            new DropTarget(table, dropTargetListener);

        add(pathBar.getRootComponent(), BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, local ? BorderLayout.EAST : BorderLayout.WEST);
        setConnected(false);
    }

    protected abstract String getHiddenSessionProperty();

    protected abstract void setupDeleteButton(JButton deleteButton);

    protected abstract void setupMirrorButton(JButton mirrorButton);

    protected abstract void setupTransferButton(JButton transferButton);

    protected abstract void setupNewFolderButton(JButton newFolderButton);

    protected abstract void setupRenameButton(JButton renameButton);

    protected abstract void setupSpaceReportButton(JButton spaceReportButton);

    /** The volumes, as folder entries, shown when no folder is selected. */
    protected abstract ArrayList<FileEntry> fetchVolumes();

    protected abstract ArrayList<FileEntry> fetchDirectoryContents(RemoteFile dir);

    /** Sets the path bar's volumes and the separator; runs off the event thread. */
    protected abstract void reloadVolumes();

    public boolean isLocal() {
        return local;
    }

    /** Connecting reloads the volumes, then the listing. */
    public void setConnected(boolean connected) {
        for (JButton b : new JButton[] { transferButton, mirrorButton, newFolderButton, renameButton, deleteButton, spaceReportButton })
            b.setEnabled(connected);
        pathBar.setEnabled(connected);
        if (connected) {
            new Thread(() -> {
                reloadVolumes();
                reload();
            }, "FileListPanel-Volumes").start();
        }
    }

    public RemoteFile getCurrentFolder() {
        return pathBar.getCurrentFolder();
    }

    public String getCurrentPath() {
        return getCurrentFolder().getRemotePath();
    }

    /** Whether the listing holds this name (ignoring case). */
    public boolean contains(String name) {
        synchronized (entries) {
            for (FileEntry entry : entries)
                if (entry.name.equalsIgnoreCase(name))
                    return true;
        }
        return false;
    }

    public FileEntry[] getSelectedEntries() {
        ArrayList<FileEntry> selected = new ArrayList<>();
        synchronized (entries) {
            for (int row : table.getSelectedRows())
                if (row >= 0 && row < entries.size())
                    selected.add(entries.get(row));
        }
        return selected.toArray(new FileEntry[0]);
    }

    /** Lists the current folder again, off the event thread. */
    public void reload() {
        new Thread(() -> {
            synchronized (RELOAD_LOCK) {
                RemoteFile dir = getCurrentFolder();
                ArrayList<FileEntry> contents = dir == null || dir.isNull() ? fetchVolumes() : fetchDirectoryContents(dir);
                contents.sort(FileEntry.getOSDependentComparator());
                SwingUtilities.invokeLater(() -> {
                    synchronized (entries) {
                        entries.clear();
                        entries.addAll(contents);
                    }
                    tableModel.fireTableDataChanged();
                });
            }
        }, "FileListPanel-Reload").start();
    }

    /** Each entry of the current folder with the bytes under it (folders counted through), largest first. */
    public ArrayList<FileEntry> measureCurrentFolder() {
        RemoteFile dir = getCurrentFolder();
        ArrayList<FileEntry> result = new ArrayList<>();
        if (dir == null || dir.isNull())
            return result;
        for (FileEntry e : fetchDirectoryContents(dir))
            result.add(new FileEntry(e.name, sizeOf(dir, e), e.lastmod, e.folder, e.isHidden, e.isRoot, dir));
        result.sort((a, b) -> Long.compare(b.size, a.size));
        return result;
    }

    private long sizeOf(RemoteFile dir, FileEntry entry) {
        if (!entry.folder)
            return Math.max(0, entry.size);
        RemoteFile sub = new RemoteFile(dir, entry.name);
        long total = 0;
        for (FileEntry e : fetchDirectoryContents(sub))
            total += sizeOf(sub, e);
        return total;
    }

    private void openSelectedFolder() {
        FileEntry[] selected = getSelectedEntries();
        if (selected.length != 1 || !selected[0].folder)
            return;
        RemoteFile dir = new RemoteFile(getCurrentFolder(), selected[0].name);
        // the path bar tells selectedPathElement, which reloads
        pathBar.setCurrentFolder(dir.getFile());
    }

    private void action(JButton b) {
        ClientController con = controller == null ? null : controller.getController();
        FileEntry[] selected = getSelectedEntries();
        String dir = getCurrentPath();
        if (b == transferButton) {
            fileTransferPanel.transfer(this, selected);
        } else if (b == mirrorButton) {
            fileTransferPanel.mirror(this, selected);
        } else if (b == spaceReportButton) {
            fileTransferPanel.spaceReport(this);
        } else if (con == null || dir == null) {
            return;
        } else if (b == newFolderButton) {
            String name = SHGlassOptionPane.showInputDialog(SwingUtil.getRootPaneContainer(this),
                    Language.get(local ? "NEW_LOCAL_FOLDER_NAME" : "NEW_REMOTE_FOLDER_NAME"),
                    Language.get(local ? "NEW_LOCAL_FOLDER" : "NEW_REMOTE_FOLDER"), newFolderButton.getIcon(), Language.get("OK"), "");
            if (name != null) {
                if (local)
                    con.newLocalFolder(dir, name);
                else
                    con.newRemoteFolder(dir, name);
            }
            fileTransferPanel.reloadAll();
        } else if (b == renameButton && selected.length == 1) {
            String name = SHGlassOptionPane.showInputDialog(SwingUtil.getRootPaneContainer(this),
                    Language.get(local ? "RENAME_LOCAL_FILE_NAME" : "RENAME_REMOTE_FILE_NAME"),
                    Language.get(local ? "RENAME_LOCAL_FILE" : "RENAME_REMOTE_FILE"), renameButton.getIcon(), Language.get("OK"), selected[0].name);
            if (name != null) {
                if (local)
                    con.renameLocalFile(dir, selected[0].name, name);
                else
                    con.renameRemoteFile(dir, selected[0].name, name);
            }
            fileTransferPanel.reloadAll();
        } else if (b == deleteButton && selected.length > 0) {
            if (!SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(this),
                    Language.get(local ? "CONFIRM_DELETE_LOCAL_MSG" : "CONFIRM_DELETE_REMOTE_MSG"),
                    Language.get(local ? "CONFIRM_DELETE_LOCAL_TITLE" : "CONFIRM_DELETE_REMOTE_TITLE"),
                    ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), Language.get("YES")))
                return;
            for (FileEntry entry : selected) {
                if (local)
                    con.deleteLocalFile(dir, entry.name);
                else
                    con.deleteRemoteFile(dir, entry.name);
            }
            fileTransferPanel.reloadAll();
        }
    }

    public void selectedPathElement(PathBar source, PathElement element) {
        reload();
    }

    /** The choice is kept in the session properties. */
    public void setShowHiddenFiles(PathBar source, boolean showHiddenFiles) {
        showHidden = showHiddenFiles;
        SessionProperties.INSTANCE.setPropAndSave(getHiddenSessionProperty(), String.valueOf(showHiddenFiles));
        reload();
    }

    private class FileTableModel extends AbstractTableModel {
        private final String[] columns = { "FTP_COL_NAME", "FILE_SIZE", "MODIFIED" };

        public int getRowCount() {
            synchronized (entries) {
                return entries.size();
            }
        }

        public int getColumnCount() {
            return columns.length;
        }

        public String getColumnName(int column) {
            return Language.get(columns[column]);
        }

        /** Folders and volumes show no size; an unknown date shows nothing. */
        public Object getValueAt(int row, int column) {
            FileEntry entry;
            synchronized (entries) {
                if (row >= entries.size())
                    return "";
                entry = entries.get(row);
            }
            if (column == 0)
                return entry.alias != null ? entry.alias : entry.name;
            if (column == 1)
                return entry.folder || entry.size < 0 ? "" : DataSizeFormatter.INSTANCE.getFormattedSize(entry.size);
            return entry.lastmod <= 0 ? "" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(entry.lastmod));
        }
    }
}
