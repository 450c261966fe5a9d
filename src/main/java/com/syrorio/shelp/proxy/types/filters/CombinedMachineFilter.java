/*
 * Holds which of three machine filtering modes is active, chosen by type, together with settings
 * for both the simple and the advanced mode, so changing the type keeps both sets. The simple
 * filter is never null, because the setter substitutes a new one for null. setTo copies the other
 * object's array and simple filter by reference, so both objects then share them.
 */
package com.syrorio.shelp.proxy.types.filters;

public class CombinedMachineFilter {
	public static final int TYPE_ALL_MACHINES = 0;
	public static final int TYPE_SIMPLE = 1;
	public static final int TYPE_ADVANCED = 2;

	/**
	 * Defaults to 0, which is TYPE_ALL_MACHINES.
	 */
	private int type;

	/**
	 * Starts as an empty array rather than null.
	 */
	private Filter[] advancedFilters = new MachineFilter[0];

	private SimpleMachineFilter simpleMachineFilter = new SimpleMachineFilter();

	public boolean showAllMachines() {
		return type == TYPE_ALL_MACHINES;
	}

	public boolean useSimpleFilter() {
		return type == TYPE_SIMPLE;
	}

	public boolean useAdvancedFilter() {
		return type == TYPE_ADVANCED;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Filter[] getAdvancedFilters() {
		return this.advancedFilters;
	}

	public void setAdvancedFilters(Filter[] advancedFilters) {
		this.advancedFilters = advancedFilters;
	}

	public SimpleMachineFilter getSimpleMachineFilter() {
		return simpleMachineFilter;
	}

	public void setSimpleMachineFilter(SimpleMachineFilter simpleMachineFilter) {
		if (simpleMachineFilter != null) {
			this.simpleMachineFilter = simpleMachineFilter;
		} else {
			this.simpleMachineFilter = new SimpleMachineFilter();
		}
	}

	public void setTo(CombinedMachineFilter machineFilter) {
		this.type = machineFilter.type;
		this.advancedFilters = machineFilter.advancedFilters;
		this.simpleMachineFilter = machineFilter.simpleMachineFilter;
	}
}
