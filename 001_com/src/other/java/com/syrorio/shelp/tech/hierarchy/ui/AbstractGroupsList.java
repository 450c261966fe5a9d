/*
 * Builds a scrollable Swing list of group panels from a tree model, with one panel for each group
 * that holds elements, and keeps that list in step with machine change events. initUI clears
 * everything, walks the groups depth-first and creates panels through the subclass factory.
 * machinesChanged then adds, updates or drops panels and adjusts the counts it reports to the
 * listener. The nested container stacks panels in sub-panels of up to 500 and, after each child
 * paint, compares the painted elements with the last recorded set. initUI must run before
 * machinesChanged, and events are ignored until setVisible(true).
 */
package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.hierarchy.model.TreeElement;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.access.model.subgroups.FilterResultsGroup;
import com.syrorio.shelp.tech.access.model.subgroups.RunToolMachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractModelChangeListener;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.ScrollablePanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public abstract class AbstractGroupsList<TG extends TreeGroup<TG, TE>, TE extends TreeElement> 
     implements
     AbstractModelChangeListener<TG,TE> {
	
    /**
     * Guards groupToPanelMap and groupPanelList where panels are looked up, registered, cleared or
     * dropped, so the map and the list change together.
     */
    private final Object MAP_LOCK = new Object();
    private final HashMap<TG, AbstractGroupPanel<TG,TE>> groupToPanelMap 
        = new HashMap<TG, AbstractGroupPanel<TG,TE>>();
    /**
     * Display order of the panels, which is also the order they were registered in; navigation and
     * range selection walk this list.
     */
    protected ArrayList<AbstractGroupPanel<TG,TE>> groupPanelList 
        = new ArrayList<AbstractGroupPanel<TG, TE>>();
    
	private final boolean singleGroupPanelMode = false;

    private AbstractGroupPanel<TG, TE> singleGroupPanel;
    
	/**
	 * Elements recorded by the last paint pass that changed the set; getPaintedElements hands out
	 * this live set, and a later swap replaces it with a new object.
	 */
	protected HashSet<TE> paintedMachines = new HashSet<TE>();
	
	/*
	 * To track what is being painted in a certain code block.
	 */
	protected HashSet<TE> tempPaintedMachines = new HashSet<TE>();

	/**
	 * Running sum of the int hashCode values passed to justPainted, so a set with hashes 3 and 5
	 * sums to 8 in either order; each call adds once even when the set already holds the element.
	 */
	protected long tempPaintedMachinesHashSum = 0;
	protected long paintedMachinesHashSum = 0;
	
	
	public HashSet<TE> getPaintedElements() {
		return paintedMachines;
	}
    
	/**
	 * Returns null when the group has no panel yet; callers use that null to decide whether to
	 * create one.
	 */
	private AbstractGroupPanel<TG, TE> getGroupPanelFor(TG group) {
		AbstractGroupPanel<TG, TE> groupPanel;
		synchronized (MAP_LOCK) {
			groupPanel = groupToPanelMap.get(group);
		}
		return groupPanel;
	}
    
	/**
	 * Adds to both structures under one lock, so the list order is exactly the registration order.
	 */
	private void registerGroupPanelFor(TG group, AbstractGroupPanel<TG, TE> groupPanel) {
		synchronized (MAP_LOCK) {
			groupToPanelMap.put(group,  groupPanel);
			groupPanelList.add(groupPanel);
		}
	}
	
	private void clearGroupPanels() {
		synchronized (MAP_LOCK) {
			singleGroupPanel = null;
			groupToPanelMap.clear();
			groupPanelList.clear();
		}
	}

	/**
	 * With the sum back at 0, the next pass whose painted hashes sum to something nonzero goes
	 * past the first check in paintChildren; a pass that paints nothing sums to 0 and stops there.
	 */
	public void clearPaintedElements() {
		paintedMachinesHashSum = 0;
		paintedMachines.clear();
	}

	/**
	 * This code adds machines to to a list that will allow us to track which machines are
	 * still being painted by paint() calls for the table subget panels
	 */
	public void justPainted(TE machine) {
		tempPaintedMachines.add(machine);
		// A hashCode can be negative, so the sum can go down; long arithmetic wraps on overflow
		// instead of failing.
		tempPaintedMachinesHashSum += machine.hashCode();
	}
	
	/**
	 * Uses the position in groupPanelList: with three panels, index 2 and nextGroup true gives
	 * null, while index 2 and nextGroup false gives index 1; an unknown panel also gives null.
	 */
	public AbstractGroupPanel<TG,TE> getPreviousOrNextGroup(AbstractGroupPanel<TG,TE> tableGroupPanel, boolean nextGroup) {
		int index = groupPanelList.indexOf(tableGroupPanel);
		if (index == -1) 
			return null;
		if (nextGroup && (index == groupPanelList.size() - 1))
			return null;
		if (!nextGroup && (index == 0))
			return null;
		
		if (nextGroup)
			return groupPanelList.get(index+1);
		else
			return groupPanelList.get(index-1);
	}
	/**
	 * Called from paintChildren only after paintedMachines has been replaced, so implementations
	 * reading getPaintedElements see the new set.
	 */
	protected abstract void elementsHaveBeenPainted(
			AbstractTreeModel<TG, TE> groupInterface,
			AbstractGroupsList<TG, TE> tableGroupList);
	/**
	 * This and getNoContentText are called by the rootComponent field initializer, that is, while
	 * this base class is still being built and before any subclass field is assigned.
	 */
	protected abstract Icon getNoContentIcon();
	protected abstract String getNoContentText();

    
    /**
     * Holds the root component of every group panel; it is the view of rootScrollPane and the
     * place where painted elements are tracked.
     */
    class MultiPanelContainer extends ScrollablePanel {
    	// Child components are kept in sub-containers of their own, each container holding
    	// up to 500 components, in the order they were added.
    	
    	private final ArrayList<GbPanel> subPanels = new ArrayList<GbPanel>();
    	/**
    	 * Lays out the sub-panels on this container; its gbl is renumbered when a sub-panel
    	 * becomes empty.
    	 */
    	private GbPanelWrapper wrapper = new GbPanelWrapper(this);
    	
    	public MultiPanelContainer() {
    	}
    	
    	/**
    	 * Empties each sub-panel and forgets them all, so the next addSubComponent starts a fresh
    	 * sub-panel.
    	 */
    	@Override
    	public void removeAll() {
    		synchronized (subPanels) {
    			for (GbPanel panel : subPanels)
    				panel.removeAll();
    			subPanels.clear();
    		}
    	}

    	/**
    	 * Counts group roots across all sub-panels; zero means no group is shown, and
    	 * addGroupPanel uses zero to mark a panel as the first.
    	 */
    	public int getSubComponentCount() {
    		int total = 0;
    		synchronized (subPanels) {
    			for (GbPanel panel : subPanels)
    				total += panel.getComponentCount();
    		}
    		return total;
    	}

		/**
		 * Appends to the last sub-panel in the row equal to its current child count; the 501st add
		 * finds the last one full at 500 and starts a new sub-panel at row 0.
		 */
		public void addSubComponent(JComponent subComponent) {
    		synchronized (subPanels) {
    			GbPanel panel;
    			if (subPanels.size() == 0) {
    				panel = newPanel();
    			}
    			else {
    				panel = subPanels.get(subPanels.size() - 1);
    				if (panel.getComponentCount() == 500)
    					// Current sub-container is full
    					panel = newPanel();
    			}
    			panel.add(subComponent, 0, panel.getComponentCount(), 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
    		}
		}
		
		/**
		 * The new sub-panel goes into the wrapper row equal to this container's current child
		 * count; the lock is re-entrant, so calling this from addSubComponent while holding it is
		 * fine.
		 */
		private GbPanel newPanel() {
			GbPanel panel;
			synchronized (subPanels) {
				panel = new GbPanel();
				subPanels.add(panel);
				wrapper.add(panel, 0, getComponentCount(), 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
			}
			return panel;
		}

		/**
		 * Resets the temporary set, lets the children paint and report through justPainted, then
		 * decides from the hash sum and a subset test whether the recorded set must change.
		 */
		@Override
		public void paintChildren(Graphics g) {
			if (CentralDebugging.SHOW_ACCESS_SUBSCRIPTIONS)
				System.out.println("[Subscriptions][AbstractGroupList] Clearing tmp painted machines");
			// A new set rather than clear(), because after a swap paintedMachines is this same
			// object and clearing it would also empty the recorded set.
			tempPaintedMachines = new HashSet<TE>();
			tempPaintedMachinesHashSum = 0; 
			super.paintChildren(g);
			// If anything painted, it should be in this "tempPaintedMachines"
			
			/*
			 * The below code will be run every paint call. To optimize we are matching the hash sum of both these.
			 */
			if (tempPaintedMachinesHashSum == paintedMachinesHashSum) {
				// A match ends the method without comparing the sets themselves, so any two sets
				// whose hash sums agree are handled the same.
				if (CentralDebugging.SHOW_ACCESS_SUBSCRIPTIONS)
					System.out.println("[Subscriptions][AbstractGroupList] Painted machine lists match");
				return;
			}

			/*
			 * just update paintedMachines only when we really have to 
			 */
			if (tempPaintedMachines.size() <= paintedMachines.size() &&
					paintedMachines.containsAll(tempPaintedMachines)) {
				// The new list has no more machines and the old 'paintedMachines' 
				// contains all of the new list
				return;
			}

			/*
			 * this show the list of component that was really repainted
			 */
			if (CentralDebugging.SHOW_ACCESS_SUBSCRIPTIONS)
				for ( TE m:tempPaintedMachines) {
					System.out.println("[Subscriptions][AbstractGroupList] tempPaintedMachines: "+m);
				}
			
			// swap paint lists
			
			paintedMachines = tempPaintedMachines;
			// Reached only when the new set is larger or holds an element the old one lacks. For
			// example, old {A,B,C} with new {A,B} is kept, while new {A,D} replaces it. A
			// shrinking pass never reduces the recorded set until clearPaintedElements runs.
			paintedMachinesHashSum = tempPaintedMachinesHashSum;
			elementsHaveBeenPainted(groupInterface, AbstractGroupsList.this);

		}

    	/**
    	 * After a removal, sets gridy to each child's index so the remaining rows close up with no
    	 * empty row left behind.
    	 */
    	private void relayoutGBLComponents(GbPanel parent) {
			for (int ii = 0; ii < parent.getComponentCount(); ii++) {
				Component c = parent.getComponent(ii);
				GridBagConstraints constraints = parent.getGridBagLayout().getConstraints(c);
				constraints.gridy = ii;
				parent.getGridBagLayout().setConstraints(c, constraints);
			}
		}
    	
		/**
		 * Same renumbering, but for the sub-panels on this container, using the wrapper's layout.
		 */
		private void relayoutGBLComponents(JPanel parent, GbPanelWrapper parentWrapper) {
			for (int ii = 0; ii < parent.getComponentCount(); ii++) {
				Component c = parent.getComponent(ii);
				GridBagConstraints constraints = parentWrapper.gbl.getConstraints(c);
				constraints.gridy = ii;
				parentWrapper.gbl.setConstraints(c, constraints);
			}
		}
		

		/**
		 * Scans sub-panels from last to first and removes the matching child. A sub-panel left
		 * empty is dropped and the wrapper rows are renumbered; otherwise only that sub-panel is
		 * renumbered.
		 */
		public void removeSubComponent(JComponent rootComponent) {
    		// First find out which panel it is and remove from there
    		synchronized (subPanels) {
    			// Run in reverse since there should be only one component and probably the
    			// last one
    			for (int i = subPanels.size() - 1; i >= 0; i--) {
    				GbPanel panel = subPanels.get(i);
    				// Iterates a snapshot array, and the reverse index loop means dropping
    				// sub-panel i does not shift the indices still to be visited.
    				Component children[] = panel.getComponents();
    				for (Component child : children) {
    					if (child instanceof JComponent) {
    						if (child.equals(rootComponent)) {
    							panel.remove(rootComponent);
    							if (panel.getComponentCount() == 0) {
    								subPanels.remove(panel);
    								relayoutGBLComponents(this, wrapper);
    								revalidate();
    								repaint();
    							}
    							else {
    								relayoutGBLComponents(panel);
    								panel.revalidate();
    								panel.repaint();
    							}
    						}
    					}
    				}
    			}
    		}
		}
    }
    
    protected MultiPanelContainer newRootContentsComponent = new MultiPanelContainer();
    
    protected JScrollPane rootScrollPane;
    
    /**
     * The no-content texts and icon are fetched here, during base-class construction.
     */
    protected NoContentsInfoPanel rootComponent = new NoContentsInfoPanel(getNoContentText(), getNoContentIcon(), false);
    
    protected HierarchyPanelListener<TG, TE> hierarchyPanelListener;
    /**
     * Root groups given to initUI; shouldBeShowingGroup iterates them, so it needs initUI to have
     * run first, because before that this is null.
     */
    private TG [] coreShowingGroups;
    
    private AbstractTreeModel<TG, TE> groupInterface;
    /**
     * False until setVisible(true); while false, machinesChanged returns at once and the panels
     * and counts are not updated.
     */
    private boolean isVisible;
    
    /**
     * Group and machine counts, rebuilt by initUI, adjusted by addGroupPanel and machinesChanged,
     * and sent to the listener after each change.
     */
    private ContentsMetrics stats;
    
	private SelectionUtil<TG, TE> machineSelectionModel;

	 
    
    public AbstractGroupsList(HierarchyPanelListener<TG,TE> hierarchyPanelListener) {
    	this.hierarchyPanelListener = hierarchyPanelListener;
    	
    	machineSelectionModel  = new SelectionUtil<TG,TE>(this);
  
    	    	
    	rootScrollPane = new JScrollPane(newRootContentsComponent);
    	
    	// Simple scroll mode repaints the whole visible area on each scroll, so paintChildren sees
    	// every visible panel instead of only the newly exposed strip.
    	rootScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    	
    	
        rootScrollPane.setBorder(SHBorderFactory.createEmptyBorder());
        // getBackground is an abstract call made while this base class is being constructed.
        rootScrollPane.getViewport().setBackground(getBackground());

        rootComponent.setContentsPanel(rootScrollPane);
    	rootComponent.setSubText(getNoContentSubText());
    }
    
    
    protected abstract String getNoContentSubText();
    	
	public SelectionUtil <TG,TE> getSelectionModel() {
		return machineSelectionModel;
	}
    
    /**
     * Batch mode on the listener brackets all the clears; the exception is matched by identity,
     * and passing null clears every panel.
     */
    public void clearSelectionsNotInGroup(AbstractGroupPanel<TG,TE> exception) {
    	hierarchyPanelListener.setBatchSelection(true);
		synchronized (MAP_LOCK) {
			for (AbstractGroupPanel<TG,TE> groupPanel : groupToPanelMap.values()) {
				if (groupPanel == exception)
					continue;
				groupPanel.clearSelection();
			}
		}
		hierarchyPanelListener.setBatchSelection(false);
    }

	public int indexOfGroupPanel(AbstractGroupPanel<TG, TE> groupPanel) {
		return groupPanelList.indexOf(groupPanel);
	}


	/**
	 * With a null argument nothing is selected, because the condition needs a non-null panel.
	 */
	public void selectAllExceptIn(AbstractGroupPanel<TG,TE> groupPanel) {
		for (AbstractGroupPanel<TG,TE> panel : groupPanelList) {
			if (groupPanel != null && panel != groupPanel)
				panel.selectAllElements();
		}
	}

	
	/**
	 * The first of anchor or lead met in list order opens the range, panels after it get
	 * everything selected, and at the other end the anchor selects on one side. For example, with
	 * [P0,P1,P2,P3], anchor P1 and lead P3, P2 selects all and then P1.selectElements(true). If
	 * anchor and lead are the same panel, no second match occurs and only the panels after it are
	 * selected.
	 */
	public void selectMachinesInGroupsBetween(AbstractGroupPanel<TG,TE> anchorGroupPanel,
			AbstractGroupPanel<TG,TE> leadGroupPanel) {
		boolean start = false;
		boolean selectAfterAnchorRow = true;
		for (AbstractGroupPanel<TG,TE> panel : groupPanelList) {
			if (panel == anchorGroupPanel || panel == leadGroupPanel) {
				if (!start) {
					start = true;
					if (panel == leadGroupPanel) {
						selectAfterAnchorRow = false;
					}
					continue;
				}
				// the end
				anchorGroupPanel.selectElements(selectAfterAnchorRow);
				break;			
			}
			if (start) {
				panel.selectAllElements();			
			}
		}
	}


	protected boolean shouldBeShowingGroup(TG childGroup) {
		for (TG group : coreShowingGroups) {
			if (childGroup.isDescendentOf(group))
				return true;
		}
		return false;
	}


	public JPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * Hook called by initUI after the container is emptied; by default it adds nothing.
	 */
	protected void addHeading() {
		// Show no headings
	}
	
    /**
     * Runs in this order: empty the view, clear subscriptions and painted tracking, store the
     * model and roots, drop the old panel map, then rebuild the panels and counts. Subscriptions
     * are sent only after every panel exists.
     */
    public void initUI(AbstractTreeModel<TG, TE> groupInterface, TG [] groups) {
        newRootContentsComponent.removeAll();
        addHeading();
        
        if (hierarchyPanelListener.getTechClient() != null)
        		hierarchyPanelListener.getTechClient().clearMachineSubscriptions();
        
        clearPaintedElements();
        
        this.groupInterface = groupInterface;
        coreShowingGroups = groups;
        
    	clearGroupPanels();
        
        stats = new ContentsMetrics();
        
    	// initialize all groups
        recursiveAddGroups(groupInterface, groups, null);
        
        if (hierarchyPanelListener.getTechClient() != null)
        	hierarchyPanelListener.getTechClient().sendSubscribeList();
        hierarchyPanelListener.notifyOfContentsStatsChange(stats);
        rootComponent.setHasContents(newRootContentsComponent.getSubComponentCount() > 0);
        
        newRootContentsComponent.revalidate();
        newRootContentsComponent.repaint();
    }
	
    /**
     * Depth-first walk. When showMachineIcons is null, the first group in the array decides it,
     * and the value then carries to its siblings and all descendants. For example,
     * [FilterResultsGroup, other] gives true for both.
     */
    private void recursiveAddGroups(AbstractTreeModel<TG, TE> groupInterface, TG[] groups, Boolean showMachineIcons) {
    	if (groups == null)
    		return;
    	

    	for (TG group : groups) {
    		if (showMachineIcons == null)
    			showMachineIcons = shouldShowIconsFor(group); 
    			
			AbstractGroupPanel<TG, TE> abstractGroupPanel = getGroupPanelFor(group);

			// Only groups with no panel and at least one element get a panel; empty groups are
			// skipped but their children are still walked.
			if (abstractGroupPanel == null) {
				if (group.getElementCount() > 0) {
						abstractGroupPanel = addGroupPanel(groupInterface, group, showMachineIcons);
				}
			}
			
    		TG[] childrenGroup = groupInterface.getGroupsIn(group);
    		recursiveAddGroups(groupInterface, childrenGroup, showMachineIcons);
		}
    }


	private Boolean shouldShowIconsFor(TG group) {
		if ((group instanceof FilterResultsGroup) || (group instanceof RunToolMachineGroup))
			return true;
		return false;
	}


	/**
	 * The first flag is true when the container holds no group roots yet. Adding a second panel
	 * makes both its header and the previous panel's header visible, so a lone panel keeps
	 * whatever header state createGroupPanel gave it.
	 */
	private AbstractGroupPanel<TG, TE> addGroupPanel(AbstractTreeModel<TG, TE> groupInterface, TG group, boolean showMachineIcons) {
		AbstractGroupPanel<TG,TE> groupPanel = createGroupPanel(groupInterface, 
				group, hierarchyPanelListener, newRootContentsComponent.getSubComponentCount() == 0, this,
				showMachineIcons);

		// Show group headers once there is more than one group
		if (groupPanelList.size() > 0)  {
			AbstractGroupPanel<TG,TE> previousGroupHeader = groupPanelList.get(groupPanelList.size() - 1);
			previousGroupHeader.getGroupHeader().setVisible(true);

			previousGroupHeader.getRootComponent().repaint();
			groupPanel.getGroupHeader().setVisible(true);
		}
		
		
		newRootContentsComponent.addSubComponent(groupPanel.getRootComponent());
		rootComponent.setHasContents(true);
		
		registerGroupPanelFor(group, groupPanel);

		newRootContentsComponent.revalidate();
		newRootContentsComponent.repaint();

		// Reports every element of the new group and counts them all, which is why machinesChanged
		// skips inserted elements for a panel it just created.
		elementsAreShowing(group.getElements());
		
		
		stats.groupCount++;
		stats.machineCount += group.getElementCount();

		return groupPanel;
	}
	
	protected abstract void elementsAreShowing(List<TE> elements);

	protected abstract AbstractGroupPanel<TG, TE> createGroupPanel(AbstractTreeModel<TG, TE> groupInterface, 
			TG group, HierarchyPanelListener hierarchyPanelListener, boolean first, AbstractGroupsList<TG,TE> groupsList,
			boolean showMachineIcons);

	protected abstract Color getBackground();

	@Override
	public void groupsRemoved(TG parentGroup, TG[] removedChildren,
			int[] removedIndices) {
		// Nothing to do here really
	}

	@Override
	public void groupsAdded(TG parentGroup, TG[] insertedChildren,
			int[] insertedIndices) {
		// Nothing to do here really
	}


	@Override
	public void filterProcessorChanged() {
		// nothing to do 
	}

	/**
	 * When the parent has no panel, one is created only for inserts under a root group. The
	 * subclass then applies the change, inserted and available updated elements are reported, and
	 * subscriptions are resent. A panel left empty is dropped, and the machine counts move by the
	 * inserted and removed lengths.
	 */
	@Override
	public void machinesChanged(TG parent, TE[] inserted,
			TE[] removed, TE[] updated, Machine.MachineChanges updateResults) {
		
		if (!isVisible)
			return;
		
		boolean groupPanelCreated = false;
		
		AbstractGroupPanel<TG, TE> groupPanel = getGroupPanelFor(parent);
		if (groupPanel == null) {
			if (inserted != null && inserted.length > 0) {
				// In case we have to create a sub group because ones does not exist
				boolean shouldBeShowingGroup = shouldBeShowingGroup(parent);
				// Only create a group if the group has a machine and the group should be showing
				if (!shouldBeShowingGroup) {
					return;
				}
				
				boolean showIconsForGroup = shouldShowIconsFor(parent);
				groupPanel = addGroupPanel(groupInterface, parent, showIconsForGroup);
				groupPanelCreated = true;
			}
		}
		if (groupPanel != null) {
			addToGroupPanel(groupPanel, parent, inserted, removed, updated, updateResults);

			// A panel created in this call already reported and counted all of the group's
			// elements in addGroupPanel.
			if (!groupPanelCreated && inserted != null)
				elementsAreShowing(Arrays.asList(inserted));
			
			
			if (updated != null && updateResults != null && updateResults.availableCount > 0) {
				elementsAreShowing(Arrays.asList(updated));
			}

			
			if (hierarchyPanelListener.getTechClient() != null)
				hierarchyPanelListener.getTechClient().sendSubscribeList();
			
			// An emptied panel leaves the map and list first, then processes its own removal, then
			// leaves the container.
			if (groupPanel.isEmpty()) {
				synchronized (MAP_LOCK) {
					groupToPanelMap.remove(parent);
					groupPanelList.remove(groupPanel);
				}
				stats.groupCount--;
				groupPanel.processRemoval();
				newRootContentsComponent.removeSubComponent(groupPanel.getRootComponent());

				rootComponent.setHasContents(newRootContentsComponent.getSubComponentCount() > 0);
			}
			
			if (inserted != null && !groupPanelCreated) {
				stats.machineCount += inserted.length;
			}
			
			if (removed != null) {
				stats.machineCount -= removed.length;
			}

			
			hierarchyPanelListener.notifyOfContentsStatsChange(stats);
			
			// Group stats take the change only when updated elements exist, but the header is
			// refreshed whenever results arrive.
			if (updateResults != null) {
				if (updated != null)
					parent.getGroupStats().updateWith(updateResults);
				if (groupPanel.getGroupHeader() != null)
					groupPanel.getGroupHeader().updateWithNewStats();
			}
		}
	}
	
	protected abstract void addToGroupPanel(AbstractGroupPanel<TG, TE> groupPanel, TG group, TE[] inserted,
			TE[] removed, TE[] updated, Machine.MachineChanges updateResults);

	public void setVisible(boolean b) {
		isVisible = b;
	}


	/*
	 * Collects the selected elements of all group panels and notifies about the selection
	 */
	public void notifySelectionChange() {
		// Collects each panel's selected elements under its group, in list order, and skips panels
		// with nothing selected.
		TreeSelection<TG,TE> selection = initTreeSelection();
		
		for (AbstractGroupPanel<TG,TE> panel : groupPanelList) {
			
			TE [] groupSelection = panel.getSelectedElements();
			if (groupSelection != null && groupSelection.length > 0) {
				selection.addMachines(panel.group, groupSelection);
			}

		}
		notifySelectionChange(selection);
	}

	protected abstract void notifySelectionChange(TreeSelection<TG,TE> treeSelection);


	public void ensureMachineIsSelected(final TG group, final TE machine) {
		// Off the event dispatch thread the call reposts itself there and returns, so the Swing
		// work below runs only on that thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			// Re-run on the event dispatch thread
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ensureMachineIsSelected(group, machine);
				}
			});
			return;
		}
    	

		AbstractGroupPanel<TG,TE> groupPanel = getGroupPanelFor(group);
		System.out.println("[AbstractGroupList] Selecting element "+machine+" in group "+group);
		if (groupPanel != null) {
			groupPanel.ensureElementIsSelected(machine);
			boolean scrollingRequired = true;
			// Element bounds are relative to the group panel below its header. For example,
			// element y 40 with header height 20 in a group at y 300 gives 360 in container
			// coordinates.
			Rectangle elementBounds = groupPanel.getElementBounds(machine);
			if (elementBounds != null) {
				GroupPanelLabel<TG, TE> groupHeader = groupPanel.getGroupHeader();
				if (groupHeader != null) {
					elementBounds.y += groupPanel.getGroupHeader().getHeight();					
				}
				
		        Rectangle groupBounds = groupPanel.getRootComponent().getBounds();
		        elementBounds.y += groupBounds.y;
		        elementBounds.x += groupBounds.x;
		        
		        Rectangle viewRect = rootScrollPane.getViewport().getViewRect();
		        if (viewRect.contains(elementBounds)) {
		        	scrollingRequired = false;
		        }
		        else
		        	scrollingRequired = true;
			}
	        if (scrollingRequired) {
	        	Rectangle boundsToScrollIntoView = elementBounds;
	        	// With no element bounds, the whole group root is scrolled into view instead.
	        	if (boundsToScrollIntoView == null) {
	        		boundsToScrollIntoView = groupPanel.getRootComponent().getBounds();
		        }
	        	newRootContentsComponent.scrollRectToVisible(boundsToScrollIntoView);
	        }
		} else {
			System.out.println("[AbstractGroupList] The group panel for "+group+" does not exist");
		}
        rootScrollPane.repaint();
	}


	protected abstract TreeSelection<TG,TE> initTreeSelection();


	/**
	 * Scales one visible page to scrollbar units. For example, visible 200, total 1000 and maximum
	 * 1000 give an increment of 200. A total of 0 makes the ratio infinite, which casts to
	 * Integer.MAX_VALUE and is clamped to the maximum.
	 */
	public void scrollDown(boolean toEnd) {
		JScrollBar scrollBar = rootScrollPane.getVerticalScrollBar();
		if (toEnd) 
			scrollBar.setValue(scrollBar.getMaximum());
		else {
			// assume no group is collapsable and rows are all uniformly the same height
			int visibleHeight = rootScrollPane.getViewport().getExtentSize().height;
			int totalHeight = newRootContentsComponent.getHeight();
			double stepPercentage = (double)visibleHeight / (double)totalHeight;
			int increment = (int) (scrollBar.getMaximum() * stepPercentage);
			int newValue = scrollBar.getValue() + increment;
			newValue = Math.min(newValue, scrollBar.getMaximum());
			newValue = Math.max(newValue, scrollBar.getMinimum());
			scrollBar.setValue(newValue);
		}
	}


	/**
	 * Mirrors scrollDown; the toEnd case goes to value 0 rather than to getMinimum.
	 */
	public void scrollUp(boolean toEnd) {
		JScrollBar scrollBar = rootScrollPane.getVerticalScrollBar();
		if (toEnd) 
			scrollBar.setValue(0);
		else {
			// assume no group is collapsable and rows are all uniformly the same height
			int visibleHeight = rootScrollPane.getViewport().getExtentSize().height;
			int totalHeight = newRootContentsComponent.getHeight();
			double stepPercentage = (double)visibleHeight / (double)totalHeight;
			int increment = (int) (scrollBar.getMaximum() * stepPercentage);
			int newValue = scrollBar.getValue() - increment;
			newValue = Math.min(newValue, scrollBar.getMaximum());
			newValue = Math.max(newValue, scrollBar.getMinimum());
			scrollBar.setValue(newValue);
		}
	}
	

}
