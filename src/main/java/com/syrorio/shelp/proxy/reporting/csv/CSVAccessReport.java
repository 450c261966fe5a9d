/*
 * Writes one CSV row per machine, plus continuation rows, in either a hardware layout or a usage
 * layout. The title block and column header are written lazily before the first non-null machine,
 * so a report with no machines produces no bytes at all. Each row is built with the inner Line
 * helper, which cleans values and counts cells. That count lets continuation rows pad out to the
 * right column. Rows go straight to the stream set by initAccessReport, so that call must come
 * before addMachine.
 */
package com.syrorio.shelp.proxy.reporting.csv;

import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.reporting.AccessReport;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.reporting.ReportRequest;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import valriza.message.Message;
import utils.osstats.types.BasicInfo;
import utils.progtools.DataUtil;

public class CSVAccessReport extends AccessReport {

	/* Used to initialize and track global resources */
	private final Calendar c;
	/**
	 * Shared by every row; java.text.DateFormat instances are not thread-safe, so one report must
	 * be filled from one thread.
	 */
	private final java.text.DateFormat dateFormat;
	private final ElapsedTimeFormatter elapsedTimeFormatter;
	/**
	 * Fixed in the constructor; chooses both the header layout and which add path writes each row.
	 */
	private final boolean isHardwareReport;

	/* Used for each generation task */
	private OutputStream fout;

	/**
	 * Set after the first header write, so the title and column line appear once per report.
	 */
	private boolean writtenHeader = false;

	public CSVAccessReport(ReportRequest request) {
		super(request);
		// Report type 0 is the hardware report, otherwise the usage report
		this.isHardwareReport = (request.reportType == 0);

		c = Calendar.getInstance();
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		elapsedTimeFormatter = new ElapsedTimeFormatter();
	}

	@Override
	public void initAccessReport(OutputStream fout) {
		this.fout = fout;
	}

	@Override
	public void finishAccessReport() {
	}

	/**
	 * The column lists here must match, in order, the cells appended by addMachineHardware or
	 * addMachineAudit. The skipToCell targets come from those append sequences, not from this
	 * header.
	 */
	public void addHeader(String creator) throws IOException {
		StringBuilder line = new StringBuilder();
		if (isHardwareReport) {
			line.append("CSV Remote Access Service Hardware Report").append("\n");
		} else {
			line.append("CSV Remote Access Service Usage Report").append("\n");
		}
		line.append("Created by: ").append(creator).append("\n");
		line.append("Date: ").append(dateFormat.format(new Date(System.currentTimeMillis()))).append("\n");
		line.append("\n");

		if (isHardwareReport) {
			line.append("Name, Group, ID, Availability, Uptime, Last Registration, Operating System, Hostname, Remote User, "
					+ "WAN IP, LAN IPs, LAN Macs, LAN Interfaces, Serial, Manufacturer, Model, Processor Count, Processor Details, "
					+ "Processor Speed, Processor 64Bit, Processor Cores, Total Memory, Memory Slots, Memory Type, Memory Capacity, "
					+ "Drive Name, Drive Capacity, Drive Type, " + "BIOS").append("\n");
		} else {
			line.append("Name, Group, ID, Availability, Uptime, Last Registration, " + "Operating System, Hostname, Monitored, CPU Usage (1m), "
					+ "CPU Usage (5m), CPU Usage (15m), Memory Usage, Drive Details, Drive Usage").append("\n");
		}

		fout.write(line.toString().getBytes("UTF8"));
	}

	/**
	 * Builds one CSV row. cellNumber counts the cells appended so far, including empty and padded
	 * ones. So getCellNumber, read just before an append, is the zero-based column that append
	 * will fill.
	 */
	private class Line {

		/**
		 * How many cells (commas) have been added to this line
		 */
		private int cellNumber = 0;
		private StringBuilder line = new StringBuilder();

		/* General method for cleaning data and adding it to the line */
		private void appendToLine(String s) {
			// The separator is added whenever text already exists; after skipToCell's padding,
			// this supplies the final comma before the target column.
			if (line.length() > 0) {
				line.append(", ");
			}
			// Commas and newlines become spaces so a value cannot split a cell or a row; null
			// gives an empty cell that still counts.
			if (s != null) {
				line.append(s.replace(',', ' ').replace('\n', ' ').trim());
			}
			cellNumber++;
		}

		/**
		 * Returns the current cell number which would be added to
		 */
		public int getCellNumber() {
			return cellNumber;
		}

		/**
		 * Pads the empty cells until the requested cell is reached
		 */
		private void skipToCell(int targetCell) {
			// Pads only to targetCell - 1 because the following appendToLine adds one more
			// separator. Example: on an empty line, skipToCell(13) writes 12 separators and leaves
			// cellNumber at 12. The next append adds the 13th, placing the value in column 13. If
			// the line is already at or past the target, nothing is added.
			for (int i = cellNumber; i < targetCell - 1; i++) {
				line.append(", ");
				cellNumber++;
			}
		}

		/* Adds cell data converted to a String */
		private void appendToLine(int i) {
			appendToLine(Integer.toString(i));
		}

		/* Adds cell data converted to a String */
		private void appendToLine(boolean b) {
			appendToLine(Boolean.toString(b));
		}

		/* Adds cell data converted to a String */
		private void appendToLine(long i) {
			appendToLine(Long.toString(i));
		}

		/**
		 * Appends the newline to the builder itself, so writing twice would repeat the row with an
		 * extra newline; callers start a new Line for every row.
		 */
		public void write(OutputStream fout) throws IOException {
			line.append("\n");
			fout.write(line.toString().getBytes("UTF8"));
		}
	}

	@Override
	public void addMachine(Machine machine, MachineInfo machineInfo) throws IOException {
		// Null machines return before the header check, so they never cause the header to be
		// written.
		if (machine == null) {
			return;
		}

		if (!writtenHeader) {
			// The creator shown is the requesting technician's default name, followed by the login
			// in parentheses.
			TechUser user = this.getReportRequest().serverSideRequestingUser;
			addHeader(user.getDefaultName() + " (" + user.getLogin() + ")");
			writtenHeader = true;
		}

		if (isHardwareReport) {
			addMachineHardware(machine, machineInfo);
		} else {
			addMachineAudit(machine, machineInfo);
		}
	}

	/**
	 * Writes a first row holding the first IP, processor, memory module and drive. One
	 * continuation row then follows for each extra item, with values placed under their own
	 * columns and the rest left blank. machineInfo must not be null; hardwareDetails may be null,
	 * which leaves the hardware cells empty.
	 */
	private void addMachineHardware(Machine machine, MachineInfo machineInfo) throws IOException {
		BasicInfo hardwareDetails = machineInfo.getHardwareDetails();
		Line line = new Line();
		{
			/* Name */
			line.appendToLine(machine.getName().getName());
			/* Group */
			line.appendToLine(machine.getMachineName().getGroupString());
			/* ID */
			line.appendToLine(machine.getMachineID());

			/* Availability */
			if (machine.isAvailable()) {
				line.appendToLine("Online");
			} else {
				line.appendToLine("Offline");
			}

			/* Uptime */
			if (hardwareDetails == null || hardwareDetails.getUptime() <= 1) {
				line.appendToLine("");
			} else {
				line.appendToLine(elapsedTimeFormatter.getAbbreviatedFormattedTime(hardwareDetails.getUptime(), false));
			}

			/* Last Registration */
			if (machine.getLastPingTimeMillis() == 0) {
				line.appendToLine("");
			} else {
				line.appendToLine(dateFormat.format(machine.getLastPingTimeMillis()));
			}

			/* Operating System */
			line.appendToLine(machine.getOsSummary());

			/* Hostname */
			line.appendToLine(machineInfo.getHostname());

			/* Remote User */
			line.appendToLine(machine.getRemoteUsername());

			{
				/* WAN IP */
				line.appendToLine(machineInfo.getWanIP());

				/* This is what the nic cell count is so we can skip ahead to it */
				int lanIPCell = line.getCellNumber();

				/* LAN IP/MAC */
				String[] ipsAndMacs = machineInfo.getLocalIpMacs();

				/* LAN IPs */
				String lanIPs[] = new String[ipsAndMacs.length];

				/* Local Macs */
				String lanMacs[] = new String[ipsAndMacs.length];

				/* Local NIC */
				String lanNics[] = new String[ipsAndMacs.length];

				/* split IP and MACs out into arrays */
				for (int i = 0; i < ipsAndMacs.length; i++) {
					// Each entry is split on '/' into IP, MAC and interface name; missing parts
					// become empty strings. Example: an entry holding only an IP yields that IP
					// and two blank cells.
					String tmp[] = ipsAndMacs[i].split("/");

					if (tmp.length > 0) {
						lanIPs[i] = tmp[0];
					} else {
						lanIPs[i] = "";
					}
					if (tmp.length > 1) {
						lanMacs[i] = tmp[1];
					} else {
						lanMacs[i] = "";
					}
					if (tmp.length > 2) {
						lanNics[i] = tmp[2];
					} else {
						lanNics[i] = "";
					}
				}

				// The length guards keep the three LAN cells present even with no addresses, so
				// later columns stay aligned. lanIPCell is 10 here, matching the LAN IPs header
				// column.
				line.appendToLine(lanIPs.length > 0 ? lanIPs[0] : "");
				line.appendToLine(lanIPs.length > 0 ? lanMacs[0] : "");
				line.appendToLine(lanIPs.length > 0 ? lanNics[0] : "");

				{
					/* Serial */
					line.appendToLine(hardwareDetails != null ? hardwareDetails.serial : null);

					/* Manufacturer */
					line.appendToLine(hardwareDetails != null ? hardwareDetails.computerModelManufacturer : null);

					/* Model */
					line.appendToLine(hardwareDetails != null ? hardwareDetails.computerModelIdentifier + " " + hardwareDetails.computerModelName
							: null);
				}

				int processorCount = 0;
				// Set to the column of Processor Details (17 with the fixed cells before it), so
				// continuation rows can skipToCell there; memoryCell and diskCell work the same
				// way.
				int processorCell = -1;
				{
					/* Processor Count */
					if (hardwareDetails != null) {
						processorCount = hardwareDetails.getProcessorCount();
						line.appendToLine(processorCount);
					} else {
						line.appendToLine((String) null);
					}
					processorCell = line.getCellNumber();
					// Four cells are written either way, so the memory columns keep their
					// position.
					if (processorCount > 0) {
						/* Processor Details */
						line.appendToLine(hardwareDetails.processorConfig[0].processorName);

						/* Processor Speed */
						line.appendToLine(DataUtil.getSensibleSpeed(hardwareDetails.processorConfig[0].processorSpeedHz));

						/* 64 Bit */
						line.appendToLine(hardwareDetails.processorConfig[0].is64bit);

						/* Cores */
						line.appendToLine(hardwareDetails.processorConfig[0].coreCount);
					} else {
						line.appendToLine("");
						line.appendToLine("");
						line.appendToLine("");
						line.appendToLine("");
					}
				}

				int memoryCount = 0;
				int memoryCell;
				{
					/* Total Memory */
					line.appendToLine(hardwareDetails != null ? DataUtil.getSensibleSize(hardwareDetails.memoryTotalBytes) : null);
					if (hardwareDetails != null) {
						memoryCount = hardwareDetails.getMemoryCount();
					}

					/* Memory Slots */
					line.appendToLine(memoryCount);
					memoryCell = line.getCellNumber();
					// Memory Slots is written as 0 even with no hardware details, unlike Processor
					// Count, which is left blank in that case.
					if (memoryCount > 0) {
						/* Memory Type */
						line.appendToLine(hardwareDetails.memoryConfig[0].type);

						/* Memory Capacity */
						line.appendToLine(DataUtil.getSensibleSize(hardwareDetails.memoryConfig[0].capacityBytes));
					} else {
						line.appendToLine("");
						line.appendToLine("");
					}
				}

				int diskCount = 0;
				int diskCell = -1;
				{
					/* Drive Name */
					if (hardwareDetails != null) {
						diskCount = hardwareDetails.getDiskCount();
					}
					// With no disks, three blank cells keep the BIOS column aligned.
					diskCell = line.getCellNumber();
					if (diskCount > 0) {
						line.appendToLine(hardwareDetails.diskConfig[0].deviceName + " (" + hardwareDetails.diskConfig[0].disk + ")");

						/* Drive Capacity */
						line.appendToLine(DataUtil.getSensibleSize(hardwareDetails.diskConfig[0].capacityBytes));

						/* Drive Type */
						line.appendToLine(hardwareDetails.diskConfig[0].type);
					} else {
						line.appendToLine("");
						line.appendToLine("");
						line.appendToLine("");
					}
				}

				/* BIOS */
				line.appendToLine(hardwareDetails != null ? hardwareDetails.getBiosSummary() : null);

				line.write(fout);

				/* If there was more than one Processor / Memory / Drive / IP then create new lines */
				int maxRows = Math.max(Math.max(Math.max(lanIPs.length, processorCount), memoryCount), diskCount);
				for (int row = 1; row < maxRows; row++) {
					line = new Line();
					// The blocks run in column order and skipToCell only pads forward, so each
					// block lands in its own column after any earlier block's cells.
					if (lanIPs.length > row) {
						line.skipToCell(lanIPCell);
						/* LAN IP */
						line.appendToLine(lanIPs[row]);

						/* LAN MAC */
						line.appendToLine(lanMacs[row]);

						/* NIC */
						line.appendToLine(lanNics[row]);
					}

					if (processorCount > row) {
						line.skipToCell(processorCell);
						/* Processor Details */
						line.appendToLine(hardwareDetails.processorConfig[row].processorName);

						/* Processor Speed */
						line.appendToLine(DataUtil.getSensibleSpeed(hardwareDetails.processorConfig[row].processorSpeedHz));

						/* 64 Bit */
						line.appendToLine(hardwareDetails.processorConfig[row].is64bit);

						/* Cores */
						line.appendToLine(hardwareDetails.processorConfig[row].coreCount);
					}

					if (memoryCount > row) {
						System.out.println(memoryCell);
						line.skipToCell(memoryCell);

						/* Memory Type */
						line.appendToLine(hardwareDetails.memoryConfig[row].type);

						/* Memory Capacity */
						line.appendToLine(DataUtil.getSensibleSize(hardwareDetails.memoryConfig[row].capacityBytes));
					}

					if (diskCount > row) {
						line.skipToCell(diskCell);
						/* Drive Name */
						line.appendToLine(hardwareDetails.diskConfig[row].deviceName + " (" + hardwareDetails.diskConfig[row].disk + ")");

						/* Drive Capacity */
						line.appendToLine(DataUtil.getSensibleSize(hardwareDetails.diskConfig[row].capacityBytes));

						/* Drive Type */
						line.appendToLine(hardwareDetails.diskConfig[row].type);
					}

					line.write(fout);
				}

			}
		}
	}

	/**
	 * Writes the fixed machine columns, then, for monitored machines, CPU and memory percentages
	 * and the first drive, followed by one continuation row per further drive. Unlike the hardware
	 * path, uptime is formatted whenever hardware details exist, with no minimum.
	 */
	private void addMachineAudit(Machine machine, MachineInfo machineInfo) throws IOException {
		BasicInfo hardwareDetails = machineInfo.getHardwareDetails();
		Line line = new Line();
		{
			/* Name */
			line.appendToLine(machine.getName().getName());
			/* Group */
			line.appendToLine(machine.getMachineName().getGroupString());
			/* ID */
			line.appendToLine(machine.getMachineID());

			/* Availability */
			if (machine.isAvailable()) {
				line.appendToLine("Online");
			} else {
				line.appendToLine("Offline");
			}

			/* Uptime */
			if (hardwareDetails != null) {
				line.appendToLine(elapsedTimeFormatter.getAbbreviatedFormattedTime(hardwareDetails.getUptime(), false));
			} else {
				line.appendToLine("");
			}

			/* Last Registration */
			if (machine.getLastPingTimeMillis() == 0) {
				line.appendToLine("");
			} else {
				line.appendToLine(dateFormat.format(machine.getLastPingTimeMillis()));
			}

			/* Operating System */
			line.appendToLine(machine.getOsSummary());

			/* Hostname */
			line.appendToLine(machineInfo.getHostname());

			{
				/* Monitored */
				if (!machine.isMonitored()) {
					line.appendToLine(false);
					line.write(fout);
				} else {
					line.appendToLine(true);
					// Read as at least four bytes: 1m, 5m and 15m CPU, then memory. Each byte is
					// divided by 100 before formatting, so a byte of 50 is passed as 0.5.
					byte[] loadAverages = machineInfo.getLoadAverageData();
					// Without load-average data, the latest CPU sample fills the 1m column, the 5m
					// and 15m cells stay blank, and memory comes from the latest sample.
					if (loadAverages == null) {
						/* CPU Usage (1m) */
						line.appendToLine(DataUtil.getSensiblePercentage(machineInfo.getLatestCPU()));
						/* CPU Usage (5m) */
						line.appendToLine("");
						/* CPU Usage (15m) */
						line.appendToLine("");
						/* Memory Usage */
						line.appendToLine(DataUtil.getSensiblePercentage(machineInfo.getLatestMem()));
					} else {
						/* CPU Usage (1m) */
						line.appendToLine(DataUtil.getSensiblePercentage(loadAverages[0] / 100d));
						/* CPU Usage (5m) */
						line.appendToLine(DataUtil.getSensiblePercentage(loadAverages[1] / 100d));
						/* CPU Usage (15m) */
						line.appendToLine(DataUtil.getSensiblePercentage(loadAverages[2] / 100d));
						/* Memory Usage */
						line.appendToLine(DataUtil.getSensiblePercentage(loadAverages[3] / 100d));
					}

					int diskCount = 0;
					Message m = machineInfo.getDetailedDisks();
					if (m != null) {
						// Rewinds so reading starts at the first entry. Entries alternate a name
						// and a used percentage, so the count is half the length; 6 entries give 3
						// drives, and an odd trailing entry is ignored.
						m.resetIndex();
						diskCount = m.length() / 2;
					}
					String diskNames[] = new String[diskCount];
					double percentage[] = new double[diskCount];

					for (int i = 0; i < diskCount; i++) {
						/* Name */
						diskNames[i] = m.getNextString();
						/* Used */
						percentage[i] = m.getNextDouble();
					}

					// With 8 fixed cells, Monitored and four usage cells before it, diskCell is
					// 13, matching Drive Details in the header.
					int diskCell = line.getCellNumber();
					// With no drives, the row ends after Memory Usage and the drive columns are
					// absent.
					if (diskCount > 0) {
						/* Drive Name */
						line.appendToLine(diskNames[0]);

						/* Drive Usage */
						line.appendToLine(DataUtil.getSensiblePercentage(percentage[0] / 100d));
					}

					line.write(fout);

					// Continuation rows contain only drive cells, padded out to diskCell.
					for (int row = 1; row < diskCount; row++) {
						line = new Line();
						line.skipToCell(diskCell);

						/* Drive Name */
						line.appendToLine(diskNames[row]);

						/* Drive Usage */
						line.appendToLine(DataUtil.getSensiblePercentage(percentage[row] / 100d));

						line.write(fout);
					}
				}
			}
		}

	}
}
