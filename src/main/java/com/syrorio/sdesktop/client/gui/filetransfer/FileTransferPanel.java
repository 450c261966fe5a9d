package com.syrorio.sdesktop.client.gui.filetransfer;

import com.syrorio.sdesktop.client.gui.filetransfer.filelists.FTPDropTargetListener;
import com.syrorio.sdesktop.client.gui.filetransfer.filelists.FileListPanel;
import com.syrorio.sdesktop.client.gui.filetransfer.filelists.LocalFileTransferPanel;
import com.syrorio.sdesktop.client.gui.filetransfer.filelists.RemoteFileTransferPanel;
import com.syrorio.sdesktop.client.gui.filetransfer.jobs.FileTransferJob;
import com.syrorio.sdesktop.client.gui.filetransfer.jobs.JobControlPanel;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ReconnectableClientController;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import utils.ostools.OS;
import utils.swing.SwingUtil;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.formatters.DataSizeFormatter;
import utils.swing.images.ImageLoader;

/**
 * The file transfer view: this machine's files beside the remote machine's, and the jobs below.
 * Transfers from one list go to the current folder of the other. The session's progress reports
 * go to getJobsModel().
 */
public class FileTransferPanel extends JPanel {

    private static int nextID = 0;

    private final ReconnectableClientController con;
    private final JobsModel jobsModel = new JobsModel();
    private final LocalFileTransferPanel local;
    private final RemoteFileTransferPanel remote;
    private final JobControlPanel jobControlPanel;
    private volatile long lastActivity;

    public FileTransferPanel(ReconnectableClientController con) {
        super(new BorderLayout());
        this.con = con;
        local = new LocalFileTransferPanel(con, this, jobsModel, null);
        remote = new RemoteFileTransferPanel(con, this, jobsModel, new FTPDropTargetListener(this));
        jobControlPanel = new JobControlPanel(this, con, jobsModel);

        JSplitPane lists = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, local, remote);
        lists.setResizeWeight(0.5);
        JSplitPane all = new JSplitPane(JSplitPane.VERTICAL_SPLIT, lists, jobControlPanel.getRootComponent());
        all.setResizeWeight(0.7);
        add(all, BorderLayout.CENTER);
    }

    private static synchronized int nextTransferID() {
        return nextID++;
    }

    public JobsModel getJobsModel() {
        return jobsModel;
    }

    public void setConnected(boolean connected) {
        local.setConnected(connected);
        remote.setConnected(connected);
        jobControlPanel.setEnabled(connected);
    }

    public void setRemoteOS(OS remoteOS) {
        remote.setOS(remoteOS);
    }

    /** Works out how much a put has to send, then shows it in the status line. */
    public void createUpdateStatusThread(final FileTransferJob job) {
        new Thread(() -> {
            job.computeSizeToSend();
            jobControlPanel.updateStatusLabel();
        }, "FileTransferPanel-Size").start();
    }

    public void reloadAll() {
        local.reload();
        remote.reload();
    }

    /** Called on every change to the jobs; getLastActivity tells when the last one was. */
    public void markActivity() {
        lastActivity = System.currentTimeMillis();
    }

    public long getLastActivity() {
        return lastActivity;
    }

    private boolean mayOverwrite(FileListPanel target, String[] names) {
        for (String name : names) {
            if (target.contains(name))
                return SHGlassOptionPane.showConfirmDialog(SwingUtil.getRootPaneContainer(this), Language.get("OVERWRITE_MSG"),
                        Language.get("OVERWRITE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,48"), Language.get("YES"));
        }
        return true;
    }

    /**
     * Copies the entries of one list into the other list's current folder: from the local list a
     * put, from the remote list a get. One confirmation covers all names that already exist there.
     */
    public ArrayList<FileTransferJob> transfer(FileListPanel from, FileEntry[] entries) {
        ArrayList<FileTransferJob> jobs = new ArrayList<>();
        ClientController c = con.getController();
        String ldir = local.getCurrentPath(), rdir = remote.getCurrentPath();
        if (c == null || entries.length == 0 || ldir == null || rdir == null)
            return jobs;
        String[] names = new String[entries.length];
        for (int i = 0; i < names.length; i++)
            names[i] = entries[i].name;
        boolean upload = from == local;
        if (!mayOverwrite(upload ? remote : local, names))
            return jobs;
        for (FileEntry entry : entries) {
            int id = upload ? c.addPutRequest(nextTransferID(), ldir, rdir, entry.name) : c.addGetRequest(nextTransferID(), ldir, rdir, entry.name);
            if (id != -1) {
                FileTransferJob job = upload ? FileTransferJob.newPutJob(id, ldir, rdir, entry.name)
                        : FileTransferJob.newGetJob(id, ldir, rdir, entry.name, entry.folder, entry.size);
                jobs.add(job);
                jobsModel.add(job);
            }
        }
        reloadAll();
        return jobs;
    }

    /**
     * Transfers the entries, with a mirror job that shows as in progress until all of them have
     * finished (or stopped) and then as done.
     */
    public void mirror(FileListPanel from, FileEntry[] entries) {
        final ArrayList<FileTransferJob> transfers = transfer(from, entries);
        if (transfers.isEmpty())
            return;
        final FileTransferJob mirror = FileTransferJob.newMirrorJob(nextTransferID(), local.getCurrentPath(), remote.getCurrentPath(),
                entries[0].name + "...");
        mirror.getJobStatus().status = 1;
        jobsModel.add(mirror);
        new Thread(() -> {
            try {
                while (mirror.getJobStatus().status == 1 && !finished(transfers))
                    Thread.sleep(500);
            } catch (InterruptedException x) {
            }
            if (mirror.getJobStatus().status == 1)
                mirror.getJobStatus().status = 2;
            jobControlPanel.updateJobsTable();
        }, "FileTransferPanel-Mirror").start();
    }

    private static boolean finished(ArrayList<FileTransferJob> jobs) {
        for (FileTransferJob job : jobs)
            if (!job.isDone() && job.getJobStatus().status != 3)
                return false;
        return true;
    }

    /** Files dropped onto the remote list: each is put from its own folder. */
    public void upload(List<File> files) {
        ClientController c = con.getController();
        String rdir = remote.getCurrentPath();
        if (c == null || rdir == null)
            return;
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = files.get(i).getName();
        if (!mayOverwrite(remote, names))
            return;
        for (File file : files) {
            int id = c.addPutRequest(nextTransferID(), file.getParent(), rdir, file.getName());
            if (id != -1)
                jobsModel.add(FileTransferJob.newPutJob(id, file.getParent(), rdir, file.getName()));
        }
        remote.reload();
    }

    /** Measures the list's current folder in the background and shows its largest entries. */
    public void spaceReport(final FileListPanel list) {
        if (list == remote)
            remote.startSpaceReport();
        new Thread(() -> {
            StringBuilder report = new StringBuilder("<html>");
            try {
                ArrayList<FileEntry> sizes = list.measureCurrentFolder();
                for (int i = 0; i < sizes.size() && i < 20; i++)
                    report.append(DataSizeFormatter.INSTANCE.getFormattedSize(sizes.get(i).size)).append(" &nbsp; ").append(sizes.get(i).name).append("<br>");
            } finally {
                if (list == remote)
                    remote.finishSpaceReport();
            }
            SwingUtilities.invokeLater(() -> SHGlassOptionPane.showMessageDialog(SwingUtil.getRootPaneContainer(this), report.toString(),
                    list.getCurrentPath(), ImageLoader.getImageIcon(TechnicianIcons.SPACE_REPORT_WARNING)));
        }, "FileTransferPanel-SpaceReport").start();
    }
}
