/*
 * One transfer job of three kinds, built only through the static factories, which set jobType. It
 * holds the local directory, remote directory, file or directory name, and a JobStatus that starts
 * fresh and can be replaced. The status checks read whatever JobStatus is current.
 */
package com.syrorio.sdesktop.client.gui.ftp;

import java.io.File;

import utils.files.FileUtil;

public class FileTransferJob {
	private int ID;
	/**
	 * jobType defaults to 0, which equals the mirror value, so every factory sets the type
	 * explicitly.
	 */
	private static int JOB_TYPE_MIRROR = 0;
	private static int JOB_TYPE_GET = 1;
	private static int JOB_TYPE_PUT = 2;
	private JobStatus jobStatus;
	private String ldir;
	private String rdir;
	private String fileOrDirectoryName;
	private int jobType;

	private FileTransferJob(int ID,String ldir,String rdir,String fileOrDirectoryName) {
		this.ID = ID;
        this.ldir = ldir;
        this.rdir = rdir;
        this.fileOrDirectoryName = fileOrDirectoryName;
		this.jobStatus = new JobStatus();
	}
	
	/**
	 * Readers such as the tree model call getJobStatus each time, so they see the replacement.
	 * Failures kept in the old object stop being listed.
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
		return jobType == JOB_TYPE_PUT;
	}

	public boolean isGetJob() {
		return jobType == JOB_TYPE_GET;
	}
	
	public boolean isMirrorJob() {
		return jobType == JOB_TYPE_MIRROR;
	}
	
	public static FileTransferJob newPutJob(int ID,String ldir,String rdir,String fileOrDirectoryName) {
		FileTransferJob fileTransferJob = new FileTransferJob(ID, ldir, rdir, fileOrDirectoryName);
		fileTransferJob.jobType = JOB_TYPE_PUT;
		
		return fileTransferJob;
	}
	
	public static FileTransferJob newGetJob(int ID,String ldir,String rdir,String fileOrDirectoryName) {
		FileTransferJob fileTransferJob = new FileTransferJob(ID, ldir, rdir, fileOrDirectoryName);
		fileTransferJob.jobType = JOB_TYPE_GET;
		
		return fileTransferJob;
	}

	public static FileTransferJob newMirrorJob(int ID,String ldir,String rdir,String fileOrDirectoryName) {
		FileTransferJob fileTransferJob = new FileTransferJob(ID, ldir, rdir, fileOrDirectoryName);
		fileTransferJob.jobType = JOB_TYPE_MIRROR;
		
		return fileTransferJob;
	}
	
	/**
	 * Only put jobs get a size, computed by FileUtil.recursiveSize over the source under ldir. For
	 * get and mirror jobs totalBytes is left unchanged, which for a fresh status is -1 (unknown).
	 */
	public void computeSizeToSend() {
		if ( isPutJob() ) {
			File sourceFile = new File(getLdir(),getFileOrDirectoryName());
			System.out.println("[FileTransferJob] Checking size of "+sourceFile);
			jobStatus.totalBytes = FileUtil.recursiveSize(sourceFile);
			System.out.println("[FileTransferJob] Computed total size of put to be "+jobStatus.totalBytes);
		}		
	}
	
	/**
	 * MIRRORING and STOPPED count as neither transferring nor done.
	 */
	public boolean isTransferring() {
		return  jobStatus.status == JobStatus.TRANSFERRING;
	}

	public boolean isDone() {
		return  jobStatus.status == JobStatus.DONE;
	}
}
