/*
 * Filters machines by name, parent group, any single ancestor group, the full group string or a
 * comparison string of all details, using the checks in Filter. It also converts filter arrays to
 * and from Message: each filter becomes a nested message of isShow, field name, text and action,
 * in that order, appended to one top-level message, and filtersFromMessage reads nested messages
 * back until none remain. Unknown field names, non-machine input and a null field name exclude the
 * item.
 */
package com.syrorio.shelp.proxy.types.filters;

import com.syrorio.shelp.proxy.types.AbstractMachine;
import com.syrorio.shelp.proxy.types.Machine;

import valriza.message.Message;

public class MachineFilter extends Filter {

	public MachineFilter() {
		super(true);
	}

	public MachineFilter(boolean isShow, String field, int checkAction, String text) {
		super(true, isShow, field, checkAction, text);
	}

	/**
	 * include compares these names with equals, and they are stored as plain text in XML and
	 * messages.
	 */
	public static String FIELD_NAME = "Filter_Name";
	public static String FIELD_GROUP = "Filter_Group";
	public static String FIELD_ANCESTOR_SINGLE = "Filter_Ancestor_Single";
	public static String FIELD_ANCESTOR = "Filter_Ancestor";
	public static String FIELD_DETAILS = "Filter_FullDetails";

	@Override
	public boolean include(AbstractMachine customerOrMachine) {
		Machine machine;
		if (customerOrMachine instanceof Machine == false) {
			return false;
		}
		machine = (Machine) customerOrMachine;
		String fieldNameToFilter = getFieldNameToFilter();
		// A filter without a field name has no value to test, so it excludes the machine.
		if (fieldNameToFilter == null) {
			return false;
		}
		if (fieldNameToFilter.equals(FIELD_NAME)) {
			return checkIsIncludedByFilter(machine.getMachineName().getName());
		} else if (fieldNameToFilter.equals(FIELD_GROUP)) {
			String parent = machine.getMachineName().getParentGroup();
			return checkIsIncludedByFilter(parent);
		} else if (fieldNameToFilter.equals(FIELD_ANCESTOR_SINGLE)) {
			// The machine is included if any single group passes; with NEQUALS, one differing
			// group is therefore enough.
			String[] groups = machine.getMachineName().getGroup();
			if (groups == null) {
				return false;
			}
			for (String group : groups) {
				if (checkIsIncludedByFilter(group)) {
					return true;
				}
			}
			return false;
		} else if (fieldNameToFilter.equals(FIELD_ANCESTOR)) {
			String groups = machine.getMachineName().getGroupString();
			return checkIsIncludedByFilter(groups);
		} else if (fieldNameToFilter.equals(FIELD_DETAILS)) {
			return checkIsIncludedByFilter(machine.toComparisonString());
		} else {
			return false;
		}
	}

	@Override
	protected String getRootTag() {
		return "MachineFilter";
	}

	public static Message toMessage(Filter[] filters) {
		Message top = new Message();
		for (Filter genfilter : filters) {
			// Every element must be a MachineFilter, or this cast throws.
			MachineFilter filter = (MachineFilter) genfilter;
			top.append(filterToMessage(filter));
		}
		return top;
	}

	public static Message filterToMessage(MachineFilter filter) {
		Message m = new Message();
		m.append(filter.isShow());
		m.append(filter.getFieldNameToFilter());
		m.append(filter.getCheckActionText());
		m.append(filter.getCheckAction());
		return m;
	}

	public static MachineFilter filterFromMessage(Message m) {
		MachineFilter filter = new MachineFilter();
		boolean isShow = m.getNextBoolean();
		String fieldNameToFilter = m.getNextString();
		String checkActionText = m.getNextString();
		int checkAction = m.getNextInt();
		// The message holds the text before the action, the reverse of setState's parameter order,
		// so the values are read into locals first and then passed in setState's order.
		filter.setState(isShow, fieldNameToFilter, checkAction, checkActionText);
		return filter;
	}

	public static MachineFilter[] filtersFromMessage(Message m) {
		if (m == null) {
			return null;
		}
		// The array is sized from m.length() and filled with one nested message per filter; a null
		// message gives null rather than an empty array.
		MachineFilter[] filters = new MachineFilter[m.length()];
		int i = 0;
		while (m.hasNext()) {
			Message sub = m.getNextMessage();
			filters[i++] = filterFromMessage(sub);
		}
		return filters;
	}
}
