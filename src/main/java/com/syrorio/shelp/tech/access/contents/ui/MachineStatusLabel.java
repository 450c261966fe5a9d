/*
 * Shows a machine's availability and use state as HTML label text beside a StatusIcon that draws
 * the matching glyph. setMachine stores the machine, hands it to the icon and builds the text.
 * updateTimer later rewrites only the grey "in use ... ago" suffix for idle machines, reusing the
 * status word that setMachine saved. Until setMachine has run, updateTimer does nothing.
 */
package com.syrorio.shelp.tech.access.contents.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import javax.swing.JLabel;

public class MachineStatusLabel extends JLabel {
	private StatusIcon icon = new StatusIcon();
	/**
	 * The bare state word from the latest setMachine, without any grey suffix; updateTimer
	 * rebuilds the label text from it.
	 */
	private String machineStatus;
	private ElapsedTimeFormatter etf = new ElapsedTimeFormatter();
	private Machine machine;
	
	public MachineStatusLabel() {
		setIcon( icon );
	}

	public String getMachineStateText() {
		return machineStatus;
	}
	
	public void updateTimer() {
		if ( machine == null ) return;
		
		// Only idle machines get a refreshed suffix. A restart or upgrade note outranks the suffix
		// in setMachine, so the text is left alone in those cases.
		if ( machine.isAvailable() && machine.isInUse() == Machine.IN_USE_NO ) {
			String lastUsedTime = getLastUsedTimeString();
			if ( !machine.needsRestarting() && !machine.needsUpgrading() && lastUsedTime != null && lastUsedTime.length() > 0 ) {
				setText( "<html>" + machineStatus + " <font color=\"#999999\">" + lastUsedTime + "</font>" );
			}
		}
	}
	
	public void setMachine( Machine machine ) {
		this.machine = machine;
		icon.setMachine( machine );
		if ( machine.isAvailable() ) {
			String lastUsedTime = "";
			machineStatus = "";
			// An active session outranks the in-use flag. An unknown use state leaves the status
			// empty, so the text may be only a note or nothing.
			if ( machine.getActiveSessionCount() > 0 ) {
				machineStatus =  Language.get( "IN_SESSION" );
			} else if ( machine.isInUse() == Machine.IN_USE_YES ) {
				machineStatus =  Language.get( "MACHINE_IN_USE" );
			} else if ( machine.isInUse() == Machine.IN_USE_UNKNOWN ) {
				machineStatus = "";
			} else if ( machine.isInUse() == Machine.IN_USE_NO ) {
				machineStatus = Language.get( "MACHINE_NOT_IN_USE" );
				lastUsedTime = getLastUsedTimeString();
			}
			String text = "";
			if ( machine.needsRestarting() ) {
				// With an empty status, the note stands alone and has no brackets or grey colour.
				if ( machineStatus != null && machineStatus.length() > 0 ) text = machineStatus + " <font color=\"#999999\">(" + Language.get( "NEEDS_UPDATING" ) + ")</font>";
				else text = Language.get( "NEEDS_UPDATING" );
			} else if ( machine.needsUpgrading() ) {
				if ( machineStatus != null && machineStatus.length() > 0 ) text = machineStatus + " <font color=\"#999999\">(" + Language.get( "NEEDS_UPGRADING" ) + ")</font>";
				else text = Language.get( "NEEDS_UPGRADING" );
			} else if ( lastUsedTime != null && lastUsedTime.length() > 0 ) {
				text = machineStatus + " <font color=\"#999999\">" + lastUsedTime + "</font>";
			} else {
				text = machineStatus;
			}
			text = "<html>" + text;
			setText( text );
		} else {
			// The offline text is plain rather than HTML, and machineStatus keeps it.
			machineStatus =  Language.get( "OFFLINE" );
			setText( machineStatus );
		}
	}
	
	private String getLastUsedTimeString() {
		long time = machine.getLastInUseTimeMillis(); 
		// Zero means no use was recorded. Returning null makes both callers skip the suffix.
		if ( time == 0L ) return null;
		long diff = System.currentTimeMillis() - time;
		// Truncates to whole seconds with a floor of one second, so 2,750 ms becomes 2,000 and 400
		// ms, or a negative gap, becomes 1,000.
		if ( diff < 1000 ) diff = 1000L;
		else diff = (diff / 1000) * 1000;
		return "(" + Language.get( "MACHINE_IN_USE" ) + " " + etf.getFormattedTimeAgo( diff ) + ")";
	}
	
}
