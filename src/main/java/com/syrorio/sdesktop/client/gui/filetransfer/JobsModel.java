package com.syrorio.sdesktop.client.gui.filetransfer;

import com.syrorio.sdesktop.client.gui.filetransfer.jobs.FileTransferJob;
import com.syrorio.sdesktop.client.gui.filetransfer.jobs.JobStatus;
import com.syrorio.sdesktop.client.gui.ftp.BlockTransfer;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.shelp.util.treetable.AbstractTreeTableModel;
import com.syrorio.shelp.util.treetable.TreeTableModel;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import utils.swing.formatters.DataSizeFormatter;

/**
 * The file transfer jobs of a session, newest first, and the tree table that shows them (each
 * job with its failures below it). The controller's progress, error and finish reports
 * (updateFTP...) update the jobs; the listener hears of each change.
 */
public class JobsModel {

    public interface JobsModelListener {
        void notifyJobFinished(FileTransferJob job);

        void notifyJobProgress(FileTransferJob job, long totalSize);

        void notifyJobAdded(FileTransferJob job);
    }

    /** The jobs waiting or in progress, and their bytes in all and done. */
    public static class JobsSummary {
        public int activeCount;
        public long totalBytes;
        public long totalBytesDone;
    }

    private final Object LOCK = new Object();
    private final ArrayList<FileTransferJob> jobs = new ArrayList<>();
    private final JobsTreeTableModel model = new JobsTreeTableModel();
    private JobsModelListener listener;

    public void setJobsModelListener(JobsModelListener listener) {
        this.listener = listener;
    }

    public TreeTableModel getTreeTableModel() {
        return model;
    }

    public void add(FileTransferJob job) {
        synchronized (LOCK) {
            jobs.add(0, job);
            LOCK.notifyAll();
        }
        SwingUtilities.invokeLater(model::fireChanged);
        if (listener != null)
            listener.notifyJobAdded(job);
    }

    public void remove(FileTransferJob job) {
        synchronized (LOCK) {
            jobs.remove(job);
        }
        SwingUtilities.invokeLater(model::fireChanged);
    }

    /** The jobs at these rows of the tree; rows that are not jobs, such as failures, are skipped. */
    public ArrayList<FileTransferJob> getJobsAtIndices(JTree tree, int[] rows) {
        ArrayList<FileTransferJob> result = new ArrayList<>();
        synchronized (LOCK) {
            for (int row : rows) {
                TreePath path = tree.getPathForRow(row);
                if (path != null && jobs.contains(path.getLastPathComponent()))
                    result.add((FileTransferJob) path.getLastPathComponent());
            }
        }
        return result;
    }

    public FileTransferJob getJob(int jobID) {
        synchronized (LOCK) {
            for (FileTransferJob job : jobs)
                if (job.getID() == jobID)
                    return job;
        }
        return null;
    }

    public JobsSummary getJobsSummary() {
        JobsSummary summary = new JobsSummary();
        synchronized (LOCK) {
            for (FileTransferJob job : jobs) {
                JobStatus js = job.getJobStatus();
                if (js.status == 0 || js.status == 1) {
                    summary.activeCount++;
                    summary.totalBytes += Math.max(0, js.totalBytes);
                    summary.totalBytesDone += js.transferredBytes;
                }
            }
        }
        return summary;
    }

    /** The size of a job as the other side counted it. */
    public void updateFTPProgress(int jobID, long totalSize) {
        FileTransferJob job = getJob(jobID);
        if (job == null)
            return;
        job.getJobStatus().totalBytes = totalSize;
        if (listener != null)
            listener.notifyJobProgress(job, totalSize);
    }

    /** A block of a file of the job went across; a new path counts as one more file. */
    public void updateFTPProgress(int jobID, boolean upload, String dir, String file, long sent, long max, long transferred) {
        FileTransferJob job = getJob(jobID);
        if (job == null)
            return;
        JobStatus js = job.getJobStatus();
        synchronized (LOCK) {
            // a stopped job stays stopped
            if (js.status != 3)
                js.status = 1;
            if (file != null) {
                if (transferred > 0) {
                    BlockTransfer.addBlockTransfer(transferred, System.currentTimeMillis(), js.btransfers);
                    js.transferredBytes += transferred;
                }
                String thisFile = dir + "/" + file;
                if (!thisFile.equals(js.previousFile)) {
                    js.previousFile = thisFile;
                    js.files++;
                }
            }
        }
        if (listener != null)
            listener.notifyJobProgress(job, js.totalBytes);
    }

    /** The error may come before the job is added, so it waits up to 5 seconds for it. */
    public void updateFTPProgressError(int jobID, String message) {
        new Thread(() -> {
            FileTransferJob job;
            synchronized (LOCK) {
                long until = System.currentTimeMillis() + 5000;
                while ((job = getJob(jobID)) == null && System.currentTimeMillis() < until) {
                    try {
                        LOCK.wait(200);
                    } catch (InterruptedException x) {
                        return;
                    }
                }
                if (job == null)
                    return;
                job.getJobStatus().addFailure(job, message);
            }
            SwingUtilities.invokeLater(model::fireChanged);
        }, "JobsModel-Error").start();
    }

    public void updateFTPJobFinished(int jobID) {
        FileTransferJob job = getJob(jobID);
        if (job == null)
            return;
        synchronized (LOCK) {
            // a stopped job stays stopped, any other is done
            if (job.getJobStatus().status != 3)
                job.getJobStatus().status = 2;
        }
        if (listener != null)
            listener.notifyJobFinished(job);
    }

    private class JobsTreeTableModel extends AbstractTreeTableModel {
        private final ElapsedTimeFormatter etf = new ElapsedTimeFormatter();

        JobsTreeTableModel() {
            super(new Object());
        }

        void fireChanged() {
            fireTreeStructureChanged(this, new TreePath(new Object[] { root }));
        }

        public Class getColumnClass(int column) {
            return column == 0 ? TreeTableModel.class : String.class;
        }

        public int getColumnCount() {
            return 6;
        }

        public String getColumnName(int column) {
            String[] names = { "FTP_COL_NAME", "", "FTP_COL_FILES", "FTP_COL_DATA", "FTP_COL_SPEED", "FTP_COL_ETA" };
            return Language.get(names[column]);
        }

        public Object getChild(Object parent, int index) {
            synchronized (LOCK) {
                if (parent == root)
                    return jobs.get(index);
                return ((FileTransferJob) parent).getJobStatus().failures.get(index);
            }
        }

        public int getChildCount(Object parent) {
            synchronized (LOCK) {
                if (parent == root)
                    return jobs.size();
                if (parent instanceof FileTransferJob)
                    return ((FileTransferJob) parent).getJobStatus().failures.size();
                return 0;
            }
        }

        /** Column 1 is the percentage done (an Integer, drawn as a bar), the others text. */
        public Object getValueAt(Object node, int col) {
            if (col == 0)
                return this;
            if (!(node instanceof FileTransferJob))
                return "";
            JobStatus js = ((FileTransferJob) node).getJobStatus();
            DataSizeFormatter size = DataSizeFormatter.INSTANCE;
            if (col == 1)
                return js.isDone() ? 100 : js.totalBytes <= 0 ? -1 : (int) (100L * js.transferredBytes / js.totalBytes);
            if (col == 2)
                return "" + js.files;
            if (col == 3) {
                if (js.totalBytes <= 0 || js.status == 0)
                    return "";
                if (js.status != 2 && js.transferredBytes != js.totalBytes)
                    return Language.get("PART_OF_TOTAL", size.getFormattedSize(js.transferredBytes), size.getFormattedSize(js.totalBytes));
                return size.getFormattedSize(js.totalBytes);
            }
            if (col == 4)
                return size.getFormattedSize((long) js.getBytesPerSecond()) + "/s";
            long eta = js.isDone() ? 0 : js.getEstimatedTimeRemaining();
            return eta > 0 ? etf.getCompleteFormattedTime(eta, false) : "";
        }
    }
}
