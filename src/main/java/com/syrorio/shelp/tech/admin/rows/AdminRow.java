/*
 * A SectionRow that adds every given section in array order when it is built, and stores a name
 * that only getRowName reads back.
 */
package com.syrorio.shelp.tech.admin.rows;

import utils.swing.sectionproperties.AllSectionsPanel;
import utils.swing.sectionproperties.Section;

public class AdminRow extends AllSectionsPanel.SectionRow {

	private String rowName;

	public AdminRow(AllSectionsPanel asPanel, Section[] sections, String rowName) {
		super(asPanel);
		this.rowName = rowName;

		for (Section section : sections) {
			addSection(section);
		}
	}


	public String getRowName() {
		return rowName;
	}
}
