package com.syrorio.shelp.util.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * The listener handling and defaults of a TreeTableModel: subclasses give the children and the
 * column values, and fire the changes.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {
	protected Object root;
	protected EventListenerList listenerList = new EventListenerList();

	public AbstractTreeTableModel(Object root) {
		this.root = root;
	}

	public Object getRoot() {
		return root;
	}

	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	public int getIndexOfChild(Object parent, Object child) {
		for (int i = 0; i < getChildCount(parent); i++) {
			if (getChild(parent, i).equals(child)) return i;
		}
		return -1;
	}

	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}

	public Class getColumnClass(int column) {
		return Object.class;
	}

	/** Only the tree column is editable, so that clicks in it reach the tree. */
	public boolean isCellEditable(Object node, int column) {
		return getColumnClass(column) == TreeTableModel.class;
	}

	public void setValueAt(Object aValue, Object node, int column) {
	}

	private static final int CHANGED = 0, INSERTED = 1, REMOVED = 2, STRUCTURE = 3;

	private void fire(int kind, TreeModelEvent e) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != TreeModelListener.class) continue;
			TreeModelListener l = (TreeModelListener) listeners[i + 1];
			switch (kind) {
				case CHANGED: l.treeNodesChanged(e); break;
				case INSERTED: l.treeNodesInserted(e); break;
				case REMOVED: l.treeNodesRemoved(e); break;
				default: l.treeStructureChanged(e);
			}
		}
	}

	protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		fire(CHANGED, new TreeModelEvent(source, path, childIndices, children));
	}

	protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
		fire(INSERTED, new TreeModelEvent(source, path, childIndices, children));
	}

	protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
		fire(REMOVED, new TreeModelEvent(source, path, childIndices, children));
	}

	protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		fire(STRUCTURE, new TreeModelEvent(source, path, childIndices, children));
	}

	protected void fireTreeStructureChanged(Object source, TreePath path) {
		fire(STRUCTURE, new TreeModelEvent(source, path));
	}
}
