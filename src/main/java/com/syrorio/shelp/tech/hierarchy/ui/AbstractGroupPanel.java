/*
 * Base for the panel of one group in a list: it holds the group, its model and its owning list,
 * and places a header label from the subclass's initLabel at the top of a BorderLayout panel. The
 * header starts hidden; a click on it selects every element of its group, or clears the selection
 * if all are already selected. Subclasses supply the selection logic and the element queries.
 */
package com.syrorio.shelp.tech.hierarchy.ui;

import com.syrorio.shelp.tech.access.HierarchyPanelListener;
import com.syrorio.shelp.tech.hierarchy.model.AbstractModelChangeListener;
import com.syrorio.shelp.tech.hierarchy.model.AbstractTreeModel;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A basic view of a group in the list, with a clickable title label.
 */
public abstract class AbstractGroupPanel<TG extends TreeGroup<TG, TE>,
        TE extends TreeElement> implements AbstractModelChangeListener<TG, TE> {

    protected JPanel rootComponent = new JPanel(new BorderLayout());
    protected HierarchyPanelListener panelListener;
    protected TG group;
    protected AbstractTreeModel<TG, TE> machineModel;

    protected AbstractGroupsList<TG, TE> groupsList;

    private final GroupTitleClickListener clickListener = new GroupTitleClickListener();

    private GroupPanelLabel<TG, TE> groupLabel;

    /**
     * Called from this constructor before subclass field initializers run, so implementations can
     * rely only on the arguments passed in.
     */
    protected abstract GroupPanelLabel<TG, TE> initLabel(HierarchyPanelListener panelListener, TG group, boolean isFirstGroupAdded);

    @Override
    public void filterProcessorChanged() {
    }

    public AbstractGroupPanel(AbstractTreeModel<TG, TE> machineModel, TG group,
                              HierarchyPanelListener panelListener, boolean isFirstGroupAdded, AbstractGroupsList<TG, TE> groupsList) {
        this.machineModel = machineModel;
        this.panelListener = panelListener;
        this.group = group;
        this.groupsList = groupsList;

        this.groupLabel = initLabel(panelListener, group, isFirstGroupAdded);
        this.rootComponent.add(groupLabel, BorderLayout.NORTH);

        // the group title is hidden initially
        groupLabel.setVisible(false);
        groupLabel.addMouseListener(clickListener);
    }

    public GroupPanelLabel<TG, TE> getGroupHeader() {
        return groupLabel;
    }

    public AbstractGroupsList<TG, TE> getGroupsList() {
        return groupsList;
    }

    class GroupTitleClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
                // Acts as a toggle: a click selects every element of the label's group, and a
                // click while all are selected clears the selection.
                if(!allElementsSelected()) {
                    selectAllElementsInGroup(groupLabel.getGroup());
                } else {
                    clearSelection();
                }
        }
    }
    /**
     * Uses the group held by this panel rather than the label's group.
     */
    protected void selectAllElements(){
        selectAllElementsInGroup(group);
    }

    protected abstract boolean allElementsSelected();

    protected abstract void selectAllElementsInGroup(TG group);

    protected abstract void clearSelection();

    protected abstract void selectElements(boolean next);
    protected abstract void selectLastElement();
    protected abstract void selectFirstElement();

    public abstract TE[] getSelectedElements();

    public JComponent getRootComponent() {
        return rootComponent;
    }

    /**
     * Only the field is replaced; the already-created label is not given the new listener here.
     */
    public void setAccessPanelListener(HierarchyPanelListener panelListener) {
        this.panelListener = panelListener;
    }

    public abstract boolean isEmpty();

    public abstract void ensureElementIsSelected(TG group, TE element);
}
