package utils.swing.simplelist.jtree;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import utils.swing.simplelist.SimpleLock;

/**
 * A generic tree model built from {@link TreeNode}s, which exposes a {@link TreeModel} for components
 * such as JTree.
 * 
 * <p>
 * Internal in {@link SimpleTreeModel} is a map of values to {@link TreeNode}'s.  This allows for a user
 * to both not have to know about {@link TreeNode}'s, and be able to find a value's
 * {@link TreeNode} (& hence parent).
 * 
 * <p>
 * The root {@link TreeNode} has a null value and is never seen by the user; a null parent value
 * refers to it.
 * 
 * <p>
 * The {@link SimpleLock} instance in {@link SimpleTreeModel} is protected, so that subclasses can get
 * read locks and write locks in order to iterate for example.
 * 
 * @param T the value type of the {@link TreeNode}
 */
@SuppressWarnings("javadoc")
public class SimpleTreeModel<T extends Comparable<T>>
{
	/**
	 * Called from TreeModel.valueForPathChanged while the edited value's map entry is removed, so
	 * lookups for that value fail during the call.
	 */
	public interface TreeModelEditorListener
	{
		public void valueForPathChanged(TreePath path, Object newValue);
	}
	
	/** The root {@link TreeNode} */
	private final TreeNode<T> root = new TreeNode<>(null, null);
	
	/** A list of listeners to this model, that is notified when the tree changes */
	private final ArrayList<TreeModelListener> listeners = new ArrayList<>();
	
	/** The main map that maps from a value to a {@link TreeNode} */
	private final HashMap<T, TreeNode<T>> valueToTreeNode = new HashMap<>();

	/** The lock that controls access to the children of nodes in this list */
	protected final SimpleLock lock = new SimpleLock();
	
	/** 
	 * The internal TreeModel that is passed to components that need it, i.e. JTree.
	 */
	protected TreeModel treeModel = new TreeModelImplementation();
	private TreeModelEditorListener editorListener;
	
	/**
	 * Compares the nodes' values, which lets Collections.binarySearch place a new node among
	 * sorted siblings.
	 */
	public final Comparator<TreeNode<T>> treeNodeComparator = new Comparator<TreeNode<T>>()
	{
		@Override
		public int compare(TreeNode<T> o1, TreeNode<T> o2)
		{
			return o1.compareTo(o2.value);
		}
	};
	
	/**
	 * Moves childValue to sit before its first larger sibling. Siblings are matched by identity,
	 * not equals. Example: children [a, d, b, e] and child d: the first larger sibling is e at 3,
	 * so d moves to [a, b, d, e]. Nothing happens if the parent's children are no longer ordered
	 * or if childValue is not among them.
	 */
	public void ensureCorrectOrdering(T parentValue, T childValue)
	{
		TreeNode<T> parent = getTreeNodeFor(parentValue);
		TreeNode<T> child = null;
		if (parent.areChildrenOrderedByValue)
		{
			int insertIndex = -1;
			for(int i = 0; i < parent.children.size(); i++)
			{
				TreeNode<T> childNode = parent.children.get(i);
				if (childNode.value != childValue)
				{
					if (insertIndex == -1)
					{
						if (childNode.value.compareTo(childValue) > 0)
						{
							insertIndex = i;
						}
					}
				}
				else
				{
					child = childNode;
				}
			}
			if (insertIndex == -1)
				insertIndex = parent.children.size();
			if (child != null)
			{
				moveChild(parent, child, insertIndex);
			}
		}
	}
	
	/**
	 * Nodes in this model are TreeNode objects, not user values. The root has a null value and
	 * shows as "(ROOT)".
	 */
	public TreeModel getTreeModel()
	{
		return treeModel;
	}

	public void setModelEditorListener(TreeModelEditorListener editorListener)
	{
		this.editorListener = editorListener;
	}

	/**
	 * A null value means the root, so this counts the top-level children.
	 */
	public int getChildCount(T value)
	{
		TreeNode<T> parent = getTreeNodeFor(value);
		if (parent == null)
			return 0;
		return treeModel.getChildCount(parent);
	}
	
	public T getChild(T parent, int index)
	{
		TreeNode<T> parentNode = getTreeNodeFor(parent);
		if (parentNode == null)
			return null;
		@SuppressWarnings("unchecked")
		TreeNode<T> child = (TreeNode<T>) treeModel.getChild(parentNode, index);
		if (child == null)
			return null;
		return child.value;
	}
	
	// removes only the value's map entry; the node stays in the tree
	public TreeNode<T> reIndexMapRemove(T value)
	{
		lock.getReadWriteLock();
		try
		{
			return valueToTreeNode.remove(value);
		}
		finally
		{
			lock.releaseReadWriteLock();
		}
	}
	
	/**
	 * Pairs with reIndexMapRemove when a value's equality-relevant state changes: remove the entry
	 * before the change, then add it back afterwards.
	 */
	public void reIndexMapAdd(T value, TreeNode<T> treeNodeValue)
	{
		lock.getReadWriteLock();
		try
		{
			valueToTreeNode.put(value, treeNodeValue);
		}
		finally
		{
			lock.releaseReadWriteLock();
		}
	}
	
	// the map entry is dropped while the value is edited and re-added afterwards
	private void startEdit(T preEditedValue)
	{
		reIndexMapRemove(preEditedValue);
	}
	/**
	 * Re-keys the node under its value's current state, then fires a change event so views repaint
	 * the edited node.
	 */
	private void endEdit(TreeNode<T> node)
	{
		reIndexMapAdd(node.value, node);
		update(node.value);
	}
	
	/**
	 * The {@link TreeModel} view of this model.
	 */
	public class TreeModelImplementation implements TreeModel
	{
		@Override
		public Object getRoot()
		{
			return SimpleTreeModel.this.root;
		}
		@SuppressWarnings("unchecked")
		@Override
		public Object getChild(Object parent, int index)
		{
			SimpleTreeModel.this.lock.getReadLock();
			try
			{
				TreeNode<?> treeNode = (TreeNode<?>) parent;
				// a null parent means our root
				if (parent == null)
					treeNode = SimpleTreeModel.this.root;
				ArrayList<TreeNode<T>> children = ((TreeNode<T>)treeNode).children;
				// An index past the end gives null rather than an exception. getChild(T, int)
				// relies on this.
				if (children.size() <= index)
					return null;
				return children.get(index);
			}
			finally
			{
				SimpleTreeModel.this.lock.releaseReadLock();
			}
		}
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public int getChildCount(Object parentTreeNode)
		{
			SimpleTreeModel.this.lock.getReadLock();
			try
			{

				TreeNode treeNode = (TreeNode)parentTreeNode;
				// a null parent means our root
				if (parentTreeNode == null)
					treeNode = SimpleTreeModel.this.root;
				if (treeNode == null)
				{
					return 0;
				}
				return ((TreeNode<T>)treeNode).children.size();
			}
			finally
			{
				SimpleTreeModel.this.lock.releaseReadLock();
			}
		}
		@Override
		public boolean isLeaf(Object node)
		{
			return getChildCount(node) == 0;
		}
		@SuppressWarnings({ "unchecked" })
		@Override
		public void valueForPathChanged(TreePath path, Object newValue)
		{
			if (editorListener != null)
			{
				TreeNode<T> lastNode = (TreeNode<T>) path.getLastPathComponent();
				// Because value is final, an editor can only change the value object's own state,
				// which may change its hash; its map entry is taken out under the old state here
				// and put back under the new one in endEdit.
				startEdit(lastNode.value);
				try
				{
					editorListener.valueForPathChanged(path, newValue);
				}
				finally
				{
					endEdit(lastNode);
				}
			}
		}
		@SuppressWarnings("rawtypes")
		@Override
		public int getIndexOfChild(Object parent, Object child)
		{
			SimpleTreeModel.this.lock.getReadLock();
			try
			{
				TreeNode treeNode = (TreeNode)parent;
				// a null parent means our root
				if (parent == null)
					treeNode = SimpleTreeModel.this.root;
				if (treeNode == null)
				{
					return -1;
				}
				// TreeNode does not override equals, so this matches the child by identity.
				return treeNode.children.indexOf(child);
			}
			finally
			{
				SimpleTreeModel.this.lock.releaseReadLock();
			}
		}
		@Override
		public void addTreeModelListener(TreeModelListener l)
		{
			// Listener changes and notifications all synchronize on this list, so adding or
			// removing a listener waits for any notification in progress.
			synchronized(SimpleTreeModel.this.listeners)
			{
				SimpleTreeModel.this.listeners.add(l);
			}
		}
		@Override
		public void removeTreeModelListener(TreeModelListener l)
		{
			synchronized(SimpleTreeModel.this.listeners)
			{
				SimpleTreeModel.this.listeners.remove(l);
			}
		}
	}
	
	/**
	 * get a TreeNode for a particular value.  If value is null, returns root, which handles the -top level invisible-
	 * children.
	 */
	public TreeNode<T> getTreeNodeFor(T value)
	{
		if (value == null)
			return root;
		lock.getReadLock();
		try
		{
			return valueToTreeNode.get(value);
		}
		finally
		{
			lock.releaseReadLock();
		}
	}

	/**
	 * The concrete underlying node that we show in the tree model.
	 * 
	 * @param T the user's value type
	 */
	public static class TreeNode<T extends Comparable<T>> implements Comparable<T>
	{
		public final T value;

		public final TreeNode<T> parent;
		
		public final ArrayList<TreeNode<T>> children = new ArrayList<>();
		
		/**
		 * Cleared for good by the first child appended out of order, after which lookups fall back
		 * to a linear scan using equals.
		 */
		boolean areChildrenOrderedByValue = true;	
		
		public TreeNode(T value, TreeNode<T> parent)
		{
			this.value = value;
			this.parent = parent; // OK for it to be null for the -root- (ourselves)
		}
		
		/**
		 * Binary search over the child values. It is only meaningful while the children are
		 * sorted, which is why callers use it only when areChildrenOrderedByValue is set.
		 */
		private int search(T value)
		{
			int lo = 0;
		    int hi = children.size() - 1;
		    while (lo <= hi) {
			    // Key is in a[lo..hi] or not present.
			    int mid = lo + (hi - lo) / 2;
			    int cmp = value.compareTo(children.get(mid).value);

			    if (cmp < 0) 
			    	hi = mid - 1;
			    else if (cmp > 0)
			    	lo = mid + 1;
			    else
			    	return mid;
			}
			return -1;
		}
		
		/** 
		 * Get a child with a value of {@code value}; ordered children are searched by comparison,
		 * unordered ones by equality.
		 */
		public TreeNode<T> getChildWithValue(T value)
		{
			if (areChildrenOrderedByValue) 
			{
				int index = search(value);
				if (index == -1) 
					return null;
				return children.get(index);
			}
			for(TreeNode<T> child: children)
			{
				if (child.value.equals(value))
				{
					return child;
				}
			}			
			return null;
		}
		
		TreeNodeLocation<T> getChildWithValueLocation(T value)
		{
			if (areChildrenOrderedByValue) 
			{
				int index = search(value);
				if (index == -1) 
					return null;
				TreeNode<T> node = children.get(index);
				if (node != null)
					return new TreeNodeLocation<T>(node, index);
				return null;
			}
			for(int i = 0; i < children.size(); i++)
			{
				TreeNode<T> child = children.get(i);
				if (child.value.equals(value))
				{
					return new TreeNodeLocation<T>(child, i);
				}
			}
			return null;
		}
		@Override
		public String toString()
		{
			if (value == null && parent == null)
				return "(ROOT)";
			return "" + value;
		}
		/**
		 * Compares against a bare value, not another node, so sorted children can be searched by
		 * value.
		 */
		@Override
		public int compareTo(T o)
		{
			return value.compareTo(o);
		}
	}
	
	static class TreeNodeLocation<T extends Comparable<T>>
	{
		public final TreeNode<T> node;
		public final int index;

		TreeNodeLocation(TreeNode<T> node, int index)
		{
			this.node = node;
			this.index = index;
		}
	}

	/**
	 * Using the identity of the parentValue.  
	 * Get the child that equals childValue. 
	 */
	public T getChildWithValueThatEquals(T parentValue, T childValue)
	{
		TreeNode<T> parent = getTreeNodeFor(parentValue);
		if (parent == null)
			return null;
		TreeNode<T> child = parent.getChildWithValue(childValue);
		if (child == null)
			return null;
		return child.value;
	}
	
	public boolean addChild(T parentValue, T childValue)
	{
		return addChild(parentValue, childValue, false, false);
	}
	
	/**
	 * Add a child to the parent.
	 * @param allowDuplicate allow adding a child whose value the parent already has
	 * @param inOrder if true, the child is inserted at its sorted position among the parent's children,
	 * otherwise it is appended
	 */
	public boolean addChild(T parentValue, T childValue, boolean allowDuplicate, boolean inOrder)
	{
		TreeNode<T> parent;
		TreeNode<T> child;
		int insertIndex;
		
		this.lock.getReadWriteLock();
		try
		{
			parent = getTreeNodeFor(parentValue);
			if (!allowDuplicate && parent.getChildWithValue(childValue) != null)
			{
				return false;
			}

			child = new TreeNode<>(childValue, parent);
			// With allowDuplicate, a later equal value replaces the map entry, so the map then
			// points at the newest node.
			this.valueToTreeNode.put(childValue, child);
			
			if (!inOrder)
			{
				insertIndex = parent.children.size();
				// Appending may break the sort order, so later lookups in this parent must stop
				// using binary search.
				parent.areChildrenOrderedByValue = false;
			}
			else
			{
				// find where this child goes relative to other nodes in this parent
				if (parent == null || parent.children == null)
				{
					return false;
				}
				// A miss returns -(insertionPoint + 1). Example: -3 gives index 2.
				insertIndex = Collections.binarySearch(parent.children, child, treeNodeComparator);
				if (insertIndex < 0)
				{
					insertIndex = -(insertIndex + 1);
				}
			}
			parent.children.add(insertIndex,  child);
		}
		finally
		{
			this.lock.releaseReadWriteLock();
		}

		// The event is built after the write lock is released. Off the event thread it is queued
		// with invokeLater, so this method returns before listeners are told.
		final TreeModelEvent event = new TreeModelEvent(this, 
				getPathFrom(parent), new int[]{insertIndex}, new Object[]{child});
		if (EventQueue.isDispatchThread())
		{
			fireNotifyAddChild(event);
		}	
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					fireNotifyAddChild(event);
				}
			});
		}		
		return true;
	}
	
	/**
	 * Moves a child to a new index within its parent, notifying listeners with a removal followed by
	 * an insertion.
	 */
	private void moveChild(TreeNode<T> parent, TreeNode<T> child, int moveIndex)
	{
		this.lock.getReadWriteLock();
		int originalIndex, targetIndex = moveIndex;
		try
		{
			if (child == null)
				return;
			// Matched by identity, since TreeNode keeps Object equality.
			originalIndex = parent.children.indexOf(child);
			parent.children.remove(child);
			// Removing the child shifts every later sibling left by one, so a target past the
			// original slot drops by one. Example: from 1 toward 3 the child lands at 2.
			if (moveIndex > originalIndex)
				targetIndex--;
			parent.children.add(targetIndex, child);
		}
		finally
		{
			this.lock.releaseReadWriteLock();
		}
		// Listeners see a removal at the old index followed by an insertion at the new one, not a
		// single move.
		final TreeModelEvent removeEvent = new TreeModelEvent(this, getPathFrom(parent), new int[]{originalIndex}, new Object[]{child});
		if (EventQueue.isDispatchThread())
		{
			fireNotifyRemoveChild(removeEvent);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					fireNotifyRemoveChild(removeEvent);
				}
			});
		}
		final TreeModelEvent addEvent = new TreeModelEvent(this, getPathFrom(parent), new int[]{targetIndex}, new Object[]{child});
		if (EventQueue.isDispatchThread())
		{
			fireNotifyAddChild(addEvent);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					fireNotifyAddChild(addEvent);
				}
			});
		}
	}
	
	public boolean insertChildAfter(T parentValue, T childValue, T preSiblingValue)
	{
		// Runs on the event thread, blocking the caller through invokeAndWait if needed, so result
		// is ready on return. An interruption or failure there is rethrown unchecked.
		final SimpleTreeModel<T>.InsertRunner runner = new InsertRunner(parentValue, childValue, preSiblingValue);
		if (SwingUtilities.isEventDispatchThread())
		{
			runner.run();
			return runner.result;
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(runner);
			}
			catch(InterruptedException | InvocationTargetException ie)
			{
				throw new RuntimeException(ie);
			}
			return runner.result;
		}		
	}
	
	class InsertRunner implements Runnable
	{
		public boolean result;
		private final T preSiblingValue;
		private final T childValue;
		private final T parentValue;
		InsertRunner(T parentValue, T childValue, T preSiblingValue)
		{
			this.parentValue = parentValue;
			this.childValue = childValue;
			this.preSiblingValue = preSiblingValue;
		}
		@Override
		public void run()
		{
			TreeNode<T> parent;
			int insertedIndex;
			TreeNode<T> child;
			SimpleTreeModel.this.lock.getReadWriteLock();
			try
			{
				parent = getTreeNodeFor(parentValue);
				
				int index = -1;
				// A null preSiblingValue leaves index at -1, so the child goes first at index 0.
				if (preSiblingValue != null)
				{
					TreeNode<T> preSibling = getTreeNodeFor(preSiblingValue);
					index = parent.children.indexOf(preSibling);
					// sibling not found: nothing is inserted
					if (index == -1)
						return;
				}
				insertedIndex = index+1;
				// A positional insert may break the sort order, so binary search is no longer used.
				parent.areChildrenOrderedByValue = false;
				child = new TreeNode<>(childValue, parent);						
				SimpleTreeModel.this.valueToTreeNode.put (childValue, child);
				if (parent.children.size() == index+1) 
					parent.children.add(child);
				else
					parent.children.add(insertedIndex, child);
			}
			finally
			{
				SimpleTreeModel.this.lock.releaseReadWriteLock();
			}
			final TreeModelEvent event = new TreeModelEvent(this, getPathFrom(parent), new int[]{insertedIndex}, new Object[]{child});
			fireNotifyAddChild(event);
			result = true;
		}
	}
	private void fireNotifyAddChild(TreeModelEvent event)
	{
		synchronized (listeners)
		{
			for(TreeModelListener listener: listeners)
			{
				listener.treeNodesInserted(event);
			}
		}
	}
	
	private void fireNotifyRemoveChild(TreeModelEvent event)
	{
		synchronized (listeners)
		{
			for(TreeModelListener listener: listeners)
			{
				listener.treeNodesRemoved(event);
			}
		}
	}

	private void fireNotifyUpdateNode(TreeModelEvent event)
	{
		synchronized (listeners)
		{
			for(TreeModelListener listener: listeners)
			{
				listener.treeNodesChanged(event);
			}
		}
	}
	
	/**
	 * Follows parent links up to the root and reverses them, so the path starts at the root.
	 * Example: c under b under the root gives [root, b, c].
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object[] getPathFrom(TreeNode node)
	{
		final ArrayList<Object> path = new ArrayList<Object>();
		path.add(node);
		while (node.parent != null)
		{
			path.add(node.parent);
			node = node.parent;
		}
		Object[] result = new Object[path.size()]; 
		for(int i = 0; i < path.size(); i++)
		{
			result[result.length-i-1] = path.get(i);
		}
		return result;
	}
	
	public void update(T nodeValue)
	{
		final SimpleTreeModel<T>.UpdateRunner runner = new UpdateRunner(nodeValue);
		if (SwingUtilities.isEventDispatchThread())
		{
			runner.run();
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(runner);
			}
			catch(InterruptedException | InvocationTargetException ie)
			{
				throw new RuntimeException(ie);
			}
		}		
		
		
	}
	
	class UpdateRunner implements Runnable
	{
		private final T nodeValue;
		public boolean result = false; 

		UpdateRunner(T value)
		{
			nodeValue = value;
		}
		@Override
		public void run()
		{
			TreeNode<T> child;
			TreeNode<T> parent;
			int updateIndex;
			// A read lock is enough because nothing is changed. The root, and nodes not found
			// among their parent's children, produce no event and leave result false.
			SimpleTreeModel.this.lock.getReadLock();
			try
			{
				child = getTreeNodeFor(nodeValue);
				if (child == null)
					return;
				if (child.parent == null)
					return;
				parent = child.parent;
				ArrayList<TreeNode<T>> children = parent.children;
				updateIndex = children.indexOf(child);

				if (updateIndex == -1)
					return;
			}
			finally
			{
				SimpleTreeModel.this.lock.releaseReadLock();
			}
			result = true;
			final TreeModelEvent updateEvent = new TreeModelEvent(this, getPathFrom(parent), new int[]{updateIndex}, new Object[]{child});
			fireNotifyUpdateNode(updateEvent);
		}
	}
	
	public boolean remove(T childValue)
	{
		final RemoveRunner runner = new RemoveRunner(childValue);
		if (SwingUtilities.isEventDispatchThread())
		{
			runner.run();
			return runner.result;
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(runner);
			}
			catch(InterruptedException | InvocationTargetException ie)
			{
				throw new RuntimeException(ie);
			}
			return runner.result;
		}		
	}

	public boolean remove(T parentValue, int index)
	{
		final RemoveRunner runner = new RemoveRunner(parentValue, index);
		if (SwingUtilities.isEventDispatchThread())
		{
			runner.run();
			return runner.result;
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(runner);
			}
			catch(InterruptedException | InvocationTargetException ie)
			{
				throw new RuntimeException(ie);
			}
			return runner.result;
		}		
	}
	
	class RemoveRunner implements Runnable
	{
		public boolean result = false;
		private T childValue;
		private T parentValue;
		private int childIndex = -1;
		RemoveRunner(T childValue)
		{
			this.childValue = childValue;
		}
		RemoveRunner(T parentValue, int childIndex)
		{
			this.parentValue = parentValue;
			this.childIndex = childIndex;
		}
		@Override
		public void run()
		{
			SimpleTreeModel.this.lock.getReadWriteLock();
			try
			{
				// An index of -1 selects removal by value, so remove(parent, -1) goes down the
				// by-value path.
				if (childIndex == -1)
				{
					TreeNode<T> child = SimpleTreeModel.this.getTreeNodeFor(childValue);
					if (child == null)
						return;
					if (child.parent == null)
						return;
					// The location gives the index the child had before removal, and the event
					// reports that index.
					TreeNodeLocation<T> nodeToRemove = child.parent.getChildWithValueLocation(childValue);
					if (nodeToRemove == null)
					{
						System.out.println("Warning: unable to remove " + childValue + " from " +
								child.parent + " where nodeToRemove=null");
						return;
					}
					child.parent.children.remove(nodeToRemove.node);
					SimpleTreeModel.this.valueToTreeNode.remove(nodeToRemove.node.value);
					removeDescendantsFromMap(nodeToRemove.node);
					final TreeModelEvent event = new TreeModelEvent(this, getPathFrom(child.parent), new int[]{nodeToRemove.index}, new Object[]{child});
					// Unlike addChild, listeners are notified here while the write lock is still
					// held.
					fireNotifyRemoveChild(event);
				}
				else
				{
					TreeNode<T> parent = SimpleTreeModel.this.getTreeNodeFor(parentValue);
					if (parent == null)
						return;
					// No bounds check. An index outside the children makes ArrayList throw, and
					// the caller gets that from remove, wrapped when it ran through invokeAndWait.
					TreeNode<T> child = parent.children.remove(childIndex);
					valueToTreeNode.remove(child.value);
					removeDescendantsFromMap(child);
					final TreeModelEvent event = new TreeModelEvent(this, getPathFrom(child.parent), new int[]{childIndex}, new Object[]{child});
					fireNotifyRemoveChild(event);
				}
				result = true;
			}
			finally
			{
				SimpleTreeModel.this.lock.releaseReadWriteLock();
			}
		}		
	}

	// called with the write lock held
	private void removeDescendantsFromMap(TreeNode<T> node)
	{
		for (TreeNode<T> child : node.children)
		{
			if (valueToTreeNode.get(child.value) == child)
				valueToTreeNode.remove(child.value);
			removeDescendantsFromMap(child);
		}
	}

	/**
	 * A null value maps to the root, so contains(null) is always true.
	 */
	public boolean contains(T value)
	{
		return getTreeNodeFor(value) != null;
	}
}
