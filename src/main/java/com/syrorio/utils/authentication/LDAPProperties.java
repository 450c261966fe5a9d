/*
 * Settings for LDAP user lookup: a base DN, a filter, groups and attribute filters, plus three
 * mode flags. Each setter leaves at most one of those flags true. isSimple and getLDAPType derive
 * the mode, and clone gives a copy that shares its arrays.
 */
package com.syrorio.utils.authentication;

import com.syrorio.shelp.proxy.authentication.ldap.AttributeVerificationRequest;

public class LDAPProperties {
	/**
	 * How users are matched: by group membership (simple), by attribute values, or by a raw
	 * search filter (advanced).
	 */
	public enum LDAPType { GROUP, ATTRIBUTE_FILTER, ADVANCED }

	public String baseDN;
	public String filter;
	private boolean isSimple;
	private boolean isAdvanced;
	private boolean isAttributeFilter;
	
	public String[] groups;
	public AttributeVerificationRequest[] attributeFilters;
	
	/**
	 * With no simple or advanced flag set, a null baseDN counts as simple, so a fresh instance
	 * reports simple, while an attribute-filter instance that has a baseDN reports not simple.
	 */
	public boolean isSimple() {
		if (!isSimple && !isAdvanced) {
			return baseDN == null;
		}
		return isSimple;
	}

	public void setSimple() {
		this.isSimple = true;
		this.isAdvanced = false;
		this.isAttributeFilter = false;
	}

	public void setAdvanced() {
		this.isSimple = false;
		this.isAdvanced = true;
		this.isAttributeFilter = false;
	}

	public LDAPType getLDAPType() {
		// The attribute-filter flag wins; otherwise the same rule as isSimple chooses between
		// GROUP and ADVANCED.
		if (isAttributeFilter) return LDAPType.ATTRIBUTE_FILTER;
		return isSimple() ? LDAPType.GROUP : LDAPType.ADVANCED;
	}

	public void setGroupLDAPType() {
		setSimple();
	}

	public void setAdvancedLDAPType() {
		setAdvanced();
	}

	public void setFilterByAttributeLDAPType() {
		this.isSimple = false;
		this.isAdvanced = false;
		this.isAttributeFilter = true;
	}

	/**
	 * True while nothing has been set: no base DN, filter, groups or attribute filters, and no
	 * mode chosen.
	 */
	public boolean isDefault() {
		return baseDN == null && filter == null && (groups == null || groups.length == 0)
				&& (attributeFilters == null || attributeFilters.length == 0)
				&& !isSimple && !isAdvanced && !isAttributeFilter;
	}
	
	/**
	 * Shallow copy: groups and attributeFilters are the same array objects, so changing their
	 * elements affects the original, while reassigning fields does not.
	 */
	public Object clone() {
		LDAPProperties props = new LDAPProperties();
		props.baseDN = this.baseDN;
		props.filter = this.filter;
		props.groups = this.groups;
		props.isSimple = this.isSimple;
		props.isAdvanced = this.isAdvanced;
		props.isAttributeFilter = this.isAttributeFilter;
		props.attributeFilters = this.attributeFilters;
		return props;
	}
	
}
