/*
 * Holds the results of an alert filter as a located-alert group with a temporary flag.
 * newResultsGroup always creates the group as temporary. The protected constructor lets subclasses
 * choose the flag instead.
 */
package com.syrorio.shelp.tech.alerts.alerts.model;

import com.syrorio.shelp.tech.alerts.LocatedAlertGroup;
import com.syrorio.shelp.tech.hierarchy.model.TemporaryTreeGroupInterface;

public class FilterAlertResultsGroup extends LocatedAlertGroup
									implements TemporaryTreeGroupInterface
{
	private boolean isTemporary=false;

	protected FilterAlertResultsGroup(String groupName,boolean isTemporary)
	{
		super(groupName);
		this.setTemporary(isTemporary);
	}

	public static FilterAlertResultsGroup newResultsGroup(String name)
	{
		// The true argument here is what makes every factory-built results group temporary.
		return new FilterAlertResultsGroup(name,true);
	}

	@Override
	public void setTemporary(boolean isTemporary) {

		this.isTemporary=isTemporary;
	}

}
