/*
 * Defines the generic callback contract through which a hierarchy panel reports renames,
 * selections, element moves and panel visibility changes back to its owner. It is typed by a group
 * type TG and an element type TE, and the bound TG extends TreeGroup<TG, TE> ties each group type
 * to its own element type. AccessPanelListener extends it with MachineGroup and Machine, so
 * machine-specific callbacks reuse the same selection and visibility methods.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

public interface HierarchyPanelListener<TG extends TreeGroup<TG, TE>, TE extends TreeElement>
{
	public void renameSelectedNode(TG group);
	public void notifyOfContentsStatsChange(ContentsMetrics metrics);
	public void setBatchSelection(boolean enabled);
	public TechClient getTechClient();
	public void setSelectedGroups(Object source, TG[] groups);
	public void setSelectedGroup(Object source, TG group);
	public void setSelectedElements(Object source, TreeSelection<TG, TE> machineSelection, boolean showDetails);
	public void setElementName(TG group, TE machine, MachineName newName);
	public void moveElements(TE[] machines, TG group);
	public void setDetailsPanelVisiblity(boolean visible);
	public boolean isDetailsPanelVisible();
	public void setContentsPanelVisible(boolean visible);
	public void setHierarchyPanelVisible(boolean visible);
	public void ensureElementSelected(TG group, TE machine);
	public void setDetailsPanelState(boolean gSelected, boolean mSelected);
}
