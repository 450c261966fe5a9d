/*
 * Collects a group name, a group DN and a list of visible machine names in a glass dialog.
 * showDialog builds all fields and the machine-name table on each call, so the getters can only be
 * used after it has run. The OK button stays enabled only while both text fields are valid and at
 * least one non-blank machine name exists. Field change listeners and table edits both call
 * updateOkEnabled to keep this up to date.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians.util;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.admin.subsections.serversettings.ui.SingleValueTable;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.progtools.tuples.StringKeyValue;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthCUIPanel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.DialogKeyHandler;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;

public class NovartisNewGroupDialog
		extends OKCancelDialogPanel
{
	private TextField groupName;
	private TextField groupDNName;
	private MachineNamesTable machineNamesTable;

	private RootPaneContainer rpc;

	/**
	 * Called to define a new group.
	 */
	public NovartisNewGroupDialog() {
		super(Language.get("CREATE"), Language.get("CANCEL"));

		Icon icon = ImageLoader.getOverlayedIcon(TechnicianIcons.ADMIN_V2_GROUPS.get(),
				TechnicianIcons.OVERLAY_ADD.get());
		setIcon(icon);
		setTitle("Create a new Technician Group with visible machines:", false);
	}

	/**
	 * Standalone harness that loads translations, opens a 500 by 500 frame, shows the dialog and
	 * prints the three values entered.
	 */
	public static void main(String[] args)
			throws IOException
	{
		Language.loadTranslations();

		QuaneVikFrame rpc = QuaneVikFrame.createFrame();
		rpc.setSize(500, 500);
		rpc.setVisible(true);

		NovartisNewGroupDialog ngd = new NovartisNewGroupDialog();
		ngd.showDialog(rpc);

		System.out.println("Groupname: " + ngd.getGroupName());
		System.out.println("DN: " + ngd.getGroupDNName());
		System.out.println("Machines: " + Arrays.toString(ngd.getMachineNames()));
	}

	/**
	 * Shows a glass dialog to enter all the information that is needed to add a
	 * new group.
	 */
	public void showDialog(RootPaneContainer rpc)
	{
		// The fields below are created here and not in the constructor, so calling a getter before
		// showDialog hits a null field.
		this.rpc = rpc;

		FixedWidthCUIPanel ui = new FixedWidthCUIPanel();

		groupName = new TextField(Language.get("ADMIN_GROUP_NAME"), ui);
		groupName.setRequired(true);

		groupDNName = new TextField("Group Distinguished Name (DN)", ui);
		groupDNName.setRequired(true);

		machineNamesTable = new MachineNamesTable();

		SwingUtil.setHeight(machineNamesTable.getRootComponent(),
				QuaneVikLookAndFeel.scale(150));

		//Add all the fields to the CUI panel.
		ui.setFields(new TextField[]{groupName, groupDNName});

		// Each edit to either name field rechecks whether OK may be enabled.
		groupName.addChangeListener(changedField -> updateOkEnabled());
		groupDNName.addChangeListener(changedField -> updateOkEnabled());

		JPanel machineNamesPanel = new JPanel(
				new BorderLayout(QuaneVikLookAndFeel.scale(5),
						QuaneVikLookAndFeel.scale(5)));

		JLabel machineNamesLabel
				= new JLabel("<html><b>Visible Machine Names</b");
		JLabel instructionsLabel
				= new JWrapLabel("<html>Add each machine name "
				+ "that should be visible to this group.");

		JPanel labelPanel = new JPanel(new BorderLayout(SHLF.scale(5),
				SHLF.scale(5)));
		labelPanel.add(machineNamesLabel, BorderLayout.NORTH);
		labelPanel.add(instructionsLabel, BorderLayout.SOUTH);

		machineNamesPanel.add(labelPanel, BorderLayout.NORTH);
		machineNamesPanel.add(machineNamesTable.getRootComponent(), BorderLayout.CENTER);

		FixedWidthPanel main = new FixedWidthPanel(
				new BorderLayout(QuaneVikLookAndFeel.scale(10),
						QuaneVikLookAndFeel.scale(10)));

		main.add(ui, BorderLayout.NORTH);
		main.add(machineNamesPanel, BorderLayout.CENTER);

		setContent(main);

		// The glass dialog is given a width of 700.
		AbstractGlassDialog ad = new AbstractGlassDialog(rpc, 700, this);

		DialogKeyHandler dkh = new DialogKeyHandler(ad);

		// Both text fields get the dialog's key handler, which binds keys to the glass dialog.
		groupName.getComponent().addKeyListener(dkh);
		groupDNName.getComponent().addKeyListener(dkh);

		// The check runs once before showing, and since the table starts empty OK begins disabled.
		updateOkEnabled();

		ad.setTitle("Create a New Group");
		
		ad.showDialog();
	}

	public String getGroupName()
	{
		return groupName.getTextFieldValue();
	}

	public String getGroupDNName()
	{
		return groupDNName.getTextFieldValue();
	}

	/**
	 * Gets a list of "visible machine names".
	 */
	public String[] getMachineNames()
	{
		// Finishes any open cell edit first, so a name still being typed is included. Names are
		// trimmed, blanks are skipped and duplicates are kept.
		return getMachineNamesInternal(true).toArray(new String[0]);
	}

	@Override
	public void okPressed()
	{
		// The edit is committed before the base OK handling, so the last typed machine name is not
		// lost when the dialog closes.
		machineNamesTable.finishEditing();
		super.okPressed();
	}

	private void updateOkEnabled()
	{
		//Do not enable "Ok" unless both name fields are valid and there is at
		//least one machine name entered. Rows still being edited are counted.
		setOkEnabled(groupName != null && groupName.isValid()
				&& groupDNName != null && groupDNName.isValid()
				&& !getMachineNamesInternal(false).isEmpty());
	}

	private ArrayList<String> getMachineNamesInternal(boolean finishEditing)
	{
		// Before showDialog has built the table this returns an empty list, so updateOkEnabled
		// keeps OK disabled.
		if (machineNamesTable == null) {
			return new ArrayList<String>();
		}
		if (finishEditing) {
			machineNamesTable.finishEditing();
		}
		ArrayList<String> machineNames = new ArrayList<String>();
		for (StringKeyValue machineName : machineNamesTable.getKeyValuePairs()) {
			// Only the key of each pair holds a machine name, and null entries or keys are
			// skipped.
			if (machineName != null && machineName.key != null) {
				String trimmedMachineName = machineName.key.trim();
				if (!trimmedMachineName.isEmpty()) {
					machineNames.add(trimmedMachineName);
				}
			}
		}
		return machineNames;
	}

	private class MachineNamesTable extends SingleValueTable<StringKeyValue>
	{
		private MachineNamesTable() {
			// Each new row's text becomes the key of a pair whose value is null.
			super((String v) -> new StringKeyValue(v, null));
		}

		@Override
		protected void requestSave()
		{
			// Table edits do not save anything here and only recheck the OK button state.
			updateOkEnabled();
		}

		@Override
		protected String getKeyLabel() {
			return Language.get("MACHINE_NAME");
		}

		@Override
		protected String getNewPropertyMessage() {
			return "Add Machine Name";
		}
	}

}
