/*
 * Breaks and restores tech session connections in lockstep. One orchestrator thread alternates
 * every 3 minutes between notifying TERM_LOCK and CONN_LOCK. Each ReconnectDriver claims a
 * session, closes its connection when TERM_LOCK is signalled, reopens it when CONN_LOCK is
 * signalled, and then claims another. The two lock objects are the only state these threads share.
 */
package com.syrorio.tests.suites.tests;

import com.syrorio.tests.TestUtils;
import com.syrorio.tests.suites.ContinuousTestSpec;
import com.syrorio.tests.suites.LargeContinuousTest;

import java.io.IOException;
import java.util.Properties;

import dortanix.jwutils.test.JWTestControl;
import dortanix.jwutils.test.JWTestable;

public class SessionReconnectTest extends LargeContinuousTest
{

    private SessionReconnectTest(ContinuousTestSpec spec)
    {
        super(spec);
    }

    /**
     * N_techUi is the count getConnected reports for the tech test app when this runs; sessions
     * sets how many ReconnectDriver threads start.
     */
    public static SessionReconnectTest createSessionReconnectTest(int sessions)
    {
        ContinuousTestSpec spec = new ContinuousTestSpec();

        spec.N_techUi = JWTestControl.getConnected(TestUtils.APP_TECH_TEST);
        spec.N_accessSessions = sessions;

        return new SessionReconnectTest(spec);
    }

    @Override
    protected void launchTestControl() throws Exception
    {
        for (int i = 0; i < spec.N_accessSessions; ++i) {
            new ReconnectDriver().start();
        }
        new ReconnectOrchestrator().start();
    }

    /**
     * Serve only as monitors. notifyAll wakes just the drivers already in wait(), so a driver that
     * reaches wait() after a signal stays there until the next one, 6 minutes later.
     */
    Object TERM_LOCK = new Object();
    Object CONN_LOCK = new Object();

    class ReconnectOrchestrator extends Thread
    {
        public void run()
        {
            while (true) {
                System.out.println("[Reconnect Orchestrator] Sleeping for three minutes...");
                try {
                    // 3*60*1000 ms is 3 minutes, so terminate signals come at minutes 3, 9, 15 and
                    // reconnect signals at 6, 12, 18.
                    Thread.sleep(3*60*1000);
                }
                catch (Exception x) {
                    x.printStackTrace();
                }

                System.out.println("[Reconnect Orchestrator] Requesting all sessions to terminate now...");
                synchronized (TERM_LOCK) {
                    TERM_LOCK.notifyAll();
                }

                try {
                    Thread.sleep(3*60*1000);
                }
                catch (Exception x) {
                    x.printStackTrace();
                }

                System.out.println("[Reconnect Orchestrator] Requesting all sessions to reconnect now...");
                synchronized (CONN_LOCK) {
                    CONN_LOCK.notifyAll();
                }
            }
        }
    }

    class ReconnectDriver extends Thread
    {
        public void run()
        {
            String name = "Reconnect Session "+(hashCode()%1000);

            try {
                while (true) {
                    JWTestable session = null;

                    System.out.println("[Reconnect Session] Reconnect Session Driver connecting to session...");
                    // The timeout is 24*60*60*1000 = 86400000.
                    session = JWTestControl.popShared(TestUtils.APP_TECH_SESSION_GUI, 24*60*60*1000);
                    System.out.println("[Reconnect Session] Continuing...");

                    synchronized (TERM_LOCK) {
                        try {
                            // An interrupt is ignored and treated like the signal, so the driver
                            // goes on to close the connection.
                            TERM_LOCK.wait();
                        }
                        catch (InterruptedException x) {
                        }
                    }

                    System.out.println("[Reconnect Session] Requesting terminate now...");
                    session.call(TestUtils.SS_CMD_closeconnection, null);

                    synchronized (CONN_LOCK) {
                        try {
                            CONN_LOCK.wait();
                        }
                        catch (InterruptedException x) {
                        }
                    }

                    System.out.println("[Reconnect Session] Requesting reconnect now...");
                    // After the reconnect, the loop claims a new session with popShared instead of
                    // reusing this one.
                    session.call(TestUtils.SS_CMD_reconnect, null);
                }
            }
            catch (IOException x) {
                // An IOException from popShared or either session call ends this driver.
                x.printStackTrace();
            }
        }
    }

    @Override
    public Properties getLaunchProperties()
    {
        return null;
    }
}
