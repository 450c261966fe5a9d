/*
 * Keeps two views of triggered alerts in step: each LocatedAlert lists the machine IDs it is
 * triggered on, and each MachineInfo lists the alert IDs triggered on it. setAlertTriggered and
 * setAlertReset change both views and report through AlertNotifyState which view changed. The
 * verifyState overloads clear entries that point at missing or inactive alerts. The
 * AlertAllocationListener supplies both registries and receives a push for each change.
 */
package com.syrorio.shelp.proxy.alerts;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.ResourceContainer;

import java.util.ArrayList;

import utils.switches.Switches;

public class AlertStateManager 
{
	/**
	 * Verify the triggered state of every machine and every alert in the registry
	 * Different from others as it fully verifies EVERYTHING
	 */
	public static void verifyAllStateExpensive( AlertAllocationListener listener )
	{
		// Machines are checked first, then each LocatedAlert runs the expensive scan, which walks
		// every machine once per inactive alert.
		Machine machines[] = listener.getMachineRegistry().getMachineNamesAdvanced();
		
		for( Machine machine : machines )
		{
			AlertStateManager.verifyState( listener, machine );
		}
		
		ArrayList<ResourceContainer> alerts = listener.getAlertRegistry().getAll();
		for( ResourceContainer res : alerts )
		{
			if( res instanceof LocatedAlert )
				verifyState( listener, (LocatedAlert)res, true );
		}
	}
	
	/**
	 * Every alert-side change in this class is reported through this one call.
	 */
	private static void alertStateChanged( AlertAllocationListener listener, LocatedAlert alert )
	{
		listener.pushUpdatedAlertState( alert );
	}
	
	/**
	 * The machine record is passed to notifyMachineAlertStateChanged only when the
	 * SH_alertTriggerSavesMachineDB switch is on; the push by machine ID happens every time.
	 */
	private static void machineAlertStateChanged( AlertAllocationListener listener, Machine machine )
	{
		if( Switches.SH_alertTriggerSavesMachineDB )
			listener.notifyMachineAlertStateChanged( machine.getMachineInfo() );
		
		listener.pushUpdatedMachineAlertState( machine.getID() );
	}
	
	/**
	 * Resets alert IDs the machine lists whose alert is no longer in the registry, and notifies
	 * only when asmAlertReset reports a change.
	 */
	public static void verifyState( AlertAllocationListener listener, Machine machine )
	{
		MachineInfo info = machine.getMachineInfo();
		ArrayList<String> alerts = info.getTriggeredAlertIDs();
		
		for( String alertID : alerts )
		{
			if( listener.getAlertRegistry().get( alertID ) == null )
			{
				System.out.println( "[AlertVerify] Machine " + machine.getName().getName() + " has " + alertID + " as triggered but does not exist, resetting" );
				
				if( info.asmAlertReset( alertID ) )
					machineAlertStateChanged( listener, machine );
			}
		}
	}
	
	/**
	 * Only inactive alerts are touched. Without expensive, only machines on the alert's own list
	 * are reset. With expensive, every machine is also checked, which catches machines that still
	 * list the alert when the alert side no longer names them.
	 */
	public static void verifyState( AlertAllocationListener listener, LocatedAlert alert, boolean expensive )
	{
		// If alert is inactive then it should not be triggered
		if( !alert.isActive() )
		{
			ArrayList<String> machines = alert.getTriggeredMachines();
			
			if( machines.size() > 0 )
			{
				for( String alMachineID : machines ) 
				{
					System.out.println( "[AlertVerify] Alert " + alert.getName() + " is inactive but has " + alMachineID + " listed as triggered, resetting" );
					
					alert.forceRemoveTriggeredMachine( alMachineID );
					// Pushed once per removed machine, so three listed machines give three alert
					// updates.
					alertStateChanged( listener, alert );
					
					Machine machine = listener.getMachineRegistry().getMachineByID( alMachineID );
					if( machine != null )
					{
						if( machine.getMachineInfo().asmAlertReset( alert.getID() ) )
							machineAlertStateChanged( listener, machine );
					}
				}	
			}
			
			if( expensive )
			{
				Machine[] allMachines = listener.getMachineRegistry().getMachineNamesAdvanced();
				for( Machine machine : allMachines )
				{
					if( machine.getMachineInfo().asmAlertReset( alert.getID() ) )
					{
						System.out.println( "[AlertVerify] Alert " + alert.getName() + " is inactive but has " + machine.getName() + " lists it as triggered, resetting" );
						machineAlertStateChanged( listener, machine );	
					}
				}
			}
		}
	}
	
	/**
	 * Returns all-false flags when the ID is not a LocatedAlert (a null lookup included) or the
	 * machine is unknown. For an inactive alert it returns all-false flags after cleaning up the
	 * alert.
	 */
	public static AlertNotifyState setAlertTriggered( String alertID, String machineID, AlertAllocationListener listener, String reason )
	{
		AlertNotifyState notifyState = new AlertNotifyState();

		ResourceContainer resc = listener.getAlertRegistry().get( alertID );
		if( !( resc instanceof LocatedAlert ) )
		{
			System.out.println( "Attempted to trigger non-alert: " + resc );
			notifyState.alertStateChanged = false;
			notifyState.machineAlertedStateChanged = false;
			
			return notifyState;
		}
		
		LocatedAlert alert = (LocatedAlert)resc;
		
		Machine machine = listener.getMachineRegistry().getMachineByID( machineID );
		if( machine == null )
		{
			System.out.println( "Attempted to trigger alert " + alertID + " for removed machine " + machineID );
			return notifyState;
		}
		MachineInfo info = machine.getMachineInfo();
		
		if( CentralDebugging.PX_ALERT_EVENTS )
			System.out.println( "[AlertState] Alert " + alert.getName() + " (" + alertID + ") triggered for " + info.getMachineName().getName() + " (" + reason + ")" );
		
		// Sanity - it should not be on
		if( !alert.isActive() )
		{
			verifyState( listener, alert, false );
			return notifyState;
		}
		
		// Read before this machine is added, so it reflects the alert's state on entry.
		notifyState.alertStateChanged = !alert.isTriggered();

		// Each side is checked on its own, so a half-set pair gets completed. A repeat call with
		// both sides already set sends no notifications.
		if( !alert.isMachineTriggered( machineID ) )
		{
		
			// Update the "machines that have this alert triggered"
			notifyState.machineAlertedStateChanged = true;
			alert.asmMachineTriggered( machineID );
			alertStateChanged( listener, alert );
		}
		
		// Update the "alerts this machine has triggered"
		if( !info.isAlertTriggered( alert.getID() ) )
		{
			notifyState.machineAlertedStateChanged = true;
			info.asmAlertTriggered( alert.getID() );
			machineAlertStateChanged( listener, machine );
		}
		
		return notifyState;
	}

	/**
	 * A removed machine does not stop the reset: the alert side is still cleared, so the alert
	 * keeps no stale machine ID.
	 */
	public static AlertNotifyState setAlertReset( String alertID, String machineID, AlertAllocationListener listener, String reason )
	{
		AlertNotifyState notifyState = new AlertNotifyState();
		
		ResourceContainer resc = listener.getAlertRegistry().get( alertID );
		if( !( resc instanceof LocatedAlert ) )
		{
			System.out.println( "Attempted to reset non-alert: " + resc );
			notifyState.alertStateChanged = false;
			notifyState.machineAlertedStateChanged = false;
			
			return notifyState;
		}
		
		LocatedAlert alert = (LocatedAlert)resc;

		// Machine could have been removed in the meantime
		MachineInfo info;
		Machine machine = listener.getMachineRegistry().getMachineByID( machineID );
		if( machine == null )
		{
			info = null;
			
			if( CentralDebugging.PX_ALERT_EVENTS )
				System.out.println( "[AlertState] Alert " + alert.getName() + " (" + alertID + ") reset for (removed machine " + machineID + ") (" + reason + ")" );
		}
		else
		{
			info = machine.getMachineInfo();
			
			if( CentralDebugging.PX_ALERT_EVENTS )
				System.out.println( "[AlertState] Alert " + alert.getName() + " (" + alertID + ") reset for " + info.getMachineName().getName() + " (" + reason + ")" );
		}
		
		// Sanity - it should not be on
		if( !alert.isActive() )
		{
			verifyState( listener, alert, false );
			return notifyState;
		}
		
		// Before we do anything, get the current triggered state
		boolean currentlyTriggered = alert.isTriggered();
			
		if( alert.isMachineTriggered( machineID ) )
		{
			// Update the "machines that have this alert triggered"
			notifyState.machineAlertedStateChanged = true;
			alert.asmMachineReset( machineID );
			alertStateChanged( listener, alert );
		}
		
		// Update the "alerts this machine has triggered"
		if( info != null )
		{
			if( info.isAlertTriggered( alert.getID() ) )
			{
				notifyState.machineAlertedStateChanged = true;
				info.asmAlertReset( alert.getID() );
				machineAlertStateChanged( listener, machine );
			}
		}
		
		if( currentlyTriggered && !alert.isTriggered() )
			notifyState.alertStateChanged = true;

		return notifyState;
	}
};
