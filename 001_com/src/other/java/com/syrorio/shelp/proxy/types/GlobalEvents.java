/*
 * Routes alert trigger and reset notifications to AlertInput listeners grouped by SGID, with one
 * instance reached per thread through the enclosing GlobalEventsThreadGroup. Each notification
 * logs to standard output. It then calls every listener registered for the alert's SGID, or every
 * listener in the map when the SGID is null.
 */
package com.syrorio.shelp.proxy.types;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GlobalEvents implements AlertInput {
    int instanceID;

    @Override
    public String toString() {
        return "GlobalEvents-"+instanceID;
    }

    public static int GRANULARITY_MS=3000;

    String locationSgid;

    private HashMap<String, ArrayList<AlertInput>> alertMap = new HashMap<>();

    public synchronized ArrayList<AlertInput> getAlerts(String SGID) {
        return alertMap.get(SGID);
    }

    /**
     * Copies the lists for every SGID into one new list, so callers who iterate it do not walk the
     * map's own lists.
     */
    public synchronized ArrayList<AlertInput> getAllAlerts() {
        ArrayList<AlertInput> tmp = new ArrayList<>();
        for (ArrayList<AlertInput> alerts : alertMap.values()) {
            tmp.addAll(alerts);
        }
        return tmp;
    }

    public static GlobalEvents get() {
        ThreadGroup tg;
        // walk up the thread group hierarchy until a GlobalEventsThreadGroup is found
        for (tg = Thread.currentThread().getThreadGroup(); tg != null && !(tg instanceof GlobalEventsThreadGroup); tg = tg.getParent()) {

        }
        // Reaching null means no ancestor group is a GlobalEventsThreadGroup, so a warning trace
        // is printed and the caller gets null.
        if (tg == null) {
            new Exception("WARNING, failed to get GlobalEvents").printStackTrace();
            return null;
        }
        return ((GlobalEventsThreadGroup) tg).getGlobalEvents();
    }

    public static String getLocationSGID() {
        return get().locationSgid;
    }

    public synchronized void alertTriggered(Alert alert) {
        String SGID = alert.getSgID();
        ArrayList<AlertInput> alerts;
        if (SGID == null)
            alerts = getAllAlerts();
        else
            alerts = getAlerts(SGID);
        // An SGID with no registered listeners yields null from the map, and the empty list still
        // lets the log line run with nobody notified.
        if (alerts == null)
            alerts = new ArrayList<>();

        System.out.println("[GlobalEvents] "+ alert.getName()+" triggered "+new Date());

        for (AlertInput a : alerts) {
            a.alertTriggered(alert);
        }
    }

    public synchronized void alertReset(Alert alert) {
        String SGID = alert.getSgID();
        ArrayList<AlertInput> alerts;
        if (SGID == null) {
            alerts = getAllAlerts();
        } else {
            alerts = getAlerts(SGID);
        }
        if (alerts == null) {
            alerts = new ArrayList<>();
        }

        System.out.println("[GlobalEvents] "+ alert.getName()+" reset "+new Date());
        for (AlertInput a : alerts) {
            a.alertReset(alert);
        }
    }
}
