/*
 * Tests machines by one of four named properties (name, parent group, full group string or full
 * comparison text) and converts filter arrays to and from Message objects. Every instance is built
 * with remote access true. A filter's message fields are written as isShow, field name, text and
 * check action, and filterFromMessage reads them back in that same order.
 */
package com.syrorio.shelp.proxy.types.filters;

import com.syrorio.shelp.proxy.types.AbstractMachine;
import com.syrorio.shelp.proxy.types.Machine;

import utils.message.Message;

public class MachineFilter extends Filter
{
	public MachineFilter()
	{
		super(true);
	}

	public MachineFilter(boolean isShow, String field, int checkAction, String text)
	{
		super(true, isShow, field, checkAction, text);
	}

	/**
	 * Values stored in fieldNameToFilter. They select which machine property include passes to the
	 * check, and any other value makes include return false.
	 */
	public static String FIELD_NAME = "Filter_Name";
	public static String FIELD_GROUP = "Filter_Group";
	public static String FIELD_ANCESTOR = "Filter_Ancestor";
	public static String FIELD_DETAILS = "Filter_FullDetails";
	
	

	@Override
	public boolean include(AbstractMachine customerOrMachine)
	{						
		if (!(customerOrMachine instanceof Machine))
			return false; //cannot be included as it is not a machine
		
		Machine machine = (Machine)customerOrMachine;
		
		if (this.fieldNameToFilter == null)
			return false; //no field name, nothing to test
		if (this.fieldNameToFilter.equals(FIELD_NAME))
			return checkIsIncludedByFilter(machine.getMachineName().getName());
		else if (this.fieldNameToFilter.equals(FIELD_GROUP))
		{
			String parent = machine.getMachineName().getParentGroup();
			return checkIsIncludedByFilter(parent);
		}
		else if (this.fieldNameToFilter.equals(FIELD_ANCESTOR))
		{
			String groups = machine.getMachineName().getGroupString();
			return checkIsIncludedByFilter(groups);
		}
		else if (this.fieldNameToFilter.equals(FIELD_DETAILS))						
			return checkIsIncludedByFilter(machine.toComparisonString());
		else
			return false;
	}

	@Override
	protected String getRootTag() 
	{
		return "MachineFilter";
	}
	
	
	/**
	 * Every element must be a MachineFilter or the cast throws ClassCastException. Each filter
	 * becomes one nested sub-message of the returned message.
	 */
	public static Message toMessage(Filter[] machineFilters)
	{
		Message top = new Message();
		for (Filter genfilter : machineFilters)
		{
			MachineFilter filter = (MachineFilter) genfilter;
			top.append(filterToMessage(filter));
		}
		return top;
	}
	
	public static Message filterToMessage(MachineFilter filter)
	{
		Message m = new Message();
		m.append(filter.isShow);
		m.append(filter.fieldNameToFilter);
		m.append(filter.checkActionText);
		m.append(filter.checkAction);
		return m;
	}
	
	public static MachineFilter filterFromMessage(Message m)
	{
		boolean isShow = m.getNextBoolean();
		String field = m.getNextString();
		String text = m.getNextString();
		int checkAction = m.getNextInt();
		return new MachineFilter(isShow, field, checkAction, text);
	}
	
	/**
	 * The array is sized by m.length(), on the assumption that it counts the nested sub-messages
	 * written by toMessage, one per filter.
	 */
	public static MachineFilter[] filtersFromMessage(Message m)
	{
		MachineFilter[] filters = new MachineFilter[m.length()];
		int i = 0;
		while(m.hasNext())
		{
			Message sub = m.getNextMessage();
			filters[i++] = filterFromMessage(sub);
		}
		return filters;
	}
}
