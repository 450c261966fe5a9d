/*
 * Fans out timer ticks, machine stats, software details, security products and alert changes to
 * alert inputs registered in groups keyed by SGID. setAllAlerts installs a group and starts a
 * single repeating timer, whose task looks up the current instance through get() and calls
 * timePassed every GRANULARITY_MS. Each handler takes a snapshot of the registered inputs with
 * getAllAlerts and forwards the event to them. alertTriggered and alertReset send only to the
 * group named by the alert's SGID. Every public method that reads or writes the map synchronises
 * on the instance, so registration and forwarding never interleave.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.utils.software.types.AbstractApplication;
import com.syrorio.shelp.utils.software.types.AbstractUpdate;
import com.syrorio.shelp.utils.software.types.software.Software;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;
import utils.progtools.QuickRandom;
import utils.progtools.threads.ThreadManager;

public class GlobalEvents implements AlertInput {

    /**
     * Random number used only by toString, to tell instances apart in logs.
     */
    int instanceID = QuickRandom.nextPosInt(10000000);

    @Override
    public String toString() {
        return "GlobalEvents-"+instanceID;
    }

    /**
     * Maps each SGID to the inputs registered for it; setAllAlerts replaces a group's whole list
     * rather than adding to it.
     */
    private HashMap<String, ArrayList<AlertInput>> alertMap = new HashMap<>();

    /**
     * Read only when the timer is first scheduled, so changing it later does not alter the period
     * of a timer that is already running.
     */
    public static int GRANULARITY_MS = 3000;

    @Override
    public void setSgID(String sgID) {
        //  Not used by this class.
    }

    public synchronized void setAllAlerts(String sgID, ArrayList<AlertInput> alerts) {
        alertMap.put(sgID, alerts);

        // Correct the SGIDs of the set inputs.
        for (AlertInput alert : alerts) {
            // Stamps each input with the key it is stored under, so the input's SGID matches its
            // group in the map.
            alert.setSgID(sgID);
        }

        // Start the timing thread.
        initTimer();
    }

    /**
     * Returns the stored list itself, or null when no group has that SGID.
     */
    public synchronized ArrayList<AlertInput> getAlerts(String SGID) {
        return alertMap.get(SGID);
    }

    /**
     * Flattens every group into one new list, so callers iterate a snapshot that later
     * setAllAlerts calls do not change.
     */
    public synchronized ArrayList<AlertInput> getAllAlerts() {
        ArrayList<AlertInput> tmp = new ArrayList<>();
        for (ArrayList<AlertInput> alerts : alertMap.values()) {
            tmp.addAll(alerts);
        }
        return tmp;
    }

    public synchronized boolean hasAlerts() {
        return getAllAlerts().size() > 0;
    }

    /**
     * Schedules the repeating task at most once: the null check runs under thread_LOCK, so
     * repeated or concurrent setAllAlerts calls keep the first schedule. Throwables are caught
     * inside the task, so a failing tick is printed rather than escaping it.
     */
    void initTimer() {
        synchronized (thread_LOCK) {
            if (thread == null) {
                thread = threadManager.runRepeatedly(() -> {
                    try {
                        get().timePassed();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }, GRANULARITY_MS,
                        TimeUnit.MILLISECONDS);
            }
        }
    }
    private final Object thread_LOCK = new Object();
    private ScheduledFuture<?> thread;

    private ThreadManager threadManager = new ThreadManager("GlobalEvents", 1, 1L, TimeUnit.MINUTES);
    /**
     * Set by setSGID and read through the static getLocationSGID; it is separate from the group
     * keys in alertMap.
     */
    String locationSgid;

    /**
     * Resolves the instance for the calling thread by climbing from its thread group through each
     * parent until a GlobalEventsThreadGroup is met, so all threads under that group share its one
     * instance. When no ancestor is of that type, it prints a warning trace and returns null.
     */
    public static GlobalEvents get() {
        // Get the raw thread group context.
        ThreadGroup tg = Thread.currentThread().getThreadGroup();

        // Walk up until the GlobalEvents thread group is found.
        while (tg != null && !(tg instanceof GlobalEventsThreadGroup)) {
            tg = tg.getParent();
        }

        // Warn if no GlobalEvents thread group encloses this thread.
        if (tg == null) {
            new Exception("WARNING, failed to get GlobalEvents").printStackTrace();
            return null;
        }

        GlobalEvents ge = ((GlobalEventsThreadGroup) tg).getGlobalEvents();
        return ge;
    }

    /**
     * Goes through get(), so it reads the location of the instance tied to the calling thread's
     * group, not that of any particular object.
     */
    public static String getLocationSGID() {
        return get().locationSgid;
    }

    @Override
    public synchronized void timePassed() {
        // Get any relevant inputs.
        ArrayList<AlertInput> alerts = getAllAlerts();

        // Make sure all alerts are notified.
        for (AlertInput alert : alerts) {
            // Each input's failure is caught here, so one failing input still lets the rest
            // receive the tick.
            try {
                alert.timePassed();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public synchronized void setSGID(String sgid) {
        this.locationSgid = sgid;
    }


    @Override
    public synchronized void machineStats(Stats stats) {
        // Get any relevant inputs.
        ArrayList<AlertInput> alerts = getAllAlerts();

        // Debugging.
        if (CentralDebugging.SG_ALERTS_DUMP_STATS) {
            System.out.println("[StatsDump] " + stats);
        }

        // Make sure all alerts are notified.
        for (AlertInput alert : alerts) {
            // Unlike timePassed, no catch surrounds this call, so an exception from one input
            // skips the inputs after it and reaches the caller.
            alert.machineStats(stats);
        }
    }

    @Override
    public synchronized void softwareUpdated(Software<? extends AbstractApplication, ? extends AbstractUpdate> software) {
        // Get any relevant inputs.
        ArrayList<AlertInput> alerts = getAllAlerts();

        // Prerequisite for all alert types, and avoids NPE.
        if (software == null) {
            return;
        }

        System.out.println("[GlobalEvents] Notifying " + alerts.size() + " of new software details");

        // Make sure all alerts are notified.
        for (AlertInput alert : alerts) {
            alert.softwareUpdated(software);
        }
    }

    @Override
    public synchronized void securityStats(ArrayList<SecurityProduct> stats) {
        // Get any relevant inputs.
        ArrayList<AlertInput> alerts = getAllAlerts();

        // Debugging.
        if (CentralDebugging.SG_ALERTS_DUMP_STATS) {
            for (SecurityProduct prod : stats) {
                System.out.println("[SecurityDump] " + prod);
            }
        }

        // Make sure all alerts are notified.
        for (AlertInput alert : alerts) {
            alert.securityStats(stats);
        }
    }

    @Override
    public synchronized void alertTriggered(Alert alertx) {

        String SGID = alertx.getSgID();

        ArrayList<AlertInput> alerts;

        // A null SGID broadcasts to every group. Otherwise only the inputs registered under that
        // SGID get the alert, and an unknown SGID yields an empty list, so nothing is notified.
        if (SGID == null) {
            alerts = getAllAlerts();
        } else {
            alerts = getAlerts(SGID);
        }
        if (alerts == null) {
            alerts = new ArrayList<>();
        }

        System.out.println("[GlobalEvents] " + alertx.getName() + " triggered " + new java.util.Date());

        for (AlertInput alert : alerts) {
            alert.alertTriggered(alertx);
        }
    }

    @Override
    public synchronized void alertReset(Alert alertx) {
        // Routed like alertTriggered: a null SGID reaches all groups, and an unknown SGID reaches
        // none.
        String SGID = alertx.getSgID();

        ArrayList<AlertInput> alerts;

        if (SGID == null) {
            alerts = getAllAlerts();
        } else {
            alerts = getAlerts(SGID);
        }
        if (alerts == null) {
            alerts = new ArrayList<>();
        }

        System.out.println("[GlobalEvents] " + alertx.getName() + " reset " + new java.util.Date());

        for (AlertInput alert : alerts) {
            alert.alertReset(alertx);
        }
    }
}
