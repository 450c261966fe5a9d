/*
 * Declares a per-technician toolbox registry: storing and fetching each TechUser's ToolBox,
 * registering its resources and forcing an immediate save.
 */
package com.syrorio.shelp.common.toolbox;

import com.syrorio.shelp.proxy.config.TechUser;

public interface ToolBoxRegistryAPI {

    public abstract void setToolBoxFor(TechUser user, ToolBox toolBox);

    public abstract void registerToolBoxResources(ToolBox toolBox);

    public abstract void saveImmediately();

    /**
     * Returns the ToolBox for the specified technician.
     */
    public abstract ToolBox getToolBoxFor(TechUser u);

}
