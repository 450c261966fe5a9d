/*
 * Runs a TCP listener bound to loopback that receives raw print jobs and passes each job's bytes
 * to every registered SHPrintListener. It also has helpers that install or remove a Windows
 * printer sending to that port, and that print PDF bytes with PDFBox. ensureListening starts one
 * listener thread under LOCK. At startup that thread first connects to the port and sends the
 * shutdown command, so a listener already running there releases the port. Each accepted
 * connection is read on its own thread, and a payload equal to the command closes the listener
 * instead of being printed.
 */
package com.syrorio.shelp.print;

import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import utils.progtools.ProcessPrinter;

import dortanix.jwutils.JWWindowsOS;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

import utils.files.FileUtil;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.ostools.win32.OSWin;
import utils.stream.StreamUtils;

public class SHPrint extends Thread
{

	/**
	 * managePdfPrinter builds the Windows printer port from this value at install time, so a
	 * printer installed earlier keeps the old port.
	 */
	public static int PORT = 9109;
	/**
	 * Compared with the whole received payload decoded as UTF-8, so only a connection sending
	 * exactly these bytes triggers shutdown.
	 */
	private static String CMD_SHUTDOWN = "SHPrintCommand::ShutdownAndReplace";
	public static boolean DEBUG_DUMP_TO_DESKTOP = false;
	/**
	 * Guards creation of INSTANCE and the listener list. Delivery holds it while each listener
	 * runs, so a slow printPdf blocks add, remove and other deliveries.
	 */
	public static final Object LOCK = new Object();
	
	public static SHPrint INSTANCE = null;
	public static ArrayList<SHPrintListener> list = new ArrayList<SHPrintListener>();
	
	public static void addPrintListener(SHPrintListener listener)
	{
		synchronized(LOCK)
		{
			list.add(listener);
		}
	}

	public static void removePrintListener(SHPrintListener listener)
	{
		synchronized(LOCK)
		{
			list.remove(listener);
		}
	}

	public static class SHPrintNotSupportedException extends Exception
	{
		
	}
	
	public static void managePdfPrinter(boolean install) throws SHPrintNotSupportedException
	{
		int port = SHPrint.PORT;
		String portName = "IP_127.0.0.1_" + port;
		String printerName = "QuaneVik Remote Printer";
		
		File prnPortScript = getPrnPortScript();
		if (prnPortScript==null) { throw new SHPrintNotSupportedException(); }
		else
		{
			System.out.println("[SHPrint] Detected " + prnPortScript.getAbsolutePath());
			if (OS.isWindows() && OSWin.isWindows10OrAbove())
			{
				if (install)
				{
					System.out.println("[SHPrint] Setting up printer port");
					// The command's result is only printed, and setup goes on whatever it reports.
					RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[] { "cscript", prnPortScript.getAbsolutePath(), "-a", "-r", portName, "-h", "127.0.0.1", "-o", "raw", "-n", ""+port });
					System.out.println(response);
					System.out.println("[SHPrint] Setting up printer");
					try
					{
						// The installer's output is streamed to stdout. An IOException while
						// starting it is printed and setup still reports completion.
						Process p = Runtime.getRuntime().exec(new String[] { "rundll32", "printui.dll,PrintUIEntry", "/ga", "/if", "/b", printerName, "/m", "Microsoft Print to PDF", "/r", portName });
						ProcessPrinter.printAllOutputToStdout(p);
					}
					catch (IOException x)
					{
						x.printStackTrace();
					}
					System.out.println(response);
					System.out.println("[SHPrint] Completed printer setup");
				}
				else
				{
					File prnMgrScript = getPrnMgrScript();
					if (prnMgrScript==null) { }
					else
					{
						System.out.println("[SHPrint] Detected " + prnMgrScript.getAbsolutePath());
					}

					RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[] { "cscript", prnPortScript.getAbsolutePath(), "-d", "-r", portName });
					System.out.println(response);

					if (prnMgrScript!=null)
					{
						response = RunCommandGetOutput.runCommand(new String[] { "cscript", prnMgrScript.getAbsolutePath(), "-d", "-p", printerName });
						System.out.println(response);
					}
				}
			}
			else
			{
				throw new SHPrintNotSupportedException();
			}
		}
	}

	private static File getPrnPortScript()
	{
		return getScript("prnport.vbs");
	}
	private static File getPrnMgrScript()
	{
		return getScript("prnmngr.vbs");
	}
	
	/**
	 * Tries the en-US folder directly, then a deep search under Printing_Admin_Scripts on C:, then
	 * the same folder and finally all of System32 under WINDIR. The first match wins, and null
	 * means none was found.
	 */
	private static File getScript(String name)
	{
		File target = new File("C:\\Windows\\System32\\Printing_Admin_Scripts\\en-US\\"+name);
		if (target.exists())
		{
			return target;
		}

		File parent = new File("C:\\Windows\\System32\\Printing_Admin_Scripts");
		File result = searchForScript(parent, name);
		if (result!=null) { return result; }
	
		String windir = JWWindowsOS.getWindowsInstance().getEnvironmentVariable("WINDIR");
		if (windir!=null && windir.length() > 0)
		{
			parent = new File(windir, "System32\\Printing_Admin_Scripts");
			result = searchForScript(parent, name);
			if (result!=null) { return result; }
			
			parent = new File(windir, "System32");
			result = searchForScript(parent, name);
			if (result!=null) { return result; }
		}

		System.out.println("[SHPrint] Unable to find prnport script");
		return null;
	} 

	/**
	 * Returns the first file in deepList order whose name matches ignoring case; a missing parent
	 * returns null without listing.
	 */
	private static File searchForScript(File parent, String scriptName)
	{
		if (parent.exists())
		{
			File list[] = FileUtil.deepList(parent);
			for (File file : list)
			{
				if (file.getName().equalsIgnoreCase(scriptName))
				{
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * Only the first caller while INSTANCE is unset creates and starts the thread; after shutdown
	 * clears INSTANCE, a later call starts a new one.
	 */
	public static void ensureListening()
	{
		synchronized(LOCK)
		{
			if (INSTANCE==null)
			{
				INSTANCE = new SHPrint();
				INSTANCE.start();
			}
		}
	}

	/**
	 * Closing the server socket makes the blocked accept throw, which ends run through its outer
	 * catch. INSTANCE is cleared only if the close succeeds, and any exception is swallowed.
	 */
	public static void shutdown()
	{
		try
		{
			INSTANCE.ssock.close();
			INSTANCE = null;
		}
		catch (Exception x) {}
	}
	
	ServerSocket ssock;
	
	@Override
	public void run()
	{
		try
		{
			try
			{
				// ask any listener already on the port to shut down
				Socket sock = new Socket("localhost", PORT);
				try
				{
					// Closing the output ends the stream the old listener reads. The sleeps give
					// it time to act on the command and release the port before this thread binds.
					OutputStream out = sock.getOutputStream();
					out.write(CMD_SHUTDOWN.getBytes(StandardCharsets.UTF_8));
					out.flush();
					Thread.sleep(500);
					out.close();
					Thread.sleep(4000);
				}
				catch (Exception x) {}
				sock.close();
			}
			catch (Exception x)
			{
				
			}
			
			InetAddress addr127 = InetAddress.getByName("127.0.0.1");
			// The socket is bound to loopback with a backlog of 10, so only local processes can
			// connect. If the port is still held, the exception ends run.
			ssock = new ServerSocket(PORT, 10, addr127);
			System.out.println("[SHPrint] Listening on " + PORT + " / " + addr127);
			while (true)
			{
				Socket sock = ssock.accept();
				System.out.println("[SHPrint] Incoming socket on print port " + PORT);
				// Each connection gets its own thread, so the accept loop goes on while a job is
				// read and delivered.
				new Thread(() ->
				{
					try
					{
						System.out.println("[SHPrint] Handling incoming connection on print port " + PORT);
						InputStream bin = new BufferedInputStream(sock.getInputStream());
						byte dat[] = StreamUtils.readAll(bin);
						System.out.println("[SHPrint] Got " + dat.length + " bytes");
						if (new String(dat, "UTF-8").equals(CMD_SHUTDOWN))
						{
							System.out.println("[SHPrint] Shutting down, replaced by another session");
							// Closes this process's listener; the sender then binds the port.
							shutdown();
							return;
						}
						
						// Debug switch that also writes each received job to a fixed file before
						// delivery.
						if (DEBUG_DUMP_TO_DESKTOP)
						{
							File pdf = new File("/Users/someuser/Desktop/SHPrint-"+System.currentTimeMillis()+".pdf");
							FileUtil.writeFile(pdf, dat);
							System.out.println("Saved to desktop");
						}

						// Listeners run in registration order on this thread. An exception from
						// one escapes to the catch below and stops delivery of this job to the
						// rest.
						synchronized(LOCK)
						{
							for (SHPrintListener listener : list)
							{
								listener.printPdf(dat);
							}
						}
					}
					catch (Exception x)
					{
						x.printStackTrace();
					}
				}).start();
			}
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}
	
	
	
	/**
	 * Loads the bytes with PDFBox, selects the named print service and shows the print dialog;
	 * printing happens only if the dialog is confirmed.
	 */
	public static void printPDF(byte pdfContent[], String printerName) throws Exception {
		try {
			PDDocument document = PDDocument.load(pdfContent);
			PrintService myPrintService = findPrintService(printerName);
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPageable(new PDFPageable(document));
			job.setPrintService(myPrintService);
			if (job.printDialog()) {
				job.print();
			}
		} catch (Exception e1) {
			throw e1;
		}
	}
	
	/**
	 * Names of all print services known to the Java print system, each also logged.
	 */
	public static ArrayList<String> listPrinters()
	{
		PrintService[] printServices =
				PrintServiceLookup.lookupPrintServices(null, null);
		
		ArrayList<String> printers = new ArrayList<String>();
		for (PrintService printService : printServices) {
			System.out.println("[Printing] Found printer: " + printService.getName());
			printers.add(printService.getName());
		}
		
		return printers;
	}
	
	private static PrintService findPrintService(String printerName) {
    	PrintService[] printServices =
    			PrintServiceLookup.lookupPrintServices(null, null);
    	for (PrintService printService : printServices) {
    		System.out.println("[Printing] Checking printer: " + printService.getName()+ " vs " + printerName);
		// Only the service name is trimmed, so printerName must match it exactly with no
		// surrounding spaces; null is returned when nothing matches.
		if (printService.getName().trim().equals(printerName)) {
    			return printService;
    		}
    	}
    	return null;
	}
	
}
