/*
 * Builds the panel shown when several alerts are selected: a summary heading and, if permitted, a
 * remove row. Clicking remove passes every selected alert to AlertPanelListener.removeAlerts.
 * initUI creates the heading and initUIWithPermissions appends rows below it. initSelectedMachines
 * must run before a click so the selection is set.
 */
package com.syrorio.shelp.tech.alerts;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.tech.alerts.alerts.utils.AlertSelection;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import utils.swing.components.JWrapLabel;
import utils.swing.components.LeftRightButton;
import utils.swing.components.LeftRightButtonInterface;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AlertsAdvancedPanel extends GbPanel implements ActionListener
{
	private LeftRightButton removeButton;
	private AlertPanelListener alertPanelListener;
	private AlertSelection alerts;
	private JLabel summaryLabel;

	public AlertsAdvancedPanel(AlertPanelListener alertPanelListener)
	{
		super(new ScaledInsets(5, 5, 5, 5));
		this.alertPanelListener = alertPanelListener;
		initUI();
		setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
	}
	
	private JLabel getDescLabel(String text)
	{
		// A leading <html> makes Swing render the text as HTML.
		JLabel descLabel = new JWrapLabel("<html>"+text);
		descLabel.setFont(SHStyle.smallerFont);
		descLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		return descLabel;
	}
	
	public void initUI()
	{
		removeButton = new LeftRightButton(Language.get("REMOVE"), ImageLoader.getImageIcon(TechnicianIcons.ALERT_DELETE));
		summaryLabel = new JLabel(Language.get("ADVANCED_MACHINE_SETTINGS"));
		summaryLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 5, 0));
		summaryLabel.setFont(SHStyle.largeFont);
		summaryLabel.setVisible(false);
		
		int Y = 0;
		add(summaryLabel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		
	}

	public void initUIWithPermissions(TechGroupPermissions permissions)
	{
		// Rows continue below what initUI added; with only the summary label present, Y starts at
		// 1.
		int Y = getComponentCount();
		if(permissions.canManageMonitoringAlerts())
		{
			AbstractButton[] buttons = {removeButton};
			String[] descriptions = {Language.get("ALERT_REMOVE_DESC")};
			for(int i=0; i<buttons.length; i++)
			{
				AbstractButton button = buttons[i];
				if(button instanceof LeftRightButtonInterface)
					((LeftRightButtonInterface)button).setRightColour(Color.GRAY);
				button.addActionListener(this);
				button.setHorizontalAlignment(SwingConstants.LEFT);
				JLabel descLabel = getDescLabel(descriptions[i]);
				add(button, 0, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
						new ScaledInsets(3, 5, 3, 10));
				// The description is added straight after its button, which
				// setButtonAndDescVisible relies on. Its large horizontal weight gives it nearly
				// all spare width.
				add(descLabel, 1, Y++, 1, 1, 1000, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			}
		}
		
		// add glue, so button+desc take natural height. (ensure buttons not spaced out)
		add(new JPanel(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		if(e.getSource() == removeButton)
			alertPanelListener.removeAlerts(alerts.getAllElements());
	}

	/**
	 * Finds the button among the children and toggles it together with the next child, its
	 * description. It does nothing if the button was never added, as happens without the manage
	 * permission.
	 */
	private void setButtonAndDescVisible(AbstractButton button, boolean visible)
	{
		for(int i=0; i<getComponentCount(); i++)
		{
			if(getComponent(i) == button)
			{
				getComponent(i).setVisible(visible);
				getComponent(i+1).setVisible(visible);
				return;
			}
		}
	}
	public void initSelectedMachines(AlertSelection alerts)
	{
		this.alerts = alerts;
		// A count of 1 hides the heading; otherwise it reads, for example, "3 " followed by the
		// translated ALERTS text.
		if(alerts.machineCount == 1)
			summaryLabel.setVisible(false);
		else
		{
			summaryLabel.setText(alerts.machineCount+" "+Language.get("ALERTS"));
			summaryLabel.setVisible(true);
		}
		
		int count = alerts.machineCount;
		boolean singleSelection = (count == 1);
		
		setButtonAndDescVisible(removeButton, true);
		// For several alerts the count is shown on the right side of the remove button, for
		// example REMOVE with 3.
		if(!singleSelection)
		{
			removeButton.setLeftRightText(Language.get("REMOVE"), ""+count);
		}
		
	}
}
