package com.syrorio.shelp.tech.alerts.alerts.details;

/** Callback for any changes to the current alert */
public interface AlertModifyListener
{
    /**
     * Called for user edits. It is not called while existing settings are being loaded.
     */
    public void alertModified();
}
