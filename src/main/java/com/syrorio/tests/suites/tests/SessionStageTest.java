/*
 * Steps a batch of tech sessions through named barrier stages and records each stage.
 * launchTestControl waits for enough tech UIs, launches the sessions, and then loops: it waits
 * until every session reaches a barrier, takes a full-screen screenshot or shows a dialog, and
 * releases them all. The set-complete barrier ends the run. getLaunchProperties passes
 * BARRIER_SET_SESSION_START as the report barrier.
 */
package com.syrorio.tests.suites.tests;

import com.syrorio.tests.TestUtils;
import com.syrorio.tests.suites.ContinuousTestSpec;
import com.syrorio.tests.suites.LargeContinuousTest;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;

import dortanix.jwutils.test.JWTestControl;
import dortanix.jwutils.test.JWTesting;

import utils.ostools.OSDirs;
import utils.string.Padder;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;

public class SessionStageTest extends LargeContinuousTest
{
    int sessions;
    RootPaneContainer rpc;

    private SessionStageTest(RootPaneContainer rpc, ContinuousTestSpec spec, int sessions)
    {
        super(spec);
        this.rpc = rpc;
        this.sessions = sessions;
    }

    /**
     * N_accessSessions is 0; the sessions field holds the count used for launching and for barrier
     * counting, and rpc is the parent of the final completion dialog.
     */
    public static SessionStageTest createSessionStageTest(int sessions, RootPaneContainer rpc)
    {
        ContinuousTestSpec spec = new ContinuousTestSpec();

        spec.N_techUi = JWTestControl.getConnected(TestUtils.APP_TECH_TEST);
        spec.N_accessSessions = 0;

        return new SessionStageTest(rpc, spec, sessions);
    }

    @Override
    protected void launchTestControl() throws Exception
    {
        // Polls every 2000 ms until the available tech UI count reaches the connected count taken
        // at creation.
        while (JWTestControl.getAvailable(TestUtils.APP_TECH_UI) < spec.N_techUi) {
            System.out.println("[Session Stage Test] Waiting for more tech UIs ("+JWTestControl.getAvailable(TestUtils.APP_TECH_UI)+
                    "/"+spec.N_techUi+")...");
            Thread.sleep(2000);
        }
        System.out.println("[Session Stage Test] Launching "+sessions+" tech sessions immediately");
        JWTestControl.callN(sessions, TestUtils.APP_TECH_UI, TestUtils.TU_CMD_launchAccessSession);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        // A new desktop folder per run, named with the start time in yyyyMMdd-HHmmss form.
        File sshotdir = new File(OSDirs.getDesktopDir(), "SessionStageTest_"+sdf.format(new Date()));
        sshotdir.mkdirs();
        boolean autoSnapshot = true;
        String skipToStage = null;
        boolean skipComplete  = false;
        boolean skipAfterStage = false;
        if (autoSnapshot) {
            skipComplete = false;
            skipAfterStage = false;
        }

        String prevBarrier = "Start";

        while (true) {
            System.out.println("[Session Stage Test] Waiting for all sessions to reach barrier ("+JWTesting.getBarrierCount()+
                    "/"+sessions+")...");
            // Polls every 200 ms until the barrier count reaches sessions, so the loop waits for
            // as long as any session has not reached a barrier.
            while (JWTesting.getBarrierCount() < sessions) {
                Thread.sleep(200);
            }
            String barrier = JWTesting.getLatestBarrierReached();
            String[] options = { "Quit", "Continue"};
            boolean mustSkip = false;
            if (skipToStage != null && !skipComplete) {
                // skip until we reach the skip to stage
                if (skipToStage.equals(barrier)) {
                    skipComplete = true;  // and now it is complete
                }
                else
                    mustSkip = true;  // skip this one
            }
            else if (skipComplete && skipAfterStage)
                mustSkip = true;  // skip after it is complete
            // Starts at 1, the index of Continue, so automatic and skipped stages proceed; in the
            // dialog 0 is Quit, and closing it returns -1, which also continues.
            int option = 1;
            if (!mustSkip) {
                if (autoSnapshot) {
                    // Waits 4000 ms before capturing; the file uses prevBarrier, so the first
                    // screenshot is labelled Start.
                    Thread.sleep(4000);
                    doScreenshot(sshotdir, prevBarrier);
                }
                else
                    option = JOptionPane.showOptionDialog(null, "Stage '"+barrier+"' ready x"+JWTesting.getBarrierCount(),
                            "Stage reached", JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.PLAIN_MESSAGE, ImageLoader.getImageIcon("images/svg/technology/screen.svg,48"),
                            options, "default");
            }

            // The set-complete barrier releases every session and shows a final message; in
            // snapshot mode the JVM then exits.
            if (barrier.equals(JWTesting.BARRIER_SET_COMPLETE)) {
                JWTesting.releaseAllAtBarrier();

                SHGlassOptionPane.showMessageDialog(rpc, "All Barrier stages are COMPLETE", "All Barrier stages are COMPLETE", null);
                if (autoSnapshot) {
                    System.exit(0);
                }
                return;
            }
            // Quit returns without releasing, leaving the sessions held at this barrier.
            if (option == 0) {
                return;
            }
            // Storing the barrier after the release makes it the label of the next screenshot.
            JWTesting.releaseAllAtBarrier();
            prevBarrier = barrier;
        }
    }

    static int N = 0;

    /**
     * Captures a rectangle from 0,0 at the size Toolkit reports, converts it to ARGB and writes a
     * PNG; AWTException and IOException propagate to the caller.
     */
    public static void doScreenshot(File dir, String name) throws AWTException, IOException
    {
        ++N;
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getScreenSize();
        Robot robot = new Robot();
        System.out.println(d);
        BufferedImage bimg = ImageHelper.toBufferedImageARGB(
                robot.createScreenCapture(new Rectangle(0, 0, d.width, d.height)));
        // The static counter is zero-padded to 4 digits, so the seventh capture of stage Foo is
        // saved as 0007_Foo.png.
        File file = new File(dir, Padder.padStart(""+N, 4, '0')+"_"+name+".png");
        ImageIO.write(bimg, "PNG", file);
        System.out.println("Wrote "+file);
    }

    @Override
    public Properties getLaunchProperties()
    {
        Properties props = new Properties();
        // The returned properties hold only this one entry.
        props.setProperty(JWTesting.JWA_REPORT_BARRIER, "BARRIER_SET_SESSION_START");
        return props;
    }
}
