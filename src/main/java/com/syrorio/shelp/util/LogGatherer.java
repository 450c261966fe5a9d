/*
 * Collects recent log files for troubleshooting a remote machine. loadListener installs one global
 * key listener. Pressing Ctrl+Alt+Shift with 0 or L asks for a time window, stores it in the
 * static MAX_AGE and starts a new gatherer thread. run() uses the frame, client and machine
 * registered through the static setters. It downloads recent remote logs from the OS-specific
 * folder, the server log and recent local logs into a new folder under Desktop/LogView. With 0 it
 * then opens them in a LogView.
 */
package com.syrorio.shelp.util;

import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JFrame;

import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;
import utils.ostools.OSDirs;
import utils.progtools.EnElapsedTimeFormatter;
import utils.progtools.profiler.SamplingProfiler;
import utils.string.Normaliser;
import utils.swing.dialog.glassdialog.ProgressGlassDialog;
import utils.swing.glassdialog.GlassOptionDialog;
import utils.swing.logview.LogView;
import utils.swing.logview.shelp.SHMinerSet;

public class LogGatherer extends Thread implements AWTEventListener{
	
	/**
	 * Weak references let the frame, client and machine be garbage collected; run() and
	 * eventDispatched read them each time, and a cleared reference reads as null.
	 */
	static WeakReference<JFrame> frame;
	public static void setFrame(JFrame frame){
		LogGatherer.frame = new WeakReference<JFrame>(frame);
	}

	
	static WeakReference<TechClient> client;
	public static void setTechClient(TechClient client){
		LogGatherer.client = new WeakReference<TechClient>(client);
	}

	
	static WeakReference<Machine> machine;
	public static void setSelectedMachine(Machine machine){
		LogGatherer.machine = new WeakReference<Machine>(machine);
	}
	
	private static Object LOCK = new Object();
	public static LogGatherer INSTANCE;
	
	/**
	 * Synchronised on LOCK so that repeated calls register at most one listener instance; in a
	 * headless JVM registration throws and is only logged.
	 */
	public static void loadListener(){
		synchronized(LOCK){
			if (INSTANCE == null){
				INSTANCE = new LogGatherer(false);
				try{
					Toolkit.getDefaultToolkit().addAWTEventListener(INSTANCE, AWTEvent.KEY_EVENT_MASK);
				}catch (Throwable t){
					System.out.println("[CDBGLauncher] Unable to register global event listener. Headless?");
					t.printStackTrace();
				}
				
			}
		}
	}
	
	long lastDispatch = 0L;
	/**
	 * Receives every key event in the application. Only the listener instance runs this, so
	 * lastDispatch is per instance and throttles repeated triggers.
	 */
	public void eventDispatched(AWTEvent event){
		KeyEvent e = (KeyEvent)event;
		
		boolean modifiersOK = e.isAltDown() && e.isControlDown() && e.isShiftDown();
		if (modifiersOK == false) return;
		
		// Only allow one every half second...
		if (System.currentTimeMillis() - lastDispatch < 500L){
			return;
		}
		
		String keyText = KeyEvent.getKeyText(e.getKeyCode());
		if (keyText.equalsIgnoreCase("0") || keyText.equalsIgnoreCase("L")){
			boolean logview = keyText.equalsIgnoreCase("0");
			
			// The throttle timestamp is only set once 0 or L was actually pressed, so other key
			// combinations don't block a following trigger.
			lastDispatch = System.currentTimeMillis();
			GlassOptionDialog dialog = new GlassOptionDialog(
				frame.get(), "Log Fetch",
				"Retrieve logs written to in the past:", 
				null, 
				new String[]{"1m", "10m", "1hr", "1d", "All"},
				0
			);
			int option = dialog.getOption();
			System.out.println("Option: " + option);
			// Options map to 1, 10, 60 and 1440 minutes, and "All" to 5256000 minutes, about ten
			// years; any other result, such as a dismissed dialog, keeps the previous MAX_AGE.
			if (option == 0){
				MAX_AGE = 1L * MIN;
			}else if (option == 1){
				MAX_AGE = 10L * MIN;
			}else if (option == 2){
				MAX_AGE = 60L * MIN;
			}else if (option == 3){
				MAX_AGE = 1440L * MIN;
			}else if (option == 4){
				MAX_AGE = 5256000L * MIN;
			}
			
			// A new thread per request, so the blocking remote fetch runs off the event dispatch
			// thread; it reads MAX_AGE when it gets there, not at creation.
			LogGatherer gatherer = new LogGatherer(logview);
			
			gatherer.start();
			
		}
	}
	
	/**
	 * MAX_AGE is static and shared, so a later selection changes the window for any gatherer that
	 * has not yet read it.
	 */
	static long MIN = 60000L;
	static long MAX_AGE = 10 * MIN;
	
	boolean popup;
	public LogGatherer(boolean popup){
		this.popup = popup;
	}
	
	public void run(){
		TechClient client = LogGatherer.client.get();
		if (client == null){
			System.out.println("[LogGatherer] TechClient is null");
			return;
		}
		// The progress dialog is only shown when a frame is still registered; complete() at the
		// end closes it, whatever path the machine branch took.
		ProgressGlassDialog dialog = null;
		JFrame frame = LogGatherer.frame.get();
		if (frame != null){
			dialog = new ProgressGlassDialog(
				frame, 
				"Fetching remote log files, please wait...", "Log Fetch", "Quit");
			
			dialog.showNoBlock();
		}
		Machine machine = LogGatherer.machine.get();
		if (machine != null){
			try{
				// A failed state-dump request is only logged so that log collection still goes
				// ahead.
				client.requestComparativeStateDump(machine.getID());
			}catch (Exception x){
				x.printStackTrace();
			}
			boolean windows = machine.getOsBaseType() == 0;
			boolean linux = machine.getOsBaseType() == 2;
			boolean macos = machine.getOsBaseType() == 1;
			// OS variants that use the pre-Vista Windows directory layout
			boolean preVista = (machine.getOsVariant() == 3) || 
						(machine.getOsVariant() == 4) ||
						(machine.getOsVariant() == 5);
			
			System.out.println("[LogGatherer] Target machine is " + machine.getName());
			
			TechClientFS fs = new TechClientFS(client, machine.getMachineID());
			try{
				GFile[] list;
				
				
				if (macos){
					System.out.println("[LogGatherer] MacOS");
					GFile dir = new GFile(
						"/Library/Application Support/DortaNix-Remote Access/logs",
						"logs", 0L, 0L, true, false
					);
					list = fs.listDir(dir);
				}else if (windows && (preVista == false)){
					System.out.println("[LogGatherer] Late Windows");
					GFile dir = new GFile(
						"C:\\ProgramData\\JWrapper-Remote Access\\logs",
						"logs", 0L, 0L, true, false
					);
					list = fs.listDir(dir);
				}else if (windows && preVista){
					System.out.println("[LogGatherer] Early Windows");
					GFile dir = new GFile(
						"C:\\Documents and Settings\\All Users\\Application Data\\JWrapper-Remote Access\\logs",
						"logs", 0L, 0L, true, false
					);
					list = fs.listDir(dir);
				}else if (linux){
					System.out.println("[LogGatherer] Linux");
					GFile dir = new GFile(
						"/opt/DortaNix-Remote Access/logs",
						"logs", 0L, 0L, true, false
					);
					list = fs.listDir(dir);
				}else{
					throw new IOException("Unable to handle OS type?");
				}
				// If the remote side cannot report its time, remoteTime stays at local time and
				// the skew becomes only a few milliseconds.
				long remoteTime = System.currentTimeMillis();
				try{
					remoteTime = fs.getRemoteTime();
				}catch (Exception x){
					System.out.println("[LogGatherer] Remote time not supported by this remote machine (too old)");
				}
				long time = System.currentTimeMillis();
			
				// Adding skew converts remote timestamps to the local clock: local 10:00:00 and
				// remote 09:59:50 give skew +10000 ms, so a file modified at 09:59:00 remote time
				// counts as modified at 09:59:10 locally, with an age of 50 seconds.
				long skew = time - remoteTime;
				System.out.println("[LogGatherer] My time: " + time);
				System.out.println("[LogGatherer] Remote time: " + remoteTime);
				System.out.println("[LogGatherer] Skew: " + ((skew < 1) ? "" : "+") + skew);
				long maxSize = 2 * 1024 * 1024L;
				long maxAge = MAX_AGE;
				
				ArrayList<GFile> fetch = new ArrayList<GFile>();
				
				for (GFile file : list){
					long lastmod = fs.getLastModifiedTime(file);
					lastmod = lastmod + skew;
					long age = time - lastmod;
					EnElapsedTimeFormatter etf = new EnElapsedTimeFormatter();
					String modified = etf.getFormattedTime(age);
					if (age < maxAge){
						System.out.println("[LogGatherer] RECENT file: (" + modified + ") " + file);
						fetch.add(file);
					}else{
						System.out.println("[LogGatherer] old: (" + modified + ") " + file);
					}
				}
				
				
				File desktop = OSDirs.getDesktopDir();
				File logview = new File(desktop, "LogView");
				// Each run gets its own folder named by the local timestamp and the normalised
				// machine name, so earlier fetches are not overwritten.
				File tmpdir = new File(logview, "Fetch_" + time + "_" + Normaliser.normaliseShort(machine.getMachineName().getName()));
				tmpdir.mkdirs();
				
				long sizeHalf = maxSize / 2;
				// The trailing separator makes the prefix test reject sibling folders that merely
				// share the name prefix; names that resolve outside tmpdir, for example through
				// "..", are skipped.
				String tmpdirPath = tmpdir.getCanonicalPath() + File.separator;
				for (GFile file : fetch){
					File output = new File(tmpdir, file.name);
					if (!output.getCanonicalPath().startsWith(tmpdirPath)){
						System.out.println("[LogGatherer] Skipping file outside fetch folder: " + file);
						continue;
					}
					System.out.println("[LogGatherer] Fetching " + file);
					long len = file.getSize();
					long ptr = 0;
					int block = 500000;
					BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(output));
					try{
						while (ptr < len){
							// Reads at most 500000 bytes per request and advances by the bytes
							// actually returned; a 1,200,000-byte file takes reads of 500000,
							// 500000 and 200000.
							byte[] chunk = fs.readFileChunk(file, ptr, Math.min(block, (int)(len - ptr)));
							bout.write(chunk);
							ptr += chunk.length;
						}
					}finally{
						bout.close();
					}

				}
				
				// A failed server-log fetch is only logged, so local logs are still copied.
				try{
					System.out.println("[LogGatherer] Fetching server log");
					String serverLog = client.fetchServerLog();
					File server = new File(tmpdir, "server.log");
					FileUtil.writeFileAsString(server, serverLog);
				}catch (Exception x){
					x.printStackTrace();
				}
				File folder = JWSystem.getAllAppLoggingFolder();
				System.out.println("[LogGatherer] Fetching local logs from " + folder);
				
				
				// Local files use their own lastModified with no skew, filtered against the same
				// age window as the remote ones.
				File[] logs = folder.listFiles();
				for (File file : logs){
					long lastmod = file.lastModified();
					long age = time - lastmod;
					EnElapsedTimeFormatter etf = new EnElapsedTimeFormatter();
					String modified = etf.getFormattedTime(age);
					if (age < maxAge){
						System.out.println("[LogGatherer] RECENT file: (" + modified + ") " + file);
						FileUtil.copyFast(file, new File(tmpdir, file.getName()));
					}else{
						System.out.println("[LogGatherer] old: (" + modified + ") " + file);
					}
				}
		
				// Only the 0 shortcut sets popup; the sampling profiler wraps the LogView loading
				// and dumps its samples afterwards.
				if (popup){
					SamplingProfiler profiler = new SamplingProfiler();
					profiler.startSampling(50);
				
					try{
						LogView view = new LogView();
						view.addMinerSet(SHMinerSet.SET);
						File[] files = tmpdir.listFiles();
						for (File file : files){
							System.out.println("[LogGatherer] Will add log file " + file);
						}
						for (File file : files){
							System.out.println("[LogGatherer] Adding log file " + file);
							view.addLogFile(file);
						}
					}catch (Throwable t){
						t.printStackTrace();
					}
					profiler.stopSampling();
					profiler.dump(1.0);
				}
			}catch (IOException x){
				x.printStackTrace();
			}
		}else{
			System.out.println("[LogGatherer] No machine selected");
		}
		if (dialog != null){
			dialog.complete();
		}
	}
	
}
