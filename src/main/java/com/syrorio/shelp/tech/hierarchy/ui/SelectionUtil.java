/*
 * Coordinates row selection across the group panels of one groups list, tracking an anchor panel
 * and a lead panel.
 */
package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

public class SelectionUtil<TG extends TreeGroup<TG, TE>, TE extends TreeElement> {
	private AbstractGroupsList<TG, TE> groupsList;
	private AbstractGroupPanel<TG, TE> anchorGroupPanel = null;
	private AbstractGroupPanel<TG, TE> leadGroupPanel = null;

	public SelectionUtil(AbstractGroupsList<TG, TE> groupsList) {
		this.groupsList = groupsList;
	}

	public void changeSelection(AbstractGroupPanel<TG, TE> groupPanel, int rowIndex, boolean toggle, boolean extend) {

		// A plain click clears every other group's selection and makes this panel both anchor and
		// lead. Toggle clicks change nothing here.
		if (!toggle && !extend) {
			// clear selections in all other groups
			groupsList.clearSelectionsNotInGroup(groupPanel);
			anchorGroupPanel = groupPanel;
			leadGroupPanel = groupPanel;
		} else if (!toggle && extend) {
			// select all from anchorGroupPanel to groupPanel
			leadGroupPanel = groupPanel;
			if (anchorGroupPanel == null) {
				anchorGroupPanel = groupPanel;
			}
			if (anchorGroupPanel != leadGroupPanel) {

				// Moving down selects the lead panel's first element, and moving up selects its
				// last, before the groups between anchor and lead are filled in.
				boolean isDownSelection = groupsList.indexOfGroupPanel(anchorGroupPanel) < groupsList.indexOfGroupPanel(leadGroupPanel);
				if (isDownSelection) {
					// want to get the first element of the group
					leadGroupPanel.selectFirstElement();
				} else {
					leadGroupPanel.selectLastElement();
				}
				groupsList.selectMachinesInGroupsBetween(anchorGroupPanel, leadGroupPanel);

			}

		}

	}

}
