/*
 * Declares the callbacks that a tree-style hierarchy panel makes: renaming, selecting and moving
 * groups and elements, showing or hiding panels, and reporting content metrics. It is generic in a
 * group type and an element type.
 */
package com.syrorio.shelp.tech.access;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;
import com.syrorio.shelp.tech.hierarchy.model.TreeGroup;
import com.syrorio.shelp.tech.hierarchy.utils.TreeSelection;

/**
 * TG must be a TreeGroup parameterised on itself and TE, which ties each group type to its own
 * element type.
 */
public interface HierarchyPanelListener<TG extends TreeGroup<TG, TE>, TE extends TreeElement> {
    void renameSelectedNode(TG name);

    void notifyOfContentsStatsChange(ContentsMetrics contentsMetrics);

    void setBatchSelection(boolean b);

    TechClient getTechClient();

    /**
     * The source argument identifies where the selection change came from. There are forms for an
     * array of groups and for a single group.
     */
    public void setSelectedGroups(Object source, TG[] selections);

    public void setSelectedGroup(Object source, TG selections);

    void setSelectedElements(Object source, TreeSelection<TG, TE> selection, boolean b);

    void setElementName(TG group, TE e, MachineName name);

    void moveElements(final TE[] toBeMoved, TG destGroup);

    void setDetailsPanelVisiblity(boolean bln);

    boolean isDetailsPanelVisible();

    void setContentsPanelVisible(boolean bln);

    void setHierarchyPanelVisible(boolean b);

    /**
     * An element can be selected either by its group and element or by a uuid string.
     */
    void ensureElementSelected(TG groupToSelect, TE interestingMachine);

    void ensureElementSelected(String uuid);

    void setDetailsPanelState(boolean b, boolean b1);

}
