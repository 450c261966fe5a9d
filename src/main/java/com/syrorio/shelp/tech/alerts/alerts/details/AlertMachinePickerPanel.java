/*
 * Wraps the combined machine filter editor in a padded panel for an alert and reports user edits
 * to an AlertModifyListener. load fills the editor from a saved filter, getMachineFilter reads the
 * current filter back, and filterChanged forwards each edit except those caused by load.
 */
package com.syrorio.shelp.tech.alerts.alerts.details;

import com.syrorio.shelp.proxy.types.filters.CombinedMachineFilter;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.utils.filters.CombinedMachineFiltersUI;
import com.syrorio.shelp.tech.utils.filters.FilterChangeListener;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import utils.swing.customlaf.SHBorderFactory;

public class AlertMachinePickerPanel implements FilterChangeListener
{
    private JPanel rootComponent=new JPanel();
    private CombinedMachineFiltersUI combinedFiltersUI;

    private MachineTreeModel model;
    private AlertModifyListener modify;
    /**
     * True only while load runs, so filter changes caused by loading are not reported as edits.
     */
    private boolean initialising;

    public JPanel getRootComponent() {
        return rootComponent;
    }

    public AlertMachinePickerPanel(AlertModifyListener modify, MachineTreeModel model)
    {
        this.modify=modify;
        this.model=model;
        initUI();
    }

    public void initUI() {
        // The editor is given this panel as its FilterChangeListener, so its changes reach
        // filterChanged.
        combinedFiltersUI=new CombinedMachineFiltersUI(this,true);
        combinedFiltersUI.setMachineTreeModel(model);
        rootComponent.setBorder(SHBorderFactory.createEmptyBorder(3,3,3,3));
        rootComponent.setLayout(new BorderLayout());
        rootComponent.add(combinedFiltersUI.getRootComponent(),BorderLayout.CENTER);
    }

    public void filterChanged() {
        // modify may be null, in which case changes are simply not reported.
        if (modify!=null && !initialising) {
            modify.alertModified();
        }
    }

    /** Set the existing filter objects */
    public void load(CombinedMachineFilter machineFilter)
    {
        initialising=true;
        try
        {
            combinedFiltersUI.setExistingFilters(machineFilter);
        }
        finally {
            // Reset in finally so that a failing load does not leave later edits suppressed.
            initialising=false;
        }
    }

    public CombinedMachineFilter getMachineFilter() {
        return combinedFiltersUI.getMachineFilter();
    }
}
