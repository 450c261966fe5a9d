/*
 * Side panel for a multi-session selection that exports the selected sessions as a CSV file.
 * initUI builds a hidden summary heading, an export button with a description and a filler panel.
 * setSelectedSessions stores the sessions, shows the heading and puts the selection count on the
 * button. Clicking the button runs performExport, which asks for a save location with an AWT file
 * dialog, builds one header line plus one line per session and writes the result as UTF-8.
 * setSelectedSessions must be called before the button is used.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.util.ErrorDialogs;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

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
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class MultiSessionPanel extends GbPanel implements ActionListener
{
	private LeftRightButton exportButton;
	private AbstractSession[] sessions;
	private JLabel summaryLabel;
	
	public MultiSessionPanel()
	{
		super(new Insets(3,3,3,3));
		initUI();
	}
	
	/**
	 * The "<html>" prefix makes Swing render the text as HTML, so it can wrap and carry markup
	 * from the language strings.
	 */
	private JLabel getDescLabel(String text)
	{
		final JLabel descLabel = new JWrapLabel("<html>"+text);
		descLabel.setFont(SHStyle.smallerFont);		
		descLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		return descLabel;
	}
	
	public void initUI()
	{
		// Grid row counter; the button and its description share a row, so Y only advances after
		// the description is added.
		int Y=0;

		summaryLabel = new JLabel(Language.get("MULTI_SESSION_OPTIONS"));
		summaryLabel.setBorder(SHBorderFactory.createEmptyBorder(3,0,5,0));
		summaryLabel.setFont(SHStyle.largeFont);
		summaryLabel.setVisible(false); // only shown when a bunch of things selected.
		add(summaryLabel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);		

		// ================ EXPORT SELECTED ===============
		this.exportButton = new LeftRightButton(Language.get("EXPORT"), ImageLoader.getImageIcon("images/svg/arrows/share.svg,16"));
		exportButton.setRightColour(Color.GRAY);
		exportButton.addActionListener(this);
		exportButton.setHorizontalAlignment(SwingConstants.LEFT);
		
		final JLabel descLabel = getDescLabel(Language.get("EXPORT_SESSIONS_DESC"));		
		add(exportButton, 0,Y,1,1,0,0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,5,3,10));
		add(descLabel, 1,Y++,1,1,1000,0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		// add a "blank" panel to force items upwards.		
		add(new JPanel(), 0,Y++, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The source check means only the export button starts an export, even if this listener is
		// attached elsewhere.
		if(e.getSource()==exportButton) {
			performExport();
		}
	}
	
	private void performExport()
	{		
		// The dialog wants a Frame owner; inside any other root pane container, null is passed and
		// the dialog has no owner.
		Frame frame = null;
		final RootPaneContainer rootPaneContainer = SwingUtil.getRootPaneContainer(this);
		if(rootPaneContainer instanceof Frame) {
			frame = (Frame)rootPaneContainer;
		}
		
		FileDialog fd = new FileDialog(frame);
		fd.setDirectory(System.getProperty("user.home"));
		fd.setMode(FileDialog.SAVE);
		// A FileDialog is modal by default, so this call blocks until the user picks a file or
		// cancels.
		fd.setVisible(true);
		
		// create CSV Data.
		final StringBuffer csvOutput = new StringBuffer();
		// Headers come from the first session, so sessions must hold at least one entry, and every
		// row is written under that column layout.
		csvOutput.append(sessions[0].csvHeaders()).append("\n");
		for(int i=0; i<sessions.length; i++) {
			csvOutput.append(sessions[i].toCSV()).append("\n");
		}

		String name = fd.getFile();
		// dialog was cancelled
		if(name == null) {
			return;
		}
		// A name with no dot gets ".csv" added, so "report" becomes "report.csv" while
		// "report.txt" is kept as typed.
		if(name.indexOf('.')==-1) {
			name = name + ".csv";
		}
		final File file = new File(fd.getDirectory(), name);
		if(file.exists())
			file.delete();
		// write the data.
		try {
			FileUtil.writeFile(file, csvOutput.toString().getBytes("UTF-8"));
		}
		catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch(IOException e)
		{
			// Write failures are shown to the user with the stack trace; an encoding failure is
			// only printed.
			final ErrorDialogs.ErrorGlassDialog ui = new ErrorDialogs.ErrorGlassDialog(
					SwingUtil.getRootPaneContainer(this), 
					Language.get("SAVE_TO_CSV_ERROR"), 
					ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), 
					false
				);
			ui.setText(
					Language.get("SAVE_TO_CSV_ERROR"), 
					Language.get("SAVE_TO_CSV_ERROR_DESC"),
					StackTracer.getStacktrace(e));
			ui.setVisible(true);
		}
	}

	public void setSelectedSessions(AbstractSession[] sessions)
	{
		this.sessions = sessions;
		this.summaryLabel.setVisible(true);
		// The count appears on the button's right side, for example "3" for three selected
		// sessions.
		this.exportButton.setLeftRightText(Language.get("EXPORT"), ""+sessions.length);
	}
}
