/*
 * Builds fake machine and alert data for filling the technician tree models in UI tests.
 * getMachineDetails and getAlertDetails supply fixed rows whose first column is a slash-separated
 * group path and name. initialiseTestModel loads a screenshot for each machine row, builds a test
 * Machine with an OS picked from keywords in that path and some random stats, and adds the batch
 * to a MachineTreeModel; it can then flood the model with bulk machines and session churn.
 * initialiseAlertsTestModel builds test alerts the same way and records a random target count for
 * each alert on the TechClient. The static uniqueNames flag and counter are shared by every call
 * to getMachineDetails.
 */
package com.syrorio.tests;

import com.syrorio.VersionUtil;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.tech.access.model.machine.MachineTreeModel;
import com.syrorio.shelp.tech.alerts.alerts.model.AlertTreeModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.swing.images.ImageHelper;

public class TestTreeModel {
	
	/**
	 * When true, getMachineDetails adds a bracketed counter to one laptop's name, so repeated
	 * calls give distinct names; uniqueNameCounter goes up once for each such call.
	 */
	static boolean uniqueNames = false;
	static int uniqueNameCounter = 0;
	
	/**
	 * Each row is {group path and name, screenshot path relative to the working directory, console
	 * user, hostname}; initialiseTestModel reads them as indices 0 to 3. A new array is built on
	 * every call.
	 */
	static public String[][] getMachineDetails() {
		return new String[][] {
			{"Servers/Website Host 2016" , "testing/sample_screenshots/windows/windows_2016.png", "builduser", "webhost"},
			{"Laptops/Peter's OS X MacBook Pro "+(uniqueNames?"["+(uniqueNameCounter++)+"]":""), "testing/sample_screenshots/mac/elcap.png", "pwalker", "pwmbp"},
			{"Laptops/Henry's Mac", "testing/sample_screenshots/mac/mac snowleopard2.jpg", "hlamb", "Lingo"},
			{"Laptops/Support/Julia's Mac ", "testing/sample_screenshots/mac/mac.jpg", "jmoss", "Ratchet"},
			{"Laptops/Support/Clara's Windows 7", "testing/sample_screenshots/windows/windows 7.jpg", "cbrandt", "Harley"},
			{"Laptops/Support/Oliver's Laptop", "testing/sample_screenshots/linux/Ubuntu 12.04 KDE.jpg", "oliver", "O's laptop"},
			{"Laptops/Support/Roaming Laptop", "testing/sample_screenshots/windows/windows_10_3.jpg", "secretary", "Office Secretary"},
			{"Laptops/Support/Triage", "testing/sample_screenshots/windows/windows_10_2.jpg", "oliver", "O's laptop"},
			{"Laptops/Support/Henry - Windows 10 ", "testing/sample_screenshots/windows/windows_10.jpg", "jmoss", "Ratchet"},
			{"Laptops/Testing/Ubuntu 10.04", "testing/sample_screenshots/linux/Ubuntu 10.04 1.jpg", "builduser", "test-ubuntu"},
			{"Laptops/Testing/Ubuntu 12.04 w KDE", "testing/sample_screenshots/linux/Ubuntu 12.04 KDE.jpg", "tester1", "test-ubuntu-kde"},
			{"Laptops/Testing/Testing Windows XP SP3", "testing/sample_screenshots/windows/windows xp.jpg", "tester", "test-windows-xp"},
			{"Servers/Windows/Licensing Server 1", "testing/sample_screenshots/windows/windows 7 2.jpg", "licensing", "License Server"},
			{"Servers/Windows/Active Directory Server", "testing/sample_screenshots/windows/windows server 2003.jpg", "Administrator", "Windows AD"},
			{"Servers/Windows/SMTP Server", "testing/sample_screenshots/windows/windows xp.jpg", "Administrator", "smtp"},
			{"Servers/Build/Mac Mini w VMWare", "testing/sample_screenshots/mac/mac snowleopard2.jpg", "builduser", "buildmini"},
			{"Servers/Build/Windows Server 2008 w Visual Studio", "testing/sample_screenshots/windows/windows server 2008.jpg", "builduser", "Build server"},
			{"Servers/Email/CentOS 6", "testing/sample_screenshots/linux/centos 2.jpg", "email", "email server"},
			
			{"Trial Servers/Customer A", "testing/sample_screenshots/windows/windows 7 2.jpg", "trialserver1", "Trial Server"},
			{"Trial Servers/Customer B", "testing/sample_screenshots/windows/windows server 2003.jpg", "Administrator", "Windows AD"},
			{"Trial Servers/Customer C", "testing/sample_screenshots/windows/windows xp.jpg", "Administrator", "smtp"},
			{"Trial Servers/Enterprise Trial (23/06)", "testing/sample_screenshots/mac/mac snowleopard2.jpg", "builduser", "buildmini"},
			{"Trial Servers/Enterprise Trial (24/06)", "testing/sample_screenshots/windows/windows server 2008.jpg", "builduser", "Build server"},
			{"Trial Servers/Enterprise Trial (26/06)", "testing/sample_screenshots/linux/centos 2.jpg", "email", "email server"},
		};
	}

	/**
	 * Each alert gets a placeholder triggered-machine list and a target count stored on the client
	 * under the alert's ID, and the whole batch reaches the model in one addElements call at the
	 * end.
	 */
	public static void initialiseAlertsTestModel(TechClient client, AlertTreeModel model) {
		Random r = new Random();
		String[][] details = getAlertDetails();
		ArrayList<LocatedAlert> alerts = new ArrayList<>();
		for(int i=0; i<details.length; i++) {
			LocatedAlert alert = LocatedAlert.createTestAlert();
			alert.setActive(true);
			alert.setName(MachineName.extractFromNameWithGroup(details[i][0]));
			alerts.add(alert);
			// nextInt(5) gives 0 to 4, so machineCount is 1 to 5, and triggerCount =
			// nextInt(machineCount+1) is 0 to machineCount; for example, machineCount 3 allows 0
			// to 3 triggered machines.
			int machineCount = r.nextInt(5)+1;
			int triggerCount = 0;
			if(machineCount > 0) {
				triggerCount = r.nextInt(machineCount+1);
			}
			ArrayList<String> machines = new ArrayList<>();
			for(int ii=0; ii<triggerCount; ii++) {
				// The IDs are the same for every alert; two triggers give "123-0" and "123-1".
				machines.add("123-"+ii);
			}
			alert.setTriggeredMachines(machines);
			client.debug_addAlertTargetCount(alert.getID(), machineCount);
		}
		model.addElements(alerts.toArray(new LocatedAlert[0]));
	}
	
	/**
	 * Each row is {group path and name, a flag string}; initialiseAlertsTestModel reads only
	 * column 0.
	 */
	static public String[][] getAlertDetails() {
		return new String[][] {
			{"Uptime Alerts/Websites/www.sample-site.example", "false"},
			{"Uptime Alerts/Email Servers", "false"},
			{"Uptime Alerts/Database Backends", "false"},
			{"Antivirus Monitors", "false"},
			{"Disk Space Alerts", "false"},
		};
	}
	
	
	/**
	 * Any exception from reading or scaling a screenshot is thrown before anything is added to the
	 * model. The returned list holds only the machines built from the detail rows, not the bulk
	 * ones.
	 */
	public static ArrayList<Machine> initialiseTestModel(MachineTreeModel model, boolean allUpToDate, boolean largeScale) throws Exception {
		String[][] machineDetails = getMachineDetails();
		// All screenshots are loaded first, one slot per row; a null path leaves its slot null,
		// and that null is later passed to setSmallScreenJpeg.
		byte[][] jpgs = new byte[machineDetails.length][];
		for(int i=0; i<machineDetails.length; i++) {
			if(machineDetails[i][1] != null) {
				jpgs[i] = FileUtil.readFile(new File(machineDetails[i][1]));
				// The image is scaled down to fit inside 300 by 200.
				jpgs[i] = ImageHelper.scaleDownToFitInside(jpgs[i], 300, 200, true);
			}
		}
		ArrayList<Machine> machines = new ArrayList<Machine>();
		Random r = new Random();
		
		for(int i=0; i<machineDetails.length; i++) {
			String name = machineDetails[i][0];
			Machine machine = Machine.createTestMachine();
			// Only the first machine has its sessions cleared.
			if(i == 0) machine.debug_clearSessions();
			machine.getMachineInfo().setOverwriteName(MachineName.extractFromNameWithGroup(name));
			machine.setAvailable(true);
			// The OS is chosen from case-insensitive substring checks on the whole path, and the
			// first match wins. "Servers/Windows/SMTP Server" contains "server" and gets Windows
			// Server 2008. "Servers/Website Host 2016" has no "windows" or "mac", so it goes to
			// the Linux branch.
			if(name.toLowerCase().contains("windows")) {
				if(name.toLowerCase().contains("10") || name.toLowerCase().contains("2016")) {
					int item = r.nextInt(4);
					switch(item) {
					case 0: machine.getMachineInfo().setOS(0, 6, r.nextBoolean(), "Windows 10 (Anniversary Update)"); break;
					case 1: machine.getMachineInfo().setOS(0, 6, r.nextBoolean(), "Windows 10 (Fall Creators Update)"); break;
					case 2: machine.getMachineInfo().setOS(0, 6, r.nextBoolean(), "Windows 10 (Creators Update)"); break;
					case 3: machine.getMachineInfo().setOS(0, 6, r.nextBoolean(), "Windows 10 (November Update)"); break;
					}
				} else if(name.toLowerCase().contains("xp")) {
					machine.getMachineInfo().setOS(0, 3, r.nextBoolean(), "Windows XP");
				} else if(name.toLowerCase().contains("2008") || name.toLowerCase().contains("server")) {
					machine.getMachineInfo().setOS(0, 6, r.nextBoolean(), "Windows Server 2008");
				} else if(name.toLowerCase().contains(" 8")) {
					machine.getMachineInfo().setOS(0, 6, r.nextBoolean(), "Windows 8");
				} else {
					machine.getMachineInfo().setOS(0, 7, r.nextBoolean(), "Windows 7");
				}
			} else if(name.toLowerCase().contains("mac")) {
				// The version string is "Mac OS X 10.x.y", where x and y are each 7 or 8.
				machine.getMachineInfo().setOS(1, 2, r.nextBoolean(), "Mac OS X 10."+(r.nextInt(2)+7)+"."+(r.nextInt(2)+7));
			} else {
				// Half of these machines get plain "Linux", and a quarter get each of the two x64
				// strings.
				if(r.nextBoolean()) {
					if(r.nextBoolean()) {
						machine.getMachineInfo().setOS(2, 2, true, "Linux x64 (Ubuntu 16.04.3 LTS)");
					} else {
						machine.getMachineInfo().setOS(2, 2, true, "Linux x64");
					}
				} else {
					machine.getMachineInfo().setOS(2, 2, true, "Linux");
				}
			}
			// The service build and version are copied from this program's own version values.
			if(allUpToDate) {
				machine.setAccessServiceBuild(Version.getSsuiteFullBuildVersion());
				machine.setAccessServiceVersion(VersionUtil.getShortVersionWithSub());
				machine.getMachineInfo().setAllowMonitoring(true);
			}
			machine.getMachineInfo().setConsoleUser(machineDetails[i][2]);
			machine.getMachineInfo().setHostname(machineDetails[i][3]);
			if(r.nextBoolean()) {
				// Half of the machines get wifi stats, with a first value of 78 to 227 and a
				// second of 80 to 99.
				machine.getMachineInfo().setWifiStats(78+r.nextInt(150), 80+r.nextInt(20));
			}
			// Every machine gets the same disk and process stats.
			Message disk = new Message();
			disk.append("C:");
			disk.append(81.);
			disk.append("D:");
			disk.append(11.);
			Message procs = new Message();
			procs.append("svchost.exe");
			procs.append(74.);
			machine.getMachineInfo().setOsDetailedStats(disk, procs);
			machines.add(machine);
			// jpgs[i] lines up with detail row i.
			machine.getMachineInfo().setSmallScreenJpeg(jpgs[i]);
		}
		model.addElements(machines.toArray(new Machine[0]));
		
		// Blocks the calling thread for 2 seconds before the large-scale steps or the return.
		Thread.sleep(2000);
		
		// Adds 10000 generic test machines. Then 10 sessions on the first machine are added and
		// removed one at a time, 500 ms apart, followed by 100 sessions on random machines, 100 ms
		// apart. Counting the earlier pause, this blocks about 22 seconds.
		if(largeScale) {
				Machine[] bulk = new Machine[10000];
				for(int i=0; i<bulk.length; i++) {
					bulk[i] = Machine.createTestMachine();
				}
				model.addElements(bulk);
				
				Machine[] array = machines.toArray(new Machine[0]);
				for(int i=0; i<array.length; i++) {
					// The sessions refer to new Machine objects rebuilt from each machine's
					// toMessage(true) form, not to the objects in the returned list.
					array[i] = new Machine(array[i].toMessage(true));
				}
				ArrayList<AccessSession> sessions = new ArrayList<>();
				for(int i=0; i<10; i++) {
					AccessSession testSession = AccessSession.createTestSession(array[0]);
					sessions.add(testSession);
				}
				for(AccessSession s:sessions) {
					model.addSessions(new AccessSession[] { s } );
					Thread.sleep(500);
				}
				for(AccessSession s:sessions) {
					model.removeSessions(new AccessSession[] { s } );
					Thread.sleep(500);
				}
				for(int i=0; i<100; i++) {
					AccessSession testSession = AccessSession.createTestSession(array[r.nextInt(array.length)]);
					model.addSessions(new AccessSession[] { testSession } );
					Thread.sleep(100);
				}
		}
		return machines;
	}
}
