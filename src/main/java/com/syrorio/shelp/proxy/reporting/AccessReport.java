/*
 * Base for access reports: a concrete report is chosen from the request, given its output stream
 * through initAccessReport, fed one machine at a time through addMachine, and closed with
 * finishAccessReport.
 */
package com.syrorio.shelp.proxy.reporting;

import com.syrorio.shelp.proxy.reporting.csv.CSVAccessReport;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.reporting.ReportRequest;

import java.io.IOException;
import java.io.OutputStream;

public abstract class AccessReport extends Report {

	public AccessReport(ReportRequest request) {
		super(request);
	}

	/**
	 * Any other format throws UnsupportedReportException instead of returning null.
	 */
	public static AccessReport createAccessReport(ReportRequest request) {
		// Format 0 is CSV
		if (request.reportFormat == 0) {
			return new CSVAccessReport(request);
		}
		throw new ReportGenerator.UnsupportedReportException();
	}

	public abstract void initAccessReport(OutputStream fout);

	public abstract void finishAccessReport();

	public abstract void addMachine(Machine m, MachineInfo machineInfo) throws IOException;
}
