/*
 * Listener contract for alert tree changes, fixing the generic listener's group type to
 * ResourceContainerGroup and its element type to ResourceContainer.
 */
package com.syrorio.shelp.tech.alerts.alerts.model;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractModelChangeListener;

public interface AlertModelChangeListener
    extends AbstractModelChangeListener<ResourceContainerGroup, ResourceContainer> {}
