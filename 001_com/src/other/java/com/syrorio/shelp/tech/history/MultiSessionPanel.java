/*
 * Panel shown when several sessions are picked in the history view: it exports the selected
 * sessions to a CSV file and, for server administrators, deletes them. A caller sets the selection
 * through setSelectedSessions or setSelectedSession and the user's rights through setTechClient.
 * actionPerformed then sends each button click to performExport or performDelete, and both read
 * the shared sessions array. Export writes one header row taken from the first session, then one
 * row per session. Delete asks for confirmation, then passes the array to the HistoryListener on a
 * background thread.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.history.HistoryListener;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.util.ErrorDialogs;
import com.syrorio.shelp.util.PleaseWaitDialog;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

import valriza.progtools.StackTracer;

import utils.files.FileUtil;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.LeftRightButton;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Small instruction panel for when multiple session are selected in the history panel.
 */

public class MultiSessionPanel extends GbPanel implements ActionListener {

	private final HistoryListener historyListener;

	// buttons + instructions
	private LeftRightButton exportButton;
	private LeftRightButton deleteButton;

	/**
	 * Current selection. Export reads its first element, so a non-empty array must be set before
	 * the export button is used.
	 */
	private AbstractSession[] sessions;
	
	private JLabel summaryLabel;
	private JLabel deleteLabel; // little label under the delete button

	public MultiSessionPanel(HistoryListener historyListener) {
		super(new ScaledInsets(3, 3, 3, 3));
		this.historyListener = historyListener;

		initUI();
	}

	/**
	 * Returns a label styled up as we like them.
	 */
	private JLabel getDescLabel(String text) {
		JLabel descLabel;
		descLabel = new JWrapLabel("<html>" + text);
		descLabel.setFont(SHStyle.smallerFont);
		descLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		return descLabel;
	}

	/**
	 * Lays the panel out on a grid: the summary sits in a row of its own, and each button is
	 * followed by its description in the next column. The shared row counter Y moves on after each
	 * row.
	 */
	public void initUI() {

		this.summaryLabel = new JLabel(Language.get("MULTI_SESSION_OPTIONS"));
		summaryLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 5, 0));
		summaryLabel.setFont(SHStyle.largeFont);
		summaryLabel.setVisible(false);
		int Y = 0;
		// The summary spans both columns and stays hidden until setSelectedSessions is first
		// called.
		add(summaryLabel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

		this.exportButton = new LeftRightButton(Language.get("EXPORT"), ImageLoader
				.getImageIcon(TechnicianIcons.HISTORY_EXPORT));
		exportButton.setRightColour(Color.GRAY);
		exportButton.addActionListener(this);
		exportButton.setHorizontalAlignment(SwingConstants.LEFT);
		// export button is always visible, whereas delete button is admin-only.

		String label = Language.exists("DELETE_HISTORY") ? Language.get("DELETE_HISTORY") : Language.get("REMOVE");

		this.deleteButton = new LeftRightButton(label, ImageLoader.getImageIcon(TechnicianIcons.HISTORY_DELETE));
		deleteButton.setRightColour(Color.GRAY);
		deleteButton.addActionListener(this);
		deleteButton.setHorizontalAlignment(SwingConstants.LEFT);

		JLabel descLabel = getDescLabel(Language.get("EXPORT_SESSIONS_DESC"));
		add(exportButton, 0, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(3,
				5, 3, 10));
		// The weight of 1000 against the button column's 0 gives nearly all extra width to the
		// description labels, so the buttons keep their preferred width.
		add(descLabel, 1, Y++, 1, 1, 1000, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		deleteLabel = getDescLabel(Language.get("DELETE_SESSIONS_DESC"));
		add(deleteButton, 0, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new ScaledInsets(3,
				5, 3, 10));
		add(deleteLabel, 1, Y++, 1, 1, 1000, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		// filler
		add(new JPanel(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == exportButton) {
			performExport();
		} else if(e.getSource() == deleteButton) {
			performDelete();
		}
	}
	
	private void performDelete() {
		try {
			// Deletion only starts if the user confirms this dialog. Cancelling leaves the
			// sessions untouched.
			boolean ok = SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(this), Language
					.get("DELETE_HISTORY_MSG"), Language.get("DELETE_HISTORY_TITLE"), ImageLoader
					.getImageIcon(TechnicianIcons.HISTORY_DELETE_LARGE), Language.get("DELETE_HISTORY"));

			if (ok) {
				// Deletion runs off the event thread, so the panel is not frozen while the
				// listener works.
				new DeleteThread().start();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the CSV and prompt where to save...
	 */
	private void performExport() {
		// frame stays null when the root container is not a Frame, and the file dialog is then
		// created without an owner frame.
		Frame frame = null;
		RootPaneContainer rootPaneContainer = SwingUtil.getRootPaneContainer(this);
		if (rootPaneContainer instanceof Frame) {
			frame = (Frame) rootPaneContainer;
		}

		FileDialog fd = new FileDialog(frame);

		fd.setDirectory(System.getProperty("user.home"));
		fd.setMode(FileDialog.SAVE);
		fd.setVisible(true);
		// this call blocks until the user has either selected a filename or
		// cancelled

		StringBuilder csvOutput = new StringBuilder();
		// The header row comes from the first session and is used for every row, so all selected
		// sessions are written under the same columns.
		csvOutput.append(sessions[0].csvHeaders()).append("\n");
		for (AbstractSession session : sessions) {
			csvOutput.append(session.toCSV()).append("\n");
		}

		// A null file name means the user cancelled, and nothing is written.
		String name = fd.getFile();
		if (name == null) {
			// dialog was cancelled
			return;
		}

		// Any dot counts as an extension: "report" becomes "report.csv", while "report.txt" and
		// "my.report" are kept as typed.
		if (name.indexOf('.') == -1) {
			name = name + ".csv"; // okay, it's a bit of a hack, but it's really
									// confusing when no extension is
									// guessed...
		}

		File file = new File(fd.getDirectory(), name);
		if (file.exists()) {
			// Any file already at the chosen path is removed, so the write starts from nothing.
			file.delete();
		}
		try {

			FileUtil.writeFile(file, csvOutput.toString().getBytes(StandardCharsets.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// A write failure is shown to the user in an error dialog together with its stack
			// trace.
			ErrorDialogs.ErrorGlassDialog ui = new ErrorDialogs.ErrorGlassDialog(SwingUtil.getRootPaneContainer(this), Language
					.get("SAVE_TO_CSV_ERROR"), ImageLoader.getImageIcon(Icons.ERROR_DIALOG), false);
			ui.setText(Language.get("SAVE_TO_CSV_ERROR"), Language.get("SAVE_TO_CSV_ERROR_DESC"), StackTracer.getStacktrace(e));
			ui.setVisible(true);
		}

	}

	public void setSelectedSessions(AbstractSession[] selectedSessions) {
		this.sessions = selectedSessions;
		this.summaryLabel.setVisible(true);
		// The count appears on the right of both buttons. For example, with 3 sessions selected
		// each button shows "3".
		this.exportButton.setRightText(""+selectedSessions.length);
		this.deleteButton.setRightText(""+selectedSessions.length);
		
	}
	public void setSelectedSession(AbstractSession selectedSession) {
		// Replaces the selection with a one-element array. Unlike setSelectedSessions, it leaves
		// the summary label and the button counts as they were.
		this.sessions = new AbstractSession[] {selectedSession};
	
	}
		
	public void setTechClient(TechClient techClient) {
		// The delete button and its description are shown only when the user can administer the
		// server. Otherwise both are hidden.
		this.deleteButton.setVisible(techClient.getTechUser().canAdministerServer());
		deleteLabel.setVisible(techClient.getTechUser().canAdministerServer());
	}

	/**
	 * Runs the delete on its own thread. It reads the sessions field when run() starts, not when
	 * the thread was created.
	 */
	class DeleteThread extends Thread {
		public void run() {

			PleaseWaitDialog dialog = new PleaseWaitDialog(SwingUtil.getRootPaneContainer(MultiSessionPanel.this),
					Language.get("DELETE_HISTORY_TITLE"), Language.get("DELETE_HISTORY_WAIT") + "...");
			try {
				historyListener.deleteSessions(sessions);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs in finally, so the wait dialog is hidden whether deleteSessions succeeds or
				// throws.
				dialog.setVisible(false);
			}
		}

	}
}
