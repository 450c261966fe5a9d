/*
 * Tree-table model over a list of file transfer jobs that it shares with its caller. The root's
 * children are the jobs in list order, and each job's children are the error entries in its
 * status's failures list. For the fire methods, callers change the list themselves and then report
 * the change. jobFinished and moveJobTo do both the change and the events themselves, on the Swing
 * event thread, under the shared lock. getValueAt turns a job's status into six display columns
 * while holding the same lock.
 */
package com.syrorio.sdesktop.client.gui.ftp;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.shelp.util.treetable.AbstractTreeTableModel;
import com.syrorio.shelp.util.treetable.TreeTableModel;

import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class FileJobTreeTableModel extends AbstractTreeTableModel {

	private ArrayList<FileTransferJob> jobs;
	/**
	 * Lock object supplied along with the list. The reordering methods and getValueAt synchronize
	 * on it, and getValueAt returns blanks for every cell when it is null.
	 */
	private final Object jobsLock;
	private ElapsedTimeFormatter etf = new ElapsedTimeFormatter();
    public static final DecimalFormat mbdf = new DecimalFormat("###,###,###,###,###,##0");
    /**
     * Groups thousands and keeps at most one decimal, e.g. 1234.56 formats as "1,234.6".
     */
    public static final DecimalFormat spdf = new DecimalFormat("###,###,###,###,###,##0.#");
				
	public FileJobTreeTableModel(ArrayList<FileTransferJob> jobs, Object lock) {
		// The root is a plain placeholder object; getChild and getChildCount recognise it by
		// identity.
		super(new Object());
		this.jobs = jobs;
		this.jobsLock = lock;
	}
		
	/**
	 * Column 0 is reported as the tree column type; every other column is text.
	 */
	public Class getColumnClass(int column) { 
		if (column == 0) {
			return TreeTableModel.class;
		} else {
			return String.class;
		}
	}

	public void fireJobAdded(FileTransferJob job) {
		// Index 0 assumes the job was inserted at the front of the list.
		fireJobAdded(job, 0);
	}

	public void fireJobAdded(FileTransferJob job, int index) {
		fireTreeNodesInserted(this, new Object[]{root}, new int[]{index}, new Object[]{job});
		// If the job is now the only one, the root has just gained its first child, so a full
		// structure change is fired as well.
		if (jobs.size() == 1) {
			fireTreeStructureChanged(this, new TreePath(new Object[]{root}));
		}
	}

	public void fireJobRemoved(FileTransferJob job) {
		// Fires a structure change for the whole root rather than a removal event, so the job's
		// former index is not needed.
		fireTreeStructureChanged(this, new TreePath(new Object[]{root}));
	}

	public void jobFinished(final FileTransferJob job) {
		// Deferred to the event thread so that the list change and its events happen together
		// there, under the lock.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized (jobsLock) {
					jobs.remove(job);
					fireJobRemoved(job);
					// re-insert right after the last unfinished job
					int insertIndex = 0;
					// Example: after removal the list is [J1 running, J2 running, J3 done]. The
					// scan from the end skips J3 and stops at J2, so insertIndex is 2. If no job
					// is unfinished, the job goes to index 0.
					for (int i=jobs.size()-1; i>=0; i--) {
						if (!jobs.get(i).isDone()) {
							insertIndex = i + 1;
							break;
						}						
					}
					jobs.add(insertIndex, job);
					// Inside the Runnable, this is the anonymous class, so that class becomes the
					// event source, and the root has to be reached through the outer model.
					fireTreeNodesInserted(this, new Object[]{FileJobTreeTableModel.this.root}, new int[]{insertIndex}, new Object[]{job});				
					if (jobs.size() == 1) {
						fireTreeStructureChanged(this, new TreePath(new Object[]{FileJobTreeTableModel.this.root}));
					}
				}
			}
		});
	}

	public void moveJobTo(final FileTransferJob job, final int index) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized (jobsLock) {
					jobs.remove(job);
					fireJobRemoved(job);
					// index counts positions after the removal and must lie between 0 and the list
					// size, or ArrayList.add throws.
					jobs.add(index, job);
					fireTreeNodesInserted(this, new Object[]{FileJobTreeTableModel.this.root}, new int[]{index}, new Object[]{job});
					if (jobs.size() == 1) {
						fireTreeStructureChanged(this, new TreePath(new Object[]{FileJobTreeTableModel.this.root}));
					}
				}
							}
						});
	}

	public void fireErrorAdded(JobStatus.ErrorMessage error) {
		JobStatus job = error.getFileTransferJob().getJobStatus();
		// The new error is taken to be the last failures entry, so its child index is size minus
		// one.
		fireTreeNodesInserted(this, new Object[]{root, error.getFileTransferJob()}, new int[]{job.failures.size()-1}, new Object[]{error});				
		if (job.failures.size() == 1) {
			fireTreeStructureChanged(this, new TreePath(new Object[]{root, error.getFileTransferJob()}));
		}
	}

	public void fireErrorRemoved(JobStatus.ErrorMessage error) {
		// As with job removal, the whole subtree under the job is refreshed instead of firing a
		// removal at an index.
		fireTreeStructureChanged(this, new TreePath(new Object[]{root, error.getFileTransferJob()}));
	}
	

	/**
	 * For the root, returns the job at that list position; for a job, its failure entry. Anything
	 * else, such as an error message, is a leaf and yields null.
	 */
	public Object getChild(Object parent, int index) {
		if (parent == getRoot()) {
			return jobs.get(index);
		} else if (parent instanceof FileTransferJob) {
			return ((FileTransferJob) parent).getJobStatus().failures.get(index);
		}		
		return null;
	}
	
	public int getChildCount(Object parent) {
		if (parent == getRoot()) {
			return jobs.size();
		} else if (parent instanceof FileTransferJob) {
			return ((FileTransferJob) parent).getJobStatus().failures.size();
		}
		return 0;
	}

	public int getColumnCount() {
		return 6;
	}

	public String getColumnName(int column) {
		if (column == 0) {
			return Language.get("FTP_COL_NAME");
		} else if (column == 1) {
			return Language.get("");
		} else if (column == 2) {
			return Language.get("FTP_COL_FILES");
		} else if (column == 3) {
			return Language.get("FTP_COL_DATA");
		} else if (column == 4) {
			return Language.get("FTP_COL_SPEED");
		} else if (column == 5) {
			return Language.get("FTP_COL_ETA");
		}		
		return "-";
	}
		
    /**
     * Uses 1024-based units. Whole values keep the double's own text, e.g. 2048 bytes gives "2.0
     * KB". Others go through spdf, e.g. 1600 bytes is 1.5625, which prints as "1.6 KB".
     */
    private String getFormattedSize(long bytes) {
    	if (bytes < 1024L) {
    		return bytes + " "+ Language.get("B");
    	} else if (bytes < 1024L*1024L) {
    		double size = ((double) bytes) / 1024.0;
    		if (((size*10.0)%10.0) == 0) {
    			return size + " "+ Language.get("KB");
    		} else {
    			return spdf.format(size) + " "+ Language.get("KB");
    		}
    	} else if (bytes < 1024L*1024L*1024L) {
    		double size = ((double) bytes) / (1024.0*1024.0);
    		if (((size*10.0)%10.0) == 0) {
    			return size + " "+ Language.get("MB");
    		} else {
    			return spdf.format(size) + " "+ Language.get("MB");
    		}
    	} else {
    		double size = ((double) bytes) / (1024.0*1024.0*1024.0);
    		if (((size*10.0)%10.0) == 0) {
    			return size + " "+ Language.get("GB");    			
    		} else {
    			return spdf.format(size) + " "+ Language.get("GB");
    		}
    	}
    }
    
    /**
     * Blank when the total is unknown or zero, and blank while waiting. An unfinished, partly
     * transferred job shows its transferred size against the total; otherwise the total alone is
     * shown.
     */
    private String getTransferredText(JobStatus js) {
		if (js.totalBytes <= 0) {
    		return "";
    	} else if (js.status != JobStatus.DONE && (js.transferredBytes != js.totalBytes)) {
    		if (js.status == JobStatus.WAITING) {
    			return "";
    		} else {
    			return Language.get("PART_OF_TOTAL", new Object[]{getFormattedSize(js.transferredBytes), getFormattedSize(js.totalBytes)});
    		}
    	} else {
    		return getFormattedSize(js.totalBytes);
    	}		
	}

	public Object getValueAt(Object node, int col) {
		if (jobsLock == null) {
			return "";
		}
		synchronized (jobsLock) {
			try {
				if (node instanceof FileTransferJob) {
					FileTransferJob job = (FileTransferJob) node;
					JobStatus js = job.getJobStatus();
					if (col == 0) {
						// Column 0 returns the model object itself rather than text.
						return this;
					} else if (col == 1) {
						if (js.isDone()) {
							return 100;
						} else if (js.totalBytes == -1L) {
							return -1;
						} else {
							// Computed in long before the cast, e.g. 750 of 1000 bytes gives 75. A
							// total of 0 throws ArithmeticException, which the catch below turns
							// into a blank cell.
							return (int) (100L*js.transferredBytes/js.totalBytes);
						}
					} else if (col == 2) {
						return "" + js.files;
					} else if (col == 3) {
						return getTransferredText(js);
					} else if (col == 4) {
						// Scaled in steps of 1024, e.g. 2560 KB/s shows as "2.5 MB/s".
						double val = js.getKBsec();
						if (val < 1024) {
							return spdf.format(val) + " KB/s";
						} else {
							val = val / 1024.0;
							if (val < 1024) {
								return spdf.format(val) + " MB/s";
							} else {
								val = val / 1024.0;
								return spdf.format(val) + " GB/s";
							}
						}
					} else if (col == 5) {
						if (js.isDone()) {
							return "";
						} else {
							long estimatedTimeRemaining = js.getEstimatedTimeRemaining();
							// A zero or negative estimate shows as blank.
							if (estimatedTimeRemaining > 0L) {
								return etf.getCompleteFormattedTime(estimatedTimeRemaining, false);
							} else {
								return "";
							}							
						}
					} else {
						return "";
					}
				} else if (node instanceof JobStatus.ErrorMessage) {
					if (col == 0) {
						return ((JobStatus.ErrorMessage) node).getMessage();
					} else {
						return "";
					}
				} else {
					System.out.println("Unknown jtreetable element type?: "+node);
					return ""+node;
				}
			} catch (Exception e) {
				return "";
			}
		}
	}
		
}
