/*
 * Builds the dialog panel offered when removing a technician, with two radio choices: remove
 * everything, or assign to another technician picked from a TechnicianDropDown. The drop-down is
 * shown only for the assign choice, and OK is enabled only when remove-all is chosen or a
 * technician has been picked. updateEnabled needs the DialogHandler, so setDialogHandler has to be
 * called before any radio action can arrive. getTechUserToMigrateTo reads the result once the
 * dialog is done.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.utils.TechnicianDropDown;
import com.syrorio.shelp.tech.utils.TechnicianPicker;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.RootPaneContainer;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.panels.DialogHandler;

public class RemoveTechDialogPanel extends FixedWidthGbPanel implements ActionListener {

	private final RootPaneContainer rpc;
	private JRadioButton removeAllOption;
	private JRadioButton assignOption;

	private DialogHandler handler;
	private TechnicianDropDown pickerPanel;


	/**
	 * rpc is set after initUI; the Pick lambda reads it only when clicked, so this order works.
	 */
	public RemoveTechDialogPanel(final TechClient client, final RootPaneContainer rootPaneContainer, int[] userIDsToIgnore) {
		super(new ScaledInsets(5, 0, 0, 5));

		initUI(client, userIDsToIgnore);
		rpc = rootPaneContainer;
	}

	private void initUI(final TechClient techClient, int[] userIDsToIgnore) {
		final JLabel toolboxLabel = new JWrapLabel("<html>" + Language.get("ADMIN_TECH_TOOL_M") + ":");
		add(toolboxLabel, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		removeAllOption = new JRadioButton(Language.get(Language.get("AD_TE_RA")));
		assignOption = new JRadioButton(Language.get("AD_TE_AS"));

		final ButtonGroup group = new ButtonGroup();
		group.add(removeAllOption);
		group.add(assignOption);

		removeAllOption.addActionListener(this);
		assignOption.addActionListener(this);
		// setSelected does not fire ActionEvents, so updateEnabled is not called here while
		// handler is still null.
		removeAllOption.setSelected(true);

		add(removeAllOption, 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		add(assignOption, 0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(2, 0, 0,5));
JButton pickTechnician = new JButton("Pick");
pickTechnician.addActionListener(e -> {
	TechnicianPicker dialog = new TechnicianPicker(techClient, null,null);
	dialog.showDialog(rpc, "Test");
});

		// userIDsToIgnore is passed to the drop-down to leave those users out. The drop-down
		// starts hidden because remove-all is the default choice.
		pickerPanel = new TechnicianDropDown(techClient, userIDsToIgnore);
		pickerPanel.getRootComponent().setVisible(false);
		final JPanel panel = new JPanel(new BorderLayout());
		panel.add(pickerPanel.getRootComponent(), BorderLayout.NORTH);
		// Weight and BOTH fill let the drop-down area take the extra height, and the 30 left inset
		// indents it under the assign option.
		add(panel, 0, 3, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new ScaledInsets(2, 30, 10, 0));
			}

	/**
	 * For example, choosing assign with no technician picked shows the drop-down and disables OK.
	 * The dialog is resized because showing or hiding the drop-down changes the height.
	 */
	private void updateEnabled() {
		if (removeAllOption.isSelected()) {
			pickerPanel.getRootComponent().setVisible(false);
			handler.setOkEnabled(true);
		} else {
			pickerPanel.getRootComponent().setVisible(true);
			if (pickerPanel.getSelectedTech() == null)
				handler.setOkEnabled(false);
			else
				handler.setOkEnabled(true);
		}
		handler.adjustSizeForContents();
		repaint();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		updateEnabled();
	}

	/**
	 * Passes the handler on to the drop-down and then syncs the drop-down's visibility and the OK
	 * state with the current choice.
	 */
	@Override
	public void setDialogHandler(final DialogHandler hdl) {
		handler = hdl;
		pickerPanel.setDialogHandler(handler);
		updateEnabled();
	}

	/**
	 * Returns the drop-down selection when assign is chosen, or null if remove-all is chosen or none was picked.
	 */
	public TransientTechUser getTechUserToMigrateTo() {
		return assignOption.isSelected() ? pickerPanel.getSelectedTech() : null;
	}



}
