package com.syrorio.utils.authentication;

public class LDAPProperties {
	public String baseDN;
	public String filter;
	private boolean isSimple;
	private boolean isAdvanced;
	
	public String[] groups;
	
	/**
	 * If neither mode was set, the mode is inferred: no baseDN means simple.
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
	}

	public void setAdvanced() {
		this.isSimple = false;
		this.isAdvanced = true;
	}
	
	/**
	 * Shallow copy; the groups array is shared with the original.
	 */
	public Object clone() {
		LDAPProperties props = new LDAPProperties();
		props.baseDN = this.baseDN;
		props.filter = this.filter;
		props.groups = this.groups;
		props.isSimple = this.isSimple;
		props.isAdvanced = this.isAdvanced;
		return props;
	}
	
}
