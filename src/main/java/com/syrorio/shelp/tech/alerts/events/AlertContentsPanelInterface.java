package com.syrorio.shelp.tech.alerts.events;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.access.contents.ContentsMetrics;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.alerts.alerts.utils.AlertSelection;

/**
 * Contract for a panel that shows alert contents: it takes alert and group selections, receives
 * metrics updates, and is told whether its details panel is showing.
 */
public interface AlertContentsPanelInterface
{
    void setSelectedAlerts(AlertSelection selection);

    void setSelectedGroups( ResourceContainerGroup[] selectedGroups );

    void setSelectedGroup( ResourceContainerGroup g );

    void updateUIWithMetrics( ContentsMetrics latestContentsMetrics );

    boolean isAlertSelected( ResourceContainer alert );

    /**
     * The group is passed along with the alert so the panel can make it selected within that
     * group.
     */
    void ensureAlertIsSelected( ResourceContainerGroup details, ResourceContainer alert );

    void setDetailsPanelIsShowing( boolean b );
}
