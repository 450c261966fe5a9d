package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.hierarchy.model.AbstractModelChangeListener;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JViewport;

/**
 * Base class for a group panel. Can represent a group in a tree model or
 * in a table of contents model.
 *
 * <TG> the tree group class.
 * <TE> the tree element class of the group.
 *
 * Each group in the tree will make its own group panel in the accordion panel.
 */
public abstract class AbstractGroupPanel<TG extends TreeGroup<TG, TE>, TE extends TreeElement>
implements AbstractModelChangeListener<TG, TE>
{
    /** The root component. */
    protected JViewport rootComponentPane = new JViewport();
    protected JPanel rootContentPanel = new JPanel(new BorderLayout());

    /** The main listener. */
    protected HierarchyPanelListener panelListener;

    ////////////////////
    // MODEL
    //
    /** The tree node. */
    protected TG group;

    /** The model on which the tree and the group list is based on. */
    protected AbstractTreeModel<TG, TE> machineModel;
    /** The model's groups list. */
    protected AbstractGroupsList<TG, TE> groupsList;

    ////////////////////
    // UI
    //
    //
    /** Whether this is the first group added; passed on to the group label. */
    private final boolean isFirstGroupAdded;

    /** Listener for selecting the group's elements by clicking the group title. */
    private final GroupTitleClickListener clickListener = new GroupTitleClickListener();

    ////////////////////
    // Label UI
    /** Panel containing the label and images. */
    private GroupPanelLabel<TG, TE> groupLabel;

    /**
     * Filter processor changes are ignored here.
     */
    @Override
    public void filterProcessorChanged() {
    }

    /**
     * Called from initUI, not from the constructor, so a subclass can set its own fields before
     * the label is built.
     */
    protected abstract GroupPanelLabel<TG, TE> initLabel(HierarchyPanelListener mainGUIComponent, TG group, boolean isFirstGroupAdded);

    /**
     * Create an instance.
     * @param machineModel
     * @param group
     * @param panelListener
     * @param isFirstGroupAdded
     */
    public AbstractGroupPanel(AbstractTreeModel<TG, TE> machineModel, TG group, HierarchyPanelListener panelListener, boolean isFirstGroupAdded, AbstractGroupsList<TG, TE> groupsList)
    {
        this.machineModel = machineModel;
        this.panelListener = panelListener;
        this.group = group;
        this.groupsList = groupsList;
        this.isFirstGroupAdded = isFirstGroupAdded;
    }

    /**
     * Initialize the main components.
     */
    protected void initUI() {
        // initUI must be called after construction. Until then groupLabel is null and the viewport
        // has no view.
        groupLabel = initLabel(panelListener, group, isFirstGroupAdded);
        rootContentPanel.add(groupLabel, BorderLayout.NORTH);
        // The label is added but starts hidden.
        groupLabel.setVisible(false);

        ////////////////////
        // Add listener for selecting the whole node when clicking on the title label
        //
        groupLabel.addMouseListener(clickListener);

        // The content panel is shown through a viewport and not added directly.
        rootComponentPane.setView(rootContentPanel);
    }

    class GroupTitleClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // Clicking the title toggles the selection. If every element is already selected it
            // clears the selection, otherwise it selects every element of the label's group.
            if (!allElementsSelected()) {
                selectAllElementsInGroup(groupLabel.getGroup());
            } else {
                clearSelection();
            }
        }
    }

    /** Fire a selection of all machines or units.	 */
    protected void selectAllElements() {
        // Uses this panel's own group, whereas the title click uses the group from the label.
        selectAllElementsInGroup(group);
    }

    /**
     * @return true if all the nodes are selected, false otherwise.
     */
    protected abstract boolean allElementsSelected();

    /** Fire a selection of all machines or units. */
    protected abstract void selectAllElementsInGroup(TG group);

    /**
     * Unselect all the elements
     */
    protected abstract void clearSelection();

    /**
     * Selects the elements of this group in panel listener.
     */
    protected abstract void selectElements(boolean areComponentsInFocus);

    public abstract void selectLastElement();

    public abstract void selectFirstElement();

    public abstract void grabFocus();

    public abstract TE[] getSelectedElements();



    public JViewport getRootComponent() {
        return rootComponentPane;
    }

    public GroupPanelLabel<TG, TE> getGroupHeader() {
        return groupLabel;
    }

    public abstract boolean isEmpty();

    public abstract void ensureElementIsSelected(TE selectedMachine);

    public AbstractGroupsList<TG, TE> getGroupsList() {
        return groupsList;
    }

    public abstract void processRemoval();

    public abstract Rectangle getElementBounds(TE element);
}
