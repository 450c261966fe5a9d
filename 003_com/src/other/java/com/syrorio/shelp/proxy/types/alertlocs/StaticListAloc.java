/*
 * Describes an alert location as a fixed list of machine ID strings that are returned as given.
 * The list is carried in a message as a count followed by one string per ID, written after the
 * superclass fields, and rebuilt in that same order.
 */
package com.syrorio.shelp.proxy.types.alertlocs;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;

import java.util.ArrayList;

import utils.message.Message;

public class StaticListAloc extends AlertLocation {

	public final static Object ID = "StaticListAloc";

	String[] ids;
	
	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		// A null list is written as a count of 0, so after a round trip it reads back as an empty
		// array rather than null.
		if(ids==null)
			m.append(0);
		else {
			m.append(ids.length);
			for(int i=0; i<ids.length; i++)
				m.append(ids[i]);
		}
	}
	
	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		int l = m.getNextInt();
		ids = new String[l];
		for(int i=0; i<l; i++)
			ids[i] = m.getNextString();
	}
	
	public StaticListAloc(String[] ids) {
		this.ids = ids;
	}
	
	public StaticListAloc() {
		
	}
	
	@Override
	public boolean isServerLocated() {
		return false;
	}

	/**
	 * The registry, machine list and dealer are ignored; the stored array itself is returned, so
	 * callers share it.
	 */
	@Override
	public String[] getTargetMachines(MachineRegistryInterface macreg, ArrayList<Machine> allMachines, long dealer) {
		return ids;
	}


	@Override
	public String getMachineSummary() {
		if(ids ==null)
			return Language.get("STATIC_LIST_ALERT_LOCATION", "0");
		return Language.get("STATIC_LIST_ALERT_LOCATION", ids.length);
	}
	
}
