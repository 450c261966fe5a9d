/*
 * Shows the given log text in a scrollable text area inside a glass option pane with a close
 * button.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;

import utils.swing.customlaf.SHLF;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;

/**
 * Dialog shown to users to display software update download exceptions.
 */
public class GUUpdateLogsDialog extends JPanel
{
	/** Shows the specified logs in a dialog. */
	public static void showLogs(RootPaneContainer rootPaneContainer, String logs)
	{
		JTextArea textArea=new JTextArea(logs);
		
		// The width is fixed at a scaled 700 and the height is capped at a scaled 500. Short logs
		// shrink the pane to fit, while longer ones scroll.
		JScrollPane pane=new JScrollPane(textArea)
		{
			@Override
			public Dimension getPreferredSize()
			{
				Dimension d=super.getPreferredSize();
				d.height=Math.min(SHLF.scale(500), d.height);
				d.width=SHLF.scale(700);
				return d;
			}
		};
		SHGlassOptionPane.showOkCancelPanelDialog(rootPaneContainer, pane, Language.get("GU_ERROR_T"), Language.get("CLOSE"), null);
	}
}
