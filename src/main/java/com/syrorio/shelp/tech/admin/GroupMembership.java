/*
 * Pairs a TechGroup with member and admin flags. Equality and hashCode depend on the group alone,
 * so memberships for the same group with different flags are equal and collide as set or map keys.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.proxy.config.TechGroup;

public class GroupMembership {

	private TechGroup group;
	private boolean member;
	private boolean groupAdmin;

	public GroupMembership(TechGroup group, boolean isMember, boolean isAdmin) {
		this.group = group;
		setGroupMembership(isMember, isAdmin);
	}
	public String toString()
	{
		return group.getName()+" member:"+member+" admin:"+groupAdmin;
	}
	
	/**
	 * Both flags start false with this constructor.
	 */
	public GroupMembership(TechGroup group) {
		this.group = group;
	}

	public String getGroupName() {
		return group.getName();
	}

	public void setGroupMembership(boolean isMember, boolean isAdmin) {
		this.member = isMember;
		this.groupAdmin = isAdmin;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Flags are ignored here, matching hashCode.
		if( o instanceof GroupMembership )
		{
			return ((GroupMembership)o).group.equals(this.group);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return group == null ? 0 : group.hashCode();
	}

	public boolean isMember() {
		return member;
	}

	public boolean isAdmin() {
		return groupAdmin;
	}

	public void setIsMember(boolean isMember) {
		this.member = isMember;
	}

	public void setIsAdmin(boolean isAdmin) {
		groupAdmin = isAdmin;
	}

	public TechGroup getGroup() {
		return group;
	}

}
