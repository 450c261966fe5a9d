/*
 * Shows the actions available for a selection of several alerts: a summary heading with the count,
 * and a remove button with a description. The button row is added only when the permissions allow
 * managing alerts. Pressing remove passes every element of the current selection to the listener.
 */
package com.syrorio.shelp.tech.alerts;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.tech.alerts.alerts.utils.AlertSelection;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.components.JWrapLabel;
import utils.swing.components.LeftRightButton;
import utils.swing.components.LeftRightButtonInterface;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AlertsAdvancedPanel extends GbPanel implements ActionListener{

	private LeftRightButton removeButton;
	private AlertPanelListener alertPanelListener;
	private AlertSelection alerts;
	private JLabel summaryLabel;

	public AlertsAdvancedPanel(AlertPanelListener alertPanelListener) {
		super(new ScaledInsets(3,3,3,3));
		this.alertPanelListener=alertPanelListener;
		initUI();
	}

	private JLabel getDescLabel(String text){
		JLabel descLabel=new JWrapLabel("<html>"+text);
		descLabel.setFont(SHStyle.smallerFont);
		descLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		return descLabel;
	}


	public void initUI(){


		removeButton=new LeftRightButton(Language.get("REMOVE"),ImageLoader.getImageIcon("images/svg/general/trash.svg,16"));
		summaryLabel=new JLabel(Language.get("ADVANCED_MACHINE_SETTINGS"));
		summaryLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 5, 0));
		summaryLabel.setFont(SHStyle.largeFont);
		summaryLabel.setVisible(false);
		int Y=0;

		// Row 0 spans both columns. initUIWithPermissions appends its rows after whatever
		// components already exist.
		add(summaryLabel,0,Y++,2,1,1,0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);

	}


	public void initUIWithPermissions(TechGroupPermissions permissions){
		// Rows start after the existing children. After initUI, that is one child, so the button
		// row lands at Y=1.
		int Y=getComponentCount();

		if (permissions.canManageAlerts()){
			AbstractButton[] buttons = {removeButton};
			String[] descriptions={Language.get("ALERT_REMOVE_DESC")};

			int i=0;
			for (AbstractButton button:buttons){

				if (button instanceof LeftRightButtonInterface)
					((LeftRightButtonInterface)button).setRightColour(Color.GRAY);
				button.addActionListener(this);
				button.setHorizontalAlignment(AbstractButton.LEFT);

				JLabel descLabel=getDescLabel(descriptions[i]);

				add(button,0,Y,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new ScaledInsets(3, 5, 3, 10));
				// The description gets most of the horizontal weight, so the button stays at its
				// preferred width.
				add(descLabel,1,Y++,1,1,1000,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
				i++;
			}

		}
		// This filler takes all leftover vertical space, which keeps the rows pinned to the top.
		add(new JPanel(),0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource()==removeButton){
			// Relies on initSelectedMachines having set alerts before the button can be pressed.
			alertPanelListener.removeAlerts(alerts.getAllElements());
		}
	}

	/**
	 * Assumes each button's description label was added directly after it. If the button was never
	 * added, for lack of permission, nothing changes.
	 */
	private void setButtonAndDescVisible(AbstractButton button, boolean visible){
		for (int i=0;i<getComponentCount();i++){
			if (getComponent(i)==button){
				getComponent(i).setVisible(visible); // button
				getComponent(i+1).setVisible(visible); // desc
				return;
			}
		}
	}

	public void initSelectedMachines(AlertSelection alerts){
		this.alerts=alerts;
		if (alerts.machineCount==1){
			summaryLabel.setVisible(false);
		}else{
			// For example, a machineCount of 3 shows "3 " followed by the ALERTS text, and the
			// remove button shows "3" on its right side.
			summaryLabel.setText(alerts.machineCount+" "+Language.get("ALERTS"));
			summaryLabel.setVisible(true);
		}
		int count=alerts.machineCount;
		boolean singleSelection=count==1;
		setButtonAndDescVisible(removeButton,true);
		if (!singleSelection){
			removeButton.setLeftRightText(Language.get("REMOVE"), ""+count);
		}
	}
}
