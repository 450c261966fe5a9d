package com.syrorio.shelp.proxy.reporting;

import com.syrorio.shelp.tech.reporting.ReportRequest;

/**
 * Base of the reports the server generates; holds the request that asked for it.
 */
public abstract class Report {

	private final ReportRequest request;

	public Report(ReportRequest request) {
		this.request = request;
	}

	public ReportRequest getReportRequest() {
		return request;
	}
}
