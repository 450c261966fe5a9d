/*
 * Shows a titled progress indicator, a list with one row for each status that has completed jobs,
 * and Cancel/Close buttons. jobCompleted stores each job under its id and its MassStatus under the
 * status id, with both maps guarded by maps_LOCK. It then posts an Update to the event dispatch
 * thread, which recounts jobs per status and rebuilds the rows. Each row can copy its job ids,
 * show their details in a second card, or hand them to the MassJobListener for retry on a separate
 * thread.
 */
package com.syrorio.shelp.util.feedback;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.appprofile.massdeploy.AbstractJob;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import utils.progtools.Counter;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.CircularProgressIcon;
import utils.swing.icons.ProgressRef;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.CardPanel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.LinePanel;

/**
 * Shows the results of a mass job run, grouped by status, with options to
 * copy, inspect and retry the jobs of each status.
 */

public class MassFeedbackPanel extends BorderPanel
implements ActionListener {

	public MassFeedbackPanel(String title){
		init(title);
	}

	final GbPanel status = new GbPanel(new ScaledInsets(0, 5, 0, 5));
	JLabel statusLabel;
	CircularProgressIcon progressIcon;
	JLabel progressLabel;
	LinePanel buttonsContainer;
	JButton cancel;
	JButton close;

	/**
	 * Holds one MassStatusPanel for each status with a nonzero count, kept in sorted status-id
	 * order by Update.
	 */
	LinePanel masses;
	JScrollPane massScroll;

	/**
	 * Switches between the status list (massScroll) and the details view (areaPanel); the details
	 * and Back buttons choose the card.
	 */
	final CardPanel cards = new CardPanel();
	BorderPanel areaPanel;
	JButton areaBack;
	JEditorPane area;
	JScrollPane areaScroll;

	MassJobListener listener;

	/**
	 * Guards completedJobs and statusObjs, which are written by jobCompleted and the retry paths
	 * and read by Update and the row buttons.
	 */
	final Object maps_LOCK = new Object();
	/**
	 * Divisor for the progress fraction in Update; starts at -1.
	 */
	double totalNumberOfJobs = -1;

	private void init(String title){
		// ----------------------------------------------------
		// ABOVE PANEL WITH STATUS PROGRESS INDICATOR

		SwingUtil.padWithEmptyBorder(status,9);
		statusLabel = new JLabel(title);
		statusLabel.setFont(SHStyle.largeFont);
		progressIcon = SHProgressIcons.getCircularInfinite( SHProgressIcons.SIZE_32 );
		progressLabel = new JLabel(progressIcon);
		progressIcon.setUpdateComponent(progressLabel);
		status.add(progressLabel, 0,0,1,1,1,1, GridBagConstraints.EAST, GridBagConstraints.VERTICAL);
		status.add(statusLabel, 1,0,1,1,1,1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		addNorth(status);

		// ----------------------------------------------------
		// SCROLL FOR STATUS LIST

		masses = new LinePanel(0, false, true);
		masses.setOpaque(true);
		masses.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);

		massScroll = new JScrollPane( masses );
		massScroll.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		massScroll.setBorder(SHBorderFactory.createMatteBorder(1,0,1,0,SHStyle.BORDER_COLOR));

		// CARD PANEL IS TOP SCROLL


		SwingUtil.padWithEmptyBorder(masses, SHLF.scale(2));
		masses.setGridLayoutSpacing(QuaneVikLookAndFeel.scale(3),QuaneVikLookAndFeel.scale(3));

		cards.add(massScroll);

		// ----------------------------------------------------
		// CENTER HOLDS SCROLL FOR STATUS TEXT AND BACK BUTTON

		areaPanel = new BorderPanel();
		// Uses an HTML editor so the details built in MassStatusPanel show bold job names and line
		// breaks.
		area = new JEditorPane("text/html","");
		area.setEditable(false);
		SwingUtil.padWithEmptyBorder(area, 7);
		areaScroll = new JScrollPane( area );
		LinePanel lp = new LinePanel(1,false,true);
		lp.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
		areaBack = new JButton(Language.get("BACK"));
		lp.add(areaBack);
		SwingUtil.padWithEmptyBorder(lp, 7);
		areaBack.addActionListener(this);
		areaPanel.addNorth(lp);
		areaPanel.addCenter(areaScroll);
		cards.add(areaPanel);
		addCenter( cards );

		// ----------------------------------------------------
		// BUTTONS BAR

		buttonsContainer = new LinePanel(1,true,false);
		SwingUtil.padWithEmptyBorder(buttonsContainer, 7);
		buttonsContainer.setGridLayoutSpacing(QuaneVikLookAndFeel.scale(7),QuaneVikLookAndFeel.scale(7));
		cancel = new JButton( Language.get("CANCEL") );
		close = new JButton( Language.get("CLOSE") );
		cancel.addActionListener(this);
		close.addActionListener(this);
		SHButtonUI.makeButtonBlue( close );
		buttonsContainer.add( cancel );
		buttonsContainer.add( close );
		// Cancel starts hidden and disabled, and Close starts disabled. setMassJobListener,
		// markJobsRunning, Retry and allJobsComplete change them as the run goes on.
		cancel.setEnabled(false);
		cancel.setVisible(false);
		close.setEnabled(false);
		addSouth(buttonsContainer);

	}

	/**
	 * Back returns to the status list; cancel and close go to the listener given by
	 * setMassJobListener.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if(src==areaBack){
			cards.showCard(massScroll);
		} else if(src==cancel){
			listener.cancelled();
		} else if(src==close){
			listener.closed();
		}
	}

	/**
	 * Cancel functionality to be allowed.
	 * @param b
	 */
	public void setAllowCancel(boolean b){
		// Changes visibility only; enabling Cancel is handled by setMassJobListener,
		// markJobsRunning, allJobsComplete and Retry.
		cancel.setVisible(b);
	}

	/**
	 * Registering a listener also makes Cancel visible and enabled.
	 */
	public void setMassJobListener(MassJobListener listener){
		this.listener = listener;
		cancel.setVisible(true);
		cancel.setEnabled(true);
	}

	public void markJobsRunning(){
		cancel.setEnabled(true);
		close.setEnabled(false);
		// The spinning animation runs only when no ProgressRef is set.
		if(!isFinite()) progressIcon.switchOn();
	}

	/**
	 * In finite mode the icon is hidden; otherwise its animation is switched off. Each call also
	 * clears AbstractJob's downloaded files.
	 */
	public void allJobsComplete(){
		statusLabel.setText(Language.get("DEPLOY_DONE"));
		cancel.setEnabled(false);
		close.setEnabled(true);
		if(!isFinite()) {
			progressIcon.switchOff();
		} else {
			progressIcon.setHidden(true);
		}
		AbstractJob.clearDownloadedFiles();
	}

	// if finite, no little icon animation
	ProgressRef ref = null;

	/**
	 * Finite mode means a ProgressRef is set; Update then reports the completed fraction to it.
	 */
	private boolean isFinite() {
		return ref!=null;
	}

	/**
	 * Posts Update to the event dispatch thread so its component changes run there, whichever
	 * thread reported the job.
	 */
	private void updateProgress(){
		SwingUtilities.invokeLater(new Update());
	}

	// Updated job status
	class Update implements Runnable {
		@Override
		public void run() {

			synchronized(maps_LOCK){

				// Fraction of jobs completed, capped at 1: for example, 3 completed out of 12
				// gives 0.25.
				double progress = Math.min(1.0, ((double)completedJobs.size()) / totalNumberOfJobs);

				if(ref!=null) ref.setProgress(progress);

				// -----------------------------------------------------------------
				// get count of IDs found

				String[] ids = statusObjs.keySet().toArray(new String[]{});
				// Sorting fixes the row order, and the slot-by-slot reuse check below depends on
				// that order.
				Arrays.sort(ids);

				// Counts completed jobs per status id; each job adds 1 under the id of its latest
				// status.
				Counter<String> statusCounts = new Counter<String>();
				String[] jobIds = completedJobs.keySet().toArray(new String[]{});
				for(String jobId : jobIds) {
					MassStatus status = completedJobs.get(jobId).status;
					statusCounts.add(status.id, 1.0);
				}

				// -----------------------------------------------------------------
				// create components for any counts found

				int N = 0;
					// Walks the sorted ids and slot N together. Example: rows [A,C] with ids
					// [A,B,C] all counted. A matches slot 0; slot 1 holds C, so a new B row is
					// inserted there, giving [A,B,C]; C then matches slot 2.
					for(String id : ids){
					MassStatusPanel c = null;
					// If no MassStatusPanel can be read at slot N, the caught exception leaves c
					// null and a new row is created.
					try {
						c = (MassStatusPanel)masses.getComponentAt(N);
					} catch (Exception f){}

					boolean create = false;
					if(c==null){
						create = true;
					} else {
						if(!c.status.id.equals(id)) create = true;
					}

					if(create){
						c = new MassStatusPanel();
						masses.add(c, N);
					}

					MassStatus status = statusObjs.get(id);
					// Any exception while reading the count is treated as a count of 0.
					try {
						status.transient_count  = statusCounts.getInt(id);
					} catch (Exception x){
						status.transient_count = 0;
					}

					// A status with no completed jobs, for example after all its jobs were sent
					// for retry, loses its row. N stays the same, so the next id is compared with
					// the same slot.
					if(status.transient_count==0) {
						// remove unused components
						masses.remove(c);
					} else {
						c.setStatus(status);
						N++;
					}
				}

				// update borders

				ArrayList<Component> v = masses.getComponentList();
				// The first row gets no border; every later row gets a thin top line as a
				// separator.
				for(int q = 0; q < v.size(); q++){
					if(q==0){
						((JComponent)v.get(q)).setBorder(SHBorderFactory.createEmptyBorder());
					} else {
						((JComponent)v.get(q)).setBorder(
								SHBorderFactory.createMatteBorder(1,0,0,0, SHStyle.BORDER_COLOR_LIGHT));
					}

				}
			}
		}



	}

	/**
	 * Add a completed job.
	 */
	public void jobCompleted(String jobID, String translatedName, String details, MassStatus status){
		// A repeated jobID replaces the earlier entry, so a retried job counts once under its
		// latest status. A MassStatus whose id was already seen replaces the stored object.
		JobStatus j = new JobStatus(jobID, translatedName, details, status);
		synchronized(this.maps_LOCK) {
			completedJobs.put(jobID, j);
		}

		synchronized(this.maps_LOCK) {
			statusObjs.put(status.id, status);
		}
		updateProgress();
	}

	final HashMap<String,JobStatus> completedJobs = new HashMap<>();
	final HashMap<String,MassStatus> statusObjs = new HashMap<>();

	/**
	 * One row of the status list: an icon chosen by the result, the status name, the job count,
	 * and an optional button bar for copy, details and retry.
	 */
	class MassStatusPanel extends BorderPanel
	implements ActionListener {

		MassStatus status;

		final JLabel icon;
		final JLabel text;
		final JLabel count;
		final LinePanel bp;
		final JButton retry;
		final JButton copyList;
		final JButton details;
		boolean retryAdded = false;

		public MassStatusPanel(){
			super(new ScaledInsets(4,4,4,4));
			this.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);

			icon = new JLabel();
			text = new JLabel("Nothing");
			count = new JLabel();
			count.setFont(SHStyle.largeFont);

			retry = new JButton(Language.get("RETRY"));
			retry.addActionListener(this);
			copyList = new JButton(Language.get("COPY_LIST"));
			copyList.addActionListener(this);
			details = new JButton(Language.get("DETAILS"));
			details.addActionListener(this);
			bp = new LinePanel(1, true, false);
			bp.setGridLayoutSpacing(QuaneVikLookAndFeel.scale(7), QuaneVikLookAndFeel.scale(7));
			bp.add(copyList);
			bp.add(details);
			bp.add(retry);

			addWest( icon );
			addCenter( text );
			addEast( count );
		}

		/**
		 * Called by Update on each refresh, so count shows the transient_count set just before.
		 */
		public void setStatus(MassStatus status){
			this.status = status;
			if(status.status==MassStatus.MassStatusResult.ERROR){
				icon.setIcon( ImageLoader.getImageIcon(TechnicianIcons.MDP_ERROR) );
			} else {
				icon.setIcon( ImageLoader.getImageIcon(TechnicianIcons.MDP_OK) );
			}
			text.setText(status.name);
			count.setText(""+status.transient_count);
			// The whole button bar, not only Retry, is added just for statuses that allow retry;
			// retryAdded stops it being added twice, and it is never removed.
			if(status.allowRetry && !retryAdded) {
				retryAdded = true;
				addSouth(bp);
			}
			repaint();
		}

		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();

			if(o==copyList){

				// -----------------------------------------------------------------------------
				// Copy IDs to clipboard

				StringBuilder sb = new StringBuilder();

				synchronized(maps_LOCK){
					// Collects the ids of jobs whose status id matches this row, one id per line.
					String[] jobIds = completedJobs.keySet().toArray(new String[]{});
					for(String jobId : jobIds) {
						MassStatus jobStatus = completedJobs.get(jobId).status;
						if(status.id.equals(jobStatus.id)){
							sb.append(jobId).append("\n");
						}
					}
				}

				// Any exception from the system clipboard is caught and ignored.
				try {
					Clipboard clipb = Toolkit.getDefaultToolkit().getSystemClipboard();
					StringSelection sel = new StringSelection( sb.toString() );
					clipb.setContents(sel, sel);
				} catch (Exception f){
				}

			} else if(o==retry){
				// get job ids for retry
				ArrayList<String> jobList = new ArrayList<>();
				synchronized(maps_LOCK){
					// Copies the keys to an array first, so entries can be removed inside the loop
					// without a ConcurrentModificationException.
					String[] jobIds = completedJobs.keySet().toArray(new String[]{});
					for(String jobId : jobIds) {
						MassStatus jobStatus = completedJobs.get(jobId).status;
						if(status.id.equals(jobStatus.id)){
							jobList.add(jobId);
							// retried jobs no longer count as completed
							completedJobs.remove(jobId);
						}
					}
				}
				// If the row has no matching jobs, nothing happens. Otherwise Retry runs on its
				// own thread, and Update is posted so the row's count drops or the row disappears.
				if(jobList.size()>0){
					Retry r = new Retry(jobList);
					r.start();
					updateProgress();
				}
			} else {

				// -----------------------------------------------------------------------------
				// Show details of the jobs with this status

				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append("<body style='font-family: sans-serif; font-size: small'>");

				synchronized(maps_LOCK){
					String[] jobIds = completedJobs.keySet().toArray(new String[]{});
					for(String jobId : jobIds) {
						JobStatus jobStatus = completedJobs.get(jobId);
						if(status.id.equals(jobStatus.status.id)){
							sb.append("<b style='font-size: medium'>").append(jobStatus.translatedName).append("</b><p>");
							// Turns newlines in the details into <br> so they still break lines in
							// HTML.
							String details = jobStatus.details.replaceAll("\n", "<br>");
							sb.append(details).append("<p>");
						}
					}
				}

				area.setText(sb.toString());
				cards.showCard(areaPanel);
				// Moves the caret to the start so a long report opens at the top.
				area.setCaretPosition(0);
			}
		}
	}



	/**
	 * Thread that puts the panel back into the running state and passes the job ids to the
	 * listener away from the event dispatch thread.
	 */
	class Retry
	extends Thread {
		final ArrayList<String> jobIds;
		public Retry(ArrayList<String> jobs){
			jobIds = jobs;
		}

		public void run(){

			// -------------------------------------------------------------------
			// update swing

			synchronized(maps_LOCK) {
				for(String id : jobIds) {
					completedJobs.remove(id);
				}
			}

			// Posted to the event dispatch thread because run executes on the Retry thread. It
			// shows and spins the icon, makes Cancel available, and disables Close until
			// allJobsComplete.
			SwingUtilities.invokeLater(() -> {
				progressIcon.setHidden(false);
				progressIcon.switchOn();
				cancel.setVisible(true);
				cancel.setEnabled(true);
				close.setEnabled(false);
			});

			// -------------------------------------------------------------------
			// notify listener

			System.out.println("[MFP] Retry "+jobIds.size()+" jobs");
			// The listener's retry method is called on this Retry thread, not on the event
			// dispatch thread.
			listener.retry(jobIds);
		}
	}

	/**
	 * Fixed record of one reported job, stored in completedJobs under its jobID.
	 */
	static class JobStatus {
		final String jobID;
		final String translatedName;
		final String details;
		final MassStatus status;
		public JobStatus(String jobID, String translatedName, String details, MassStatus status){
			this.jobID = jobID;
			this.translatedName = translatedName;
			this.details = details;
			this.status = status;
		}
	}
}
