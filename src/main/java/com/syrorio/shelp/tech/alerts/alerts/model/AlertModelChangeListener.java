/*
 * Narrows the generic model change listener to alert groups and ResourceContainer elements, with
 * no methods of its own.
 */
package com.syrorio.shelp.tech.alerts.alerts.model;

import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.alerts.ResourceContainerGroup;
import com.syrorio.shelp.tech.hierarchy.model.AbstractModelChangeListener;

public interface AlertModelChangeListener extends AbstractModelChangeListener<ResourceContainerGroup, ResourceContainer> {

}
