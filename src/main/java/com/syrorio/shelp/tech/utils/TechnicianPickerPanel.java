/*
 * Shows a title label, a summary of the chosen technicians and groups, and a button that opens a
 * TechnicianPicker. The last choice is kept as IDs, names and a notify-all flag. The button seeds
 * the picker from that state, copies the results back, refreshes the summary and then calls the
 * listener. setSettings loads a choice from outside without opening the picker.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

public class TechnicianPickerPanel {
	private final ActionListener listener;
	private String pickerTitle;
	private final String pickerEmptyText;
	private GbPanel rootComponent = new ColorPropagatingGBPanel();
	private boolean notifyAll;
	private int[] techIDs;
	private int[] groupIDs;
	private String[] techNames;
	private String[] groupNames;
	private JLabel notifyLabel;
	private JButton pickNotificationButton;
	private TechGroupSummaryLabel selectedTechsAndGroupsLabel;
	/**
	 * Passed to each picker that the button opens.
	 */
	private boolean allowAllTechnicians = true;
	private Icon titleIcon;

	public TechnicianPickerPanel(boolean oneLine, String pickerTitle, String pickerEmptyText, ActionListener listener) {
		this.pickerTitle = pickerTitle;
		this.pickerEmptyText = pickerEmptyText;
		this.listener = listener;
		this.initUI(oneLine);
	}

	public void allowAllTechnicians(boolean allowAllTechnicians) {
		this.allowAllTechnicians = allowAllTechnicians;
	}

	public JPanel getRootComponent() {
		return this.rootComponent;
	}

	private void initUI(boolean oneLine) {
		this.selectedTechsAndGroupsLabel = new TechGroupSummaryLabel(false);
		this.selectedTechsAndGroupsLabel.setTagColor(SHStyle.PANEL_BACKGROUND_BLUE_LIGHTER);
		this.notifyLabel = new JLabel(this.pickerTitle);
		this.notifyLabel.setIconTextGap(QuaneVikLookAndFeel.scale(15));
		this.pickNotificationButton = new JButton(Language.get("NOTIFY_TECH_PICK_BUTTON"));
		this.pickNotificationButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				TechnicianPickerPanel.this.showPickerDialog();
			}
		});

		this.rootComponent.add(this.notifyLabel, 0, 0, 1, 1, 0, 0, 18, 2, new Insets(8, 0, 0, 3));

		this.rootComponent.add(this.selectedTechsAndGroupsLabel.getRootComponent(), 1, 0, 1, 1, 1, 1, 17, 1);
		this.rootComponent.add(this.pickNotificationButton, 2, 0, 1, 1, 0, 0, 12, 0, new Insets(5, 3, 0, 0));
		this.updateSummaryLabel();
	}

	public boolean isNotifyAll() {
		return this.notifyAll;
	}

	/**
	 * The getters return the stored arrays themselves, which stay null until setSettings or the
	 * picker sets them.
	 */
	public int[] getTechIDs() {
		return this.techIDs;
	}

	public int[] getGroupIDs() {
		return this.groupIDs;
	}

	public String[] getTechNames() {
		return this.techNames;
	}

	public String[] getGroupNames() {
		return this.groupNames;
	}

	public void setEnabled(boolean enabled) {
		this.notifyLabel.setEnabled(enabled);
		this.selectedTechsAndGroupsLabel.setEnabled(enabled);
	}

	/**
	 * The IDs seed the next picker and the names feed the summary, so the caller has to pass
	 * arrays that match; they are stored as given, not copied.
	 */
	public void setSettings(boolean notifyAllTechs, int[] techIDs, int[] groupIDs, String[] groupNames, String[] techNames) {
		this.notifyAll = notifyAllTechs;
		this.techIDs = techIDs;
		this.groupIDs = groupIDs;
		this.groupNames = groupNames;
		this.techNames = techNames;
		this.updateSummaryLabel();
	}

	private void updateSummaryLabel() {
		// The title shows plainly when anything is chosen; with nothing chosen it becomes HTML
		// with pickerEmptyText in grey after the title, and titleIcon is shown.
		if (this.notifyAll || this.groupNames != null && this.groupNames.length > 0 || this.techNames != null && this.techNames.length > 0) {
			this.notifyLabel.setText(this.pickerTitle);
			this.notifyLabel.setIcon(null);
		} else {
			this.notifyLabel.setText("<html>" + this.pickerTitle + " <font color=" + "#626262" + ">" + this.pickerEmptyText);
			this.notifyLabel.setIcon(this.titleIcon);
		}
		// Notify-all replaces the stored names in the summary.
		if (this.notifyAll) {
			this.selectedTechsAndGroupsLabel.setPickedNotifyAll();
		} else {
			this.selectedTechsAndGroupsLabel.setPickedTechsAndGroups(this.groupNames, this.techNames);
		}
	}

	/**
	 * Results are read as soon as showDialog returns; the listener receives a null event, so it
	 * must not rely on the event argument.
	 */
	protected void showPickerDialog() {
		TechnicianPicker dialog;
		// When notify-all is on, the stored IDs are not passed, so the picker opens with only the
		// all-technicians row checked.
		if (this.notifyAll) {
			dialog = new TechnicianPicker(TechClient.LAST_INSTANCE, true);
		} else {
			dialog = new TechnicianPicker(TechClient.LAST_INSTANCE, this.techIDs, this.groupIDs);
		}
		dialog.setAllowAllTechnicians(this.allowAllTechnicians);
		dialog.showDialog(SwingUtil.getRootPaneContainer(this.rootComponent));
		// All five fields are overwritten, so the earlier choice is fully replaced by what the
		// picker returns.
		this.notifyAll = dialog.notifyAllTechnicians();
		this.groupIDs = dialog.getChosenGroups();
		this.techIDs = dialog.getChosenTechnicians();
		this.groupNames = dialog.getGroupNames();
		this.techNames = dialog.getTechNames();
		this.updateSummaryLabel();
		if (this.listener != null) {
			this.listener.actionPerformed(null);
		}
	}

	public void setBackground(Color background) {
		this.rootComponent.setBackground(background);
		this.selectedTechsAndGroupsLabel.setBackground(background);
	}

	/**
	 * Clears the title text, so the label shows only the icon and the grey empty text when nothing
	 * is chosen, and is blank once something is chosen.
	 */
	public void setTitleIcon(Icon titleIcon) {
		this.titleIcon = titleIcon;
		this.pickerTitle = "";
		this.updateSummaryLabel();
	}

	public int getButtonWidth() {
		return this.pickNotificationButton.getPreferredSize().width;
	}

	public void setButtonWidth(int buttonWidth) {
		SwingUtil.setWidth(this.pickNotificationButton, buttonWidth);
	}

	/**
	 * Returns the same arrays as getGroupIDs and getTechNames.
	 */
	public int[] getSelectedGroupIDs() {
		return this.groupIDs;
	}

	public String[] getSelectedTechnicianNames() {
		return this.techNames;
	}
}
