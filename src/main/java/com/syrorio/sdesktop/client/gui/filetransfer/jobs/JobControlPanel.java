/*
 * Builds the Swing panel that lists file transfer jobs in a tree table, with refresh, stop, start
 * and remove buttons down the right and a one-line status summary underneath. The JobsModel
 * supplies the tree table model and calls back through modelListener when a job is added, makes
 * progress or finishes; these callbacks start status threads, repaint the table or rewrite the
 * status text. Button clicks fetch the jobs at the selected rows from the model. They then either
 * change the job's JobStatus directly (mirror jobs) or send get/put requests or cancellations
 * through the controller. Selection changes re-derive which buttons are enabled from the status
 * codes of the selected jobs. The constructor registers the listener, builds the components and
 * only then attaches listeners, since initListeners needs jobsTable to exist.
 */
package com.syrorio.sdesktop.client.gui.filetransfer.jobs;

import com.syrorio.sdesktop.client.gui.filetransfer.FileTransferPanel;
import com.syrorio.sdesktop.client.gui.filetransfer.JobsModel;
import com.syrorio.sdesktop.interfaces.ReconnectableClientController;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.util.treetable.JTreeTable;
import com.syrorio.shelp.util.treetable.TreeTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.TreePath;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;

public class JobControlPanel {
	private final JPanel rootComponent = new JPanel();
	private final JPanel button_panel = new JPanel();
	private final JButton button_refresh = new JButton(
			ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_REFRESH));
	private final JButton button_stop = new JButton(
			ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_STOP));
	private final JButton button_start = new JButton(
			ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_PLAY));
	private final JButton button_remove = new JButton(
			ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_REMOVE));
	private final JLabel statusLabel = new JLabel();
	private final ReconnectableClientController controller;
	private final FileTransferPanel fileTransferPanel;
	/**
	 * Created in initGraphics, so it is null until the constructor has called that method.
	 */
	private JobControlTreeTable jobsTable;
	private JScrollPane scrollPane;
	private JobsModel jobsModel;

	public JobControlPanel(FileTransferPanel fileTransferPanel, ReconnectableClientController controller, JobsModel jobsModel) {
		this.fileTransferPanel = fileTransferPanel;
		this.controller = controller;
		this.jobsModel = jobsModel;
		
		// modelListener is a field initializer, and those run before the constructor body, so the
		// listener passed here is already non-null.
		jobsModel.setJobsModelListener(modelListener);
		initGraphics(jobsModel.getTreeTableModel());
		initListeners();
	}
	
	/**
	 * Callbacks from the model: progress only refreshes the summary text, a finished job also
	 * repaints the table, and a new job gets its own status update thread from the file transfer
	 * panel.
	 */
	JobsModel.JobsModelListener modelListener = new JobsModel.JobsModelListener() {
		public void notifyJobFinished(FileTransferJob job) {
			updateJobsTable();
			updateStatusLabel();
		}
		public void notifyJobProgress(FileTransferJob job, long totalSize) {
			updateStatusLabel();
		}
		public void notifyJobAdded(FileTransferJob job) {
			fileTransferPanel.createUpdateStatusThread(job);
		}
	};
	
	/**
	 * Builds the table first because initJobsTable configures columns on jobsTable; the buttons
	 * then get a common width and are stacked vertically with 8 pixel gaps.
	 */
	public void initGraphics(TreeTableModel model) {
		// jobs table
		jobsTable = new JobControlTreeTable(model);
		scrollPane = new JScrollPane(jobsTable);
		initJobsTable();

		// buttons on the right
		button_refresh.setToolTipText(Language.get("TT_REFRESH_DIRS"));
		button_stop.setToolTipText(Language.get("TT_FTP_STOP"));
		button_start.setToolTipText(Language.get("TT_FTP_START"));
		button_remove.setToolTipText(Language.get("TT_FTP_REMOVE"));
		SwingUtil.setSizesToWidest(button_refresh, button_stop, button_start,
				button_remove);

		button_panel.setLayout(new BoxLayout(button_panel, BoxLayout.Y_AXIS));
		button_panel.setBorder(SHBorderFactory.createCompoundBorder(
				SHBorderFactory.createMatteBorder(0, 1, 0, 0,
						SHStyle.BORDER_COLOR), SHBorderFactory
						.createEmptyBorder(8, 8, 8, 8)));
		button_panel.add(button_refresh);
		button_panel.add(Box.createVerticalStrut(8));
		button_panel.add(button_stop);
		button_panel.add(Box.createVerticalStrut(8));
		button_panel.add(button_start);
		button_panel.add(Box.createVerticalStrut(8));
		button_panel.add(button_remove);

		scrollPane.setBorder(SHBorderFactory.createEmptyBorder());

		// status panel
		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.add(statusLabel, BorderLayout.CENTER);
		statusPanel.setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0,
				SHStyle.BORDER_COLOR));
		// A single space rather than an empty string keeps the label at one line of height while
		// nothing is running.
		statusLabel.setText(" ");
		statusLabel.setHorizontalAlignment(JLabel.CENTER);
		statusLabel.setFont(SHStyle.smallerFont);
		statusLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		// center it all together
		JPanel centrePanel = new JPanel(new BorderLayout());
		centrePanel.add(scrollPane, BorderLayout.CENTER);
		centrePanel.add(statusPanel, BorderLayout.SOUTH);

		rootComponent.setLayout(new BorderLayout());
		rootComponent.add(button_panel, BorderLayout.EAST);
		rootComponent.add(centrePanel, BorderLayout.CENTER);

		// Leaves only refresh enabled, since nothing is selected yet.
		initState();
	}

	/**
	 * One listener serves all four buttons and tells them apart by comparing the event source by
	 * identity.
	 */
	ActionListener buttonHandler = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			if (o == button_start) {
				ArrayList<FileTransferJob> jobsToStart = jobsModel.getJobsAtIndices(jobsTable.getTree(), jobsTable.getSelectedRows());
				for (FileTransferJob job : jobsToStart) {
					try {
						// Mirror jobs keep their existing JobStatus and are just marked in
						// progress (1). Other jobs get a fresh JobStatus, which resets counters,
						// block timings and failures and starts at waiting (0). The transfer is
						// then requested again under the same job id.
						JobStatus js;
						if (job.isMirrorJob()) {
							js = job.getJobStatus();
						} else {
							js = new JobStatus();
							job.setJobStatus(js);
						}
						if (job.isMirrorJob()) {
							js.status = 1; // in progress
						} else {
							if (job.isGetJob()) {
								controller.getController().addGetRequest(job.getID(),
										job.getLdir(), job.getRdir(),
										job.getFileOrDirectoryName());
							} else {
								controller
										.getController()
										.addPutRequest(job.getID(),
												job.getLdir(),
												job.getRdir(),
												job.getFileOrDirectoryName());
							}
						}
						// Every started job gets a status update thread, whether it was requested
						// from the controller or only flagged as a mirror job.
						fileTransferPanel.createUpdateStatusThread(job);
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				updateJobsTable();
				updateJobListButtons();
			} else if (o == button_stop) {
				ArrayList<FileTransferJob> jobsToStop = jobsModel.getJobsAtIndices(jobsTable.getTree(), jobsTable.getSelectedRows());
				for (FileTransferJob job : jobsToStop) {
					try {
						// Every selected job is marked stopped (3) before any cancellation is
						// sent; non-mirror jobs are also cancelled by id through the controller.
						job.getJobStatus().status = 3; // stopped
						if (job.isMirrorJob()) {
							job.getJobStatus().status = 3;
						} else {
							if (job.isGetJob()) {
								controller.getController().cancelGet(job.getID());
							} else {
								controller.getController().cancelPut(job.getID());
							}
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				updateJobsTable();
				updateJobListButtons();
			} else if (o == button_remove) {
				ArrayList<FileTransferJob> jobsToRemove = jobsModel.getJobsAtIndices(jobsTable.getTree(), jobsTable.getSelectedRows());
				for (FileTransferJob job : jobsToRemove) {
					try {
						// Mirror jobs are marked complete (2) instead of being cancelled.
						if (job.isMirrorJob()) {
							job.getJobStatus().status = 2; // complete
						} else {
							if (job.isGetJob()) {
								controller.getController().cancelGet(job.getID());
							} else {
								controller.getController().cancelPut(job.getID());
							}
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				// Runs as a second pass, so every selected job has been cancelled or marked before
				// any is taken out of the model.
				for (FileTransferJob job : jobsToRemove) {
					jobsModel.remove(job);
				}
			} else if (o == button_refresh) {
				fileTransferPanel.reloadAll();
			}
		}
	};

	public void initListeners() {
		jobsTable.getSelectionModel().addListSelectionListener(
				new TableSelectionListener());

		button_refresh.addActionListener(buttonHandler);
		button_stop.addActionListener(buttonHandler);
		button_start.addActionListener(buttonHandler);
		button_remove.addActionListener(buttonHandler);
	}

	/**
	 * The repaint is scheduled on the Swing event dispatch thread through invokeLater rather than
	 * run in the calling thread.
	 */
	public void updateJobsTable() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				jobsTable.repaint();
			}
		});
	}

	public Component getRootComponent() {
		return rootComponent;
	}
	
	public void updateStatusLabel() {
		// The percentage uses long arithmetic before the int cast. For example, 512 of 2048 bytes
		// done gives 51200 / 2048 = 25, shown as "1 … (25% …)" for one active job. A negative
		// result is shown as 0.
		JobsModel.JobsSummary summary = jobsModel.getJobsSummary();
		if (summary.activeCount > 0) {
			int percent = (int) ((summary.totalBytesDone*100) / summary.totalBytes);
			if (percent < 0) percent = 0;
			
			statusLabel.setText(summary.activeCount + " " + Language.get("FTP_STATUS") + " ("+percent+"% " + Language.get("COMPLETE") + ")");
		} else {
			statusLabel.setText(" ");
		}
		statusLabel.repaint();
		// Every status refresh is also reported to the file transfer panel as activity.
		fileTransferPanel.markActivity();
	}

	/**
	 * update buttons based on what has been selected, and what the status
	 * of the selected jobs is.
	 */
	private void updateJobListButtons() {
		// Only selected tree nodes that are FileTransferJob instances count; any other node kind
		// in the selection is ignored.
		TreePath[] paths = jobsTable.getTree().getSelectionPaths();
		ArrayList<Object> trimmedPaths = new ArrayList<Object>();
		if (paths != null) {
			for (TreePath p : paths) {
				if (p.getLastPathComponent() instanceof FileTransferJob) { // an ftp_job
					trimmedPaths.add(p.getLastPathComponent());
				}
			}
		}
		int count = trimmedPaths.size();
		boolean haveActiveJobs = false;
		boolean haveStoppedJobs = false;
		boolean haveFinishedJobs = false;
		boolean haveWaitingJobs = false;
		for (Object o : trimmedPaths) {
			try {
				FileTransferJob job = (FileTransferJob) o;
				JobStatus js = job.getJobStatus();
				if (js.status == 1) {
					haveActiveJobs = true;
				} else if (js.status == 0) {
					haveWaitingJobs = true;
				} else if (js.status == 3) {
					haveStoppedJobs = true;
				} else if (js.status == 2) {
					haveFinishedJobs = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Stop is enabled when any selected job is waiting or in progress, and start when any is
		// stopped or complete. For example, one waiting plus one complete job enables both. Remove
		// needs only a selected job. With no jobs selected, all three are disabled.
		if (count > 0) {
			if (!haveActiveJobs && !haveWaitingJobs) {
				button_stop.setEnabled(false);
			} else {
				button_stop.setEnabled(true);
			}
			if (!haveStoppedJobs && !haveFinishedJobs) {
				button_start.setEnabled(false);
			} else {
				button_start.setEnabled(true);
			}
			button_remove.setEnabled(true);
		} else {
			button_stop.setEnabled(false);
			button_start.setEnabled(false);
			button_remove.setEnabled(false);
		}

		updateStatusLabel();
	}

	private class TableSelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			ListSelectionModel source = (ListSelectionModel) e.getSource();
			// Reacts only to events from the table's own selection model.
			if (source.equals(jobsTable.getSelectionModel())) {
				updateJobListButtons();
			}
		}
	}

	private void initState() {
		button_stop.setEnabled(false);
		button_start.setEnabled(false);
		button_remove.setEnabled(false);
		button_refresh.setEnabled(true);
	}

	/**
	 * Disabling greys out every button, including refresh. Enabling first turns every button on,
	 * then updateJobListButtons narrows stop, start and remove back to what the current selection
	 * allows.
	 */
	public void setEnabled(boolean enabled) {
		button_panel.setEnabled(enabled);
		button_refresh.setEnabled(enabled);
		button_stop.setEnabled(enabled);
		button_start.setEnabled(enabled);
		button_remove.setEnabled(enabled);
		jobsTable.setEnabled(enabled);
		scrollPane.setEnabled(enabled);
		if (enabled) {
			updateJobListButtons();
		}
	}

	/**
	 * Implements a TableCellRenderer for rendering the jobs JTableHeader.
	 */
	private static class JobsTableHeaderRenderer implements TableCellRenderer {
		/**
		 * The header's shared default renderer, wrapped rather than copied.
		 */
		final DefaultTableCellRenderer renderer;

		public JobsTableHeaderRenderer(final JTable table) {
			super();
			renderer = (DefaultTableCellRenderer) table.getTableHeader()
					.getDefaultRenderer();
		}

		public Component getTableCellRendererComponent(final JTable table,
				final Object value, final boolean isSelected,
				final boolean hasFocus, final int row, final int col) {

			// We keep the column name left aligned, but we want the size column
			// right
			if (col == 0) {
				renderer.setHorizontalAlignment(SwingConstants.LEFT);
			} else {
				renderer.setHorizontalAlignment(SwingConstants.RIGHT);
			}

			final JLabel result = (JLabel) renderer
					.getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, col);
			return result;
		}
	}

	private void initJobsTable() {
		// One renderer instance is used for both String and Object columns.
		final JobStatusCellRenderer cellRenderer = new JobStatusCellRenderer(jobsTable);
		jobsTable.setRowHeight(SHStyle.ROW_HEIGHT_CONDENSE);
		jobsTable.getTree().setUI(new JobsTreeUI());
		// Hiding the root while showing root handles makes the root's children the top-level rows,
		// each with its own expand handle.
		jobsTable.getTree().setRootVisible(false);
		jobsTable.getTree().setShowsRootHandles(true);
		jobsTable.setCellRenderer(new JobStatusTreeCellRenderer());
		jobsTable.setDefaultRenderer(String.class, cellRenderer);
		jobsTable.setDefaultRenderer(Object.class, cellRenderer);
		JTableHeader header = jobsTable.getTableHeader();
		header.setDefaultRenderer(new JobsTableHeaderRenderer(jobsTable));

		// Widths go through the look and feel's scale so they follow display scaling. Columns 1
		// and 2 are also capped at their preferred width. The model must have at least five
		// columns or getColumn(4) fails.
		jobsTable.getColumnModel().getColumn(0).setPreferredWidth(
				QuaneVikLookAndFeel.scale(300));
		jobsTable.getColumnModel().getColumn(1).setPreferredWidth(
				QuaneVikLookAndFeel.scale(50));
		jobsTable.getColumnModel().getColumn(1).setMaxWidth(
				QuaneVikLookAndFeel.scale(50));
		jobsTable.getColumnModel().getColumn(2).setPreferredWidth(
				QuaneVikLookAndFeel.scale(40));
		jobsTable.getColumnModel().getColumn(2).setMaxWidth(
				QuaneVikLookAndFeel.scale(40));
		jobsTable.getColumnModel().getColumn(3).setPreferredWidth(
				QuaneVikLookAndFeel.scale(30));
		jobsTable.getColumnModel().getColumn(4).setPreferredWidth(
				QuaneVikLookAndFeel.scale(30));
	}

	/**
	 * Tree UI without connecting lines whose nodes fill the full tree width.
	 */
    public static class JobsTreeUI extends BasicTreeUI {
        private NodeDimensionsHandler handler;

		/**
		 * Left empty so no horizontal connecting lines are drawn.
		 */
		@Override protected void paintHorizontalLine(Graphics g, JComponent c,
                                                     int y, int left, int right) {
            }

		/**
		 * Left empty so no vertical connecting lines are drawn.
		 */
		@Override protected void paintVerticalPartOfLeg(Graphics g,
                                                         Rectangle clipBounds, Insets insets, TreePath path) {

            }

		@Override protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
			handler = new NodeDimensionsHandler() {

				@Override
				public Rectangle getNodeDimensions(Object value, int row,
						int depth, boolean expanded, Rectangle size) {
					Rectangle dimensions = super.getNodeDimensions(value, row,
							depth, expanded, size);

					Insets insets = tree.getInsets();
					// Stretches each node to the tree's right edge. For example, a 400 pixel tree,
					// a row starting at x 20 and insets of 2 on each side give a node width of
					// 376.
					dimensions.width = tree.getWidth() - getRowX(row, depth)
							- insets.left - insets.right;
					return dimensions;
				}

			};
			return handler;
		}

    }

	@SuppressWarnings("unused")
    private static class JobControlTreeTable extends JTreeTable {
		public JobControlTreeTable(TreeTableModel treeTableModel) {
			super(treeTableModel);
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// The table fills the viewport width only while column auto-resize is on and the
			// viewport is wider than the preferred width; otherwise it keeps its width and the
			// scroll pane scrolls horizontally.
			return (autoResizeMode != AUTO_RESIZE_OFF) && (getParent() instanceof JViewport)
					? (((JViewport) getParent()).getWidth() > getPreferredSize().width)
					: false;
		}
		
		// displays the whole list within the viewport while still showing
		// the scrollbar.
		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Stretches the table to fill a viewport taller than its rows, so the empty area below
			// the last job still belongs to the table.
			return (getParent() instanceof JViewport)
				? (((JViewport) getParent()).getHeight() > getPreferredSize().height)
				: super.getScrollableTracksViewportHeight();
		}

		@Override
		public Dimension getPreferredSize() {
			// When the viewport is narrower than the normal preferred width, the minimum size is
			// reported instead. This lowers the width that getScrollableTracksViewportWidth
			// compares against.
			return (getParent() instanceof JViewport)
				? (((JViewport) getParent()).getWidth() < super.getPreferredSize().width)
					? getMinimumSize()
					: super.getPreferredSize()
				: super.getPreferredSize();
		}
	}

}
