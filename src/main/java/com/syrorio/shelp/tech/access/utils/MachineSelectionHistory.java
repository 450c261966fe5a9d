/*
 * Keeps past machine group selections on a FixedSizeStack of capacity 100. A push is skipped when
 * it equals the current top element by element, and both methods lock on the stack so that
 * concurrent pushes and pops do not interleave.
 */
package com.syrorio.shelp.tech.access.utils;

import com.syrorio.shelp.tech.access.model.machine.MachineGroup;

import java.util.Arrays;

import utils.progtools.collections.FixedSizeStack;

public class MachineSelectionHistory {
	
	private final FixedSizeStack<MachineGroup[]> selectionHistory = new FixedSizeStack<MachineGroup[]>(100);
	
	// the selection array is stored as given, without a copy
	public void addSelection(MachineGroup[] selection) {
	
		synchronized(selectionHistory) {
			MachineGroup[] peek = selectionHistory.peek();
			// E.g. adding the same groups twice in a row stores them only once.
			if(peek != null && Arrays.equals(peek, selection)) {
				return;
			}
			System.out.println("[MachineSelectionHistory] Added " + Arrays.toString(selection));
			
			selectionHistory.put(selection);
		}
	}
	
	public MachineGroup[] removeSelection() {
		MachineGroup[] val = null;
		
		synchronized(selectionHistory) {
			val = selectionHistory.pop();
			System.out.println("[MachineSelectionHistory] Removed " + Arrays.toString(val));
		}
		
		return val;
	}
	

}
