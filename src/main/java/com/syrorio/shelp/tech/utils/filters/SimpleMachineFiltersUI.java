/*
 * Panel for the simple filter mode: a MachinePickerTree bound to a SimpleMachineFilter, wrapped in
 * a NoContentsInfoPanel that shows a placeholder message while the filter is empty.
 * setMachineTreeModel should come before setExistingFilter and showPicker, since both pass the
 * stored model on to tree models and the picker dialog. showPicker opens a picker over the current
 * filter, reloads the panel from it once the dialog returns, and notifies the listener.
 */
package com.syrorio.shelp.tech.utils.filters;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.filters.SimpleMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.utils.MachinePickerTree;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.UIManager;

import utils.swing.SwingUtil;
import utils.swing.components.NoContentsInfoPanel;

public class SimpleMachineFiltersUI {
    private JPanel rootComponent = new JPanel(new BorderLayout());
    private NoContentsInfoPanel noContentsInfoPanel;
    private MachinePickerTree tree;
    private SimpleMachineFilter simpleMachineFilter;
    private MachineTreeModel model;
    private FilterChangeListener filterListener;

    public SimpleMachineFiltersUI(FilterChangeListener listener) {
        this.filterListener = listener;
        initUI();
    }

    private void initUI() {
        // Starts as an empty filter and is replaced by each setExistingFilter call.
        simpleMachineFilter = new SimpleMachineFilter();
        tree = new MachinePickerTree(simpleMachineFilter, false, true);

        noContentsInfoPanel = new NoContentsInfoPanel(Language.get("MACHINE_FILTERS_NONE"), null, false, false);
        noContentsInfoPanel.setContentsPanel(tree.getRootComponent());
        noContentsInfoPanel.setBorder(UIManager.getBorder("ScrollPane.border"));

        rootComponent.add(noContentsInfoPanel, BorderLayout.CENTER);
    }

    public JPanel getRootComponent() {
        return rootComponent;
    }

    public void setMachineTreeModel(MachineTreeModel model) {
        this.model = model;
    }

    /**
     * Stores the filter even when null, so getFilter then returns null; the tree model is rebuilt
     * only for a non-empty filter, and otherwise the placeholder is shown.
     */
    public void setExistingFilter(SimpleMachineFilter filter) {
        simpleMachineFilter = filter;
        if (filter == null || filter.isEmpty()) {
            noContentsInfoPanel.setHasContents(false);
        } else {
            noContentsInfoPanel.setHasContents(true);
            SimpleMachineFilterTreeModel smpm = new SimpleMachineFilterTreeModel(filter, model);
            tree.setMachineTreeModel(smpm);
        }
    }

    /**
     * Only the root panel's enabled flag changes; the tree and info panel are not updated.
     */
    public void setEnabled(boolean b) {
        rootComponent.setEnabled(b);
    }

    public SimpleMachineFilter getFilter() {
        return getFilter(tree, model);
    }

    public SimpleMachineFilter getFilter(MachinePickerTree tree, MachineTreeModel model) {
        return simpleMachineFilter;
    }

    public void showPicker() {
        // The dialog tree is built on the held filter object, and getFilter hands back that same
        // object, so any changes the dialog made to it are what gets reloaded below.
        MachinePickerTree dialogTree = new MachinePickerTree(simpleMachineFilter, true, true);
        dialogTree.setMachineTreeModel(model);
        MachinePickerTree.MachinePickerDialog mpd = dialogTree.new MachinePickerDialog(false);

        mpd.showDialog(SwingUtil.getRootPaneContainer(rootComponent));

        SimpleMachineFilter filter = getFilter(dialogTree, model);
        setExistingFilter(filter);

        // Called on every return from the picker, whether or not the filter was changed.
        filterListener.filterChanged();
    }
}
