/*
 * Produces reports on a single low-priority background thread: createReport queues a request and
 * blocks until that thread returns a result or a failure. Each request is dispatched by type to an
 * access or history report. The report is written through buffering, GZIP and a bandwidth-limiting
 * stream into memory. It is then wrapped in a ReportResult and saved under
 * reports/<year>/<month>/<tech user ID>/<millis>.report. LOCK ties choosing a free file name to
 * opening that file.
 */
package com.syrorio.shelp.proxy.reporting;

import com.syrorio.shelp.common.history.SearchConfig;
import com.syrorio.shelp.proxy.MachineDB;
import com.syrorio.shelp.proxy.ProxyServer;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;
import com.syrorio.shelp.tech.history.reports.SessionReport;
import com.syrorio.shelp.tech.history.reports.TechnicianActivityReport;
import com.syrorio.shelp.tech.reporting.ReportRequest;
import com.syrorio.shelp.tech.reporting.ReportResult;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.zip.GZIPOutputStream;

import utils.files.FileUtil;
import utils.stream.LimitedBandwidthOutputStream;

public class ReportGenerator {

	/** The directory to put report files. */
	private static File REPORTS_DIRECTORY = new File("configuration", "reports");

	/**
	 * Created and started when the class initializes; every caller's requests are handled by this
	 * one thread, in arrival order.
	 */
	private static final ReportGenerationThread GENERATION_THREAD = new ReportGenerationThread();

	/**
	 * Java monitors are reentrant, so createReportFile can take this lock again while
	 * createAccessReport or createHistoryReport already holds it.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Rethrows, on the caller's thread, any Throwable raised while generating; yields null for a
	 * report type that createReportNow does not handle.
	 */
	public static ReportResult createReport(ReportRequest request) throws Throwable {
		return GENERATION_THREAD.addRequest(request);
	}

	private static ReportResult createReportNow(ReportRequest request) throws IOException {
		// Types 0 and 1 are access reports, types 2 and 3 history reports
		if (request.reportType == 0 || request.reportType == 1) {
			return createAccessReport(request);
		} else if (request.reportType == 2 || request.reportType == 3) {
			return createHistoryReport(request);
		}

		return null;
	}

	/**
	 * Type 2 accepts only format 0, while type 3 passes whether the format equals 2 on to the
	 * generator; both read from request.transient_historySource.
	 */
	private static ReportResult createHistoryReport(ReportRequest request) throws IOException {
		// This output stream is where we generate the report, before copying
		// it to the file.
		ByteArrayOutputStream byteArrayResult = new ByteArrayOutputStream();

		// Create a filtering output stream for the report.
		BufferedOutputStream bout = new BufferedOutputStream(new GZIPOutputStream(new LimitedBandwidthOutputStream(byteArrayResult)));

		// Get the SearchConfig that was transmitted.
		SearchConfig sconfig = request.historySearchConfig;
		if (sconfig == null) {
			throw new IOException("History report has null SearchConfig");
		}

		// Generate the report
		try {
			if (request.reportType == 2) {
				if (request.reportFormat != 0) {
					throw new UnsupportedReportException();
				}
				SessionReport.generate(bout, request.transient_historySource);
			} else if (request.reportType == 3) {
				TechnicianActivityReport report = new TechnicianActivityReport();
				report.generate(request.reportFormat == 2, bout, request.transient_historySource);
			} else {
				throw new UnsupportedReportException();
			}
		} finally {
			// Closing before toByteArray makes GZIPOutputStream write its trailer; the close also
			// runs when generation throws, and the exception still propagates.
			FileUtil.robustClose(bout);
		}

		// Now that generation of the report is complete, we need to save
		// the file, wrap it in a ReportResult.
		long time = System.currentTimeMillis();

		File reportFile;
		// Name choice and file creation share one hold of LOCK, so another report's exists() check
		// in createReportFile sees this file and picks a different name.
		synchronized (LOCK) {
			reportFile = ReportGenerator.createReportFile(request.serverSideRequestingUser, time);
			bout = new BufferedOutputStream(new FileOutputStream(reportFile));
		}

		try {
			ReportResult result = new ReportResult(request, byteArrayResult.toByteArray(), reportFile, time);
			result.saveTo(reportFile);
			return result;
		} finally {
			FileUtil.robustClose(bout);
		}
	}

	private static ReportResult createAccessReport(ReportRequest request) throws IOException {
		// This output stream is where we generate the report, before copying
		// it to the file.
		ByteArrayOutputStream byteArrayResult = new ByteArrayOutputStream();

		AccessReport report = null;

		// Create a filtering output stream for the report.
		BufferedOutputStream bout = new BufferedOutputStream(new GZIPOutputStream(new LimitedBandwidthOutputStream(byteArrayResult)));

		// Generate the report
		try {
			// Checked before any report object exists, so an unsupported format throws without
			// finishAccessReport being called.
			if (request.reportFormat != 0) {
				throw new UnsupportedReportException();
			}

			report = AccessReport.createAccessReport(request);
			report.initAccessReport(bout);

			MachineDB machineInfoRegistry = ProxyServer.INSTANCE.getMachineDB();
			MachineRegistryInterface machineRegistry = ProxyServer.INSTANCE.getMachineRegistry();
			// Listed IDs are checked only for view permission; the full export also filters each
			// machine through includeMachine first.
			if (request.machineIDs != null) {
				// A hand-picked set of machines to include in the report
				for (String machineID : request.machineIDs) {
					Machine m = machineRegistry.getMachineByID(machineID);
					MachineInfo machineInfo = machineInfoRegistry.getInfoFor(machineID);
					if (request.userCanViewMachine(m)) {
						report.addMachine(m, machineInfo);
					}
				}
			} else {
				// Do an export of all machines
				String[] allMachines = machineInfoRegistry.getAllMachineIDs();
				for (String machineID : allMachines) {
					Machine m = machineRegistry.getMachineByID(machineID);
					if (request.includeMachine(m)) {
						if (request.userCanViewMachine(m)) {
							report.addMachine(m, machineInfoRegistry.getInfoFor(machineID));
						}
					}
				}
			}
		} finally {
			// Runs before the stream is closed, even when adding a machine threw.
			if (report != null)
				report.finishAccessReport();

			FileUtil.robustClose(bout);
		}

		// Now that generation of the report is complete, we need to save
		// the file, wrap it in a ReportResult.
		long time = System.currentTimeMillis();

		File reportFile;
		synchronized (LOCK) {
			reportFile = ReportGenerator.createReportFile(request.serverSideRequestingUser, time);
			bout = new BufferedOutputStream(new FileOutputStream(reportFile));
		}

		try {
			ReportResult result = new ReportResult(request, byteArrayResult.toByteArray(), reportFile, time);
			result.saveTo(reportFile);
			return result;
		} finally {
			FileUtil.robustClose(bout);
		}
	}

	/**
	 * Calendar.MONTH is zero-based, so a March timestamp lands in <year>/2; mkdirs creates any
	 * missing folders, and its result is ignored.
	 */
	private static File getFolderFor(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);

		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		File folder = new File(new File(REPORTS_DIRECTORY, Integer.toString(y)), Integer.toString(m));
		folder.mkdirs();
		return folder;
	}

	/**
	 * Only rebuilds the path; time must fall in the year and month in which the file was created,
	 * or the path points into another folder.
	 */
	public static File getReportFile(int techUserID, String reportFilename, long time) {
		return new File(new File(getFolderFor(time), Integer.toString(techUserID)), reportFilename);
	}

	/**
	 * time picks only the folder; the name is a fresh currentTimeMillis plus ".report". While that
	 * name exists, it sleeps 5 ms and retries with a new timestamp, ignoring interrupts. The file
	 * is not created here, which is why callers open it while still holding LOCK.
	 */
	public static File createReportFile(TechUser user, long time) {
		File folder = getFolderFor(time);
		String suffix = "report";
		File reportFile;
		synchronized (LOCK) {
			File techFolder = new File(folder, Integer.toString(user.getUserID()));
			techFolder.mkdirs();

			reportFile = new File(techFolder, "" + System.currentTimeMillis() + "." + suffix);

			while (reportFile.exists()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException ex) {
				}
				reportFile = new File(techFolder, "" + System.currentTimeMillis() + "." + suffix);
			}
		}
		return reportFile;
	}

	/**
	 * Each job is taken from the queue under the queue's monitor but generated outside it, so
	 * callers can keep queuing while a report is built.
	 */
	private static class ReportGenerationThread extends Thread {

		private final LinkedList<ReportRequestWrapper> requests = new LinkedList<ReportRequestWrapper>();

		public ReportGenerationThread() {
			super("ReportGenerator");
			this.setPriority(Thread.MIN_PRIORITY);
			this.start();
		}

		/**
		 * The wrapper is filled before queuing, and notify wakes the thread if the queue was
		 * empty. Waiting loops on done and swallows interrupts, so this returns only after the
		 * request is processed.
		 */
		public ReportResult addRequest(ReportRequest request) throws Throwable {
			ReportRequestWrapper wrapper = new ReportRequestWrapper();
			synchronized (requests) {
				wrapper.request = request;
				requests.add(wrapper);
				requests.notify();
			}

			synchronized (wrapper) {
				while (!wrapper.done) {
					try {
						wrapper.wait();
					} catch (InterruptedException iex) {
					}
				}
			}

			if (wrapper.error != null) {
				throw wrapper.error;
			}

			return wrapper.result;
		}

		@Override
		public void run() {
			while (true) {
				ReportRequestWrapper requestJob = null;
				synchronized (requests) {
					while (requests.size() == 0) {
						try {
							requests.wait();
						} catch (InterruptedException ex) {
						}
					}
					requestJob = requests.removeFirst();
				}

				if (requestJob == null) {
					continue;
				}

				try {
					System.out.println("[ReportGenerator] New report request received. Processing now.");
					long time = System.currentTimeMillis();
					ReportResult result = ReportGenerator.createReportNow(requestJob.request);
					// result and done are published under the wrapper's monitor, the same one
					// addRequest waits on.
					synchronized (requestJob) {
						requestJob.result = result;
						requestJob.done = true;
						requestJob.notify();
					}

					time = System.currentTimeMillis() - time;
					System.out.println("[ReportGenerator] Report generation complete (took " + time + "ms)");
				} catch (Throwable t) {
					// Every failure, errors included, is stored for the caller to rethrow; setting
					// done here keeps the caller from waiting forever.
					t.printStackTrace();
					synchronized (requestJob) {
						requestJob.error = t;
						requestJob.done = true;
						requestJob.notify();
					}
				}

			}
		}
	}

	public static class UnsupportedReportException extends RuntimeException {
	}

	private static class ReportRequestWrapper {

		ReportRequest request;
		Throwable error = null;
		ReportResult result = null;
		/** Set once the request has been processed, even if the result is null */
		boolean done = false;

		private ReportRequestWrapper() {
		}
	}
}
