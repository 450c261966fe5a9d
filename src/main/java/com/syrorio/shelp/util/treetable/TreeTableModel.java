package com.syrorio.shelp.util.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree whose nodes have values in columns, shown by JTreeTable as a table whose first column
 * (the column of class TreeTableModel) draws the tree.
 */
public interface TreeTableModel extends TreeModel {
	public int getColumnCount();

	public String getColumnName(int column);

	public Class getColumnClass(int column);

	public Object getValueAt(Object node, int column);

	public boolean isCellEditable(Object node, int column);

	public void setValueAt(Object aValue, Object node, int column);
}
