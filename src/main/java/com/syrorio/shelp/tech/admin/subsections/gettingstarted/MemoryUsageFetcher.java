/*
 * Polls the server's memory usage with a background repeating action and passes each result to
 * registered listeners. setTechClient stores the client and creates a poller if none exists, while
 * setMonitor creates or kills it, with LOCK guarding the poller field so at most one exists at a
 * time.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.TechThreadPool;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import utils.progtools.threads.KillableRepeatAction;
import utils.transaction.multi.AbstractMTTransactionClient;

public class MemoryUsageFetcher
{
    /**
     * Listeners are only ever added, and every add and every notification holds this list's lock.
     */
    private static final ArrayList<MemoryUsageListener> listeners = new ArrayList<MemoryUsageListener>();

    public static void addMemoryUsageListener(MemoryUsageListener l)
    {
        synchronized (listeners)
        {
            listeners.add(l);
        }
    }

    /**
     * Runs on the polling thread and calls each listener in registration order while holding the
     * lock; a null result notifies no one.
     */
    private static void notifyListeners(TechClient.MemoryUsage job)
    {
        if (job == null)
            return;

        synchronized (listeners)
        {
            for (MemoryUsageListener l : listeners)
            {
                l.memoryUsageFetched(job);
            }
        }
    }

    private static QueryThread queryThread;
    private static final Object LOCK = new Object();

    private static TechClient techClient;
    private static TechClient.MemoryUsage memoryUsage;

    /**
     * The client is stored before the poller is created, since the poller's action reads it on
     * every run.
     */
    public static void setTechClient(TechClient techClient)
    {
        MemoryUsageFetcher.techClient = techClient;

        synchronized (LOCK)
        {
            if (queryThread == null)
            {
                queryThread = new QueryThread();
            }
        }
    }

    public static void setMonitor(boolean monitor)
    {
        synchronized (LOCK)
        {
            if (monitor == true)
            {
                if (queryThread == null)
                {
                    queryThread = new QueryThread();
                }
            }
            else
            {
                if (queryThread != null)
                {
                    // Kills the poller and clears the field, so a later setMonitor(true) or
                    // setTechClient builds a new one.
                    queryThread.die();
                    queryThread = null;
                }
            }
        }
    }

    static class QueryThread extends KillableRepeatAction
    {
        public QueryThread()
        {
            // Repeats on the tech client transaction pool with timings of 1 and 10 seconds, and
            // starts itself as soon as it is constructed.
            super(1L, 10L, TimeUnit.SECONDS, TechThreadPool.TECH_CLIENT_TRANSACTIONS);
            start();
        }

        @Override
        public void action()
        {
            // Skips the fetch and notifies no one when the client cannot administer the server.
            if (!techClient.canAdministerServer()) return;

            try
            {
                memoryUsage = techClient.getServerMemoryUsage();
            }
            catch (Exception t)
            {
                // A dead transaction client is expected and not worth reporting
                if (!(t instanceof AbstractMTTransactionClient.MTTTransactionClientIsDeadException))
                    t.printStackTrace();
                
                // Returns without notifying, so listeners keep the last value they received.
                return;
            }
            
            notifyListeners(memoryUsage);
        }
    }

    public static interface MemoryUsageListener
    {
        public void memoryUsageFetched(TechClient.MemoryUsage job);
    }
}
