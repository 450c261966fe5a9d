/*
 * A fixed list of machine IDs used as an alert location: the IDs are written after the superclass
 * fields as a count followed by each string, read back the same way, and returned as the targets
 * whatever the registry, machine list or round.
 */
package com.syrorio.shelp.proxy.types.alertlocs;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;

import java.util.ArrayList;

import valriza.message.Message;

public class StaticListAloc extends AlertLocation {

	//identifier of this alert location type
	public static final Object ID = "StaticListAloc";
	/**
	 * Target machine IDs; may be null, which serialises and summarises as zero entries.
	 */
	String[] ids;
	
	/* (non-Javadoc)
	 * @see com.syrorio.shelp.proxy.types.AlertLocation#toMessage(utils.message.Message)
	 */
	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		// A null list is written as count 0, so fromMessage restores it as an empty array rather
		// than null.
		if (ids == null) {
			m.append(0);
		} else {
			m.append(ids.length);
			for (int i=0; i<ids.length; ++i) {
				m.append(ids[i]);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.syrorio.shelp.proxy.types.AlertLocation#fromMessage(utils.message.Message)
	 */
	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		int count = m.getNextInt();
		// A negative count from the message is rejected before any IDs are read.
		if (count < 0) {
			throw new IllegalArgumentException("Invalid machine ID count: " + count);
		}
		ArrayList<String> idList = new ArrayList<String>();
		for (int i=0; i<count; ++i) {
			idList.add(m.getNextString());
		}
		ids = idList.toArray(new String[idList.size()]);
	}
	
	public StaticListAloc(String[] ids) {
		this.ids = ids;
	}
	
	public StaticListAloc() {}
	
	
	@Override
	public boolean isServerLocated() {
		return false;
	}

	@Override
	public String[] getTargetMachines(MachineRegistryInterface macreg,
			ArrayList<Machine> allMachines,
			long round) {
		// Returns this same array, so the result is null if the list was never set.
		return ids;
	}

	@Override
	public String getMachineSummary() {
		if (ids == null)
			return Language.get("STATIC_LIST_ALERT_LOCATION", new Object[] { "0" });
		else
			return Language.get("STATIC_LIST_ALERT_LOCATION", new Object[] { ids.length });
	}

}
