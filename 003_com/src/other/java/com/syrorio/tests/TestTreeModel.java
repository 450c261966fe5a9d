/*
 * Builds fake machines and alerts from fixed tables and loads them into the tech client's machine
 * and alert tree models so the trees can be viewed without real machines. getMachineDetails and
 * getAlertDetails hold the tables, and the two initialise methods turn each row into a test
 * Machine or LocatedAlert, randomising availability, OS, wifi and trigger counts with an unseeded
 * Random. Because of that, each run gives a different tree. initialiseTestModel adds the machines
 * in one batch and waits two seconds. In large-scale mode it then adds bulk machines and feeds
 * session adds and removes one at a time with pauses, so the call blocks for tens of seconds. The
 * static fields are shared by every call that builds the machine table.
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
import utils.message.Message;
import utils.swing.images.ImageHelper;

/**
 * Used for testing tree models
 * Instead of initialising the model with real machines, we go with some fake machines
 * These properties can be viewed in the machine tree
 *
 */
public class TestTreeModel
{
    /**
     * When true, the second machine row gets a "[n]" suffix taken from c, so each call to
     * getMachineDetails yields a different name for that row.
     */
    static boolean uniqueNames = false;
    /**
     * Counter read and incremented only when uniqueNames is true; it is static, so the suffix
     * keeps growing across calls, giving [0], then [1], and so on.
     */
    static int c = 0;

    /**
     * The definition for the machines added to the model
     * Format: <group>/<machine name>, path to a screenshot file, console user, hostname
     */
    public static String[][] getMachineDetails()
    {
        // A fresh array is built on each call, so callers may change it and the uniqueNames suffix
        // is evaluated anew; column 0 is passed to MachineName.extractFromNameWithGroup, and its
        // lowercased text, group path included, also drives the OS choice in initialiseTestModel.
        return new String[][]
                {
                        { "Servers/Website Host 2016", "testing/sample_screenshots/windows/windows_2016.png", "quanevik", "shwebsite"},
                        { "Laptops/Alex's OS X MacBook Pro " + (uniqueNames ? "[" + (c++) + "]" : ""), "testing/sample_screenshots/mac/elcap.png", "alexuser", "aemmbp" },
                        { "Laptops/Gary's Mac", "testing/sample_screenshots/mac/mac snowleopard2.jpg", "garyuser", "Lingo" },
                        { "Laptops/Support/Susan's Mac ", "testing/sample_screenshots/mac/mac.jpg", "susanuser", "Ratchet" },
                        { "Laptops/Support/Emma's Windows 7", "testing/sample_screenshots/windows/windows 7.jpg", "emmauser", "Harley" },
                        { "Laptops/Support/Neil's Laptop", "testing/sample_screenshots/linux/Ubuntu 12.04 KDE.jpg", "neiluser", "N's laptop" },
                        { "Laptops/Support/Roaming Laptop Windows 10", "testing/sample_screenshots/windows/windows_10_3.jpg", "secretary", "SH Secretary"},
                        { "Laptops/Support/Triage Windows 2008", "testing/sample_screenshots/windows/windows_10_2.jpg", "neiluser", "N's laptop" },
                        { "Laptops/Support/Gary - Windows 10 ", "testing/sample_screenshots/windows/windows_10.jpg", "susanuser", "Ratchet" },
                        { "Laptops/Testing/Ubuntu 10.04", "testing/sample_screenshots/linux/Ubuntu 10.04 1.jpg", "quanevik", "test-ubuntu" },
                        { "Laptops/Testing/Ubuntu 12.04 w KDE", "testing/sample_screenshots/linux/Ubuntu 12.04 KDE.jpg", "shtest1", "test-ubuntu-kde" },
                        { "Laptops/Testing/Testing Windows XP SP3", "testing/sample_screenshots/windows/windows xp.jpg", "shtest", "test-windows-xp" },
                        { "Servers/Windows/Licensing Server 1", "testing/sample_screenshots/windows/windows 7 2.jpg", "licensing", "License Server"},
                        { "Servers/Windows/Active Directory Server 2012", "testing/sample_screenshots/windows/windows server 2003.jpg", "Administrator", "Windows AD" },
                        { "Servers/Windows/SMTP Server 2008", "testing/sample_screenshots/windows/windows xp.jpg", "Administrator", "smtp" },
                        { "Servers/Build/Mac Mini w VMWare", "testing/sample_screenshots/mac/mac snowleopard2.jpg", "quanevik", "shmini" },
                        { "Servers/Build/Windows Server 2008 w Visual Studio", "testing/sample_screenshots/windows/windows server 2008.jpg", "quanevik", "SH build server" },
                        { "Servers/Email/CentOS 6", "testing/sample_screenshots/linux/centos 2.jpg", "email", "email server" },
                        { "Trial Servers/Customer A Windows 8", "testing/sample_screenshots/windows/windows 7 2.jpg", "trialserver1", "Trial Server" },
                        { "Trial Servers/Prospect B", "testing/sample_screenshots/windows/windows server 2003.jpg", "Administrator", "Windows AD"  },
                        { "Trial Servers/Prospect C", "testing/sample_screenshots/windows/windows xp.jpg", "Administrator", "smtp" },
                        { "Trial Servers/Enterprise Trial (23/06)", "testing/sample_screenshots/mac/mac snowleopard2.jpg", "quanevik", "shmini" },
                        { "Trial Servers/Enterprise Trial (24/06)", "testing/sample_screenshots/windows/windows server 2008.jpg", "quanevik", "SH build server" },
                        { "Trial Servers/Enterprise Trial (26/06)", "testing/sample_screenshots/linux/centos 2.jpg", "email", "email server" },
                };
    }

    /**
     * The definition for the alerts added to the model
     * Format: key is <group>/<alert name>, value is the "is active" value
     */
    public static String[][] getAlertDetails()
    {
        // Only column 0 is read by initialiseAlertsTestModel; the "is active" column is not
        // consulted there, because every alert is set active.
        return new String[][]
                {
                      { "Uptime Alerts/Websites/www.vendor-site.example", "false" },
                      { "Uptime Alerts/Email Servers", "false" },
                      { "Uptime Alerts/Database Backends", "false" },
                      { "Antivirus Monitors", "false" },
                      { "Disk Space Alerts", "false" }
                };
    }

    /**
     * Initialises a test model with alerts
     */
    public static void initialiseAlertsTestModel(TechClient client, AlertTreeModel model)
    {
        // Unseeded, so the machine counts and trigger counts differ on every run.
        Random r = new Random();
        String[][] details = getAlertDetails();
        ArrayList<LocatedAlert> alerts = new ArrayList();

        for (int i = 0; i < details.length; i++)
        {
            LocatedAlert alert = LocatedAlert.createTestAlert();
            alert.setActive(true);
            alert.setName(MachineName.extractFromNameWithGroup(details[i][0]));
            alerts.add(alert);

            // machineCount is 1 to 5 and is registered with the client as the alert's target
            // count, so it is the denominator against the triggered list.
            int machineCount = r.nextInt(5) + 1;

            int triggerCount = 0;

            // triggerCount is 0 to machineCount inclusive; with machineCount 3 it is 0, 1, 2 or 3,
            // so an alert never shows more triggered machines than targets.
            if (machineCount > 0) triggerCount = r.nextInt(machineCount + 1);

            ArrayList<String> machines = new ArrayList<>();

            for (int ii = 0; ii < triggerCount; ii++)
            {
                // Triggered machine ids are placeholders "123-0", "123-1", …; they are not ids of
                // the machines built in initialiseTestModel.
                machines.add("123-" + ii);
            }

            alert.setTriggeredMachines(machines);
            client.debug_addAlertTargetCount(alert.getID(), machineCount);
        }

        // All alerts are added in a single call after the loop rather than one at a time.
        model.addElements(alerts.toArray(new LocatedAlert[0]));
    }

    /**
     * Initialises a test model with fake machines
     */
    public static ArrayList<Machine> initialiseTestModel(MachineTreeModel model, boolean allUpToDate, boolean largeScale) throws Exception
    {
        String[][] machineDetails = getMachineDetails();

        // get the JPEGs
        byte jpgs[][] = new byte[machineDetails.length][];
        for (int i = 0; i < machineDetails.length; i++)
        {
            // A null path leaves a null entry, so that machine gets no screenshot. A missing file
            // makes FileUtil.readFile fail, and the whole method then throws before any machine is
            // added.
            if (machineDetails[i][1] != null)
            {
                jpgs[i] = FileUtil.readFile(new File(machineDetails[i][1]));
                // Each image is passed through ImageHelper.scaleDownToFitInside with bounds 300 by
                // 200 before it is stored as the small screen image.
                jpgs[i] = ImageHelper.scaleDownToFitInside(jpgs[i], 300, 200, true);
            }
        }

        ArrayList<Machine> machines = new ArrayList<>();
        Random r = new Random();

        for (int i = 0; i < machineDetails.length; i++)
        {
            String name = machineDetails[i][0];
            Machine machine = Machine.createTestMachine();

            // Only the first row's machine has its test sessions cleared, so the tree has at least
            // one machine without sessions next to the others.
            if (i == 0) machine.debug_clearSessions();

            machine.getMachineInfo().setOverwriteName(MachineName.extractFromNameWithGroup(name));
            // nextInt(6) is 0 one time in six, so about five in six machines come out available.
            machine.setAvailable(r.nextInt(6) != 0);

            // The match runs on the full "group/name" string, so a row under a "Windows" group
            // counts as Windows even if its own name doesn't; for example,
            // "Servers/Windows/Licensing Server 1" matches no later test and falls through to
            // Windows 7.
            if (name.toLowerCase().contains("windows"))
            {
                // This test runs before the others, so "Laptops/Support/Roaming Laptop Windows 10"
                // picks one of the four Windows 10 labels at random, while "Triage Windows 2008"
                // reaches the 2008 test.
                if (name.toLowerCase().contains("10") || name.toLowerCase().contains("2016"))
                {
                    switch (r.nextInt(4))
                    {
                        case 0:
                            machine.getMachineInfo().setOS(0, 6, r.nextBoolean(),
                                                           "Windows 10 (Anniversary Update)");
                            break;
                        case 1:
                            machine.getMachineInfo().setOS(0, 6, r.nextBoolean(),
                                                           "Windows 10 (Fall Creators Update)");
                            break;
                        case 2:
                            machine.getMachineInfo().setOS(0, 6, r.nextBoolean(),
                                                           "Windows 10 (Creators Update)");
                            break;
                        case 3:
                            machine.getMachineInfo().setOS(0, 6, r.nextBoolean(),
                                                           "Windows 10 (November Update)");
                            break;
                    }
                } else if (name.toLowerCase().contains("xp"))
                    {
                        machine.getMachineInfo().setOS(0, 3, r.nextBoolean(), "Windows XP");
                    } else if (name.toLowerCase().contains("2008") || name.toLowerCase().contains("Server"))
                        {
                            machine.getMachineInfo().setOS(0, 6, r.nextBoolean(), "Windows Server 2008");
                        } else if (name.toLowerCase().contains(" 8"))
                            {
                                machine.getMachineInfo().setOS(0, 6, r.nextBoolean(), "Windows 8");
                            } else
                                {
                                    machine.getMachineInfo().setOS(0, 7, r.nextBoolean(), "Windows 7");
                                }
            } else if (name.toLowerCase().contains("mac"))
                {
                    // The version text is "Mac OS X 10." plus 5 to 14, then "." plus 0 to 2; for
                    // example, nextInt(10) = 3 and nextInt(3) = 1 give "Mac OS X 10.8.1".
                    machine.getMachineInfo()
                            .setOS(1, 2, r.nextBoolean(), "Mac OS X 10." + (r.nextInt(10) + 5) + "." + r.nextInt(3));
                } else
                    {
                        // Rows with neither "windows" nor "mac" in the path get a random Linux
                        // label: half Debian 6, a quarter Ubuntu, a quarter CentOS. The row's own
                        // name does not decide the label, so "Servers/Email/CentOS 6" can show
                        // Debian.
                        if (r.nextBoolean())
                        {
                            if (r.nextBoolean())
                            {
                                machine.getMachineInfo().setOS(2, 2, true, "Linux x64 (Ubuntu 16.04.3 LTS)");
                            } else
                            {
                                machine.getMachineInfo().setOS(2, 2, true, "Linux x64 (CentOS 7)");
                            }
                        } else
                        {
                            machine.getMachineInfo().setOS(2, 2, true, "Linux x64 (Debian 6)");
                        }
                    }

            // With allUpToDate, each machine reports the running build and version strings, so no
            // machine should appear outdated; otherwise these stay as createTestMachine left them.
            if (allUpToDate)
            {
                machine.setAccessServiceBuild(Version.getSsuiteFullBuildVersion());
                machine.setAccessServiceVersion(VersionUtil.getShortVersionWithSub());
                machine.getMachineInfo().setAllowMonitoring(true);
            }

            machine.getMachineInfo().setConsoleUser(machineDetails[i][2]);
            machine.getMachineInfo().setHostname(machineDetails[i][3]);

            if (r.nextBoolean())
            {
                // Set for about half the machines; the first argument ranges from 78 to 227 and
                // the second from 80 to 99.
                machine.getMachineInfo().setWifiStats(78 + r.nextInt(150), 80 + r.nextInt(20));
            }

            // Every machine gets the same detailed stats: two name/value pairs for disk and one
            // for processes, appended alternately as a string followed by a double.
            Message disk = new Message();
            disk.append("C:");
            disk.append(81d);
            disk.append("D:");
            disk.append(11d);

            Message procs = new Message();
            procs.append("svchost.exe");
            procs.append((double) 74);

            machine.getMachineInfo().setOsDetailedStats(disk, procs);

            machines.add(machine);

            machine.getMachineInfo().setSmallScreenJpeg(jpgs[i]);
        }


        // Only this batch of machines is returned. The sleep that follows gives the model time to
        // handle the add before large-scale mode starts.
        model.addElements(machines.toArray(new Machine[0]));

        Thread.sleep(2000);

        if (largeScale)
        {
            // The 10000 bulk machines are added to the model but are not put in the returned list.
            Machine bulk[] = new Machine[10000];
            for (int i = 0; i < bulk.length; i++)
            {
                bulk[i] = Machine.createTestMachine();
            }
            model.addElements(bulk);
            // now start cycling sessions... but of an existing group
            Machine[] array = machines.toArray(new Machine[0]);
            for (int i = 0; i < array.length; i++)
            {
                // Each machine is rebuilt from its own message, so the sessions below are created
                // against new Machine objects made from the same data as those already in the
                // model.
                array[i] = new Machine(array[i].toMessage(true));
            }


            // add and remove 10 sessions one at a time, then add 100 sessions on random machines

            ArrayList<AccessSession> sessions = new ArrayList<>();
            for (int i = 0; i < 10; i++)
            {
                AccessSession testSession = AccessSession.createTestSession(array[0]);
                sessions.add(testSession);
            }

            for (AccessSession s : sessions)
            {
                // Sessions are added and then removed one per call with 500 ms pauses, so ten adds
                // and ten removes take about ten seconds.
                model.addSessions(new AccessSession[]{s});
                Thread.sleep(500);
            }

            for (AccessSession s : sessions)
            {
                model.removeSessions(new AccessSession[]{s});
                Thread.sleep(500);
            }

            for (int i = 0; i < 100; i++)
            {
                // 100 further sessions land on randomly chosen machines from the fixed table,
                // never on the bulk ones, with 100 ms between adds.
                AccessSession testSession = AccessSession.createTestSession(array[r.nextInt(array.length)]);
                model.addSessions(new AccessSession[]{testSession});
                Thread.sleep(100);
            }
        }

        return machines;
    }
}
