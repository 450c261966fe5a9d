/*
 * Base for a table view of one machine group: it keeps the group, the access-panel listener and
 * the owning group panel. The constructor leaves model and table unset, so each subclass must
 * build both before getRootComponent or processRemoval are used.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.model.machine.MachineModelChangeListener;

import utils.swing.components.SHJTable;
import utils.swing.simplelist.jtable.SimpleTableModel;

public abstract class AbstractMachineTable implements MachineModelChangeListener{
  protected SimpleTableModel model;
  protected SHJTable table;
  protected AccessPanelListener accessPanelListener;
  protected MachineGroup group;
  protected TableGroupPanel tableGroupPanel;
  public AbstractMachineTable(MachineGroup group,AccessPanelListener accessPanelListener,TableGroupPanel mtgPanel){
    this.accessPanelListener=accessPanelListener;
    this.tableGroupPanel=mtgPanel;
    this.group=group;
  }
  public SHJTable getRootComponent(){
    return this.table;
  }
  public abstract boolean isEmpty();
  public abstract Machine[] getSelectedMachines();
  public abstract void sortByColumn(int columnToSortBy,boolean ascending);
  /**
   * Detaches every listener from the table model, so the discarded table no longer reacts to model
   * events.
   */
  public void processRemoval(){
    model.removeAllListeners();
  }
}
