/*
 * Describes one queued file operation through an ID, a local and a remote directory, a target
 * name, a JobStatus and a numeric job type. The static factories build each kind through the
 * private constructor and then set the type code, and the is*Job predicates compare against those
 * codes. Besides the public constructor, only the get factory records whether the remote item is a
 * directory and how large it is. computeSizeToSend fills the status total for put jobs by
 * measuring the local source. Transfer state is read from the status code held in the JobStatus.
 */
package com.syrorio.sdesktop.client.gui.filetransfer.jobs;

import java.io.File;

import utils.files.FileUtil;

public class FileTransferJob {
    private final int ID;
    private JobStatus jobStatus;
    private final String ldir;
    private final String rdir;
    private final String fileOrDirectoryName;
    /** 0 = mirror, 1 = get, 2 = put, 3 = delete, 4 = rename, 5 = create */
    private int jobType;

    /**
     * False and 0 unless the six-argument constructor, used by newGetJob, sets them.
     */
    private boolean isRemoteDir;
    private long remoteFileSize;

    /**
     * Every job starts with a fresh JobStatus; jobType stays at its default of 0 until a factory
     * overrides it.
     */
    private FileTransferJob(final int ID,
                            final String ldir,
                            final String rdir,
                            final String fileOrDirectoryName) {
        this.ID = ID;
        this.ldir = ldir;
        this.rdir = rdir;
        this.fileOrDirectoryName = fileOrDirectoryName;

        this.jobStatus = new JobStatus();
    }

    /**
     * Leaves jobType at 0, so a job made directly here reports isMirrorJob true; newGetJob sets it
     * to 1 afterwards.
     */
    public FileTransferJob(final int ID,
                           final String ldir,
                           final String rdir,
                           final String fileOrDirectoryName,
                           boolean isRemoteDir,
                           long remoteFileSize) {
        this(ID, ldir, rdir, fileOrDirectoryName);
        this.isRemoteDir = isRemoteDir;
        this.remoteFileSize = remoteFileSize;
    }

    /**
     * The status methods and computeSizeToSend dereference this object, so it must not be null.
     */
    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public int getID() {
        return ID;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public String getLdir() {
        return ldir;
    }

    public String getRdir() {
        return rdir;
    }

    public String getFileOrDirectoryName() {
        return fileOrDirectoryName;
    }

    public boolean isPutJob() {
        return jobType == 2;
    }

    public boolean isGetJob() {
        return jobType == 1;
    }

    public boolean isCreateJob() {
        return jobType == 5;
    }

    public boolean isRenameJob() {
        return jobType == 4;
    }

    public boolean isDeleteJob() { return jobType == 3; }

    public boolean isMirrorJob() { return jobType == 0; }

    /**
     * The four-argument factories differ only in the type code they set on a job made by the
     * private constructor.
     */
    public static FileTransferJob newDeleteJob(final int ID,
                                               final String ldir,
                                               final String rdir,
                                               final String fileOrDirectoryName) {
        FileTransferJob fileTransferJob = new FileTransferJob(ID, ldir, rdir, fileOrDirectoryName);
        fileTransferJob.jobType = 3;
        return fileTransferJob;
    }

    public static FileTransferJob newCreateJob(final int ID,
                                               final String ldir,
                                               final String rdir,
                                               final String fileOrDirectoryName) {
        FileTransferJob fileTransferJob = new FileTransferJob(ID, ldir, rdir, fileOrDirectoryName);
        fileTransferJob.jobType = 5;
        return fileTransferJob;
    }

    public static FileTransferJob newRenameJob(final int ID,
                                               final String ldir,
                                               final String rdir,
                                               final String fileOrDirectoryName) {
        FileTransferJob fileTransferJob = new FileTransferJob(ID, ldir, rdir, fileOrDirectoryName);
        fileTransferJob.jobType = 4;
        return fileTransferJob;
    }

    public static FileTransferJob newPutJob(final int ID,
                                            final String ldir,
                                            final String rdir,
                                            final String fileOrDirectoryName) {
        FileTransferJob fileTransferJob = new FileTransferJob(ID, ldir, rdir, fileOrDirectoryName);
        fileTransferJob.jobType = 2;
        return fileTransferJob;
    }

    /**
     * The only factory that passes the remote directory flag and size, which a get needs because
     * the remote item cannot be measured locally.
     */
    public static FileTransferJob newGetJob(final int ID,
                                            final String ldir,
                                            final String rdir,
                                            final String fileOrDirectoryName,
                                            boolean isRemoteDir,
                                            long remoteFileSize) {
        FileTransferJob fileTransferJob = new FileTransferJob(ID, ldir, rdir, fileOrDirectoryName, isRemoteDir, remoteFileSize);
        fileTransferJob.jobType = 1;
        return fileTransferJob;
    }

    /**
     * The dirName argument is stored as fileOrDirectoryName.
     */
    public static FileTransferJob newMirrorJob(final int ID,
                                               final String ldir,
                                               final String rdir,
                                               final String dirName) {
        FileTransferJob fileTransferJob = new FileTransferJob(ID, ldir, rdir, dirName);
        fileTransferJob.jobType = 0;
        return fileTransferJob;
    }

    /**
     * Only put jobs are measured; others leave totalBytes untouched. With ldir "/home/u" and name
     * "docs", the size of /home/u/docs and everything below it is summed.
     */
    public void computeSizeToSend() {
        if (isPutJob()) {
            File sourceFile = new File(getLdir(), getFileOrDirectoryName());
            System.out.println("[FileTransferJob] Checking size of " + sourceFile);
            jobStatus.totalBytes = FileUtil.recursiveSize(sourceFile);
            System.out.println("[FileTransferJob] Computed total size of put to be " + jobStatus.totalBytes);
        }
    }

    // status 1 = transferring, 2 = done
    public boolean isTransferring() { return jobStatus.status == 1; }

    /**
     * A status other than 1 or 2 means the job is neither transferring nor done.
     */
    public boolean isDone() { return jobStatus.status == 2; }

    public boolean isRemoteDir() {
        return isRemoteDir;
    }

    public long getRemoteFileSize() {
        return remoteFileSize;
    }
}
