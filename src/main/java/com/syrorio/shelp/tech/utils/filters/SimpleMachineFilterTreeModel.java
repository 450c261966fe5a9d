package com.syrorio.shelp.tech.utils.filters;

import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.filters.simplemachinemodel.AbstractGroupNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.SimpleMachineNode;
import com.syrorio.shelp.tech.filters.simplemachinemodel.model.SimpleMachineNodeIF;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Read-only tree of the groups and machines a simple machine filter holds a state for, with the
 * machines named after those in the machine model. The nodes are the filter's own nodes, so their
 * states are shown as they are.
 */
public class SimpleMachineFilterTreeModel implements TreeModel {

	private SimpleMachineNodeIF root = null;

	public SimpleMachineFilterTreeModel(SimpleMachineFilter filter, MachineTreeModel model) {
		if (model != null)
			filter.groundWith(model);
		SimpleMachineFilter.SimpleNodeIterator nodes = filter.getNodeIterator();
		if (nodes.hasNext()) {
			// The iterator starts at the filter's top group, so any node leads back up to it.
			SimpleMachineNodeIF node = nodes.next();
			while (node.getParent() != null)
				node = node.getParent();
			root = node;
		}
	}

	public Object getRoot() {
		return root;
	}

	public Object getChild(Object parent, int index) {
		return ((AbstractGroupNode) parent).getChildByIndex(index);
	}

	public int getChildCount(Object parent) {
		return parent instanceof AbstractGroupNode ? ((AbstractGroupNode) parent).getChildCount() : 0;
	}

	public boolean isLeaf(Object node) {
		return !(node instanceof AbstractGroupNode);
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (!(parent instanceof AbstractGroupNode) || !(child instanceof SimpleMachineNode))
			return -1;
		return ((AbstractGroupNode) parent).getIndexOfChild((SimpleMachineNode) child);
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	/**
	 * The tree does not change, so listeners are never told anything.
	 */
	public void addTreeModelListener(TreeModelListener l) {
	}

	public void removeTreeModelListener(TreeModelListener l) {
	}
}
