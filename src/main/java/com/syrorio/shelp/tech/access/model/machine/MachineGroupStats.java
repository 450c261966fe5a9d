/*
 * Keeps per-group machine counters on top of DescendentTreeStats. add and remove adjust them from
 * a machine's current state, updateWith applies a MachineChanges delta, and the descendent
 * callbacks change only activeSessionCount. Increments and decrements are symmetric, so counts
 * stay right only if a machine has the same state when removed as when it was added.
 */
package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.hierarchy.model.stats.DescendentTreeStats;

import java.util.ArrayList;

public class MachineGroupStats extends DescendentTreeStats<Machine>
{
	public int offlineCount = 0;
	public int availableCount = 0;
	public int needRestartCount = 0;
	public int supportsAutoUpdateCount = 0;
	public int needUpgradeCount = 0;
	public int monitored = 0;
	public int autoUpdating = 0;
	public int allowMonitoring = 0;
	/**
	 * Sum of active sessions over counted machines; MachineGroup reports this instead of the
	 * element count for active-session groups.
	 */
	public int activeSessionCount = 0;

	@Override
	public void copyFrom( DescendentTreeStats<Machine> treeStats )
	{
		super.copyFrom( treeStats );
		// The cast assumes the source is also a MachineGroupStats, and any other type throws
		// ClassCastException.
		MachineGroupStats fileTreeStats = ( MachineGroupStats ) treeStats;
		offlineCount = fileTreeStats.offlineCount;
		availableCount = fileTreeStats.availableCount;
		needRestartCount = fileTreeStats.needRestartCount;
		supportsAutoUpdateCount = fileTreeStats.supportsAutoUpdateCount;
		needUpgradeCount = fileTreeStats.needUpgradeCount;
		monitored = fileTreeStats.monitored;
		autoUpdating = fileTreeStats.autoUpdating;
		allowMonitoring = fileTreeStats.allowMonitoring;
		activeSessionCount = fileTreeStats.activeSessionCount;
	}
	
	@Override
	public void remove( Machine machine )
	{
		super.remove( machine );
		
		// Available machines feed the detailed counters and unavailable ones only offlineCount;
		// for example, an unavailable machine holding 2 sessions changes offlineCount by one and
		// leaves activeSessionCount alone.
		if ( machine.isAvailable() )
		{
			availableCount--;
			if ( machine.needsRestarting() )
				needRestartCount--;
			if ( machine.supportsAutoUpdating() )
				supportsAutoUpdateCount--;
			if ( machine.needsUpgrading() )
				needUpgradeCount--;
			if ( machine.isMonitored() )
				monitored--;
			if ( machine.isAutoUpdating() )
				autoUpdating--;
			if ( machine.allowMonitoring() )
				allowMonitoring--;
			activeSessionCount -= machine.getActiveSessionCount();			
		}
		else
		{
			offlineCount--;
		}
	}
	
	@Override
	public void add( Machine machine )
	{
		super.add( machine );

		if ( machine.isAvailable() )
		{
			availableCount++;
			if ( machine.needsRestarting() )
				needRestartCount++;
			if ( machine.supportsAutoUpdating() )
				supportsAutoUpdateCount++;
			if ( machine.needsUpgrading() )
				needUpgradeCount++;
			if ( machine.isMonitored() )
				monitored++;
			if ( machine.isAutoUpdating() )
				autoUpdating++;
			if ( machine.allowMonitoring() )
				allowMonitoring++;
			activeSessionCount += machine.getActiveSessionCount();			
		}
		else
		{
			offlineCount++;
		}		
	}

	@Override
	public void updateWith(Machine.MachineChanges stats)
	{
		// A null delta leaves every counter, including the base stats, unchanged; otherwise each
		// field adds its signed change, such as -1 for activeSessionCount from removeSessions.
		if ( stats == null )
			return;
		
		super.updateWith( stats );
		offlineCount += stats.offlineCount;
		availableCount += stats.availableCount;
		needRestartCount += stats.needRestartCount;
		supportsAutoUpdateCount += stats.supportsAutoUpdateCount;
		needUpgradeCount += stats.needUpgradeCount;
		monitored += stats.monitored;
		autoUpdating += stats.autoUpdating;
		allowMonitoring += stats.allowMonitoring;
		activeSessionCount += stats.activeSessionCount;
	}
	
	@Override
	public void descendentsRemoved( ArrayList<Machine> removedItems )
	{
		super.descendentsRemoved(removedItems);
		
		// Only activeSessionCount changes here, and the other counters are not touched.
		for ( Machine m : removedItems )
			activeSessionCount -= m.getActiveSessionCount();		
	}


	@Override
	public void descendentsAdded( ArrayList<Machine> addedMachines )
	{
		super.descendentsAdded(addedMachines);
		
		for ( Machine m : addedMachines )
			activeSessionCount += m.getActiveSessionCount();		
	}
	
	@Override
	public void descendentUpdated( Machine.MachineChanges copyStateFrom )
	{
		// A null change is ignored before the base class sees it.
		if ( copyStateFrom == null )
			return;
		
		super.descendentUpdated(copyStateFrom);
		activeSessionCount += copyStateFrom.activeSessionCount;
	}
}
