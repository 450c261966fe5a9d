/*
 * Holds one technician or technician group entry of a machine access report, read field by field
 * from a Message. Entries sort with groups (isTechnician false) before technicians, and then by
 * name, ignoring case.
 */
package com.syrorio.shelp.tech.access.details.accessreport;

import com.syrorio.shelp.proxy.TechGroupPermissions;

import valriza.message.Message;

public class AccessRow implements Comparable<AccessRow> {

    private String name;
    private boolean isTechnician; //technician or technician group
    private boolean canAccessMachine;
    private TechGroupPermissions permissions;

    public AccessRow() {

    }

    protected String getName() {
        return name;
    }

    /**
     * Reads the fields in wire order. The permissions message follows only when access is granted,
     * so permissions stays null for rows without machine access.
     */
    public static AccessRow fromMessage(Message m) {
        AccessRow row = new AccessRow();
        row.name = m.getNextString();
        row.isTechnician = m.getNextBoolean();
        row.canAccessMachine= m.getNextBoolean();
        if (row.canAccessMachine) {
            row.permissions = TechGroupPermissions.fromMessage(m.getNextMessage());
        }
        return row;
        
    }

    public boolean isTechnician() {
        return isTechnician;
    }

    public boolean canAccessMachine() {
        return canAccessMachine;
    }

    public TechGroupPermissions getPermissions() {
        return permissions;
    }

    /**
     * Boolean.compare puts false first, so groups sort ahead of technicians; names are then
     * compared in lower case.
     */
    @Override
    public int compareTo(AccessRow o) {
        if (isTechnician != o.isTechnician) {
            return Boolean.compare(isTechnician, o.isTechnician);
        }
        return name.toLowerCase().compareTo(o.name.toLowerCase());
    }

}
