/*
 * Keeps a Swing tree of groups holding elements, where one top-level group holds the available
 * elements and each filter processor owns another top-level group that mirrors the matching
 * elements at the same group paths. Callers change the available branch through addElements,
 * removeElements, moveElements and updateMachine, and each change is announced to the registered
 * change listeners. The built-in FilterChangeListener turns those announcements into adds and
 * removes inside each filter's subtree, and it ignores the announcements those adds and removes
 * raise because they lie outside the available branch. Bulk changes run between
 * startBatchAddMachines and endBatchAddMachines, which hold LOCK and defer node refreshes. An ID
 * map tracks only available-branch elements, and filter definitions can be saved to and loaded
 * from XML.
 */
package com.syrorio.shelp.tech.hierarchy.model;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.tech.access.model.subgroups.FilterResultsGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import utils.progtools.SingleThreadRunner;
import utils.string.SafeCmp;
import utils.swing.simplelist.SimpleLock;
import utils.swing.simplelist.jtree.SimpleTreeModel;
import utils.swing.simplelist.jtree.SimpleTreeModel.TreeModelEditorListener;
import utils.swing.simplelist.jtree.SimpleTreeModel.TreeModelImplementation;
import utils.swing.simplelist.jtree.SimpleTreeModel.TreeNode;
import utils.xml.XML14Util;

public abstract class AbstractTreeModel<TG extends TreeGroup<TG,TE>, TE extends TreeElement> {
    
    /**
     * Backs every group lookup here; top-level groups are children of the null key, and
     * getTreeModel exposes its Swing model.
     */
    protected SimpleTreeModel<TG> treeModel = new SimpleTreeModel<TG>();
    /**
     * Held for writing for the length of a batch and while ancestor groups are refreshed.
     */
    protected SimpleLock LOCK = new SimpleLock();
    
    /**
     * Walked in order on every change; the constructor puts filterListener in it, so filter
     * mirroring runs before any listener added later.
     */
    protected ArrayList<AbstractModelChangeListener<TG, TE>> listeners = new ArrayList<AbstractModelChangeListener<TG, TE>>();
    protected AutoUpdateModelListener modelListener = new AutoUpdateModelListener();
        
    /**
     * Top-level group of the available branch, set in the constructor from initRootGroup;
     * removeElements never prunes it unless a filter processor uses it as its root.
     */
    protected TG rootElementGroup;
    
    /**
     * Copied or edited while synchronized on the list itself, so the change listener can iterate a
     * snapshot while processors are added or removed.
     */
    protected ArrayList<TreeNodeFilterProcessor<TG, TE>> filterProcessors = new ArrayList<TreeNodeFilterProcessor<TG, TE>>();
    private FilterChangeListener filterListener = new FilterChangeListener();
    /**
     * Filled only while isBatch is set; as a TreeSet, a group reached from several runs is stored
     * once under the groups' own ordering and refreshed once by endBatchAddMachines.
     */
    private TreeSet<TG> groupsNeedingUpdate = new TreeSet<TG>();
        
    /**
     * Maps an element ID to the element held in the available branch; entries change only in calls
     * whose isInAvailableBranch flag is true, so copies placed in filter subtrees never replace
     * them.
     */
    private HashMap<String, TE> rootElementIdToElementMap = new HashMap<String, TE>();
    
    /**
     * Ancestor refresh jobs raised on the event dispatch thread are handed to this runner instead
     * of being run inline.
     */
    private SingleThreadRunner singleThreadRunner = new SingleThreadRunner();
    
    protected abstract String getXMLRootTag();
        
    /**
     * The root group must be in the tree before addFilterProcessors runs, and filterListener is
     * registered only afterwards, so changes made while processors are added reach no mirroring.
     * As in any Java constructor, the abstract methods run before subclass field initializers.
     */
    public AbstractTreeModel() {
        rootElementGroup = initRootGroup();
        addRootGroupToModel();
        addFilterProcessors();
        addModelChangeListener(filterListener);
        treeModel.getTreeModel().addTreeModelListener(modelListener);
        
        // An inline edit only overwrites the group's name; unlike renameGroup it neither reorders
        // siblings nor touches filter processors.
        treeModel.setModelEditorListener(new TreeModelEditorListener() {
            public void valueForPathChanged(TreePath path, Object newValue) {
                TreeNode<TG> treeNode = (TreeNode<TG>)path.getLastPathComponent();
                TG group = treeNode.value;
                group.groupName = newValue.toString();
            }
        });
    }
    
    /**
     * Null for an unknown ID or for an element held only under a filter root.
     */
    public TE getElementWithID(String machineID) {
        return this.rootElementIdToElementMap.get(machineID);
    }
    
    /**
     * A null parent makes the group top-level, beside the filter root groups.
     */
    protected void addRootGroupToModel() {
        treeModel.addChild(null, rootElementGroup);
    }
    
    protected abstract void addFilterProcessors();
    protected abstract TG initRootGroup();
    
    /**
     * Hook called with a filter's root before elements are inserted into that filter's subtree; it
     * does nothing here.
     */
    protected void insertSpecialRootGroup(TG group) {
        
    }
        
    public TreeModelImplementation getTreeModel() {
        return this.treeModel.getTreeModel();
    }
    
    /**
     * A null or empty path means the available root itself; otherwise each name is found or
     * created beneath it without metadata, so ['A','B'] yields root/A/B.
     */
    public TG getOrCreateGroup(String[] path) {
        if (path == null || path.length == 0)
            return rootElementGroup;
        
        
        return getOrCreateGroup(rootElementGroup, path, null);
    }

    public abstract TG newGroup(String name);

    /**
     * The group at the path below the root element group. Without create, a path not in the tree
     * gives null.
     */
    public TG getGroup(String[] path, boolean create) {
        if (create)
            return getOrCreateGroup(path);
        TG group = rootElementGroup;
        // Each step scans every child and keeps the last whose name matches; a step with no match
        // sets group to null, which also ends the loop.
        for (int i = 0; path != null && i < path.length && group != null; i++) {
            TG found = null;
            for (TG child : getGroupsIn(group)) {
                if (child.groupName.equals(path[i]))
                    found = child;
            }
            group = found;
        }
        return group;
    }

    /**
     * getFilterAncestor returns the processor whose root is this group's top-level group, so only
     * groups under such a root take the removal and re-adding of that processor. The group keeps
     * its parent object and is re-inserted under it with the new name. Re-adding the processor
     * runs createSubtreeForNewFilter over the available branch again.
     */
    public void renameGroup(TG group, String newName) {
        TreeNodeFilterProcessor<TG, TE> filter = getFilterAncestor(group);
        
        if (filter != null)
            removeFilterProcessor(filter);
            
        removeGroup(group);
        group.groupName = newName;
        treeModel.addChild(group.getParent(), group, true, true);
        
        if (filter != null) {
            addFilterProcessor(filter, filter.getRoot(), false);   
        }
    }
    
    /**
     * Unlike the two-argument form, nothing is removed: the node at groupIndex under the group's
     * parent is renamed in place and moved to its sorted position by ensureCorrectOrdering. Any
     * Throwable is printed and swallowed, so callers get no failure signal.
     */
    public void renameGroup(TG group, String newName, int groupIndex) {
        try {
            TreeNodeFilterProcessor<TG, TE> filter = getFilterAncestor(group);
            
            if (filter != null)
                removeFilterProcessor(filter);
                
            TG groupInModel = treeModel.getChild(group.getParent(), groupIndex);
            groupInModel.groupName = newName; 
             
            treeModel.ensureCorrectOrdering(group.getParent(), groupInModel);
            
            if (filter != null) {
                addFilterProcessor(filter, filter.getRoot(), false);   
            }
            
            
        } catch (Throwable t)  {
            t.printStackTrace();
        }
    }

    /**
     * Re-adds a snapshot built by addToHierarchy, parents before children, so each addChild finds
     * its parent already in the tree.
     */
    private void addFromHierarchy(GroupWrapper wrapper, GroupHierarchyHelper helper) {
        for (GroupWrapper childWrapper : wrapper.getChildren()) {
            treeModel.addChild(wrapper.group, childWrapper.group, true, true);
            addFromHierarchy(childWrapper, helper);
        }
    }

    /**
     * Depth-first copy of the live child groups under wrapper into wrapper's children; the
     * snapshot holds group objects, not tree nodes.
     */
    private void addToHierarchy(GroupHierarchyHelper helper, GroupWrapper wrapper) {
        TG[] childGroups = getGroupsIn(wrapper.getGroup());
        
        for (TG group : childGroups) {
            GroupWrapper childWrapper = helper.addChild(wrapper, group);
            addToHierarchy(helper, childWrapper);
        }
    }
    
    /**
     * addElements sorts with this so that elements of one group path sit together; with another
     * order the code still works, but a group met in several separate runs gets one append per
     * run.
     */
    public Comparator<TreeElement> getElementComparator() {
        return TreeElementComparator.INSTANCE_WITH_GROUP;
    }
    
    /**
     * Sorts the caller's array in place, then appends each run of equal group paths to its group
     * in one call, so listeners and filters see one change per run. For sorted [A:m1, A:m2, B:m3],
     * the path change at m3 flushes [m1,m2] into A, and the flush after the loop adds [m3] to B.
     */
    public void addElements(TE[] machines) {        
        Arrays.sort(machines, getElementComparator());
        
        int count = 0;
        startBatchAddMachines();
        try {
            String[] previousGroupPath = null;
            
            ArrayList<TE> previousGroupMachines = new ArrayList<TE>();

            // The first element seeds previousGroupPath so the first comparison never flushes an
            // empty run.
            boolean first = true;
            
            for (TE machine : machines) {
                if (first) {
                    previousGroupPath = machine.getName().getGroup();
                    first = false;
                }

                // Flush pending group updates every 1000 elements
                count++;
                // At the 1000th, 2000th and later elements the batch is closed and reopened, which
                // applies deferred refreshes and releases LOCK briefly, while the run being built
                // is kept.
                if (count % 1000 == 0) {
                    endBatchAddMachines();
                    startBatchAddMachines();
                }
                
                String[] newGroupPath = machine.getName().getGroup();
                if (!arePathsEqual(previousGroupPath, newGroupPath)) {
                    TG parentGroup = getOrCreateGroup(previousGroupPath);
                        
                    addElements(parentGroup, previousGroupMachines.toArray(initElementArray(0)), true);
                    
                    previousGroupPath = newGroupPath;
                    previousGroupMachines.clear();
                }

                previousGroupMachines.add(machine);            
            }
            
            // With an empty input the path stays null, so the root receives an empty array, which
            // the inner addElements returns at once.
            TG parentGroup = getOrCreateGroup(previousGroupPath);
                
            addElements(parentGroup, previousGroupMachines.toArray(initElementArray(0)), true);
        } finally {
            // Runs even when an append throws, so LOCK is released on every exit.
            endBatchAddMachines();
        }
    }
    
    /**
     * Null equals only null; otherwise Arrays.equals requires the same names in the same order.
     */
    private boolean arePathsEqual(String[] first, String[] second) {
        if (first == null && second == null)
            return true;
            
        if (first == null || second == null)
            return false;
            
        return Arrays.equals(first, second);
    }
    
    static long descendentsTime = 0;
    static long listenerTime = 0;
    static long updateTime = 0;
    static long addTime = 0;
    
    static long []listenerTimes = new long[10];
    
    /**
     * Convenience form for the available branch, so ID map entries are kept.
     */
    private TE[] addElements(TG parent, TE[] machines) {

        return addElements(parent, machines, true);
    }

    /**
     * The group's appendMachines reports which elements were added, removed or updated. Only added
     * ones enter the ID map, and only for the available branch; filter subtrees pass false so
     * their copies never replace map entries. Listeners get all three arrays plus the change set,
     * then the group and its ancestors are refreshed. Returns the added elements; an empty input
     * returns the same array with no notification.
     */
    private TE[] addElements(TG parent, TE[] machines, boolean isInAvailableBranch) {
        if (CentralDebugging.TECH_UI_ACCESS_MODEL)
            System.out.println("[MachineTreeModel] [addElements] Adding "+machines.length+" to "+java.util.Arrays.toString(getGroupPath(parent))+" (isInAvailableBranch="+isInAvailableBranch+")");
            
        if (machines.length == 0)
            return machines;
            
            
        
        MachineUpdateResult<TE> result = parent.appendMachines(machines);

        if (isInAvailableBranch) {
            for (TE m : result.addedMachines) {
                this.rootElementIdToElementMap.put(m.getID(), m);
            }
        }
        TE[] addedMachineArray = result.addedMachines.toArray(this.initElementArray(0));
        TE[] removedMachineArray = result.removedMachines.toArray(this.initElementArray(0));
        TE[] updatedMachineArray = result.updatedMachines.toArray(this.initElementArray(0));
        
        if (CentralDebugging.TECH_UI_ACCESS_MODEL)
            System.out.println("[MachineTreeModel] [addElements] Add resulted in "+addedMachineArray.length+" adds, "+removedMachineArray.length+" removes, "+updatedMachineArray.length+" updated.");

        
        
        for (int i=0;i<listeners.size();i++) {
            (listeners.get(i)).machinesChanged(parent, addedMachineArray, removedMachineArray, updatedMachineArray, result.updatedMachineChanges);
        }
        
        // Goes through updateAncestorGroupsAndLock, so on the event dispatch thread the refresh is
        // queued rather than run inline.
        updateAncestorGroupsAndLock(parent);

        return addedMachineArray;
    }
    
    /**
     * Read by updateAncestorGroups to choose between refreshing a node now and recording it in
     * groupsNeedingUpdate.
     */
    boolean isBatch = false;
    
    /**
     * The lock is taken before the pending set is cleared and isBatch is set, so those fields
     * change only while it is held. Each call must be paired with endBatchAddMachines, which
     * releases the lock.
     */
    protected void startBatchAddMachines() {
        warnEDT();
        LOCK.getReadWriteLock();
        groupsNeedingUpdate.clear();
        isBatch = true;
    }
    
    /**
     * The flag is cleared first so refreshes after the batch apply at once; groups pruned from the
     * tree during the batch fail the contains check and are skipped.
     */
    protected void endBatchAddMachines() {
        try {
            isBatch = false;
            for (TG group : groupsNeedingUpdate) {
                if (treeModel.contains(group))
                    treeModel.update(group);
            }
        } finally  {
            LOCK.releaseReadWriteLock();
        }
    }
    
    public void updateGroup(TG group) {
        treeModel.update(group);
    }
    
    /**
     * Removal is done by the tree model alone: elements inside the removed groups never pass
     * through removeElements, so the ID map and filter processors are not told of them, while any
     * removal event the tree fires reaches listeners through AutoUpdateModelListener.
     */
    public void removeGroups(TG[] groups) {
        for (TG group : groups) 
            treeModel.remove(group);
    }

    public void removeGroups(Collection<TG> groups) {
        for (TG group : groups) 
            treeModel.remove(group);
    }
    
    public void removeGroup(TG group) {
        treeModel.remove(group);
    }
    
    /**
     * Removes by position under parent rather than by value.
     */
    public void removeGroupByIndex(TG parent, int childIndex) {
        treeModel.remove(parent, childIndex);
    }
    
    /**
     * Runs the ancestor walk while holding LOCK; used both inline and as a queued job.
     */
    private class UpdateAncestorRunner implements Runnable {
        private TG parent;
        public UpdateAncestorRunner(TG parent) {
            this.parent = parent;
        }
        public void run() {
            LOCK.getReadWriteLock();
            try {
                updateAncestorGroups(parent);
            } finally {
                LOCK.releaseReadWriteLock();
            }
        }
    }

    /**
     * On the event dispatch thread the walk is handed to singleThreadRunner as a job; on any other
     * thread it runs at once.
     */
    private void updateAncestorGroupsAndLock(TG parent) {
        UpdateAncestorRunner runner = new UpdateAncestorRunner(parent);
        if (SwingUtilities.isEventDispatchThread()) {
            singleThreadRunner.addJob(runner);
        } else {
            runner.run();
        }
    }
    
    /**
     * Collects parent and each ancestor up to its top-level group, nearest first; for A/B under
     * the root it yields [B, A, root].
     */
    private ArrayList<TG> getAncestorGroupsToUpdate(TG parent) {
        ArrayList<TG> result = new ArrayList<TG>();
        
        getAncestorGroupsToUpdate(parent, result);
        
        return result;
    }
    private void getAncestorGroupsToUpdate(TG parent, ArrayList<TG> result) {
        if (parent == null)
            return;
            
        result.add(parent);
        getAncestorGroupsToUpdate(parent.getParent(), result);
    }
    

        
    /**
     * Walks from parent up to its top-level group; outside a batch each node is refreshed now,
     * inside one each is recorded for endBatchAddMachines.
     */
    private void updateAncestorGroups(TG parent) {
        if (parent == null) 
            return;
                
        if (!isBatch)
            treeModel.update(parent);
        else
            groupsNeedingUpdate.add(parent);    
        updateAncestorGroups(parent.getParent());
    }
    
    /**
     * Only prints a stack trace as a warning; the batch still proceeds on the event dispatch
     * thread.
     */
    private void warnEDT() {
        if (SwingUtilities.isEventDispatchThread()) {
            new Exception("TreeModel on EDT Warning").printStackTrace();
        }
    }
    
    /**
     * Same run grouping as addElements, but sorted with TreeElementComparator.INSTANCE_WITH_GROUP
     * directly rather than getElementComparator, again reordering the caller's array. Groups come
     * from getOrCreateGroup, so a path not in the tree is created, found empty, and pruned again
     * by the inner removeElements.
     */
    public void removeElements(TE[] machines) {
        Arrays.sort(machines, TreeElementComparator.INSTANCE_WITH_GROUP);
        
        int count = 0;
        startBatchAddMachines();
        try {

            String[] previousGroupPath = null;
            
            ArrayList<TE> previousGroupMachines = new ArrayList<TE>();
            
            for (TE machine : machines) {
                // Flush pending group updates every 1000 elements
                count++;
                if (count % 1000 == 0) {
                    endBatchAddMachines();
                    startBatchAddMachines();
                }
                
                String[] newGroupPath = machine.getName().getGroup();
                if (!arePathsEqual(previousGroupPath, newGroupPath)) {
                    // Unlike addElements, the path starts null, and a change with nothing buffered
                    // only records the path.
                    if (!previousGroupMachines.isEmpty()) {
                        TG parentGroup = getOrCreateGroup(previousGroupPath);
                        removeElements(parentGroup, previousGroupMachines.toArray(initElementArray(0)));
                    }
                    previousGroupPath = newGroupPath;
                    previousGroupMachines.clear();
                }

                previousGroupMachines.add(machine);            
            }
            
            // With an empty input the path is still null, so the available root receives an empty
            // removal.
            TG parentGroup = getOrCreateGroup(previousGroupPath);
            removeElements(parentGroup, previousGroupMachines.toArray(initElementArray(0)));

        } finally {
            endBatchAddMachines();
        }
    }
    
    private TE[] removeElements(TG parent, TE[] machines) {
        return removeElements(parent, machines, true);
    }
    
    /**
     * The group reports which given elements it really held; only those leave the ID map, and
     * listeners receive them with null insert and update arrays. When the group is left with no
     * elements it is pruned upward; otherwise its ancestors are refreshed, and the pruning path
     * does not run that refresh.
     */
    private TE[] removeElements(TG parent, TE[] machines, boolean isInAvailableBranch) {
        if (CentralDebugging.TECH_UI_ACCESS_MODEL)
            System.out.println("[MachineTreeModel] Removing "+machines.length+" from "+java.util.Arrays.toString(getGroupPath(parent))+" (in available branch = "+isInAvailableBranch+")");
            
        
        TE[] removedMachines = parent.removeElements(machines);
        
        if (CentralDebugging.TECH_UI_ACCESS_MODEL)
            System.out.println("[MachineTreeModel] Managed to remove "+removedMachines.length+" machines");
        
        if (isInAvailableBranch) {
            for (TE m : removedMachines) {
                this.rootElementIdToElementMap.remove(m.getID());
            }
        }
        
        for (AbstractModelChangeListener<TG, TE> listener : listeners)
            listener.machinesChanged(parent, null, removedMachines, null, null);
                    
        if (parent.getElements().size() == 0) {
            if (CentralDebugging.TECH_UI_ACCESS_MODEL)
                System.out.println("[MachineTreeModel] Parent group "+java.util.Arrays.toString(getGroupPath(parent))+" is now empty. Pruning.");
            
            // Walk upwards removing groups that no longer hold elements or child groups
            TG parentGroup = parent;
            int machineCount = parentGroup.getElementCount();
            int groupCount = treeModel.getChildCount(parentGroup);
            
            // For C/A/B, where B loses its last element and A has no elements and no other child:
            // B is removed, A then counts 0 and 0 and is removed, and the walk stops at C, a
            // top-level group.
            while (machineCount == 0 && groupCount == 0) {
                // A top-level group is removed here only when it is a filter root whose processor
                // asks for removal when empty, so the available root stays.
                if (parentGroup.getParent() == null) {
                    if (isFilterGroupThatShouldBeRemoved(parentGroup))
                        treeModel.remove(parentGroup);
                    return removedMachines;
                }
                boolean result = treeModel.remove(parentGroup);
    
                if (CentralDebugging.TECH_UI_ACCESS_MODEL)
                    System.out.println("[MachineTreeModel] Removed "+java.util.Arrays.toString(getGroupPath(parentGroup))+" : success = "+result);

                parentGroup = parentGroup.getParent();   
                
                // Counts are read from the parent after the child is gone, so the removed child no
                // longer counts.
                groupCount = treeModel.getChildCount(parentGroup);
                machineCount = parentGroup.getElementCount();
            } 
        } else {
            updateAncestorGroupsAndLock(parent);
        }
        return removedMachines;
    }
    
    public abstract TG[] initGroupArray(int size);
    
    public abstract TE[] initElementArray(int size);
    
    /**
     * Wraps one element in a correctly typed array for the listener and removal calls, which take
     * arrays.
     */
    public TE[] initElementArray(TE o) {
        TE[] array = this.initElementArray(1);
        array[0] = o;
        return array;
    }
        
    /**
     * Counts child groups only, not elements; 0 when the group is not in the tree.
     */
    public int getChildGroupCount(TG group) {
        TreeNode<TG> parent = treeModel.getTreeNodeFor(group);
        if (parent == null)
            return 0;
        
        return parent.children.size();
    }
        
    /**
     * Returns null, not an empty array, when the group is not in the tree; a null group gives the
     * top-level groups.
     */
    public TG[] getGroupsIn(TG group) {
        TreeNode<TG> parent = treeModel.getTreeNodeFor(group);
        if (parent == null)
            return null;
        
        TG[] result = initGroupArray(parent.children.size());
        for (int i=0; i<parent.children.size(); i++) {
            result[i] = parent.children.get(i).value;
        }
        return result;
    }
    
    /**
     * The null key stands for the invisible top node, so this asks whether the group is directly
     * below it.
     */
    protected boolean containsRootGroup(TG group) {
        TreeNode<TG> parent = treeModel.getTreeNodeFor(null);
        return parent.getChildWithValue(group) != null;
    }
    
    /**
     * Recurses up to the top-level group first and appends on the way back, so names come out
     * top-down; the top-level group's own name is left out, which makes paths match between the
     * available branch and filter subtrees. For root/A/B the list gains A, then B.
     */
    public void getGroupPath(TG parent, ArrayList<String> path) {
        
        if (parent.getParent() == null) 
            return;
        
        getGroupPath(parent.getParent(), path);
        
        path.add(parent.groupName); 
    }
    
    public String[] getGroupPath(TG group) {
        ArrayList<String> path = new ArrayList<String>();
        getGroupPath(group, path);
        return path.toArray(new String[0]);
    }
    
    /**
     * Copies groupIndex level by level from a group to its mirror, stopping when either side
     * reaches a top-level group, so the roots keep their own indices. The mirror's entry is taken
     * out of the tree model's re-index map before its index changes and put back after.
     */
    public void matchGroupIndices(TG original, TG change) {

        if (original == null || change == null ||
            original.getParent() == null || change.getParent() == null)
            return;

        TreeNode<TG> tgTreeNode = treeModel.reIndexMapRemove(change);
        change.setGroupIndex(original.getGroupIndex());
        treeModel.reIndexMapAdd(change, tgTreeNode);
        matchGroupIndices(original.getParent(), change.getParent());
    }
    
    /**
     * Mirrors available-branch changes into each filter processor's subtree; each handler works on
     * a copy of filterProcessors taken under its lock.
     */
    private class FilterChangeListener implements AbstractModelChangeListener<TG, TE> {
        /**
         * Group additions and removals are not mirrored; filter subtrees gain groups only when
         * elements are mirrored into them.
         */
        public void groupsRemoved(TG parentGroup, TG[] removedChildren, int[] removedIndices) {
            
        }
        
        public void groupsAdded(TG parentGroup, TG[] insertedChildren, int[] insertedIndices) {
            
        
        }
        
        /**
         * For each filter, the mirror of parentGroup is looked up without creating it, and each
         * changed child is matched to a mirror child by uniqueIndex rather than by name. A
         * differing name is copied and the mirror reordered; each match is then refreshed.
         */
        public void groupsChanged(TG parentGroup, TG[] changedChildren, int[] changedIndices) {
            if (!isInRootElementBranch(parentGroup))
                return;
            
            ArrayList<TreeNodeFilterProcessor<TG, TE>> clonedList;
            synchronized (filterProcessors) {
                clonedList = new ArrayList<TreeNodeFilterProcessor<TG, TE>>(filterProcessors);
            }
            for (int i=0;i<clonedList.size();i++) {
                
                TreeNodeFilterProcessor<TG, TE> filter = clonedList.get(i);
                
                TG metadataParentGroup = null;
                String[] result = getGroupPath(parentGroup);
                
                if (metadataParentGroup == null)
                    metadataParentGroup = getGroup(filter.getRoot(), result, filter.getMetadata(), false);
                    
                
                if (metadataParentGroup != null) {
                    
                    for (TG newVersion : changedChildren) {
                        int count = treeModel.getChildCount(metadataParentGroup);
                        for (int childIndex=0; childIndex<count; childIndex++) {
                            TG existingVersion = treeModel.getChild(metadataParentGroup, childIndex);
                            if (existingVersion == null)
                                continue;
                            if (existingVersion.uniqueIndex == newVersion.uniqueIndex) {
                                boolean nameChange = !newVersion.groupName.equals(existingVersion.groupName);
                                if (nameChange) {
                                    System.out.println("Name change for updated groups.");
                                    existingVersion.groupName = newVersion.groupName;
                                    treeModel.ensureCorrectOrdering(metadataParentGroup, existingVersion);
                                }
                                treeModel.update(existingVersion);
                            }
                        }
                    }

                }
            }
            
        }
        
        /**
         * Keeps only elements the filter includes; an ArrayIndexOutOfBoundsException from includes
         * drops that element with a log line, and the rest continue.
         */
        protected TE[] getIncludedMachines(TreeNodeFilterProcessor<TG, TE> filter, TE[] machines) {
            ArrayList<TE> machineList = new ArrayList<TE>();
            for (int i=0;i<machines.length;i++) {
                try {
                    TE machine = machines[i];
                    if (filter.includes(machines[i])) {
                        machineList.add(machine);
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    System.out.println("[AbstractTreeModel] Somewhat expected out of bounds exception ("+ex.getMessage()+")");
                }
            }
            
            return machineList.toArray(initElementArray(0));
        }
        
        /**
         * Same test as the array form, over a group's element list.
         */
        protected TE[] getIncludedMachines(TreeNodeFilterProcessor<TG, TE> filter, List<TE> machines) {
            ArrayList<TE> machineList = new ArrayList<TE>();
            for (int i=0;i<machines.size();i++) {
                try {
                    TE machine = machines.get(i);
                    if (filter.includes(machine)) 
                        machineList.add(machine);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    System.out.println("[AbstractTreeModel] Somewhat expected out of bounds exception ("+ex.getMessage()+")");
                }
            }
            
            return machineList.toArray(initElementArray(0));
        }
        
        /**
         * Ignoring changes outside the available branch also ends the recursion: the adds and
         * removes made here in filter subtrees notify listeners again, including this one, but
         * their parent lies under a filter root. For each filter, removals apply in full, inserts
         * only for included elements, and updated elements are re-tested so they can join or leave
         * the filter.
         */
        public void machinesChanged(TG parent, TE[] inserted, TE[] removed, TE[] updated, Machine.MachineChanges updateResults) {
            if (!isInRootElementBranch(parent))
                return;
            
            ArrayList<TreeNodeFilterProcessor<TG, TE>> clonedList;
            synchronized (filterProcessors) {
                clonedList = new ArrayList<TreeNodeFilterProcessor<TG, TE>>(filterProcessors);
            }
            
            for (int i=0;i<clonedList.size();i++) {
                TreeNodeFilterProcessor<TG, TE> filter = clonedList.get(i);
            
                
                TG metadataParentGroup = null;
                
                // Each removed element is taken from the mirror group and deregistered, whether or
                // not the filter held it.
                if (removed != null && removed.length > 0) {
                    String[] result = getGroupPath(parent);
                    
                    // The mirror path is created if missing, with the filter's metadata on each
                    // new group.
                    if (metadataParentGroup == null)
                        metadataParentGroup = getOrCreateGroup(filter.getRoot(), result, filter.getMetadata());
                        
                    // Keeps the mirror's groupIndex values in step with the available branch after
                    // any creation.
                    matchGroupIndices(parent, metadataParentGroup);
        
                    if (metadataParentGroup != null) {                    
                        removeElements(metadataParentGroup, removed, false);        
                        for (TE m : removed) {
                            filter.deregister(m);
                        }
                    }
                }
                
                // Only included elements are copied, each registered so later updates can tell it
                // is already in the filter.
                if (inserted != null && inserted.length > 0) {
                    TE[] includedMachines = getIncludedMachines(filter, inserted);
                    
                    if (includedMachines.length > 0) {
                        String[] result = getGroupPath(parent);
                        insertSpecialRootGroup(filter.getRoot());
                        
                        if (metadataParentGroup == null)
                            metadataParentGroup = getOrCreateGroup(filter.getRoot(), result, filter.getMetadata());
                            
                        matchGroupIndices(parent, metadataParentGroup);
                        
                        
                        
                        if (metadataParentGroup != null) {
                            
                            addElements(metadataParentGroup, includedMachines, false);
                            for (TE m : includedMachines) {
                                filter.register(m);
                            }
                        }
                    }
                }
                // Per updated element: not in the filter but now included, it is added and
                // registered; in the filter but no longer included, it is removed and
                // deregistered. The mirror group is found once and reused for later elements.
                if (updated != null && updated.length > 0) {
                    // Set once per call: after the first element that joins the filter, later
                    // elements in the same array skip the stats walk below.
                    boolean hasBeenUpdated = false;
                    for (TE machine : updated) {
                        if (!filter.contains(machine)) {
                            if (filter.includes(machine)) {
                                String[] result = getGroupPath(parent);
                                insertSpecialRootGroup(filter.getRoot());

                                if (metadataParentGroup == null)
                                    metadataParentGroup = getOrCreateGroup(filter.getRoot(), result, filter.getMetadata());

                                matchGroupIndices(parent, metadataParentGroup);

                                if (metadataParentGroup != null) {
                                    hasBeenUpdated = true;
                                    addElements(metadataParentGroup, initElementArray(machine), false);
                                    filter.register(machine);
                                }
                            }                        
                        } else {
                            String[] result = getGroupPath(parent);
                            
                            if (metadataParentGroup == null)
                                metadataParentGroup = getOrCreateGroup(filter.getRoot(), result, filter.getMetadata());

                            matchGroupIndices(parent, metadataParentGroup);

                            if (!filter.includes(machine)) {
                                
                                if (metadataParentGroup != null) {
                                    removeElements(metadataParentGroup, initElementArray(machine), false);
                                    filter.deregister(machine);
                                }
                            }
                        }
                        // For an element that stayed, the update's change set is given to each
                        // group from the mirror group up to the filter root, then those groups are
                        // refreshed.
                        if (metadataParentGroup != null && !hasBeenUpdated) {
                            TG newParent = metadataParentGroup;
                            while (newParent != null) {
                                newParent.getGroupStats().descendentUpdated(updateResults);
                                newParent = newParent.getParent();
                            };
                            
                            updateAncestorGroupsAndLock(metadataParentGroup);
                        }
                        
                        
                    }   
                }
            }
        }
        public void filterProcessorChanged() {
            
        }
    }
    
    /**
     * Post-order walk of the available subtree: child groups first, then this group's own elements
     * that the new filter includes, copied to the same path under the filter root. Mirror groups
     * appear only along paths leading to included elements, getOrCreateGroup creating the groups
     * above them.
     */
    protected void createSubtreeForNewFilter(TreeNodeFilterProcessor<TG, TE> newFilter, TG oldGroup) {
        int oldChildCount = treeModel.getChildCount(oldGroup);
        for (int i=0;i<oldChildCount;i++) {
            TG child = treeModel.getChild(oldGroup, i);
            createSubtreeForNewFilter(newFilter, child);
        }
        
        String[] result = getGroupPath(oldGroup);
        TE[] includedMachines = filterListener.getIncludedMachines(newFilter, oldGroup.getElements());
        
        if (includedMachines.length > 0) {
            TG metadataParentGroup = getOrCreateGroup(newFilter.getRoot(), result, newFilter.getMetadata());
            addElements(metadataParentGroup, includedMachines, false);    
        }
    }
    
    /**
     * Re-runs the filter decisions for one element by reporting it as an update in its available
     * group, with empty insert and remove arrays and no change set.
     */
    protected void updateFilterProcessorsFor(TE element) {
        TG currentGroup = getOrCreateGroup(element.getName().getGroup());
        this.filterListener.machinesChanged(currentGroup, initElementArray(0), initElementArray(0), initElementArray(element), null);
    }

    /**
     * Matches by equals through the tree model, so a distinct but equal object counts.
     */
    public boolean groupExistsEquals(TG parent, TG group) {
        return treeModel.getChildWithValueThatEquals(parent, group) != null;
    }

    /**
     * Matches the object itself; a null parent checks the top-level groups. addFilterProcessor
     * relies on this, so an equal but distinct root group is still added.
     */
    public boolean groupExistsSameObject(TG parent, TG group) {
        TreeNode<TG> parentNode = treeModel.getTreeNodeFor(parent);
        for (TreeNode<TG> child : parentNode.children) {
            if (child.value == group)
                return true;
        }
        return false;
    }
    /**
     * A processor already listed is not added twice, and its root is added at top level unless
     * that exact object is there. The whole available branch is then copied into the filter before
     * listeners hear filterProcessorChanged.
     */
    public void addFilterProcessor(TreeNodeFilterProcessor<TG, TE> searchFilter, TG searchResultGroup, boolean temporarySearch) {
        synchronized (filterProcessors) {
            if (!filterProcessors.contains(searchFilter))
                filterProcessors.add(searchFilter);
        }

        if (!groupExistsSameObject(null, searchResultGroup)) {
            addFilterProcessorGroup(searchResultGroup, temporarySearch);
        }
        createSubtreeForNewFilter(searchFilter, this.rootElementGroup);
        
        notifyFilterProcessorChange();
        
    }

    /**
     * Overridable placement of a filter's root; here it becomes a top-level group and
     * temporarySearch is not used.
     */
    protected void addFilterProcessorGroup(TG searchResultGroup, boolean temporarySearch) {
        treeModel.addChild(null, searchResultGroup);
    }

    /**
     * Removal runs first with the ID map enabled, so filters drop their copies; if currentGroup
     * held none of the elements nothing else happens. Otherwise every element in machines, not
     * only those removed, gets newGroup's path and is appended there, re-entering the ID map and
     * the filters.
     */
    public void moveElements(TG currentGroup, TE[] machines, TG newGroup) {
        if (CentralDebugging.TECH_UI_ACCESS_MODEL)
            System.out.println("[AbstractTreeModel] Moving "+machines.length+" machine from "+currentGroup+" to "+newGroup);
            
        TE[] removedElements = removeElements(currentGroup, machines, true);
        if (removedElements.length == 0)
            return;

        String[] newGroupPath = getGroupPath(newGroup);
        
        if (CentralDebugging.TECH_UI_ACCESS_MODEL)
            System.out.println("[AbstractTreeModel] Setting machine's group to "+newGroupPath);
        
        for (TE m : machines) {
            m.getName().setGroup(newGroupPath);
        }
        addElements(newGroup, machines, true);
    }

    
    /**
     * Writes one root element named by getXMLRootTag, holding only processors whose root is a
     * FilterResultsGroup not marked temporary, followed by any XML from the subclass hook.
     */
    public void saveToXML(StringBuffer xml) {
        xml.append("<"+getXMLRootTag()+">\n");
        for (TreeNodeFilterProcessor<TG, TE> process : filterProcessors) {
            if (process.getRoot() instanceof FilterResultsGroup && !((FilterResultsGroup)process.getRoot()).isTemporary())
                process.saveToXML(xml);
        }
        appendSpecificFilterProcessorXML(xml);
        xml.append("</"+getXMLRootTag()+">\n");
    }
    
    protected void appendSpecificFilterProcessorXML(StringBuffer xml) {
        
    }
    
    /**
     * Null or empty text leaves the model unchanged; otherwise each FilterProcessor child of the
     * parsed root is passed to loadFilterProcessor.
     */
    public void loadFromXML(String xml) throws SAXException, IOException, ParserConfigurationException {
        if (xml == null || xml.length() == 0)
            return;
            
        Element root = XML14Util.parseXML(xml);
        
        ArrayList<Element> children = XML14Util.getChildren(root, "FilterProcessor");
        for (Element filterProcessor : children) {
            loadFilterProcessor(filterProcessor);
        }
                   
    }
    
    protected abstract void loadFilterProcessor(Element filterProcessor);
    
    /**
     * Reported as a removal then an insertion rather than an update, so filter mirrors drop the
     * element and re-test it under the new name. The group itself is not refreshed here.
     */
    public void renameElement(TG parent, TE machine, MachineName newName) {
        TE[] array = initElementArray(machine);
        parent.removeElements(array);
        for (AbstractModelChangeListener<TG, TE> listener : listeners)
            listener.machinesChanged(parent, null, array, null, null);
        
        machine.setName(newName);
        parent.appendMachines(array);
        for (AbstractModelChangeListener<TG, TE> listener : listeners)
            listener.machinesChanged(parent, array, null, null, null);
    }

    /**
     * Works on the stored element found by ID, so the argument only supplies new state. A
     * different group path becomes a move; otherwise the stored element copies the new state and
     * the resulting change set drives either a rename or an update notice. In the non-move case
     * the change set then goes to each ancestor of the current group, from its parent to its
     * top-level group.
     */
    public void updateMachine(TE machine) {
        TE existingMachine = this.rootElementIdToElementMap.get(machine.getID());
        if (existingMachine == null) {
            System.out.println("[Warning] Attempting to update a machine that does not exist? "+machine.getID());
            return;
        }
        
        TG currentGroup = getOrCreateGroup(existingMachine.getName().getGroup());
        // On a differing path, the argument rather than the stored element is what moveElements
        // appends to the new group.
        boolean isMove = !utils.string.SafeCmp.equal(existingMachine.getName().getGroup(), machine.getName().getGroup());
        
        if (isMove) {
            TG newGroup = getOrCreateGroup(machine.getName().getGroup());
            moveElements(currentGroup, initElementArray(machine), newGroup);
        } else {
            Machine.MachineChanges copyStateFrom = existingMachine.copyStateFrom(machine);
            if (!copyStateFrom.nameChange) {
                for (AbstractModelChangeListener<TG, TE> listener : listeners)
                    listener.machinesChanged(currentGroup, null, null, initElementArray(existingMachine), copyStateFrom);
            } else {
                this.renameElement(currentGroup, existingMachine, machine.getName());
            }
            TG newParent = currentGroup.getParent();
            while (newParent != null) {
                newParent.getGroupStats().descendentUpdated(copyStateFrom);
                newParent = newParent.getParent();
            };
        }
    }

    /**
     * The mirror group is located by the stored element's path under the filter's root, created if
     * missing, and groups left empty are pruned as in any removal.
     */
    public void removeMachineFromFilter(TE machine, TreeNodeFilterProcessor<TG, TE> filter) {
        TE existingMachine = this.rootElementIdToElementMap.get(machine.getID());
        if (existingMachine == null) 
            return;
        
        TG currentGroup = getOrCreateGroup(filter.getRoot(), existingMachine.getName().getGroup(), filter.getMetadata());
        
        removeElements(currentGroup, initElementArray(machine));
    }
    
    /**
     * Maps a group in a filter subtree to the group at the same path in the available branch,
     * creating it if absent.
     */
    public TG translatedGroupIntoAvailableMachinesTree(TG filteredGroup) {
        String[] path = getGroupPath(filteredGroup);
        return getOrCreateGroup(path);
    }

    public TG getAvailableMachinesGroup() {
        return rootElementGroup;
    }
    public void addModelChangeListener(AbstractModelChangeListener<TG, TE> modelListener) {
        listeners.add(modelListener);   
    }

    /**
     * Uses tree nodes, so the answer follows where the group sits in treeModel rather than its
     * getParent chain.
     */
    public boolean isInRootElementBranch(TG object) {
        if (object.equals(this.rootElementGroup))
            return true;
        return doesObjectHaveAncestor(object, this.rootElementGroup);
    }
    
    /**
     * Position among its siblings by equals, or -1 if absent; a top-level group is looked up under
     * the null node.
     */
    public int getIndexOf(TG group) {
        TG parent = group.getParent();
        TreeNode<TG> parentNode = treeModel.getTreeNodeFor(parent);
        for (int i=0; i<parentNode.children.size();i++) {
            TreeNode child = parentNode.children.get(i);
            if (child.value.equals(group))
                return i;
        }
        return -1;
    }
    
    /**
     * Finds the processor whose root is the very object at the top of the group's branch; for an
     * available-branch group this is null unless a processor uses that root.
     */
    public TreeNodeFilterProcessor<TG, TE> getFilterAncestor(TG object) {
        TreeNode root = getRootAncestorOf(object);
        Object rootValue = root.value;
        for (TreeNodeFilterProcessor<TG, TE> processor : filterProcessors) {
            if (processor.getRoot() == rootValue) {
                return processor;
            }
        }
        return null;
    }
    
    /**
     * Element 0 of the path is the invisible top node, so element 1 is the top-level group's node;
     * a group not in the tree, or the top node itself, gives null.
     */
    protected TreeNode getRootAncestorOf(TG object) {
        Object[] pathToRoot = getPathToRoot(object);
        if (pathToRoot == null || pathToRoot.length < 2)
            return null;
        return (TreeNode) pathToRoot[1];
    }
    
    /**
     * Starts at the object's parent node, so an object is not its own ancestor; an object not in
     * the tree gives false.
     */
    protected boolean doesObjectHaveAncestor(TG object, TG ancestor) {
        TreeNode<TG> objectNode = treeModel.getTreeNodeFor(object);
        if (objectNode == null)
            return false;
            
        TreeNode<TG> ancestorNode = treeModel.getTreeNodeFor(ancestor);
        TreeNode<TG> parentNode = objectNode.parent;    
        while (parentNode != null) {
            if (parentNode == ancestorNode)
                return true;
            parentNode = parentNode.parent;
        }
        return false;
    }
    
    /**
     * Iterates the elements of the group and of every group below it.
     */
    public Iterator<TE> getDescendentElements(TG parentGroup) {
        return new ElementInterator(parentGroup);
    }

    /**
     * Collects at construction one iterator per group holding elements, in pre-order: a group's
     * own elements before its children's, children in tree order. Groups added later are not
     * visited; next returns null when there was nothing to iterate, and remove does nothing.
     */
    class ElementInterator implements Iterator<TE> {
        private TG rootGroup; 
        private LinkedList<Iterator<TE>> iterators = new LinkedList<Iterator<TE>>();
        private Iterator<TE> iterator = null;
        
        public ElementInterator(TG rootGroup) {
            this.rootGroup = rootGroup;
            addAll(rootGroup);
            
            if (iterators.size() > 0)
                iterator = iterators.removeFirst();
            else 
                iterator = null;
        }
        
        private void addAll(TG group) {
            if (group.getElementCount() > 0)
                iterators.add(group.getElements().iterator());
            
            TG[] groupsIn = getGroupsIn(group);
            for (TG child : groupsIn) {
                addAll(child);
            }
        }
        
        public boolean hasNext() {
            if (iterator == null)
                return false;
            // Moves past drained iterators, discarding each one.
            while (!iterator.hasNext()) {
                if (iterators.size() > 0)
                    iterator = iterators.removeFirst();
                else 
                    return false;                
            }
            return true;
        }
        
        public TE next() {
            if (iterator == null)
                return null;
            return iterator.next();
        }
        
        public void remove() {
            
        }
    }
    
    /**
     * Recurses up before adding, so the list runs from the invisible top node down to groupNode.
     */
    protected void getPathToRoot(TreeNode groupNode, ArrayList<Object> list) {
        if (groupNode.parent != null)
            getPathToRoot(groupNode.parent, list);
        list.add(groupNode);
    }
    
    /**
     * Holds tree nodes, not group values; empty when the group is not in the tree.
     */
    public Object[] getPathToRoot(TG group) {
        TreeNode<TG> groupNode = treeModel.getTreeNodeFor(group);
        
        ArrayList<Object> path = new ArrayList<Object>();
        if (groupNode != null) {
            getPathToRoot(groupNode, path);
        } 
            
        return path.toArray();
    }
    
    /**
     * Decides whether an empty top-level group may be pruned: only a filter root qualifies, and
     * the first processor with that root decides through removeIfEmpty.
     */
    private boolean isFilterGroupThatShouldBeRemoved(TG parentGroup) {
        for (int i=0; i<filterProcessors.size();i++) {
            TreeNodeFilterProcessor<TG, TE> filter = filterProcessors.get(i);
            if (filter.getRoot() == parentGroup) {
                return filter.removeIfEmpty();
            }
        }
        return false;
    }
    
    /**
     * The groups directly under the invisible top node: the available root and the filter roots.
     */
    public TG[] getRootGroups() {
        return getGroupsIn(null);
    }
    
    /**
     * Each path step builds a candidate group with its parent and metadata set, so it is compared
     * in final form. An existing equal child is used instead of the candidate. The result is the
     * value stored in the tree node, or null if the final group is not in the tree. An empty or
     * null path returns parent itself. Without create, a missing step gives null.
     */
    private TG getOrCreateGroup(TG parent, String[] path, String metadata) {
        return getGroup(parent, path, metadata, true);
    }

    private TG getGroup(TG parent, String[] path, String metadata, boolean create) {

        if (path == null)
            path = new String[0];
        
        for (int i=0;i<path.length;i++) {
            TG tmpGroup = newGroup(path[i]);
            tmpGroup.setParent(parent);
            if (metadata != null)
                tmpGroup.appendToMetadata(metadata);

            TG existingChild = treeModel.getChildWithValueThatEquals(parent, tmpGroup);
            if (existingChild == null) {
                if (!create)
                    return null;
                treeModel.addChild(parent, tmpGroup, true, true);
            } else {
                tmpGroup = existingChild;
            }
            // Also applied to a reused child, pointing its parent field at the object used in this
            // walk.
            tmpGroup.setParent(parent);
            parent = tmpGroup;
        }
    
        // Looking the final group up again makes an empty path return parent's stored value, or
        // null when parent is not in the tree.
        TreeNode treeNode = treeModel.getTreeNodeFor(parent);
        
        if (treeNode != null)
            return (TG)treeNode.value;
        return null;
    }
    
    /**
     * Turns Swing tree events into group-level callbacks by taking each child node's value;
     * structure-changed events are ignored.
     */
    class AutoUpdateModelListener implements TreeModelListener {
        public void treeNodesChanged(TreeModelEvent e) {
            TreeNode parent = (TreeNode)e.getTreePath().getLastPathComponent();
            TG parentObject = (TG)parent.value;
            // Changes to children of the invisible top node carry a null parent value and are
            // dropped here, so they reach no listener; the inserted and removed handlers have no
            // such check.
            if (parentObject == null)
                return;
            
            Object[] changedTreeNodeChildren = e.getChildren();
            TG[] changedChildren = initGroupArray(changedTreeNodeChildren.length);
            for (int i=0;i<changedTreeNodeChildren.length;i++) {
                changedChildren[i] = (TG)((TreeNode)changedTreeNodeChildren[i]).value;
            }
            int[] childIndices = e.getChildIndices();
            
            for (AbstractModelChangeListener<TG, TE> listener : listeners) 
                listener.groupsChanged(parentObject, changedChildren, childIndices);
             
        }
        
        public void treeNodesInserted(TreeModelEvent e) {
            TreeNode parent = (TreeNode)e.getTreePath().getLastPathComponent();
            TG parentObject = (TG)parent.value;
            
            Object[] insertedTreeNodeChildren = e.getChildren();
            TG[] insertedChildren = initGroupArray(insertedTreeNodeChildren.length);
            for (int i=0;i<insertedTreeNodeChildren.length;i++) {
                insertedChildren[i] = (TG)((TreeNode)insertedTreeNodeChildren[i]).value;
            }
            int[] childIndices = e.getChildIndices();
            
            for (AbstractModelChangeListener<TG, TE> listener : listeners) 
                listener.groupsAdded(parentObject, insertedChildren, childIndices);
            
        }
        
        public void treeNodesRemoved(TreeModelEvent e) {
            TreeNode parent = (TreeNode)e.getTreePath().getLastPathComponent();
            TG parentObject = (TG)parent.value;
            
            Object[] removedTreeNodeChildren = e.getChildren();
            TG[] removedChildren = initGroupArray(removedTreeNodeChildren.length);
            for (int i=0;i<removedTreeNodeChildren.length;i++) {
                removedChildren[i] = (TG)((TreeNode)removedTreeNodeChildren[i]).value;
            }
            int[] childIndices = e.getChildIndices();
        
            for (AbstractModelChangeListener<TG, TE> listener : listeners) 
                listener.groupsRemoved(parentObject, removedChildren, childIndices);
            
            
        }
        
        public void treeStructureChanged(TreeModelEvent e) {
        }
    }
    
    /**
     * Broadcasts filterProcessorChanged to all change listeners.
     */
    public void notifyFilterProcessorChange() {
        for (AbstractModelChangeListener<TG, TE> listener : listeners) 
            listener.filterProcessorChanged();
    }
    
    /**
     * An index equal to the child count puts the group after all its siblings.
     */
    public void moveGroupToFinalChild(TG groupToSave) {
        int count = treeModel.getChildCount(groupToSave.getParent());
        treeModel.moveChild(groupToSave.getParent(), groupToSave, count);
    }
    
    public void removeAllGroupsAndMachines(TG resultsGroup) {
        removeAllGroupsAndMachines(resultsGroup, true);
    }
    
    /**
     * Child groups are removed from the tree directly, without element notifications; the group's
     * own elements then go through removeElements with the ID map left alone, which may prune the
     * group too. The group is removed at the end only when alsoRemoveGroup is set, and a group not
     * in the tree is ignored.
     */
    public void removeAllGroupsAndMachines(TG resultsGroup, boolean alsoRemoveGroup) {
        if (treeModel.contains(resultsGroup)) {
            TG[] groups = getGroupsIn(resultsGroup);
            if (groups != null) {
                removeGroups(groups);
            }
            Collection<TE> machines = resultsGroup.getElements();
            
            if (machines.size() > 0) {
                TE[] temp = initElementArray(machines.size());
                machines.toArray(temp);
                removeElements(resultsGroup, temp, false);
            }
            
            if (alsoRemoveGroup)
                removeGroup(resultsGroup);
        }
    }

    
    /**
     * Only the processor leaves the list; its root group and mirrored elements stay in the tree.
     */
    public void removeFilterProcessor(TreeNodeFilterProcessor<TG, TE> searchFilter) {
        synchronized (filterProcessors) {
            filterProcessors.remove(searchFilter);
        }
        for (AbstractModelChangeListener<TG, TE> listener : listeners) 
            listener.filterProcessorChanged();
    }
    
    /**
     * Drops each processor whose root equals the group, walking backward so removals don't shift
     * indices still to visit, and notifies listeners only if one was dropped. The group is removed
     * from the tree in finally, even if a listener throws.
     */
    public void removeFilter(TG filterGroup) {
        try {
            synchronized (filterProcessors) {
                boolean save = false;
                for (int i=filterProcessors.size()-1;i>=0;i--) {
                    TreeNodeFilterProcessor<TG, TE> processor = filterProcessors.get(i);
                    if (processor.getRoot().equals(filterGroup)) {
                        save = true;
                        filterProcessors.remove(processor);
                    }
                }
                if (save) {
                    for (AbstractModelChangeListener<TG, TE> listener : listeners) 
                        listener.filterProcessorChanged();
                }
            }
        } finally {
    
            removeGroup(filterGroup);
        }
    }
    
    /**
     * Subclass hook to broadcast element changes to all listeners without touching any group.
     */
    protected void notifyMachineChanged(TG currentGroup, TE[] inserted, TE[] removed, TE[] updated, Machine.MachineChanges updateResults) {
        for (AbstractModelChangeListener<TG, TE> listener : listeners)
            listener.machinesChanged(currentGroup, inserted, removed, updated, updateResults);
    }

    /**
     * Drains getDescendentElements into an array, keeping the iterator's pre-order.
     */
    public TE[] getDescendentElementsArray(TG parent) {
        Iterator<TE> descendentElements = getDescendentElements(parent);
        ArrayList<TE> descendentList = new ArrayList<TE>();
        while (descendentElements.hasNext()) {
            descendentList.add(descendentElements.next());
        }
        return descendentList.toArray(initElementArray(0));
    }
    
    /**
     * Snapshot node of a group and its child wrappers, used to rebuild hierarchies through
     * addFromHierarchy.
     */
    public class GroupWrapper {
        private TG group;
        private ArrayList<GroupWrapper> children = new ArrayList<GroupWrapper>();
        
        public GroupWrapper(TG group) {
            this.group = group;
        }
        
        public ArrayList<GroupWrapper> getChildren() {
            return children;
        }
        
        public TG getGroup() {
            return group;
        }
        
    }
    
    /**
     * Builds GroupWrapper trees; addChild links the new wrapper under parent and returns it so
     * callers can recurse.
     */
    public class GroupHierarchyHelper {
        public GroupWrapper getRootWrapper(TG root) {
            return new GroupWrapper(root);
        }
        
        public GroupWrapper addChild(GroupWrapper parent, TG child) {
            GroupWrapper childWrapper = new GroupWrapper(child);
            parent.children.add(childWrapper);
            return childWrapper;
        }
    }
    
    /**
     * Prints the group, then its elements marked with arrows, then each child group recursively,
     * adding three spaces of indent per level.
     */
    public void dumpHierarchyToString(TG group, String s) {
        System.out.println(s+"["+group+"]");
        s += "   ";
        for (TE child : group.getElements()) {
            System.out.println(s+"-> "+child);
        }
        TG[] groups = getGroupsIn(group);
        for (TG groupChild : groups)
            dumpHierarchyToString(groupChild, s);
    }
    
}
