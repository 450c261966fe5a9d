/*
 * Shows a presentation session's name and attendee count as two label and value rows; the
 * constructor builds the root panel and labels, and initWith copies the values in from a
 * DemoSession.
 */
package com.syrorio.shelp.tech.history.summarypanels;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.DemoSession;

import java.awt.GridBagConstraints;

import javax.swing.JComponent;
import javax.swing.JLabel;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/**
 * Panel describing a presentation session: its name and attendee count.
 */
public class DemoSummaryPanel {
	
	private GbPanel rootComponent;
	
	private JLabel demoName;
	private JLabel attendeeCount;
	
	public JComponent getRootComponent() {
		return rootComponent;
	}
	
	public DemoSummaryPanel(){
		rootComponent = new GbPanel(new ScaledInsets(2, 2, 2, 2));
		
		initUI();
	}
	
	/**
	 * Expects a non-null session; the attendee count is shown as a plain decimal number.
	 */
	public void initWith(DemoSession session){
		demoName.setText(session.getName());
		attendeeCount.setText(Integer.toString(session.getAttendeeCount()));
	}
	
	private void initUI() {
		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 10, 0));
		
		demoName = new JLabel();
		attendeeCount = new JLabel();
		
		JLabel demoNameLabel = new JLabel(Language.get("NAME") + ": ");
		JLabel attendeeLabel = new JLabel(Language.get("PRESENTATION_COUNT") + ": ");
		
		demoNameLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		attendeeLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		// Y advances only on each value line, so a caption and its value share a row. Captions are
		// anchored east with no fill, while values are anchored west and fill horizontally.
		int Y = 0;
		
		rootComponent.add(demoNameLabel, 0,Y, 1,1,0,0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		rootComponent.add(demoName, 1,Y++, 1,1,1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		rootComponent.add(attendeeLabel, 0,Y, 1,1,0,0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		rootComponent.add(attendeeCount, 1,Y++, 1,1,1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
	}
}
