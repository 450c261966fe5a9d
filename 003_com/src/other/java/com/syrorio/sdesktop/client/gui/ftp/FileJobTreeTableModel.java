/*
 * Tree-table model for file transfer jobs. The root is a bare placeholder object, its children are
 * the jobs in a list shared with the caller, and each job's children are that job's failure
 * messages. getValueAt, jobFinished and moveJobTo hold the shared lock while they read or reorder
 * the list. The fire methods only send events, so the caller must already have changed the list or
 * the failures. Six columns show name, progress percentage, file count, transferred size, speed
 * and time remaining.
 */
package com.syrorio.sdesktop.client.gui.ftp;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.shelp.util.treetable.AbstractTreeTableModel;
import com.syrorio.shelp.util.treetable.TreeTableModel;

import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

public class FileJobTreeTableModel extends AbstractTreeTableModel {

    /**
     * Row order under the root is exactly the order of this list, so an event index must match a
     * position in it.
     */
    private ArrayList<FileTransferJob> jobs;
    private final Object jobsLock;
    private ElapsedTimeFormatter etf = new ElapsedTimeFormatter();
    
    public FileJobTreeTableModel(ArrayList<FileTransferJob> jobs, Object jobsLock) {
        // The root is a fresh Object that getChild and getChildCount recognise by identity.
        super(new Object());
        this.jobs = jobs;
        this.jobsLock = jobsLock;
    }

    public Class getColumnClass(int column) {
        // Column 0 reports TreeTableModel.class so that it is drawn as the tree column.
        return column == 0 ? TreeTableModel.class : String.class;
    }

    public void fireJobAdded(FileTransferJob job) {
    	fireJobAdded(job,0);
    }

    /**
     * Call this after the job is already in jobs at index. When the list has just grown from empty
     * to one entry, a structure change on the root is also fired.
     */
    public void fireJobAdded(FileTransferJob job, int index) {
    	fireTreeNodesInserted(FileJobTreeTableModel.this, new Object[] {root}, new int[]{index}, new Object[] {job});
    	if ( jobs.size() == 1 ) {
    		fireTreeStructureChanged(FileJobTreeTableModel.this, new TreePath(new Object[] {root}));
    	}
    }
    
    /**
     * The removed index is not known here, so the whole root is reported as changed.
     */
    public void fireJobRemoved(FileTransferJob job) {
    	fireTreeStructureChanged(FileJobTreeTableModel.this, new TreePath(new Object[] {root}));
    }
    
    /**
     * Moves a finished job to just after the last unfinished job, on the Swing event thread and
     * under the lock. For example, with [A running, B done, C running, D done] and job B, B is
     * removed to give [A, C, D]. The backward scan stops at C (i=1), so B is inserted at 2, giving
     * [A, C, B, D].
     */
    public void jobFinished(FileTransferJob job) {
    	javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized ( jobsLock ) {
					jobs.remove(job);
					fireJobRemoved(job);
		        	// If no unfinished job remains, the index stays 0 and the job goes to the top.
		        	int insertIndex = 0;
	        		for ( int i=jobs.size()-1; i >= 0; --i ) {
	        			if ( !jobs.get(i).isDone() ) {
	        				insertIndex = i+1;
	        				break;
	        			}
	        		}
	        		jobs.add(insertIndex, job);
		    		fireTreeNodesInserted(this, new Object[] {root}, new int[]{insertIndex}, new Object[] {job});		        	
		    		if ( jobs.size() == 1 ) {
		        		fireTreeStructureChanged(this, new TreePath(new Object[] {root}));		    			
	    			}
				}
			}    		
    	});
    }

    /**
     * The index is applied after the job is removed, so it must lie between 0 and the remaining
     * size. A larger index makes add throw on the event thread.
     */
    public void moveJobTo(FileTransferJob job, int index) {
    	javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized ( jobsLock ) {
					jobs.remove(job);
					fireJobRemoved(job);
	        		jobs.add(index, job);
		    		fireTreeNodesInserted(this, new Object[] {root}, new int[]{index}, new Object[] {job});		        	
		    		if ( jobs.size() == 1 ) {
		        		fireTreeStructureChanged(this, new TreePath(new Object[] {root}));		    			
	    			}
				}
			}    		
    	});
    }
    
    /**
     * Call this after the failure has been appended, because the inserted index is taken as the
     * last position in failures. The first failure also fires a structure change on the job's
     * path.
     */
    public void fireErrorAdded(JobStatus.ErrorMessage error) {
    	JobStatus job = error.getFileTransferJob().getJobStatus();
    	fireTreeNodesInserted(this, new Object[] {root,error.getFileTransferJob()}, new int[] {job.failures.size()-1}, new Object[] {error});
    	if ( job.failures.size() == 1 ) {
    		fireTreeStructureChanged(this, new TreePath(new Object[] {root,error.getFileTransferJob()}));
    	}
    }
    
    public void fireErrorRemoved(JobStatus.ErrorMessage error) {
    	fireTreeStructureChanged(FileJobTreeTableModel.this, new TreePath(new Object[] {root,error.getFileTransferJob()}));
    }
    
	/**
	 * Error messages and unknown nodes have no children, so they fall through to null here and to
	 * 0 in getChildCount.
	 */
	public Object getChild(Object parent, int index) {
		if ( parent == getRoot() )
			return jobs.get(index);
		else {
			if ( parent instanceof FileTransferJob ) {
				return ((FileTransferJob)parent).getJobStatus().failures.get(index);
			}
		}
		return null;
	}

	public int getChildCount(Object parent) {
		if ( parent == getRoot() )
			return jobs.size();
		else {
			if ( parent instanceof FileTransferJob ) {
				return ((FileTransferJob)parent).getJobStatus().failures.size();
			}
		}
		return 0;
	}

	public int getColumnCount() {
		return 6;
	}

	public String getColumnName(int column) {
		if ( column == 0 ) return Language.get("FTP_COL_NAME");
		else if ( column == 1 ) return Language.get("");
		else if ( column == 2 ) return Language.get("FTP_COL_FILES");
		else if ( column == 3 ) return Language.get("FTP_COL_DATA");
		else if ( column == 4 ) return Language.get("FTP_COL_SPEED");
		else if ( column == 5 ) return Language.get("FTP_COL_ETA");
		else return "-";
	}
	
	/**
	 * mbdf groups digits and shows no fraction, while spdf shows at most one decimal.
	 */
	public static final DecimalFormat mbdf = new DecimalFormat("###,###,###,###,###,##0");
	public static final DecimalFormat spdf = new DecimalFormat("###,###,###,###,###,##0.#");
	
	/**
	 * Uses binary units. For example, 1536 gives 1.5, and 15 % 10 is non-zero, so spdf gives "1.5
	 * KB". 2048 gives 2.0, which is whole, so plain concatenation gives "2.0 KB".
	 */
	private String getFormattedSize(long l) {
		if ( l < 1024 )
			return (l)+" "+Language.get("B");
		else if ( l < 1048576 ) {
			double curl = ((double)l)/1024d;
			if ( (curl*10d)%10 == 0 )
				return curl+" "+Language.get("KB");
			else 
				return spdf.format(curl)+" "+Language.get("KB");
		}
		else if ( l < 1024*1024*1024 ) {
			double curl = ((double)l)/(1024*1024);
			if ( (curl*10d)%10 == 0 )
				return curl+" "+Language.get("MB");
			else
				return spdf.format(curl)+" "+Language.get("MB");
		}
		else {
			double curl = ((double)l)/(1024*1024*1024);
			if ( (curl*10d)%10 == 0 )
				return curl+" "+Language.get("GB");
			else
				return spdf.format(curl)+" "+Language.get("GB");
		}
	}

	/**
	 * Returns an empty string while the total is unknown (0 or less) or the job is waiting. It
	 * shows the total alone once the job is done or fully transferred, and otherwise the
	 * PART_OF_TOTAL text built from both sizes.
	 */
	private String getTransferredText(JobStatus js) {
		if ( js.totalBytes <= 0 ) return ""; // Nothing, we don't know
		else if ( js.status == JobStatus.DONE || js.transferredBytes == js.totalBytes ) return getFormattedSize(js.totalBytes);
		else if ( js.status == JobStatus.WAITING ) 
			return ""; // Nothing, we're waiting
		else 
			return Language.get("PART_OF_TOTAL", getFormattedSize(js.transferredBytes), getFormattedSize(js.totalBytes));
	}
	
	/**
	 * Any exception while building a cell is caught and shown as an empty string.
	 */
	public Object getValueAt(Object node, int col) {
		if ( jobsLock == null ) return "";
		synchronized ( jobsLock ) {
			try {
				if ( node instanceof FileTransferJob ) {
					FileTransferJob job = (FileTransferJob) node;
					JobStatus js = job.getJobStatus();
					// Column 1 returns an Integer: 100 when done, -1 when the total is unknown,
					// and otherwise a truncated percentage, so 300 of 1200 bytes gives 25. A total
					// of 0 on an unfinished job divides by zero, which the catch turns into "".
					if ( col == 0 ) return this;
					else if ( col == 1 ) 
						if ( js.isDone() )  return 100;
						else if ( js.totalBytes == -1 ) return -1;
						else return (int)(100*js.transferredBytes/js.totalBytes);
					else if ( col == 2 ) return js.files+"";					
					else if ( col == 3 ) return getTransferredText(js);
					else if ( col == 4 ) {
						// The speed is scaled by 1024 per step, so 2048 KB/s is shown as "2 MB/s".
						double val = js.getKBsec();
						
						if ( val < 1024 ) 
							return spdf.format(val)+" KB/s";
						else {
							val /= 1024;
							if ( val < 1024 )
								return spdf.format(val)+" MB/s";
							val /= 1024;
							return spdf.format(val)+" GB/s";
						}
					}
					else if ( col == 5 ) {
						// Blank when the job is done or when the estimate is not positive, which
						// covers both unknown (-1) and zero.
						if ( js.isDone() ) return "";
						long estimatedTimeRemaining = js.getEstimatedTimeRemaining();
						return ( estimatedTimeRemaining > 0 ) ? etf.getCompleteFormattedTime(estimatedTimeRemaining, false) : "";
					} else {
						return "";
					}
				} else if ( node instanceof JobStatus.ErrorMessage ) {
					if ( col == 0 )
						return ((JobStatus.ErrorMessage)node).getMessage();
					else return "";
				} else {
					// Unexpected node types are logged, and their toString is shown.
					System.out.println("Unknown jtreetable element type?: "+node);
					return ""+node;
				}
			} catch (Exception ee) {
				return "";
			}
		}
	}
}
