package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.client.gui.ftp.FileTransferJob;
import com.syrorio.sdesktop.client.gui.ftp.JobStatus;
import com.syrorio.sdesktop.interfaces.ClientController;

import java.util.ArrayList;

/**
 * Follows a mirror job: the job shows as mirroring until every transfer it queued has finished
 * (or stopped), then as done.
 */
public class ModifiedUpdater extends Thread {

	private final FileTransferPanel panel;
	private final JobStatus mirror;
	private final ArrayList<FileTransferJob> transfers;

	public ModifiedUpdater(FileTransferPanel panel, ClientController con, JobStatus mirror, String ldir, String rdir, String[] names,
			ArrayList<FileTransferJob> transfers) {
		super("ModifiedUpdater");
		this.panel = panel;
		this.mirror = mirror;
		this.transfers = transfers;
		mirror.status = JobStatus.MIRRORING;
		setDaemon(true);
		start();
	}

	public void run() {
		try {
			while (!finished())
				Thread.sleep(500);
		} catch (InterruptedException x) {
		}
		mirror.status = JobStatus.DONE;
		panel.updateJobsTable();
	}

	private boolean finished() {
		if (transfers != null)
			for (FileTransferJob job : transfers)
				if (job != null && !job.isDone() && job.getJobStatus().status != JobStatus.STOPPED)
					return false;
		return true;
	}
}
