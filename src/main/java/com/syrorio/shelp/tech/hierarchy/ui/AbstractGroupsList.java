/*
 * Builds a scrollable list of one panel per non-empty group of a tree model, and keeps it current
 * as machines change. initUI must run first: it stores the model, the root groups and a fresh
 * ContentsMetrics, walks the groups depth-first to create panels through the subclass factory, and
 * reports the counts. machinesChanged then updates incrementally, but only while setVisible(true)
 * is in effect: it creates panels for groups that gain elements, removes panels that become empty,
 * and adjusts the counts. MultiPanelContainer holds the panels and, after each paint, calls
 * elementsHaveBeenPainted when the painted set contains new elements. The selection helpers walk
 * groupPanelList in display order.
 */
package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.access.model.subgroups.FilterResultsGroup;
import com.syrorio.shelp.tech.access.model.subgroups.RunToolMachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractModelChangeListener;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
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
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utils.progtools.RunOnSilentThreadLock;
import utils.swing.components.NoContentsInfoPanel;
import utils.swing.components.ScrollablePanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

@SuppressWarnings({"rawtypes", "unchecked", "unused"})
public abstract class AbstractGroupsList<TG extends TreeGroup<TG, TE>, TE extends TreeElement> implements AbstractModelChangeListener<TG, TE> {

	// Looks up a group's panel, so it relies on TG's equals and hashCode; groupPanelList holds the
	// same panels in the order they were added, which is the display order.
	private HashMap<TG, AbstractGroupPanel<TG, TE>> groupToPanelMap = new HashMap<TG, AbstractGroupPanel<TG, TE>>();
	protected ArrayList<AbstractGroupPanel<TG, TE>> groupPanelList = new ArrayList<AbstractGroupPanel<TG, TE>>();

	protected RunOnSilentThreadLock paintedLock = new RunOnSilentThreadLock(50, 1000);

	// Elements from the last paint pass that triggered elementsHaveBeenPainted; a later pass that
	// only repaints a subset leaves this unchanged.
	protected ArrayList<TE> paintedMachines = new ArrayList<TE>();
	
	// Buffer filled by justPainted during one paintChildren pass, with a running sum of hash codes
	// used as a quick equality test against paintedMachinesHashSum.
	protected ArrayList<TE> tempPaintedMachines = new ArrayList<TE>();
	protected long tempPaintedMachinesHashSum = 0;
	protected long paintedMachinesHashSum = 0;
	
	
	public ArrayList<TE> getPaintedElements() {
		return paintedMachines;
	}

	// After this, a non-empty paint pass fails the subset test and fires the callback again,
	// unless its hash sum happens to be 0.
	public void clearPaintedElements() {
		paintedMachinesHashSum = 0;
		paintedMachines.clear();
	}

	public void justPainted(TE machine) {
		tempPaintedMachines.add(machine);
		// Summing int hash codes into a long keeps the sum order-independent, so the same elements
		// painted in any order give the same total.
		tempPaintedMachinesHashSum += machine.hashCode();
	}

	protected abstract void elementsHaveBeenPainted(RunOnSilentThreadLock paintedLock, AbstractTreeModel<TG, TE> groupInterface, AbstractGroupsList<TG, TE> groupsList);

	protected abstract Icon getNoContentIcon();

	protected abstract String getNoContentText();

	/**
	 * This component contains a series of GbPanels with a limited number of
	 * components each. When a GbPanel reaches the limit of components a new
	 * GbPanel is started.
	 * 
	 */
	class MultiPanelContainer extends ScrollablePanel {
		/**
		 * Guarded by synchronizing on the list itself in every method that reads or changes it.
		 */
		private ArrayList<GbPanel> subPanels = new ArrayList<GbPanel>();
		private GbPanelWrapper wrapper = new GbPanelWrapper(this);

		public MultiPanelContainer() {
		}

		@Override
		public void removeAll() {
			synchronized (subPanels) {
				for (GbPanel panel : subPanels)
					panel.removeAll();
				subPanels.clear();
			}
		}

		public int getSubComponentCount() {
			int total = 0;
			synchronized (subPanels) {
				for (GbPanel panel : subPanels)
					total += panel.getComponentCount();
			}
			return total;
		}

		/**
		 * Appends to the last sub panel until it holds 500 components, then starts another: the
		 * 500th component still goes in the first panel and the 501st opens a second one. The row
		 * index equals the panel's current count, so each component lands at the bottom.
		 */
		public void addSubComponent(JComponent subComponent) {
			synchronized (subPanels) {
				GbPanel panel;
				if (subPanels.size() == 0) {
					panel = newPanel();
				} else {
					panel = subPanels.get(subPanels.size() - 1);
					if (panel.getComponentCount() == 500)
						// maximum
						panel = newPanel();
				}
				panel.add(subComponent, 0, panel.getComponentCount(), 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
			}
		}

		/**
		 * The new panel goes at the row equal to this container's current child count, below the
		 * existing ones.
		 */
		private GbPanel newPanel() {
			String debug = "[MultiPanelContainer] Creating new panel container ( ";
			GbPanel panel;
			synchronized (subPanels) {
				for (GbPanel panel1 : subPanels) 
						debug += panel1.getComponentCount() + " ";
				System.out.println(debug + ")");

				panel = new GbPanel();
				subPanels.add(panel);
				wrapper.add(panel, 0, getComponentCount(), 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
			}
			return panel;
		}

		@Override
		public void paintChildren(Graphics g) {
			
			// A new list is needed rather than clear(), because paintedMachines may be the
			// previous pass's buffer, and clearing it would wipe the stored set.
			tempPaintedMachines = new ArrayList<>();
			tempPaintedMachinesHashSum = 0;

			super.paintChildren(g);
			
			// Skips the callback when the hash sums match, or when the new set is no larger than
			// the previous one and fully contained in it. For example, previous {A,B,C} and now
			// {B,C} skips, while now {C,D} replaces the set and fires.
			if (tempPaintedMachinesHashSum == paintedMachinesHashSum)
				return;
			if (tempPaintedMachines.size() <= paintedMachines.size() && paintedMachines.containsAll(tempPaintedMachines))
				return;
			
			paintedMachines = tempPaintedMachines;
			paintedMachinesHashSum = tempPaintedMachinesHashSum;

			// Paint-complete happened, additional stuff can be queued up
			elementsHaveBeenPainted(paintedLock, groupInterface, AbstractGroupsList.this);

		}

		/**
		 * Renumbers gridy to 0..n-1 after a removal so no empty rows remain in the GridBagLayout.
		 */
		private void relayoutGBLComponents(GbPanel parent) {
			for (int ii = 0; ii < parent.getComponentCount(); ii++) {
				Component c = parent.getComponent(ii);
				GridBagConstraints constraints = parent.getGridBagLayout().getConstraints(c);
				constraints.gridy = ii;
				parent.getGridBagLayout().setConstraints(c, constraints);
			}
		}

		private void relayoutGBLComponents(JPanel parent, GbPanelWrapper parentWrapper) {
			for (int ii = 0; ii < parent.getComponentCount(); ii++) {
				Component c = parent.getComponent(ii);
				GridBagConstraints constraints = parentWrapper.gbl.getConstraints(c);
				constraints.gridy = ii;
				parentWrapper.gbl.setConstraints(c, constraints);
			}
		}

		/**
		 * Iterates sub panels from last to first, so removing an emptied panel from subPanels does
		 * not shift indices still to be visited. An emptied panel is dropped from the list and the
		 * container's rows are renumbered; otherwise only that panel's rows are renumbered.
		 */
		public void removeSubComponent(JComponent rootComponent) {
			synchronized (subPanels) {
				for (int i = subPanels.size() - 1; i >= 0; i--) {
					GbPanel panel = subPanels.get(i);
					Component[] children = panel.getComponents();
					for (int j = 0; j < children.length; j++) {
						Component child = children[j];
						if (child instanceof JComponent && ((JComponent) child).equals(rootComponent)) {
							panel.remove(rootComponent);
							if (panel.getComponentCount() == 0) {
								subPanels.remove(panel);
								relayoutGBLComponents(this, wrapper);
								this.revalidate();
								this.repaint();
							} else {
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

	protected MultiPanelContainer newRootContentsComponent = new MultiPanelContainer();
	protected JScrollPane rootScrollPane;

	// Field initializers run before the subclass constructor body, so getNoContentText and
	// getNoContentIcon here (and getBackground and getNoContentSubText in the constructor) must
	// not depend on subclass fields.
	protected NoContentsInfoPanel rootComponent = new NoContentsInfoPanel(getNoContentText(), getNoContentIcon(), false);
	protected HierarchyPanelListener<TG, TE> hierarchyPanelListener;
	private TG[] coreShowingGroups;
	private AbstractTreeModel<TG, TE> groupInterface;
	// False until setVisible(true); while false, machinesChanged ignores every update.
	private boolean isVisible;
	// Replaced by each initUI and then changed in place by addGroupPanel and machinesChanged.
	private ContentsMetrics stats;
	private SelectionUtil<TG, TE> machineSelectionModel;

	public AbstractGroupsList(HierarchyPanelListener<TG, TE> hierarchyPanelListener) {
		this.hierarchyPanelListener = hierarchyPanelListener;
		machineSelectionModel = new SelectionUtil<TG, TE>(this);

		rootScrollPane = new JScrollPane(newRootContentsComponent);
		rootScrollPane.setBorder(SHBorderFactory.createEmptyBorder());
		rootScrollPane.getViewport().setBackground(getBackground());
		rootComponent.setContentsPanel(rootScrollPane);
		rootComponent.setSubText(getNoContentSubText());
	}

	protected abstract String getNoContentSubText();

	public SelectionUtil<TG, TE> getSelectionModel() {
		return machineSelectionModel;
	}

	public void clearSelectionsNotInGroup(AbstractGroupPanel<TG, TE> exception) {
		// Brackets the clears with setBatchSelection so the listener receives them as one batch;
		// all panels in the map are cleared except the given one.
		this.hierarchyPanelListener.setBatchSelection(true);
		for (AbstractGroupPanel<TG, TE> panel : groupToPanelMap.values()) {
			if (panel != exception)
				panel.clearSelection();
		}
		this.hierarchyPanelListener.setBatchSelection(false);
	}

	public int indexOfGroupPanel(AbstractGroupPanel<TG, TE> panel) {
		return groupPanelList.indexOf(panel);
	}

	// When groupPanel is null, no panel is selected at all.
	public void selectAllExceptIn(final AbstractGroupPanel<TG, TE> groupPanel) {
		for (AbstractGroupPanel<TG, TE> panel : groupPanelList) {
			if (groupPanel != null && panel != groupPanel)
				panel.selectAllElements();
		}
	}

	// Range selection across panels in display order: the first of anchor or lead reached opens
	// the range, and panels strictly between are fully selected. At the second endpoint, the
	// anchor panel selects part of its rows, after its anchor row when the anchor came first.
	// Example: for panels [P0,P1,P2,P3], anchor P1 and lead P3, P2 is selected in full and then
	// P1.selectElements(true) is called.
	public void selectMachinesInGroupsBetween(final AbstractGroupPanel<TG, TE> anchorGroupPanel, AbstractGroupPanel<TG, TE> leadGroupPanel) {
		boolean start = false;
		boolean selectAfterAnchorRow = true;
		for (AbstractGroupPanel<TG, TE> panel : groupPanelList) {
			if (panel == anchorGroupPanel || panel == leadGroupPanel) {
				if (!start) {
					if (panel == leadGroupPanel)
						selectAfterAnchorRow = false;
					start = true;
				} else {
					anchorGroupPanel.selectElements(selectAfterAnchorRow);
					break;
				}
			} else if (start)
				panel.selectAllElements();
		}
	}

	// Needs coreShowingGroups, which initUI sets; decides whether a group that was not built at
	// init time may get a panel later.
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

	protected void addHeading() {}

	// Clears machine subscriptions before rebuilding and sends the new subscription list only
	// after every panel has been added, then sets the empty-state view from the resulting
	// component count.
	public void initUI(AbstractTreeModel<TG, TE> groupInterface, TG[] groups) {
		newRootContentsComponent.removeAll();

		addHeading();

		if (hierarchyPanelListener.getTechClient() != null)
			hierarchyPanelListener.getTechClient().clearMachineSubscriptions();
		clearPaintedElements();
		this.groupInterface = groupInterface;
		this.coreShowingGroups = groups;
		this.groupToPanelMap.clear();
		this.groupPanelList.clear();
		stats = new ContentsMetrics();
		recursiveAddGroups(groupInterface, groups, null);

		if (hierarchyPanelListener.getTechClient() != null)
			hierarchyPanelListener.getTechClient().sendSubscribeList();

		hierarchyPanelListener.notifyOfContentsStatsChange(stats);

		rootComponent.setHasContents(newRootContentsComponent.getSubComponentCount() > 0);
		newRootContentsComponent.revalidate();
		newRootContentsComponent.repaint();
	}

	// showMachineIcons starts as null and is fixed by the first group visited, then reused for its
	// siblings and all descendants. For example, roots [a FilterResultsGroup, any other group]
	// both get icons. Groups that already have a panel are not added again, and empty groups get
	// no panel, but their children are still walked.
	private void recursiveAddGroups(AbstractTreeModel<TG, TE> groupInterface, TG[] groups, Boolean showMachineIcons) {
		if (groups == null)
			return;
		for (int i = 0; i < groups.length; i++) {
			TG group = groups[i];
			if (showMachineIcons == null)
				showMachineIcons = shouldShowIconsFor(group);
			AbstractGroupPanel<TG, TE> abstractGroupPanel = groupToPanelMap.get(group);
			if (abstractGroupPanel == null) {
				if (group.getElementCount() > 0) // Dont show empty panels
					abstractGroupPanel = addGroupPanel(groupInterface, group, showMachineIcons);
			}

			TG[] childrenGroup = groupInterface.getGroupsIn(group);
			recursiveAddGroups(groupInterface, childrenGroup, showMachineIcons);
		}
	}

	private Boolean shouldShowIconsFor(TG group) {
		if (group == null)
			return false;
		if (group instanceof FilterResultsGroup || group instanceof RunToolMachineGroup)
			return true;
		return false;
	}

	private AbstractGroupPanel<TG, TE> addGroupPanel(AbstractTreeModel<TG, TE> groupInterface, TG group, boolean showMachineIcons) {
		// The panel counts as the first group only while the container holds no components.
		AbstractGroupPanel<TG, TE> groupPanel = createGroupPanel(groupInterface, group, hierarchyPanelListener, newRootContentsComponent.getSubComponentCount() == 0, this, showMachineIcons);

		// Headers are set visible only once a second panel exists, on both the previous panel and
		// the new one; a lone panel's header state is left to createGroupPanel.
		if (groupPanelList.size() > 0) {
			AbstractGroupPanel<TG, TE> previousGroupHeader = groupPanelList.get(groupPanelList.size() - 1);
			previousGroupHeader.getGroupHeader().setVisible(true);
			previousGroupHeader.rootComponent.repaint();
			groupPanel.getGroupHeader().setVisible(true);
		}

		newRootContentsComponent.addSubComponent(groupPanel.getRootComponent());
		rootComponent.setHasContents(true);

		groupToPanelMap.put(group, groupPanel);
		groupPanelList.add(groupPanel);
		newRootContentsComponent.revalidate();
		newRootContentsComponent.repaint();

		// Counts all current elements of the group into the stats, which is why machinesChanged
		// skips adding its insertions for a panel it has just created.
		elementsAreShowing(group.getElements());
		stats.groupCount++;
		stats.machineCount += group.getElementCount();

		return groupPanel;
	}

	protected abstract void elementsAreShowing(List<TE> elements);

	protected abstract AbstractGroupPanel<TG, TE> createGroupPanel(AbstractTreeModel<TG, TE> groupInterface, TG group, HierarchyPanelListener hierarchyPanelListener, boolean isFirstGroup, AbstractGroupsList<TG, TE> groupsList, boolean showMachineIcons);

	protected abstract Color getBackground();

	@Override
	public void groupsRemoved(TG parentGroup, TG[] removedChildren, int[] removedIndices) {
	}

	@Override
	public void groupsAdded(TG parentGroup, TG[] insertedChildren, int[] insertedIndices) {}

	@Override
	public void filterProcessorChanged() {}

	@Override
	public void machinesChanged(TG parent, TE[] inserted, TE[] removed, TE[] updated, Machine.MachineChanges updateResults) {
		if (!isVisible)
			return;

		boolean groupPanelCreated = false;

		AbstractGroupPanel<TG, TE> groupPanel = groupToPanelMap.get(parent);
		// A missing panel is created only when elements are inserted and the group lies under one
		// of the root groups.
		if (groupPanel == null) {

			if (inserted != null && inserted.length > 0) {
				boolean shouldBeShowingGroup = shouldBeShowingGroup(parent);
				if (!shouldBeShowingGroup)
					return;

				boolean showIconsForGroup = shouldShowIconsFor(parent);

				groupPanel = addGroupPanel(groupInterface, parent, showIconsForGroup);
				groupPanelCreated = true;
			}
		}

		if (groupPanel != null) {

			addToGroupPanel(groupPanel, parent, inserted, removed, updated, updateResults);

			if (!groupPanelCreated && inserted != null) {
				elementsAreShowing(Arrays.asList(inserted));
			}
			// Updated elements are reported as showing only when the change reports a positive
			// availableCount.
			if (updated != null && updateResults != null && updateResults.availableCount > 0) {
				elementsAreShowing(Arrays.asList(updated));
			}

			if (hierarchyPanelListener.getTechClient() != null)
				hierarchyPanelListener.getTechClient().sendSubscribeList();

			// A panel emptied by this change is removed and the group count is decremented.
			// Machine counts still change below: for example, an existing panel with 2 inserted
			// and 1 removed nets +1.
			if (groupPanel.isEmpty()) {
				groupToPanelMap.remove(parent);
				groupPanelList.remove(groupPanel);
				stats.groupCount--;
				newRootContentsComponent.removeSubComponent(groupPanel.getRootComponent());
				rootComponent.setHasContents(newRootContentsComponent.getSubComponentCount() > 0);
			}

			if (inserted != null && !groupPanelCreated) {
				stats.machineCount += inserted.length;
			}
			if (removed != null)
				stats.machineCount -= removed.length;

			hierarchyPanelListener.notifyOfContentsStatsChange(stats);

			if (updateResults != null) {
				parent.getGroupStats().updateWith(updateResults);
				groupPanel.getGroupHeader().updateWithNewStats();
			}
		}

	}

	protected abstract void addToGroupPanel(AbstractGroupPanel<TG, TE> groupPanel, TG group, TE[] inserted, TE[] removed, TE[] updated, Machine.MachineChanges updateResults);

	public void setVisible(boolean b) {
		this.isVisible = b;
	}

	// Collects each panel's non-empty selection, in display order, into a TreeSelection created by
	// the subclass.
	public void notifySelectionChange() {
		TreeSelection<TG, TE> selection = initTreeSelection();
		for (AbstractGroupPanel<TG, TE> panel : groupPanelList) {
			TE[] groupSelection = panel.getSelectedElements();
			if (groupSelection != null && groupSelection.length > 0)
				selection.addMachines(panel.group, groupSelection);
		}
		notifySelectionChange(selection);
	}

	protected abstract void notifySelectionChange(TreeSelection<TG, TE> selection);

	public void ensureMachineIsSelected(TG group, TE machine) {
		AbstractGroupPanel<TG, TE> groupPanel = groupToPanelMap.get(group);
		if (groupPanel != null) {
			groupPanel.ensureElementIsSelected(group, machine);
			Rectangle groupPanelBounds = groupPanel.rootComponent.getBounds();

			// Sums bounds.y up the parent chain to get the panel's offset inside the container.
			// For example, a panel at y=40 inside a sub panel at y=2000 gives 2040. This assumes
			// the panel sits inside newRootContentsComponent.
			int y = 0;
			Component parent = groupPanel.rootComponent;
			while (parent != this.newRootContentsComponent) {
				y += parent.getBounds().y;
				parent = parent.getParent();
			}
			groupPanelBounds.y = y;
			this.newRootContentsComponent.scrollRectToVisible(groupPanelBounds);
		}

		rootScrollPane.repaint();
	}
	
	protected abstract TreeSelection<TG, TE> initTreeSelection();

}
