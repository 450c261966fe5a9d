/*
 * Keeps a tree of Comparable values and exposes it to Swing through the inner TreeModel
 * implementation, with a HashMap from each value to its node so that callers address nodes by
 * value and a null value means the root. Mutating methods take the SimpleLock write lock, change a
 * node's children list and the map, release the lock, and then fire TreeModelEvents to the
 * registered listeners. Adds and moves fire at once on the event thread or post the firing with
 * invokeLater; inserts, updates and removals run whole on the event thread through invokeAndWait.
 * Each node records whether its children are still sorted, which decides between binary search and
 * a linear scan. Cell-editor changes re-key the map around the call to the editor listener.
 */
package utils.swing.simplelist.jtree;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import utils.swing.simplelist.SimpleLock;

public class SimpleTreeModel<T extends Comparable<T>> {

	/**
	 * Receives edits from the tree's cell editor; the implementer is expected to apply newValue to
	 * the node's value, after which the model re-indexes and refreshes that node.
	 */
	public static interface TreeModelEditorListener {
		void valueForPathChanged(TreePath path, Object newValue);
	}

	/**
	 * Sentinel root with a null value and a null parent; it is never put in the map, and
	 * getTreeNodeFor(null) returns it directly.
	 */
	private TreeNode<T> root = new TreeNode<T>(null, null);
	private final ArrayList<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
	/**
	 * Keyed by the node's value, so a value whose hash or equality changes must be removed before
	 * the change and re-added after it, as startEdit and endEdit do.
	 */
	private HashMap<T, TreeNode<T>> valueToTreeNode = new HashMap<T, TreeNode<T>>();
	protected SimpleLock lock = new SimpleLock();
	protected TreeModelImplementation treeModel = new TreeModelImplementation();
	private TreeModelEditorListener editorListener;

	// sort the children according to the Values: T values must implement
	// Comparable<T>
	public final Comparator<TreeNode<T>> treeNodeComparator = new Comparator<TreeNode<T>>() {
		// Orders nodes by their values for Collections.binarySearch in addChild; both nodes must
		// hold non-null values, so the root can never be compared.
		public int compare(TreeNode<T> o1, TreeNode<T> o2) {
			// 2 values: both not null
			return o1.compareTo(o2.value);
		}
	};

	/**
	 * Moves the child whose value is the same object as childValue to the first slot whose value
	 * is greater. For example, children 5, 2, 7 with child 5 give insertIndex 2, and moveChild
	 * turns that into 2, 5, 7. Nothing happens when the parent's children are no longer flagged as
	 * sorted or no child matches.
	 */
	public void ensureCorrectOrdering(T parentValue, T childValue) {
		TreeNode<T> parent = getTreeNodeFor(parentValue);
		TreeNode<T> child = null;
		if (parent.areChildrenOrderedByValue) {
			int insertIndex = -1;
			for (int i = 0; i < parent.children.size(); i++) {
				TreeNode<T> childNode = parent.children.get(i);
				// Identity comparison, so a value that is equal but is a different object is not
				// found here.
				if (childNode.value == childValue) {
					child = childNode;
				} else if (insertIndex == -1 && childNode.value.compareTo(childValue) > 0) {
					insertIndex = i;
				}
			}
			// No larger sibling means the child belongs at the end.
			if (insertIndex == -1) {
				insertIndex = parent.children.size();
			}
			if (child != null) {
				moveChild(parent, child, insertIndex);
			}
		}
	}

	public TreeModelImplementation getTreeModel() {
		return treeModel;
	}

	public void setModelEditorListener(TreeModelEditorListener editorListener) {
		this.editorListener = editorListener;
	}

	/**
	 * Returns 0 for a value that has no node in the map; a null value counts the root's children.
	 */
	public int getChildCount(T value) {
		TreeNode<T> parent = getTreeNodeFor(value);
		if (parent == null) {
			return 0;
		}
		return treeModel.getChildCount(parent);
	}

	/**
	 * Returns null both for an unknown parent and for an index past the end of the children.
	 */
	public T getChild(T parent, int index) {
		TreeNode<T> parentNode = getTreeNodeFor(parent);
		if (parentNode == null) {
			return null;
		}
		TreeNode<T> child = (TreeNode<T>) treeModel.getChild(parentNode, index);
		if (child == null) {
			return null;
		}
		return child.value;
	}

	/**
	 * Exposed so that callers that change a value's key can re-index its node under the write
	 * lock.
	 */
	public TreeNode<T> reIndexMapRemove(T value) {
		lock.getReadWriteLock();
		try {
			return valueToTreeNode.remove(value);
		} finally {
			lock.releaseReadWriteLock();
		}
	}

	public void reIndexMapAdd(T value, TreeNode<T> treeNodeValue) {
		lock.getReadWriteLock();
		try {
			valueToTreeNode.put(value, treeNodeValue);
		} finally {
			lock.releaseReadWriteLock();
		}
	}

	/**
	 * Removes the map entry under the value's current key, before the editor can change the hash.
	 */
	private void startEdit(T preEditedValue) {
		reIndexMapRemove(preEditedValue);
	}

	/**
	 * Re-inserts the node under its possibly changed value and fires a nodes-changed event so that
	 * the view repaints it.
	 */
	private void endEdit(TreeNode<T> node) {
		reIndexMapAdd(node.value, node);
		update(node.value);
	}

	/**
	 * Swing-facing view of the tree; its nodes are the TreeNode objects themselves, and a null
	 * parent argument is treated as the root.
	 */
	public class TreeModelImplementation implements TreeModel {
		public Object getRoot() {
			return root;
		}

		public Object getChild(Object parent, int index) {
			lock.getReadLock();
			try {
				TreeNode<T> treeNode = (TreeNode<T>) parent;
				if (parent == null) {
					treeNode = root;
				}
				ArrayList<TreeNode<T>> children = treeNode.children;
				// Out-of-range indexes return null instead of throwing.
				if (children.size() <= index) {
					return null;
				}
				return children.get(index);
			} finally {
				lock.releaseReadLock();
			}
		}

		public int getChildCount(Object parentTreeNode) {
			lock.getReadLock();
			try {
				TreeNode<T> treeNode = (TreeNode<T>) parentTreeNode;
				if (parentTreeNode == null) {
					treeNode = root;
				}
				if (treeNode == null) {
					return 0;
				}
				return treeNode.children.size();
			} finally {
				lock.releaseReadLock();
			}
		}

		/**
		 * Returns <code>true</code> if <code>node</code> is a leaf.
		 * 
		 * @param node
		 *            the node to check
		 * @return true if <code>node</code> is a leaf
		 */
		public boolean isLeaf(Object node) {
			return getChildCount(node) == 0;
		}

		/**
		 * Used to tell the model, the user has changed an item value
		 * 
		 * @param path
		 *            the path identifying a node the value of which is to be
		 *            changed
		 * @param newValue
		 *            the new value, from the TreeCellEditor
		 */
		public void valueForPathChanged(TreePath path, Object newValue) {
			// Edits are ignored unless an editor listener is set. The finally block re-adds the
			// node to the map even if the listener throws, so the node does not drop out of value
			// lookups.
			if (editorListener != null) {
				TreeNode<T> lastNode = (TreeNode<T>) path.getLastPathComponent();
				startEdit(lastNode.value);
				try {
					editorListener.valueForPathChanged(path, newValue);
				} finally {
					endEdit(lastNode);
				}
			}
		}

		/**
		 * Returns the index of child in the parent.
		 */
		public int getIndexOfChild(Object parent, Object child) {
			lock.getReadLock();
			try {
				TreeNode<T> treeNode = (TreeNode<T>) parent;
				if (parent == null) {
					treeNode = root;
				}
				if (treeNode == null) {
					return -1;
				}
				// Uses equals on the nodes; -1 when the child is not under this parent.
				return treeNode.children.indexOf(child);
			} finally {
				lock.releaseReadLock();
			}
		}

		/**
		 * Adds a listener for the TreeModelEvent posted after the tree changes.
		 * 
		 * @see #removeTreeModelListener
		 * @param l
		 *            the listener to add
		 */
		public void addTreeModelListener(TreeModelListener l) {
			listeners.add(l);
		}

		/**
		 * Removes a listener previously added with
		 * <B>addTreeModelListener()</B>.
		 * 
		 * @see #addTreeModelListener
		 * @param l
		 *            the listener to remove
		 */
		public void removeTreeModelListener(TreeModelListener l) {
			listeners.remove(l);
		}
	}

	/**
	 * Lookups for null skip the lock and return the root; any unmapped value yields null.
	 */
	public TreeNode<T> getTreeNodeFor(T value) {
		if (value == null) {
			return root;
		}
		lock.getReadLock();
		try {
			return valueToTreeNode.get(value);
		} finally {
			lock.releaseReadLock();
		}
	}

	// parent = null to signify the root
	public static class TreeNode<T extends Comparable<T>> implements Comparable<T> {
		public T value = null;
		public TreeNode<T> parent = null;
		public ArrayList<TreeNode<T>> children = new ArrayList<TreeNode<T>>() {
		};
		/**
		 * Starts true, and within this class it is only ever cleared, by an unordered append or a
		 * positional insert. Once it is false, lookups fall back to linear equals scans.
		 */
		boolean areChildrenOrderedByValue = true;

		public TreeNode(T value, TreeNode<T> parent) {
			this.value = value;
			this.parent = parent;
		}

		// Perform a Binary Search on the child place numbers
		// Complexity is O(log n)
		// <0 = not found, >=0 = found
		private int search(T value) {
			// Assumes children are sorted by value via compareTo; it returns the index of a match,
			// or -1, which callers treat as not found.
			int lo = 0;
			int hi = children.size() - 1;
			while (lo <= hi) {
				// Key is in a[lo..hi] or not present.
				int mid = lo + (hi - lo) / 2;
				int cmp = value.compareTo(children.get(mid).value);
				if (cmp < 0) {
					hi = mid - 1;
				} else if (cmp > 0) {
					lo = mid + 1;
				} else {
					return mid;
				}
			}
			return -1;
		}

		/**
		 * In sorted mode a match means compareTo returns 0; in unsorted mode it means equals
		 * returns true, so the two modes can disagree for types whose ordering and equality
		 * differ.
		 */
		public TreeNode<T> getChildWithValue(T value) {
			if (areChildrenOrderedByValue == true) {
				int index = search(value);
				if (index == -1) {
					return null;
				}
				return children.get(index);
			}
			for (TreeNode<T> child : children) {
				if (child.value.equals(value) == true) {
					return child;
				}
			}
			return null;
		}

		/**
		 * Same lookup as getChildWithValue but also returns the index, which the removal event
		 * needs.
		 */
		TreeNodeLocation<T> getChildWithValueLocation(T value) {
			if (areChildrenOrderedByValue == true) {
				int index = search(value);
				if (index == -1) {
					return null;
				}
				TreeNode<T> node = children.get(index);
				if (node != null) {
					return new TreeNodeLocation<T>(node, index);
				}
				return null;
			}
			for (int i = 0; i < children.size(); i++) {
				TreeNode<T> child = children.get(i);
				if (child.value.equals(value) == true) {
					return new TreeNodeLocation<T>(child, i);
				}
			}
			return null;
		}

		public Iterator<TreeNode<T>> getIterator() {
			return children.iterator();
		}

		@Override
		public String toString() {
			if (value == null && parent == null) {
				// ROOT
				return "(ROOT)";
			}
			return "" + value;
		}

		/**
		 * Compares this node's value to a bare value, not to another node; the root's null value
		 * cannot be compared.
		 */
		public int compareTo(T o) {
			// neither are null
			return this.value.compareTo(o);
		}

	}

	/**
	 * Pairs a found child with its index in the parent's children list.
	 */
	static class TreeNodeLocation<T extends Comparable<T>> {
		public TreeNode<T> node;
		public int index;

		TreeNodeLocation(TreeNode<T> node, int index) {
			this.node = node;
			this.index = index;
		}
	}

	public T getChildWithValueThatEquals(T parentValue, T childValue) {
		TreeNode<T> parent = getTreeNodeFor(parentValue);
		if (parent == null) {
			return null;
		}
		TreeNode<T> child = parent.getChildWithValue(childValue);
		if (child == null) {
			return null;
		}
		return child.value;
	}

	public boolean addChild(T parentValue, T childValue) {
		return addChild(parentValue, childValue, false, false);
	}

	/**
	 * Returns false when a child with an equal value already exists and duplicates are not
	 * allowed. Appending at the end marks the parent unsorted, while an ordered insert keeps the
	 * flag as it was. The map entry for childValue is overwritten, so a duplicate value maps to
	 * the newest node.
	 */
	public boolean addChild(T parentValue, T childValue, boolean allowDuplicate, boolean inOrder) {
		lock.getReadWriteLock();
		TreeNode<T> parent;
		TreeNode<T> child;
		int insertIndex = -1;
		try {
			parent = getTreeNodeFor(parentValue);
			// check for duplicates
			if (allowDuplicate == false) {
				if (parent.getChildWithValue(childValue) != null) {
					// value is already a child of parentValue
					return false;
				}
			}

			child = new TreeNode<T>(childValue, parent);
			valueToTreeNode.put(childValue, child);
			if (inOrder == false) {
				// insert at the end
				insertIndex = parent.children.size();

				parent.areChildrenOrderedByValue = false;

			} else {
				// insert the child in order
				if (parent == null) {
					return false;
				}
				ArrayList<TreeNode<T>> children = parent.children;
				if (children == null) {
					return false;
				}

				// get the index by performing a binary search on the parent's
				// children
				insertIndex = Collections.binarySearch(children, child, treeNodeComparator);

				if (insertIndex < 0) {
					// not found: convert to the place where the element is to be
					// inserted
					insertIndex = -(insertIndex + 1);
				}
			}

			parent.children.add(insertIndex, child);
		} finally {
			lock.releaseReadWriteLock();
		}
		// The event is built after the lock is released. Off the event thread it is only posted,
		// so this method returns before listeners have seen the insertion.
		final TreeModelEvent event = new TreeModelEvent(this, getPathFrom(parent), new int[] { insertIndex },
				new Object[] { child });
		// notify the change
		if (EventQueue.isDispatchThread()) {
			fireNotifyAddChild(event);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireNotifyAddChild(event);
				}
			});
		}

		return true;
	}

	/**
	 * Prints a message for each adjacent pair of children whose values are descending while the
	 * parent still claims sorted order.
	 */
	private void debug_checkOrdering(TreeNode<T> parent) {

		if (parent.areChildrenOrderedByValue == true) {
			TreeNode<T> last = null;
			for (TreeNode<T> child : parent.children) {
				if (last != null) {
					if (last.value.compareTo(child.value) > 0) {
						System.out.println("OUT OF ORDER! 1");
					}
				}
				last = child;
			}
		}
	}

	/**
	 * Looks up both nodes by value; an unknown child value yields a null child, which the private
	 * overload ignores.
	 */
	public void moveChild(T parentValue, T childValue, int moveIndex) {
		lock.getReadWriteLock();
		try {
			TreeNode<T> parent = getTreeNodeFor(parentValue);
			TreeNode<T> child = parent.getChildWithValue(childValue);
			moveChild(parent, child, moveIndex);
		} finally {
			lock.releaseReadWriteLock();
		}
	}

	/**
	 * moveIndex is a slot in the list before removal, as computed by ensureCorrectOrdering.
	 */
	private void moveChild(TreeNode<T> parent, TreeNode<T> child, int moveIndex) {
		lock.getReadWriteLock();
		int originalIndex;
		int targetIndex;
		try {
			if (child == null) {
				return;
			}
			// get the location of the child
			originalIndex = parent.children.indexOf(child);
			// remove it
			parent.children.remove(child);
			targetIndex = moveIndex;
			// Removing the child shifts later entries left by one. Moving from index 1 to slot 3
			// in four children therefore adds it at index 2.
			if (moveIndex > originalIndex) {
				targetIndex--;
			}
			// add it at the new place
			parent.children.add(targetIndex, child);
		} finally {
			lock.releaseReadWriteLock();
		}
		// inform the tree model
		final TreeModelEvent removeEvent = new TreeModelEvent(this, getPathFrom(parent), new int[] { originalIndex },
				new Object[] { child });
		if (EventQueue.isDispatchThread()) {
			fireNotifyRemoveChild(removeEvent);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireNotifyRemoveChild(removeEvent);
				}
			});
		}
		final TreeModelEvent addEvent = new TreeModelEvent(this, getPathFrom(parent), new int[] { targetIndex },
				new Object[] { child });
		if (EventQueue.isDispatchThread()) {
			fireNotifyAddChild(addEvent);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireNotifyAddChild(addEvent);
				}
			});
		}

	}

	// Inserts a child after the pre-sibling
	public boolean insertChildAfter(T parentValue, T childValue, T preSiblingValue) {
		// The insert runs on the event thread and blocks the caller until it finishes; checked
		// exceptions from invokeAndWait are rethrown unchecked.
		InsertRunner runner = new InsertRunner(parentValue, childValue, preSiblingValue);
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
			return runner.result;
		}
		try {
			SwingUtilities.invokeAndWait(runner);
			return runner.result;
		} catch (InterruptedException ie) {
			throw new RuntimeException(ie);
		} catch (InvocationTargetException ite) {
			throw new RuntimeException(ite);
		}
	}

	class InsertRunner implements Runnable {
		public boolean result;

		private T preSiblingValue;

		private T childValue;

		private T parentValue;

		InsertRunner(T parentValue, T childValue, T preSiblingValue) {
			this.parentValue = parentValue;
			this.childValue = childValue;
			this.preSiblingValue = preSiblingValue;
		}

		public void run() {
			lock.getReadWriteLock();
			TreeNode<T> parent;
			TreeNode<T> child;
			int insertedIndex;
			try {
				parent = getTreeNodeFor(parentValue);
				TreeNode<T> preSibling = getTreeNodeFor(preSiblingValue);
				int index = parent.children.indexOf(preSibling);
				// Returns with result still false when the pre-sibling is not a child of this
				// parent.
				if (index == -1) {
					return;
				}

				child = new TreeNode<T>(childValue, parent);

				valueToTreeNode.put(childValue, child);
				insertedIndex = index + 1;
				// A positional insert may break the sort order, so binary search is no longer used.
				parent.areChildrenOrderedByValue = false;
				// Both branches put the child at index + 1; the first one only appends when the
				// pre-sibling is last.
				if (parent.children.size() == index + 1) {
					parent.children.add(child);
				} else {
					parent.children.add(insertedIndex, child);
				}
			} finally {
				lock.releaseReadWriteLock();
			}
			// notify of the insert
			TreeModelEvent event = new TreeModelEvent(this, getPathFrom(parent), new int[] { insertedIndex },
					new Object[] { child });
			// Already on the event thread here, so listeners are called directly.
			fireNotifyAddChild(event);
			result = true;
		}
	}

	private void fireNotifyAddChild(TreeModelEvent event) {
		for (TreeModelListener listener : listeners) {
			listener.treeNodesInserted(event);
		}
	}

	private void fireNotifyRemoveChild(TreeModelEvent event) {
		for (TreeModelListener listener : listeners) {
			listener.treeNodesRemoved(event);
		}
	}

	private void fireNotifyUpdateNode(TreeModelEvent event) {
		for (TreeModelListener listener : listeners) {
			listener.treeNodesChanged(event);
		}
	}

	/**
	 * Walks parent links up to the root, then reverses them; a node C under B under the root
	 * yields root, B, C, the root-first order TreePath expects.
	 */
	private Object[] getPathFrom(TreeNode node) {
		ArrayList<Object> path = new ArrayList<Object>();
		path.add(node);
		while (node.parent != null) {
			path.add(node.parent);
			node = node.parent;
		}
		Object[] result = new Object[path.size()];
		for (int i = 0; i < path.size(); i++) {
			result[result.length - i - 1] = path.get(i);
		}
		return result;
	}

	/**
	 * Fires a nodes-changed event for the value's node, waiting on the event thread when called
	 * from another thread.
	 */
	public void update(T nodeValue) {
		UpdateRunner runner = new UpdateRunner(nodeValue);
		if (SwingUtilities.isEventDispatchThread() == true) {
			runner.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(runner);
			} catch (InterruptedException ie) {
				throw new RuntimeException(ie);
			} catch (InvocationTargetException ite) {
				throw new RuntimeException(ite);
			}
		}
	}

	class UpdateRunner implements Runnable {
		private T nodeValue;
		public boolean result = false;

		UpdateRunner(T nodeValue) {
			this.nodeValue = nodeValue;
		}

		public void run() {
			lock.getReadLock();
			TreeNode<T> child;
			TreeNode<T> parent;
			int updateIndex;
			try {
				child = getTreeNodeFor(nodeValue);
				if (child == null) {
					return;
				}
				// The root has no parent slot to report, so updating it fires nothing.
				if (child.parent == null) {
					return;
				}
				parent = child.parent;
				ArrayList<TreeNode<T>> children = parent.children;

				updateIndex = children.indexOf(child);
				if (updateIndex == -1) {
					return;
				}
			}
			finally {
				lock.releaseReadLock();
			}
			// The event is fired after the read lock is released, so listeners that read the model
			// do not run inside the lock.
			result = true;

			// notify the change
			TreeModelEvent event = new TreeModelEvent(this, getPathFrom(parent), new int[] { updateIndex },
					new Object[] { child });

			fireNotifyUpdateNode(event);
		}
	}

	// removes the item from the tree
	public boolean remove(T childValue) {
		RemoveRunner runner = new RemoveRunner(childValue);
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
			return runner.result;
		}
		try {
			SwingUtilities.invokeAndWait(runner);
			return runner.result;
		} catch (InterruptedException ie) {
			throw new RuntimeException(ie);
		} catch (InvocationTargetException ite) {
			throw new RuntimeException(ite);
		}
	}

	public boolean remove(T parentValue, int index) {
		RemoveRunner runner = new RemoveRunner(parentValue, index);
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
			return runner.result;
		}
		try {
			SwingUtilities.invokeAndWait(runner);
			return runner.result;
		} catch (InterruptedException ie) {
			throw new RuntimeException(ie);
		} catch (InvocationTargetException ite) {
			throw new RuntimeException(ite);
		}
	}

	/**
	 * Removes a child either by its value or by its index under a parent value; childIndex -1
	 * selects the by-value mode.
	 */
	class RemoveRunner implements Runnable {
		public boolean result = false;

		private T parentValue;

		private T childValue;

		// -1 to not use
		private int childIndex = -1;

		RemoveRunner(T childValue) {
			this.childValue = childValue;
		}

		RemoveRunner(T parentValue, int childIndex) {
			this.parentValue = parentValue;
			this.childIndex = childIndex;
		}

		public void run() {
			lock.getReadWriteLock();
			try {
				if (childIndex == -1) {
					TreeNode<T> child = getTreeNodeFor(childValue);
					if (child == null) {
						return;
					}
					if (child.parent == null) {
						return;
					}
					// The child is searched for again in its parent to get its index, using sorted
					// or linear lookup as the parent's flag allows.
					TreeNodeLocation<T> nodeToRemove = child.parent.getChildWithValueLocation(childValue);
					if (nodeToRemove == null) {
						System.out.println(
								"Warning: unable to remove " + childValue + " from " + child.parent + " where nodeToRemove=null");
						return;
					}
					child.parent.children.remove(nodeToRemove.node);
					valueToTreeNode.remove(nodeToRemove.node.value);
					removeDescendantsFromMap(nodeToRemove.node);
					// notify that child has been removed
					TreeModelEvent event = new TreeModelEvent(this, getPathFrom(child.parent),
							new int[] { nodeToRemove.index }, new Object[] { child });
					fireNotifyRemoveChild(event);
					result = true;
					return;
				}
				// Index mode: an out-of-range index makes ArrayList.remove throw, and the runner
				// reports that as an exception.
				TreeNode<T> parent = getTreeNodeFor(parentValue);
				if (parent != null) {
					// notify that the child was removed from the parent

					TreeNode<T> child = parent.children.remove(childIndex);
					valueToTreeNode.remove(child.value);
					removeDescendantsFromMap(child);
					TreeModelEvent event = new TreeModelEvent(this, getPathFrom(child.parent), new int[] { childIndex },
							new Object[] { child });
					fireNotifyRemoveChild(event);
					result = true;
					return;
				}

			} finally {
				lock.releaseReadWriteLock();
			}
		}
	}

	/**
	 * Called with the write lock held.
	 */
	private void removeDescendantsFromMap(TreeNode<T> node) {
		for (TreeNode<T> child : node.children) {
			if (valueToTreeNode.get(child.value) == child) {
				valueToTreeNode.remove(child.value);
			}
			removeDescendantsFromMap(child);
		}
	}

	/**
	 * Always true for null, because null maps to the root.
	 */
	public boolean contains(T value) {
		return (getTreeNodeFor(value) != null);
	}

}
