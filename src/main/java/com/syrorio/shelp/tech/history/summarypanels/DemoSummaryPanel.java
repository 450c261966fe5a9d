/*
 * Shows a presentation session's name and attendee count as two label/value rows in a grid panel.
 * The constructor builds the root and calls initUI, which creates the value labels. initWith can
 * therefore only be used once construction has finished.
 */
package com.syrorio.shelp.tech.history.summarypanels;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.DemoSession;

import java.awt.Color;
import java.awt.GridBagConstraints;

import javax.swing.JComponent;
import javax.swing.JLabel;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class DemoSummaryPanel
{
    
    private GbPanel rootComponent;
    public JComponent getRootComponent() { return rootComponent; }
    
    private JLabel attendeeCount;
    private JLabel demoName;
    
    public DemoSummaryPanel()
    {
        rootComponent = new GbPanel(new ScaledInsets(2,2,2,2));
        initUI();
    }
    
    public void setBackground(Color backgroundColor)
    {
        rootComponent.setBackground(backgroundColor);
        
    }
    
    /**
     * Overwrites both values, so the same panel can be reused for another session.
     */
    public void initWith(DemoSession session)
    {
        demoName.setText(session.getName());
        attendeeCount.setText(Integer.toString(session.getAttendeeCount()));
    }
    
    private void initUI()
    {
        rootComponent.setBorder(SHBorderFactory.createEmptyBorder(10,0,10,0));
        
        demoName = new JLabel();
        attendeeCount = new JLabel();
        
        JLabel demoNameLabel = new JLabel(Language.get("NAME")+": ");
        JLabel attendeeLabel = new JLabel(Language.get("PRESENTATION_COUNT")+": ");
        
        demoNameLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        attendeeLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
       
        // Y++ on each value label moves the next pair to the following row. The label column has
        // weight 0 and the value column weight 1, so the values take the spare width.
        int Y=0;
        
        rootComponent.add(demoNameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        rootComponent.add(demoName, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        rootComponent.add(attendeeLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        rootComponent.add(attendeeCount, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

    }
}
