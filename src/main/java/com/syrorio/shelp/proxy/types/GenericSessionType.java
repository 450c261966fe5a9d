/*
 * Read-only view of a session: its timing, descriptions, technician, recording availability,
 * identifier and operating system details.
 */
package com.syrorio.shelp.proxy.types;

public interface GenericSessionType {
    public long getStartTime();

    public long getDuration();

    public String getDescription();

    public String getAdditionalDescription();

    public String getTechnicianDisplayName();

    public boolean hasSessionRecording();

    public String getSessionID();

    public String getOSSummary();

    public int getOsBaseType();

    public int getOsVariant();
}
