/*
 * Captures the ids of running processes and a list of files, then puts the machine back by killing
 * every process that appeared since the capture and deleting the listed files. The order is:
 * construct or call setProcesses before the test starts, call setDelete for files the test
 * creates, and call restoreAll when it is done. restoreAll checks the result and prints warnings
 * for survivors; a surviving file is also reported as a test failure.
 */
package com.syrorio.tests;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import dortanix.jwutils.test.JWTesting;

import utils.files.FileUtil;
import utils.osstats.OsStats;
import utils.osstats.Stats;
import valriza.osutils.WindowsOSUtils;

public class OsRestore
{
    /**
     * False means every new process is killed; when true, only those whose lowercased name and
     * arguments contain one of the keywords in restoreAll are killed.
     */
    boolean requireMatch = false;

    Stats stats = OsStats.getOsStats();
    /**
     * Keyed by trimmed process id, with the command-line arguments as values; only the keys are
     * used to tell old processes from new.
     */
    HashMap present = new HashMap();
    ArrayList<File> mustDelete = new ArrayList();

    public OsRestore()
    {
        setProcesses();
    }

    public void setProcesses()
    {
        System.out.println("[OsRestore] Capturing processes for restoration");

        stats.update();
        Stats.ProcessStatistic[] procs = stats.getProcessStatistics();

        // Cleared before refilling, so calling this again replaces the snapshot, and processes
        // started in between become old.
        present.clear();

        for (Stats.ProcessStatistic proc : procs)
        {
            System.out.println("[OsRestore] Existing process: [" + proc.id + "], " + proc.name + ", " + proc.cmdLineArgs);
            present.put(proc.id.trim(), proc.cmdLineArgs);
        }
    }


    /**
     * Tells the OS Restore that this file needs to be deleted
     */
    public void setDelete(File file)
    {
        System.out.println("[OsRestore] Asked to delete file during restoration: " + file);
        mustDelete.add(file);
    }


    /**
     * Restores the machine to the state it was in when the processes were last captured
     */
    public void restoreAll()
    {
        System.out.println("[OsRestore] Restoring OS to previous point");

        System.out.println("[OsRestore] Restoring processes to previous point");
        stats.update();
        Stats.ProcessStatistic[] testprocs = stats.getProcessStatistics();

        for (Stats.ProcessStatistic proc : testprocs)
        {
            // A process counts as new only if its trimmed id wasn't in the snapshot.
            if (present.containsKey(proc.id.trim()) == false)
            {
                String info = (proc.name.toLowerCase() + " " + proc.cmdLineArgs.toLowerCase());

                String killprocs[] = new String[]
                        { "session", "tech", "access", "simplegateway", "osxwrapper", "osxlauncher", "simple", "dortanix", "jwvapp", "elev_win", "elev_mac", "-xmx", "-simpleservice"};

                // make the strings case insensitive by converting one of them
                for (int i = 0; i < killprocs.length; i++)
                {
                    killprocs[i] = killprocs[i].toLowerCase();
                }

                boolean matches = false;

                if (requireMatch)
                {
                    for (String kill : killprocs)
                    {
                        if (info.indexOf(kill.toLowerCase()) != -1)
                        {
                            matches = true;
                            break;
                        }
                    }
                } else
                    {
                        matches = true;
                    }

                if (matches)
                {
                    System.out.println("[OsRestore] Terminating new process [" + proc.id + "] / " + proc.cmdLineArgs);
                    System.out.flush();
                    try
                    {
                        // The short pause after flushing lets the log line go out before the
                        // process is killed; an interrupt is ignored and the kill still happens.
                        Thread.sleep(100);
                    } catch (Exception e)
                    {
                    }
                    OsStats.getOsStats().killProcess(proc.id);
                }
            }
        }

        // now we will delete any files we know were created here (and therefore we should destroy)

        System.out.println("[OsRestore] Restoring files to previous point");
        for (File file : mustDelete)
        {
            System.out.println("[OsRestore] Deleting file " + file);

            // make sure it's not being used
            try
            {
               // Any failure here is swallowed so that the delete on the next line is still
               // attempted.
               new WindowsOSUtils().killProcessLaunchedFrom(file.getCanonicalFile().getAbsolutePath(), new String[0]);
            } catch (Exception e)
            {
            }

            FileUtil.robustDelete(file);
        }

        System.out.println("[OsRestore] Verifying restoration");
        stats.update();
        testprocs = stats.getProcessStatistics();

        boolean allOk = true;

        for (Stats.ProcessStatistic proc : testprocs)
        {
            // The same id test as above, so a process that survived the kill or started after it
            // is reported here.
            if (!present.containsKey(proc.id.trim()))
            {
                System.out.println("[OsRestore] WARNING: process still exists " + proc.id + " / " + proc.cmdLineArgs);
                allOk = false;
            }
        }

        for (File file : mustDelete)
        {
            if (file.exists() == true)
            {
                // A file still present is both reported as a failure and logged; a leftover
                // process is only logged.
                JWTesting.reportStandaloneFail("WARNING: file still exists " + file);
                System.out.println("[OsRestore] WARNING: file still exists " + file);
                allOk = false;
            }
        }

        if (allOk)
        {
            System.out.println("[OsRestore] Restoration verified, all is as it was");
        }
    }


    /* -------------------------------------------------- TEST -------------------------------------------------- */


    public static void main(String[] args) throws Exception
    {
        File deleteFile = new File("/tmp/mustDelete.txt");
        // The constructor already takes a snapshot, and the setProcesses call after it retakes it.
        // Anything started during the 60-second wait is then killed by restoreAll, and both paths
        // are deleted.
        deleteFile.createNewFile();

        File deleteDir = new File("/tmp/mustDeleteAll");
        deleteDir.mkdirs();

        OsRestore restore = new OsRestore();
        restore.setProcesses();

        restore.setDelete(deleteFile);
        restore.setDelete(deleteDir);

        Thread.sleep(60 * 1000);

        restore.restoreAll();
    }
}
