package com.syrorio;

import com.syrorio.tests.TestUtils;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

import dortanix.jwutils.JWSystem;

/**
 * Custom launcher so that if you happen to know the shortcut:
 *
 * CTRL+ALT+SHIFT+I
 *
 * Then it will launch the session console.
 *
 * CTRL+ALT+SHIFT+T forks the testing app and exits.
 */
public class CdbgLauncher implements AWTEventListener, Runnable {

  /**
   * Boolean guard against multiple launches
   */
  public static boolean LAUNCHED = false;
  public static boolean LAUNCHED_CONSOLE = false;

  private static Object LOCK = new Object();

  public static CdbgLauncher INSTANCE;

  public static void loadListener() {
    // LOCK makes the check-and-create atomic, so concurrent callers register only one listener.
    synchronized (LOCK) {
      if (INSTANCE == null) {

        INSTANCE = new CdbgLauncher();
        try {
          // Only key events are requested, which is why eventDispatched can cast every event to
          // KeyEvent.
          Toolkit.getDefaultToolkit().addAWTEventListener(INSTANCE, AWTEvent.KEY_EVENT_MASK);
        } catch (Throwable t) {
          // INSTANCE stays set after a failed registration, so later calls do not retry.
          System.out.println("[CDBGLauncher] Unable to register global event listener. Headless?");
          t.printStackTrace();
        }
      }
    }
  }

  private CdbgLauncherListener launchedListener = null;

  public void setCdbgLaunchedListener(CdbgLauncherListener launchedListener) {
    this.launchedListener = launchedListener;
  }

  @Override
  public void eventDispatched(AWTEvent event) {
    KeyEvent e = (KeyEvent) event;
    boolean modifiersOK = (e.isAltDown() && e.isControlDown() && e.isShiftDown());
    if (!modifiersOK) {
      return;
    }
    String keyText = KeyEvent.getKeyText(e.getKeyCode()); // the letter code pressed
    if (keyText.equals("I")) {
      new Thread(this).start();
      if (LAUNCHED) {
        return;
      }
      
      System.out.println("[CdbgLauncher] Launching Session Console");
      CentralDebugging.launchDebuggingUI(true);
      LAUNCHED_CONSOLE = true;
      LAUNCHED = true;
    }
    if (keyText.equals("T")) {

      try {
        // If forking throws, the trace is printed and the process keeps running.
        JWSystem.forkVirtualApp(TestUtils.VAPP_TESTING);
        System.exit(0);
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
  }

  @Override
  public void run() {
    // Runs on the thread started by eventDispatched; with no listener set it does nothing.
    if (launchedListener != null) {
      launchedListener.consoleLaunched();
    }
  }
}
