/*
 * Panel offering two actions on the sessions picked in the history view: export them to a CSV
 * file, or delete them. The caller supplies the selection through setSelectedSessions, which also
 * shows the heading and puts the count on both buttons, or through setSelectedSession.
 * setTechClient shows the delete controls only to server admins. Clicks on either button go
 * through actionPerformed. Export writes the file on the calling thread. Delete asks for
 * confirmation, then passes the sessions to the HistoryListener on a background thread while a
 * wait dialog is shown.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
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

import utils.files.FileUtil;
import utils.progtools.StackTracer;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.components.LeftRightButton;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class MultiSessionPanel extends GbPanel implements ActionListener {
	private final HistoryListener historyListener;
	private LeftRightButton exportButton;
	private LeftRightButton deleteButton;
	private AbstractSession[] sessions;
	private JLabel  summaryLabel;
	private JLabel deleteLabel;

	public MultiSessionPanel(HistoryListener historyLister) {
		super(new ScaledInsets(3,3,3,3));
		this.historyListener=historyLister;
		initUI();
	}
	
	/**
	 * The "<html>" prefix makes Swing render the text as HTML, which lets the label wrap long
	 * descriptions; small grey text marks it as secondary to the button.
	 */
	private JLabel getDescLabel(String text) {
		JLabel descLabel=new JWrapLabel("<html>"+text);
		descLabel.setFont(SHStyle.smallerFont);
		descLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		return descLabel;
	}
	
	/**
	 * Lays out a two-column grid: row 0 holds the heading across both columns, hidden until a
	 * selection arrives; rows 1 and 2 each pair a button with its description; the last row is an
	 * empty filler.
	 */
	public void initUI() {
		
		summaryLabel=new JLabel(Language.get("MULTI_SESSION_OPTIONS"));
		summaryLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 5, 0));
		summaryLabel.setFont(SHStyle.largeFont);
		summaryLabel.setVisible(false);
		
		// Y is incremented only after the description is added, so each button and its label share
		// one row.
		int Y=0;

		add(summaryLabel,0,Y++,2,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);

		exportButton=new LeftRightButton(Language.get("EXPORT"),ImageLoader.getImageIcon("images/svg/arrows/share.svg,16"));
		exportButton.setRightColour(Color.GRAY);
		exportButton.addActionListener(this);
		exportButton.setHorizontalAlignment(SwingConstants.LEFT);
		
		// Falls back to the REMOVE text when no DELETE_HISTORY entry exists in the language table.
		String label=Language.exists("DELETE_HISTORY")?Language.get("DELETE_HISTORY"):Language.get("REMOVE");
		deleteButton=new LeftRightButton(label,ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));
		deleteButton.setRightColour(Color.GRAY);
		deleteButton.addActionListener(this);
		deleteButton.setHorizontalAlignment(SwingConstants.LEFT);

		
		JLabel descLabel=getDescLabel(Language.get("EXPORT_SESSIONS_DESC"));
		
		add(exportButton,0,Y,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(3,5,3,10));
		// A weight of 1000 against the button's 0 gives nearly all spare width to the description,
		// keeping the buttons at their preferred width.
		add(descLabel,1,Y++,1,1,1000,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		
		deleteLabel=getDescLabel(Language.get("DELETE_SESSIONS_DESC"));
		
		add(deleteButton,0,Y,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(3,5,3,10));
		add(deleteLabel,1,Y++,1,1,1000,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
	
		// Weight 1 in both directions lets this empty panel absorb leftover space, pinning the
		// rows to the top.
		add(new JPanel(),0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource()==exportButton) {
			performExport();
		} else if (e.getSource()==deleteButton) {
			performDelete();
		}
	}

	/**
	 * The delete thread starts only when the user confirms with OK, so the listener call runs off
	 * the event thread; any exception is just printed.
	 */
	private void performDelete() {
		try {
			boolean doIt=SHGlassOptionPane.showOkCancelDialog(SwingUtil.getRootPaneContainer(MultiSessionPanel.this), Language.get("DELETE_HISTORY_MSG"), 
					Language.get("DELETE_HISTORY_TITLE"), ImageLoader.getImageIcon(Icons.HISTORY_DELETE_LARGE), Language.get("DELETE_HISTORY"));
			if (doIt) {
				new DeleteThread().start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The file dialog gets a Frame owner only when the root pane container is a Frame, otherwise
	 * null. setVisible blocks until the user picks a file or cancels.
	 */
	private void performExport() {
		Frame frame=null;
		RootPaneContainer rootPaneContainer=SwingUtil.getRootPaneContainer(MultiSessionPanel.this);
		if (rootPaneContainer instanceof Frame) {
			frame=(Frame)rootPaneContainer;
		}
		FileDialog fd = new FileDialog(frame);
		fd.setDirectory(System.getProperty("user.home"));
		fd.setMode(FileDialog.SAVE);
		fd.setVisible(true);
		
		// Make String
		StringBuffer csvOutput=new StringBuffer();	
		// Column headers come from the first session, followed by one line per session; three
		// sessions give four lines.
		csvOutput.append(sessions[0].csvHeaders()).append("\n");
		for (int i=0; i<sessions.length; i++) {
			csvOutput.append(sessions[i].toCSV()).append("\n");
		}
		
		String name=fd.getFile();
		// dialog was cancelled
		if (name==null) {
			return;
		}
		// The extension is added only when the name has no dot: "report" becomes "report.csv",
		// while "report.txt" or "my.report" stay as typed.
		if (name.indexOf('.')==-1) {
			name+=".csv";
		}
		
		File file=new File(fd.getDirectory(),name);
		// Any existing file at the chosen path is deleted before the new content is written.
		if (file.exists()) {
			file.delete();
		}
		try {
			FileUtil.writeFile(file,csvOutput.toString().getBytes(StandardCharsets.UTF_8));		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// should never happen
		} catch (IOException e){
			// A write failure is shown in an error glass dialog that includes the stack trace
			// text.
			ErrorDialogs.ErrorGlassDialog ui=new ErrorDialogs.ErrorGlassDialog(SwingUtil.getRootPaneContainer(MultiSessionPanel.this), Language.get("SAVE_TO_CSV_ERROR"), 
					ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), false);
			ui.setText(Language.get("SAVE_TO_CSV_ERROR"), Language.get("SAVE_TO_CSV_ERROR_DESC"), StackTracer.getStacktrace(e));
			ui.setVisible(true);
		}
			
	}

	/**
	 * Both buttons show the selection size as their right-hand text, so five sessions show "5".
	 */
	public void setSelectedSessions(AbstractSession[] sessions) {
		this.sessions=sessions;
		summaryLabel.setVisible(true);
		exportButton.setRightText(""+sessions.length);
		deleteButton.setRightText(""+sessions.length);
	}

	/**
	 * Replaces the selection with a one-element array; the heading and the button counts are left
	 * as they were.
	 */
	public void setSelectedSession(AbstractSession sessionRow) {
		sessions=new AbstractSession[] {sessionRow};
	}

	public void setTechClient(TechClient tc) {
		deleteButton.setVisible(tc.getTechUser().isServerAdmin());
		deleteLabel.setVisible(tc.getTechUser().isServerAdmin());
	}
	
	

	/**
	 * The wait dialog is hidden in the finally block whether deleteSessions returns or throws; the
	 * sessions field is read when run executes.
	 */
	class DeleteThread extends Thread {
		@Override
		public void run() {
			PleaseWaitDialog dialog=new PleaseWaitDialog(SwingUtil.getRootPaneContainer(MultiSessionPanel.this), Language.get("DELETE_HISTORY_TITLE"), 
					Language.get("DELETE_HISTORY_WAIT")+"...");
			try {
				historyListener.deleteSessions(sessions);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dialog.setVisible(false);
			}
		}
	}
	
}
