package com.syrorio.shelp.tech.customer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.JList;

import utils.swing.components.animated.jlist.ReorderableJList;
import utils.swing.components.checklist.CheckListRenderer;

/**
 * helper class: chooses the 'geometry' of the customer list. extends a list which lets you reorder rows by dragging
 */
public abstract class ColumnSelector extends ReorderableJList {
	/**
	 * The order of this list is both the on-screen row order and the order returned by
	 * getSelectedColumns.
	 */
	private ArrayList<Column> model;

	class Column {
		boolean isSelected; String name;

		@Override
		public String toString() {
			return name;
		}
	}

	public ColumnSelector(ArrayList<String> columnNames, ArrayList<String> selectedNames) {
		initWith(columnNames, selectedNames);
		setModel(new AbstractListModel() {
			@Override
			public int getSize() {
				return model.size();
			}

			@Override
			public Object getElementAt(int index) {
				return model.get(index);
			}
		});

		// renderer with check boxes that lets you enable/disable columns
		setCellRenderer(new CheckListRenderer() {
			@Override
			public boolean isObjectSelected(Object ojbt) {
				return ((Column) ojbt).isSelected;
			}
		});

		// toggle on / off custom columns
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent event) {
				JList list = (JList) event.getSource();
				// Maps the release point to a row and flips only that row's check state.
				int index = list.locationToIndex(event.getPoint());
				Column c = model.get(index);
				c.isSelected = !model.get(index).isSelected;
				modelChanged();
				// Repaints just the toggled cell instead of the whole list.
				list.repaint(list.getCellBounds(index, index));
			}
		});
	}

	/** used to init our model. */
	public void initWith(ArrayList<String> columnNames, ArrayList<String> selectedNames) {
		model = new ArrayList<ColumnSelector.Column>();

		for (int i = 0; i < columnNames.size(); i++) {
			Column c = new Column();
			c.name = columnNames.get(i);
			// Matching is by name, so if a name appears twice, both entries take the same state.
			c.isSelected = selectedNames.contains(c.name);
			model.add(c);
		}
	}

	// callback when column selections / ordering change
	public abstract void modelChanged();

	/** list of selected columns, in order. */
	public ArrayList<String> getSelectedColumns() {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < this.model.size(); i++) {
			Column c = model.get(i);
			if (c.isSelected) result.add(c.name);
		}
		return result;
	}

	/** list of all columns to choose from. */
	public ArrayList<String> getAllColumns() {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < this.model.size(); i++) {
			Column c = model.get(i);
			result.add(c.name);
		}
		return result;
	}

	// this gets called when user drags one element in the list.
	@Override
	protected void reorderElements(int fromIndex, int toIndex) {

		// This moves the dragged row: dragging row 0 to row 3 places it at row 3 and shifts
		// rows 1 to 3 up by one.
		Column from = model.remove(fromIndex);
		model.add(toIndex, from);
		modelChanged();

	}
}
