/*
 * Base class for a table of the machines in one group: it keeps the group, the access panel
 * listener and the owning TableGroupPanel for subclasses, and receives model changes as a
 * MachineModelChangeListener. Subclasses must create model and table; the constructor sets
 * neither.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeListener;

import utils.swing.components.SHJTable;
import utils.swing.simplelist.jtable.SimpleTableModel;

public abstract class AbstractMachineTable implements MachineModelChangeListener
{
    protected SimpleTableModel model;
    protected SHJTable table;
    
    protected AccessPanelListener accessPanelListener;
    protected MachineGroup group;
    protected TableGroupPanel tableGroupPanel;
    
    public AbstractMachineTable(MachineGroup group, AccessPanelListener accessPanelListener, TableGroupPanel tableGroupPanel)
    {
        this.accessPanelListener = accessPanelListener;
        this.tableGroupPanel = tableGroupPanel;
        this.group = group;
    }
    
    /**
     * Returns null until the subclass has built its table.
     */
    public SHJTable getRootComponent() { return table; }
    
    public abstract boolean isEmpty();
    public abstract Machine[] getSelectedMachines();
    public abstract void sortByColumn(int columnToSortBy, boolean ascending);
}
