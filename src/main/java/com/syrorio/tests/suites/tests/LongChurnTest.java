/*
 * Runs a long, randomized load test against remote-access services and tech UIs by starting a
 * fixed set of background driver threads. Each driver picks random actions, reports progress
 * through JWTesting status calls, and sends commands to test apps obtained from JWTestControl.
 * Tech UIs are asked to launch sessions, and session drivers then claim tech session GUIs through
 * popShared with a timeout of 120000. The remote services and the session GUIs that drivers claim
 * are the only things the threads act on in common.
 */
package com.syrorio.tests.suites.tests;

import com.syrorio.tests.TestUtils;
import com.syrorio.tests.suites.ContinuousTestSpec;
import com.syrorio.tests.suites.LargeContinuousTest;

import java.io.IOException;
import java.util.Properties;

import dortanix.jwutils.swing.JWAutomate;
import dortanix.jwutils.test.JWTestControl;
import dortanix.jwutils.test.JWTestable;
import dortanix.jwutils.test.JWTesting;

import utils.progtools.RobustThread;

public class LongChurnTest extends LargeContinuousTest
{

    /**
     * Private: instances come from createLongChurnTest, which fills in the spec first.
     */
    private LongChurnTest(ContinuousTestSpec spec)
    {
        super(spec);
    }

    /**
     * small gives 2 remote-access, 2 tech UI and 2 customer instances, otherwise 20, 3 and 3; the
     * thread counts in launchTestControl do not depend on this flag.
     */
    public static LongChurnTest createLongChurnTest(boolean small)
    {
        ContinuousTestSpec spec = new ContinuousTestSpec();
        if (small) {
            spec.N_remoteAccess = 2;
            spec.N_techUi = 2;
            spec.N_cust = 2;
        } else {
            spec.N_remoteAccess = 20;
            spec.N_techUi = 3;
            spec.N_cust = 3;
        }

        return new LongChurnTest(spec);
    }

    @Override
    protected void launchTestControl() throws Exception
    {
        // Starts 13 driver threads: 4 RA offline, 2 long access sessions, 2 long customer
        // sessions, 2 tech UI session launchers, 2 tech UI monitors and 1 RA churn driver. start()
        // returns at once, so this method finishes while the drivers keep running.
        for (int i = 0; i < 4; ++i) {
            new RAOfflineDriver().start();
        }
        for (int i = 0; i < 2; ++i) {
            new LongRunningSessionDriver(true).start();
        }
        for (int i = 0; i < 2; ++i) {
            new LongRunningSessionDriver(false).start();
        }
        for (int i = 0; i < 2; ++i) {
            new TechUiSessionsDriver().start();
        }
        for (int i = 0; i < 2; ++i) {
            new TechUiMonitoringDriver().start();
        }
        new RAChurnDriver().start();
    }

    /**
     * Uses one short-lived session: it claims a tech session GUI, switches its transport a random
     * number of times, then terminates it; TechUiSessionsDriver starts one after each launch it
     * requests.
     */
    class ShortRunningSessionDriver extends Thread
    {
        public void run()
        {
            // hashCode() may be negative, so the suffix runs from -999 to 999; for example, 123456
            // gives "Short Session 456". The name only labels status output.
            String name = "Short Session "+(hashCode() % 1000);
            try {
                JWTestable session = null;

                System.out.println("[Short Session] Short Session Driver connecting to session...");
                session = JWTestControl.popShared(TestUtils.APP_TECH_SESSION_GUI, 120000);
                // A null result means no session came within the timeout, and the thread ends
                // without sending any command.
                if (session == null) {
                    System.out.println("[Short Session] Failed to connect to launched session");
                    return;
                }
                System.out.println("[Short Session] Continuing...");

                // Yields 1 to 9 runs: a random value of 0.37 gives 3.33, which is cast to 3, plus
                // 1 makes 4 switches.
                int runs = 1+(int)(Math.random()*9.0);
                for (int i = 0; i < runs; ++i) {
                    session.call(TestUtils.SS_CMD_switchToRandomTransport, null);
                    JWTesting.countdownStatus(name, "Running further interactions", 1);
                }
                JWTesting.countdownStatus(name, "Terminating", 1);
                session.call(TestUtils.SS_CMD_terminate, null);
            }
            catch (IOException x) {
                // An IOException from popShared or any call ends the thread at that point, and the
                // remaining calls are not made.
                x.printStackTrace();
            }
        }
    }

    /**
     * Keeps one long-lived session busy; the flag picks whether reInit asks a tech UI for an
     * access or a customer session, shown in the label as SH or SG.
     */
    class LongRunningSessionDriver extends RobustThread
    {
        boolean accessSession;
        String name;
        public LongRunningSessionDriver(boolean accessSession)
        {
            this.accessSession = accessSession;
            if (accessSession)
                name = "Long SH Session "+(hashCode() % 1000);
            else
                name = "Long SG Session "+(hashCode() % 1000);
        }

        @Override
        public String getRobustName()
        {
            return "Long Run Session Driver";
        }
        @Override
        public boolean isShutdown()
        {
            return false;
        }

        @Override
        public void reInit() throws Throwable
        {
            System.out.println("[Long Session] Long Session Driver re-initing, launching session");
            // Staggers the drivers with a random countdown of 0, 1 or 2 before the first launch
            // request.
            JWTesting.countdownStatus(name, "Beginning", (int)(Math.random()*3.0));
            // Retries until a launch call succeeds. A NullPointerException from callOne is treated
            // as no tech UI being available and is followed by sleep(5000); other exceptions leave
            // reInit.
            while (true) {
                try {
                    if (accessSession)
                        JWTestControl.callOne(TestUtils.APP_TECH_UI, TestUtils.TU_CMD_launchAccessSession);
                    else
                        JWTestControl.callOne(TestUtils.APP_TECH_UI, TestUtils.TU_CMD_launchCustomerSession);
                    break;
                }
                catch (NullPointerException xx) {
                    System.out.println("[Long Session] no TechUis available right now");
                    JWAutomate.sleep(5000);
                }
            }
        }

        @Override
        public void robustRun() throws Throwable
        {
            JWTestable session = null;

            System.out.println("[Long Session] Long Session Driver Running");
            JWTesting.reportStatus(name, "Waiting for available Tech Session");
            session = JWTestControl.popShared(TestUtils.APP_TECH_SESSION_GUI, 120000);
            // With no session, it sleeps for one minute and returns without entering the loop.
            if (session == null) {
                System.out.println("[Long Session] Failed to connect to launched session");
                JWAutomate.sleepMins(1);
                return;
            }
            System.out.println("[Long Session] Connected to session");
            // Each pass draws one number: below 0.1 (10%) holds 3.0 via sleepMins, from 0.1 to 0.2
            // (another 10%) holds 1.0, and the other 80% go straight to the countdown. The loop
            // has no exit, so from here robustRun ends only by an exception.
            while (true) {
                double rand = Math.random();
                if (rand < 0.1) {
                    JWTesting.reportStatus(name, "Checking stability of random transport");
                    JWAutomate.sleepMins(3.0);
                }
                else if (rand < 0.2) {
                    JWTesting.reportStatus(name, "Switching to random transport");
                    JWAutomate.sleepMins(1.0);
                }
                JWTesting.countdownStatus(name, "Running further interactions", 1);
            }
        }
    }

    /**
     * Toggles polling on one remote-access service: after a start countdown of 0 to 4, each pass
     * counts down 25, stops polling, counts down 20 and restarts polling.
     */
    class RAOfflineDriver extends Thread
    {
        public void run()
        {
            String name = "RA Offline "+(hashCode()%1000);

            System.out.println("[RA Offline] RA Offline Driver Running");
            try {
                JWTestable raService = JWTestControl.popShared(TestUtils.APP_RA_SERVICE, 120000);

                JWTesting.countdownStatus(name, "Beginning", (int)(Math.random()*5.0));
                while (true) {
                    // Any exception from one pass is printed and the next pass starts; an
                    // IOException from popShared reaches the outer catch and ends the thread.
                    try {
                        JWTesting.countdownStatus(name, "Stopping one RA service polling", 25);
                        System.out.println("[RA Offline] Stopping polling");
                        raService.call(TestUtils.RA_CMD_stopPolling, null);
                        System.out.println("[RA Offline] Continuing...");

                        JWTesting.countdownStatus(name, "Restarting RA service polling", 20);
                        System.out.println("[RA Offline] Starting polling");
                        raService.call(TestUtils.RA_CMD_startPolling, null);
                        System.out.println("[RA Offline] Continuing...");
                    }
                    catch (Exception x) {
                        x.printStackTrace();
                    }
                }
            }
            catch (IOException x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Disturbs the remote-access services in rounds. Each round sleeps 1.0 via sleepMins and
     * counts down 30, may kill HTTP sockets, then counts down 10 and may force renegotiation.
     */
    class RAChurnDriver extends Thread
    {
        public void run()
        {
            System.out.println("[RA Churn] RA Churn Driver Running");
            String name = "RA Churn "+(hashCode()%1000);

            while (true) {
                JWAutomate.sleepMins(1.0);
                try {
                    JWTesting.countdownStatus(name, "May kill some RA Service HTTP sockets", 30);
                    // 70% of rounds call RA_CMD_killHttpSocket through callN with a count of 6.
                    if (Math.random() < 0.7) {
                        System.out.println("[RA Churn] Killing 0-6 RA service HTTP sockets (simulating small network event)");
                        JWTestControl.callN(6, TestUtils.APP_RA_SERVICE, TestUtils.RA_CMD_killHttpSocket);
                        System.out.println("[RA Churn] Continuing...");
                    }

                    JWTesting.countdownStatus(name, "Will force renegotiations for one or all RA services", 10);
                    // The two draws are independent: 20% of rounds renegotiate all services, and
                    // of the other 80% a second draw below 0.8 renegotiates one, so one service is
                    // renegotiated in 64% of rounds and none in 16%.
                    if (Math.random() < 0.2) {
                        System.out.println("[RA Churn] Forcing renegotiate of ALL RA services");
                        JWTestControl.callAll(TestUtils.APP_RA_SERVICE, TestUtils.RA_CMD_renegotiate);
                        System.out.println("[RA Churn] Continuing...");
                    }
                    else if (Math.random() < 0.8) {
                        System.out.println("[RA Churn] Forcing renegotiate of 1 RA service");
                        JWTestControl.callOne(TestUtils.APP_RA_SERVICE, TestUtils.RA_CMD_renegotiate);
                        System.out.println("[RA Churn] Continuing...");
                    }
                }
                catch (Exception x) {
                    // Printing and carrying on keeps the driver running after a failed command.
                    x.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps one tech UI launching short sessions and starts a new ShortRunningSessionDriver after
     * each launch to claim and run a session.
     */
    class TechUiSessionsDriver extends RobustThread
    {
        JWTestable tech;
        String name = "Tech UI Session Launcher "+(hashCode()%1000);

        public TechUiSessionsDriver()
        {
        }

        @Override
        public String getRobustName()
        {
            return "TechUi Sessions Driver";
        }
        @Override
        public boolean isShutdown()
        {
            return false;
        }

        @Override
        public void reInit() throws Throwable
        {
            System.out.println("[TechUi Sessions] TechUi Sessions Driver re-initing, connecting to TechUi");
            // robustRun uses the tech reference stored here.
            tech = JWTestControl.popShared(TestUtils.APP_TECH_UI, 120000);
        }

        @Override
        public void robustRun() throws Throwable
        {
            System.out.println("[TechUi Sessions] TechUi Sessions Driver Running");
            // The start countdown is 1 to 3, since 1 is added to a value of 0 to 2.
            JWTesting.countdownStatus(name, "Beginning", 1+(int)(Math.random()*3.0));
            while (true) {
                // A fair coin picks an access or a customer session.
                if (Math.random() < 0.5) {
                    System.out.println("[TechUi Sessions] Launching short access session");
                    tech.call(TestUtils.TU_CMD_launchAccessSession, null);
                }
                else {
                    System.out.println("[TechUi Sessions] Launching short support session");
                    tech.call(TestUtils.TU_CMD_launchCustomerSession, null);
                }
                new ShortRunningSessionDriver().start();
                System.out.println("[TechUi Sessions] Continuing...");
                JWTesting.countdownStatus(name, "Will launch one short running session", 7);
            }
        }
    }

    /**
     * Has one tech UI cycle its UI tabs after every countdown of 15, following a start countdown
     * of 0 to 2.
     */
    class TechUiMonitoringDriver extends RobustThread
    {
        JWTestable tech;
        String name = "Tech UI Monitoring "+(hashCode()%1000);

        public TechUiMonitoringDriver()
        {
        }

        @Override
        public String getRobustName()
        {
            return "TechUi Monitoring Driver";
        }
        @Override
        public boolean isShutdown()
        {
            return false;
        }

        @Override
        public void reInit() throws Throwable
        {
            System.out.println("[TechUi Monitoring] TechUi Monitoring Driver re-initing, connecting to TechUi");
            tech = JWTestControl.popShared(TestUtils.APP_TECH_UI, 120000);
        }

        @Override
        public void robustRun() throws Throwable
        {
            System.out.println("[TechUi Monitoring] TechUi Monitoring Driver Running");
            JWTesting.countdownStatus(name, "Beginning", (int)(Math.random()*3.0));
            while (true) {
                JWTesting.countdownStatus(name, "Will cycle Tech UI tabs", 15);
                tech.call(TestUtils.TU_CMD_testCycleUi, null);
            }
        }
    }

    /**
     * Returns null, so this test supplies no launch properties.
     */
    @Override
    public Properties getLaunchProperties()
    {
        return null;
    }
}
