/*
 * Writes session history as CSV to the given stream, one line per session under a fixed header. It
 * starts with the data source's already loaded sessions and keeps asking for the next block until
 * the source returns null. After each block it prints progress to standard output. Commas are
 * stripped from fields rather than quoted, so each line splits into exactly eight columns.
 */
package com.syrorio.shelp.tech.history.reports;

import com.syrorio.shelp.proxy.types.AbstractMachine;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.DemoSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.PresentationMachine;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.history.HistoryDataSource;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SessionReport {

	/**
	 * Keeps one optional decimal, so 2.0833 prints as 2.1 and 2.0 as 2.
	 */
	private static DecimalFormat df1 = new DecimalFormat("#############0.#");
	
	/**
	 * Formats the start-time column, in the default time zone, as year, month, day, hour, minute,
	 * second and milliseconds joined by dashes.
	 */
	private static SimpleDateFormat REPORT_FILENAME = new  SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

	public static void generate(OutputStream out, HistoryDataSource source){
		
		PrintStream pout = new PrintStream(out);
		pout.println("Session Type,Remote Entity,Group,Technician Username,Technician Name,Start Time,Duration (mins),OS");
		
		ArrayList<AbstractSession> list = source.getLoadedSessionData();
		int total = 0;
		// The do-while writes the already loaded block before the first fetch, so a source holding
		// a single block still produces its rows.
		do{
			for(AbstractSession session : list){

				String type = "";
				
				// These checks are independent, so a later match overrides an earlier one, and a
				// session matching none gets an empty type.
				if(session instanceof SupportSession) type = "Support";
				if(session instanceof AccessSession) type = "Access";
				if(session instanceof DemoSession) type = "Presentation";
				
				String entity = "";
				String group = "";
				String os = "";
				
				AbstractMachine machine = session.getRemoteMachine();
				// PresentationMachine is tested first and gives only its OS; Machine adds its name
				// and group, and Customer uses its string form as the entity.
				if(machine instanceof PresentationMachine){
					os = machine.getOsSummary();
				}
				else if(machine instanceof Machine){
					entity = ((Machine)machine).getMachineName().getName();
					group = ((Machine)machine).getMachineName().getGroupString();
					if(group == null) group = "";
					os = machine.getOsSummary();
				}
				else if(machine instanceof Customer){
					entity = ""+machine;
					os = machine.getOsSummary();
				}
				
				String techuser = session.getTechnicianUsername();
				String techdisplay = session.getTechnicianDisplayName();
				
				String startTime = REPORT_FILENAME.format(new Date(session.getStartTime()));

				// Duration in milliseconds, e.g. 90000 becomes 1.5 minutes below.
				double durationMins = session.getDuration();

				durationMins = durationMins / 60000d; // convert ms into minutes.

				// Commas are removed so they can't shift the columns; technician fields that are
				// null print as the text null.
				if(entity != null) entity = entity.replaceAll(",", ""); else  entity = "";
				if(group != null) group = group.replaceAll(",", ""); else group = "";
				if(os != null) os = os.replaceAll(",", ""); else os = "";
				if(techuser != null) techuser = techuser.replaceAll(",", "");
				if(techdisplay != null) techdisplay = techdisplay.replaceAll(",", "");

				pout.println(type + "," + entity + "," + group + "," + techuser
						+ "," + techdisplay + "," + startTime
						+ "," + df1.format(durationMins) + "," + os);
				
			}
			
			total += list.size();
			
			System.out.println(list.size() + " sessions in this block, total " + total + "...");
			// A null block ends the loop.
			list = source.getNextSessionDataBlock();
		}
		while(list != null);
		System.out.println("No more sessions, total " + total);
	}
}
