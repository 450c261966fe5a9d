package com.syrorio.shelp.util.filter;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeModel;

import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

/**
 * Shows the nodes of another tree model that match all the filter words, with the groups leading
 * to them. Without filter words every node is shown.
 */
public class FilterTreeModel implements TreeModel {
	private final TreeModel delegate;
	private final CopyOnWriteArrayList<TreeModelListener> listeners = new CopyOnWriteArrayList<TreeModelListener>();
	private final HashMap<Object, Boolean> visible = new HashMap<Object, Boolean>();
	private String[] filters;

	public FilterTreeModel(TreeModel delegate) {
		this.delegate = delegate;
		delegate.addTreeModelListener(new TreeModelListener() {
			public void treeNodesChanged(TreeModelEvent e) { changed(e); }
			public void treeNodesInserted(TreeModelEvent e) { changed(e); }
			public void treeNodesRemoved(TreeModelEvent e) { changed(e); }
			public void treeStructureChanged(TreeModelEvent e) { changed(e); }
		});
	}

	/** Words to match, or null for none. */
	public synchronized void setFilters(String[] filters) {
		this.filters = filters;
		changed(null);
	}

	private void changed(TreeModelEvent e) {
		synchronized (this) {
			visible.clear();
		}
		TreeModelEvent all = new TreeModelEvent(this, new TreePath(getRoot()));
		for (TreeModelListener l : listeners) {
			l.treeStructureChanged(all);
		}
	}

	private boolean matches(Object node) {
		for (String word : filters) {
			if (word.length() == 0) continue;
			String w = word.toLowerCase();
			if (node instanceof TreeElement ? !((TreeElement) node).matchesFilter(w) : !String.valueOf(node).toLowerCase().contains(w)) return false;
		}
		return true;
	}

	private synchronized boolean isVisible(Object node) {
		if (filters == null) return true;
		Boolean v = visible.get(node);
		if (v == null) {
			v = matches(node);
			for (int i = 0, n = delegate.getChildCount(node); !v && i < n; i++) {
				v = isVisible(delegate.getChild(node, i));
			}
			visible.put(node, v);
		}
		return v;
	}

	@Override
	public Object getRoot() {
		return delegate.getRoot();
	}

	@Override
	public Object getChild(Object parent, int index) {
		for (int i = 0, n = delegate.getChildCount(parent); i < n; i++) {
			Object child = delegate.getChild(parent, i);
			if (isVisible(child) && index-- == 0) return child;
		}
		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		int count = 0;
		for (int i = 0, n = delegate.getChildCount(parent); i < n; i++) {
			if (isVisible(delegate.getChild(parent, i))) count++;
		}
		return count;
	}

	@Override
	public boolean isLeaf(Object node) {
		return delegate.isLeaf(node);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		delegate.valueForPathChanged(path, newValue);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		for (int i = 0, index = 0, n = delegate.getChildCount(parent); i < n; i++) {
			Object c = delegate.getChild(parent, i);
			if (!isVisible(c)) continue;
			if (c.equals(child)) return index;
			index++;
		}
		return -1;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}
}
