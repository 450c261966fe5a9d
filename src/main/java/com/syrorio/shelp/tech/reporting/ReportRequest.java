/*
 * Describes one report: its format, type, machine filter, optional machine IDs, notify flag and
 * optional history search. toMessage and fromMessage write and read the fields in one fixed order,
 * with a string placeholder when there is no history search. The server-side user, context and
 * history source are never written into the message and must be set after reading. The file name
 * combines the localized title for the type, a millisecond timestamp, an optional index and an
 * extension for the format.
 */
package com.syrorio.shelp.tech.reporting;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.history.SearchConfig;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.history.HistoryDataSource;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.message.MessageUtils;

public class ReportRequest 
{
	/**
	 * Timestamp down to milliseconds, so two reports made within the same millisecond differ only
	 * by the index.
	 */
	private static SimpleDateFormat REPORT_FILENAME = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
	
	public static final int FORMAT_CSV = 0;
	public static final int FORMAT_HTML = 1;
	public static final int FORMAT_PDF = 2;
	
	public static final int TYPE_ACCESS_HARDWARE = 0;
	public static final int TYPE_ACCESS_USAGE = 1;
	public static final int TYPE_HISTORY_SESSIONS = 2;
	public static final int TYPE_HISTORY_TECH_ACTIVITY = 3;
	
	/**
	 * Kept as bytes so that toMessage's append and fromMessage's getNextByte agree on the field's
	 * type.
	 */
	public static final byte MACHINES_ALL    = 0;
	public static final byte MACHINES_ONLINE = 1;
	public static final byte MACHINES_OFFLINE = 2;
	
	public int reportFormat;
	public int reportType;
	public boolean notify;
	public byte machineFilter = MACHINES_ALL;
	public String[] machineIDs = null;
	
	/**
	 * Set only on the server side; toMessage does not write them.
	 */
	public transient TechUser serverSideRequestingUser;
	public transient MergedTechGroup serverSideRequestingContext;
	
	public SearchConfig historySearchConfig;
	
	// for the history search...
	public HistoryDataSource transient_historySource;
	
	public void reportOnAllMachines()
	{
		this.machineFilter = MACHINES_ALL;
	}
	
	public void reportOnHistory(SearchConfig historySearchConfig)
	{
		this.historySearchConfig = historySearchConfig;
	}

	public void reportOnOnlinelMachines()
	{
		this.machineFilter = MACHINES_ONLINE;
	}

	public void reportOnOfflinelMachines()
	{
		this.machineFilter = MACHINES_OFFLINE;
	}
	
	public void setCSV()
	{
		this.reportFormat = FORMAT_CSV;
	}
	
	public void setPDF()
	{
		this.reportFormat = FORMAT_PDF;
	}
	
	public void setHTML()
	{
		this.reportFormat = FORMAT_HTML;
	}
	
	/**
	 * The order of fields here must match the reads in fromMessage exactly.
	 */
	public Message toMessage()
	{		
		Message m = new Message();
		m.append(this.reportFormat);
		m.append(this.reportType);
		m.append(this.machineFilter);
		m.append(this.machineIDs);
		m.append(this.notify);
		
		// The null string keeps the field count fixed, so fromMessage can tell whether a history
		// search was sent.
		if (this.historySearchConfig == null)
			m.append((String)null);
		else
			m.append(this.historySearchConfig.toMessage());
			
		return m;
	}
	
	public static ReportRequest fromMessage(Message m)
	{
		ReportRequest ret = new ReportRequest();
		ret.reportFormat = m.getNextInt();
		ret.reportType = m.getNextInt();
		ret.machineFilter = m.getNextByte();
		ret.machineIDs = m.getNextStringArray();
		ret.notify = m.getNextBoolean();
		
		// type 0 marks the null placeholder written by toMessage
		if (m.getNextType() == 0)
		{
			m.getNextString();
			ret.historySearchConfig = null;
		}
		else
			ret.historySearchConfig = SearchConfig.fromMessage(m.getNextMessage());
		
		return ret;
	}

	/**
	 * An unknown filter value matches no machine. For example, with MACHINES_ONLINE and a machine
	 * that is not available, the result is false.
	 */
	public boolean includeMachine(Machine m)
	{
		if (this.machineFilter == MACHINES_ALL)
			return true;
		
		if (this.machineFilter == MACHINES_ONLINE && m.isAvailable())
			return true;
		
		if (this.machineFilter == MACHINES_OFFLINE && !m.isAvailable())
			return true;
		
		return false;
	}
	
	/**
	 * Needs both server-side fields set, which fromMessage does not do.
	 */
	public boolean userCanViewMachine(Machine m)
	{
		return this.serverSideRequestingUser.canLoggedInTechUserSeeMachine(m, this.serverSideRequestingContext);		
	}

	/**
	 * Example: index 2, FORMAT_PDF and TYPE_HISTORY_SESSIONS give the localized
	 * REPORT_SESSION_TITLE, then " - ", the timestamp, " 2" and ".pdf". An index of zero adds no
	 * number, and an unknown format adds no extension.
	 */
	public String getReportFileName(int index)
	{		
		// avoid overwriting from previous report today of this type... just add a number if this is the case.
		String name = REPORT_FILENAME.format(new Date(System.currentTimeMillis()));
		if (index > 0)
			name += " " + index;
				
		if (this.reportFormat == FORMAT_CSV)
			name += ".csv";
		else if (this.reportFormat == FORMAT_HTML)
			name += ".html";
		if (this.reportFormat == FORMAT_PDF)
			name += ".pdf";
		
		return Language.get(getReportNameTag()) + " - " + name;
	}
	
	/**
	 * Any type other than the three named here, including TYPE_ACCESS_USAGE, gets the usage title.
	 */
	public String getReportNameTag()
	{
		if (this.reportType == TYPE_HISTORY_SESSIONS)
			return "REPORT_SESSION_TITLE";
		else if (this.reportType == TYPE_HISTORY_TECH_ACTIVITY)
			return "REPORT_TECHNICIANS_TITLE";
		else if (this.reportType == TYPE_ACCESS_HARDWARE)
			return "REPORT_INVENTORY_TITLE";
		else
			return "REPORT_USAGE_TITLE";
	}
	
	/**
	 * Writes the request in the same message form as toMessage, so the file can be read back with
	 * fromMessage.
	 */
	public void saveTo(File requestSave) throws IOException
	{
		Message m = toMessage();
		byte[] data = MessageUtils.messageToBytes(m);
		FileUtil.writeFile(requestSave, data);
	}
}
