/*
 * Builds the customer chat ServerGUI on a pool thread and forwards every ServerUserInterface call
 * to it. The constructor hands the work off: threadInit first runs the supplied waiting runnable,
 * then builds a frame at the bottom right of the usable screen, wraps a panel, creates the
 * ServerGUI and marks it loaded. Each forwarding method goes through getGUI, which blocks on this
 * object's monitor until loaded is true, so an early call waits instead of seeing a null gui.
 * Closing the window is passed to the GUI as a close request and does not dispose the frame.
 */
package com.syrorio.shelp.sdesktop.server.gui;

import com.syrorio.sdesktop.ClientBranding;
import com.syrorio.sdesktop.client.controller.types.SessionChatMessage;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerController;
import com.syrorio.sdesktop.interfaces.ServerOptions;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sgateway.SimpleGatewayThreadPool;
import com.syrorio.shelp.RemoteClientManagement;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.types.MacOSPermissionsRequest;
import com.syrorio.shelp.proxy.config.BasicTechUser;
import com.syrorio.tests.Acculog;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;

import utils.swing.customlaf.SHLF;
import valriza.progtools.tuples.Pair;
import utils.swing.customlaf.QuaneVikFrame;
import utils.switches.LocalSwitches;

public class AutomaticCustomerServerGUI implements ServerUserInterface
{
  private ServerGUI gui;

  /**
   * Written only in threadInit and read only in getGUI, both synchronized. It is set last, after
   * postSetup.
   */
  private boolean loaded = false;

  public AutomaticCustomerServerGUI(Runnable waitForBrandingRunnable)
  {
    // Initialisation is handed to the gateway thread pool rather than done inline, including the
    // wait for branding.
    SimpleGatewayThreadPool.INSTANCE.runImmediately(() -> threadInit(waitForBrandingRunnable));
  }

  /**
   * Holds the monitor for the whole setup, so a getGUI caller that arrives meanwhile blocks on
   * entry and sees loaded already true once it gets in.
   */
  private synchronized void threadInit(Runnable waitForBrandingRunnable)
  {
    JFrame parentComponent = null;
    JPanel sui = null;
    try
    {
      // Runs first because initChatFrame reads the logo from ClientBranding.
      waitForBrandingRunnable.run();

      System.out.println("[AutomaticCustomerServerGUI] Creating panel");
      sui = new JPanel();
      System.out.println("[AutomaticCustomerServerGUI] Setting layout");
      sui.setLayout(new GridLayout(1, 1));
      System.out.println("[AutomaticCustomerServerGUI] Initialising chat frame");
      parentComponent = initChatFrame();
      parentComponent.getContentPane().add(sui);
    }
    catch (Throwable t)
    {
      // Failures are only printed; the ServerGUI below is still built, possibly with a null frame
      // or panel.
      t.printStackTrace();
    }

    if (LocalSwitches.DEV_acculogSessionLaunch)
      Acculog.log("[Session] Creating ServerGUI");

    System.out.println("[AutomaticCustomerServerGUI] Creating server gui");
    this.gui = new ServerGUI(parentComponent, sui, false, true, null);

    // The listener is added only when the frame was created.
    if (parentComponent != null)
    parentComponent.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        System.out.println("[AutomaticCustomerServerGUI] Detected close window request...");
        // Because the frame uses DO_NOTHING_ON_CLOSE, it stays open until the GUI acts on this
        // request.
        gui.requestWindowClose();
      }
    });

    // Runs before loaded is set, so a subclass's setup finishes before any forwarded call reaches
    // gui.
    postSetup(gui);

    loaded = true;

    notifyAll();
  }

  /**
   * Empty hook for subclasses; it runs on the init thread while the monitor is held.
   */
  public void postSetup(ServerGUI gui)
  {

  }

  private static JFrame initChatFrame()
  {
    QuaneVikFrame f = new QuaneVikFrame();
    try
    {
      // If the logo cannot be read, the frame is still built, just without an icon.
      f.setIconImage(ClientBranding.get().getLogo32(RemoteClientManagement.isQuaneVik()).getImage());
    }
    catch (Throwable t)
    {
      System.out.println("[AutomaticCustomer] Cannot set the frame icon (" + t.getMessage() + ")");
    }
    f.setTitle(Language.get("CHAT_CUSTOMER_TITLE"));

    System.out.println("[AutomaticCustomer] Creating GUI of size (400,500+" + QuaneVikFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT + ") = ("
        + SHLF.scale(400) + "," + (SHLF.scale(500) + QuaneVikFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT) + ")");

    Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
    Dimension dim = defaultToolkit.getScreenSize();
    Insets screenInsets = defaultToolkit.getScreenInsets(f.getGraphicsConfiguration());

    System.out.println("[AutomaticCustomer] Screen size is " + dim.width + "," + dim.height);

    // The usable area is the screen minus its insets. For example, a 1920x1080 screen with a
    // 40-pixel bottom inset gives maxHeight 1040.
    int maxHeight = dim.height - screenInsets.bottom - screenInsets.top;
    int maxWidth = dim.width - screenInsets.right - screenInsets.left;

    // The frame keeps its scaled size but never exceeds the usable area.
    int width = Math.min(maxWidth, SHLF.scale(400));
    int height = Math.min(maxHeight, SHLF.scale(500) + QuaneVikFrame.EMPTY_WINDOW_DECORATIONS_HEIGHT);

    f.setSizeUnscaled(width, height);

    // Place the frame in the bottom-right corner of the usable screen area
    int x = Math.max(screenInsets.left, dim.width - screenInsets.right - f.getWidth());
    // With the example above and a 500-pixel frame, y = 1080 - 40 - 500 = 540. Math.max keeps the
    // frame below the top inset if it is taller than the area.
    int y = Math.max(screenInsets.top, dim.height - screenInsets.bottom - f.getHeight());
    f.setLocation(x, y);
    f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    System.out.println("[AutomaticCustomer] screenInsets=" + screenInsets + " x=" + x + " y=" + y + " frameSize=" + f.getWidth() + "," + f.getHeight());
    return f;
  }

  private synchronized ServerGUI getGUI()
  {
    // Looping rechecks loaded after every wake-up, including spurious ones.
    while (!loaded)
    {
      long start = System.currentTimeMillis();
      System.out.println("[AutomaticCustomerServerGUI] Waiting for GUI to init...");
      // The stack trace shows which caller arrived before initialisation finished.
      new Exception("Waiting for GUI to init").printStackTrace();
      try
      {
        // wait releases the monitor so threadInit can run, and its notifyAll ends this wait. An
        // interrupt is ignored and the loop waits again.
        wait();
      }
      catch (InterruptedException e)
      {
      }
      if (start > 0)
        System.out.println("[AutomaticCustomerServerGUI] Inited GUI in " + (System.currentTimeMillis() - start) + " ms");
    }
    return gui;
  }

  @Override
  public void receiveMessage(SessionChatMessage inmessage)
  {
    // This and every forwarding method below block until initialisation has finished.
    getGUI().receiveMessage(inmessage);
  }

  @Override
  public void setAvatar(byte[] avatar, BasicTechUser techUser)
  {
    getGUI().setAvatar(avatar, techUser);
  }

  @Override
  public void setServerOptions(ServerOptions serverOptions)
  {
    getGUI().setServerOptions(serverOptions);
  }

  @Override
  public void setTechnicianConnectedStatus(boolean isConnected, BasicTechUser fullName, String hostname, long startTime)
  {
    getGUI().setTechnicianConnectedStatus(isConnected, fullName, hostname, startTime);
  }

  @Override
  public void setFinished()
  {
    getGUI().setFinished();
  }

  @Override
  public void setWaiting()
  {
    getGUI().setWaiting();
  }

  @Override
  public void setConnected()
  {
    getGUI().setConnected();
  }

  @Override
  public void alertUser()
  {
    getGUI().alertUser();
  }

  @Override
  public void setTechnicianIsTyping(String name)
  {
    getGUI().setTechnicianIsTyping(name);
  }

  @Override
  public void expectTechnicianInitiatedReboot()
  {
    getGUI().expectTechnicianInitiatedReboot();
  }

  @Override
  public boolean isHeadless()
  {
    return getGUI().isHeadless();
  }

  @Override
  public void init(ServerController controller, String instanceID)
  {
    getGUI().init(controller, instanceID);
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    getGUI().setEnabled(enabled);
  }

  @Override
  public String getNewQueuePassword()
  {
    return getGUI().getNewQueuePassword();
  }

  @Override
  public String getInvitationID(ConnectionSettings settings)
  {
    return getGUI().getInvitationID(settings);
  }

  @Override
  public void handleError(Exception e, String error, String title)
  {
    getGUI().handleError(e, error, title);
  }

  @Override
  public void handleError(Exception e, String error, String title, Icon icon)
  {
    getGUI().handleError(e, error, title, icon);
  }

  @Override
  public void requestMacOSPermissions(MacOSPermissionsRequest request)
  {
    getGUI().requestMacOSPermissions(request);
  }

  @Override
  public void printToLog(String text)
  {
    getGUI().printToLog(text);
  }

  @Override
  public void printToConnectionLog(ServerConnection connection, long time, String text)
  {
    getGUI().printToConnectionLog(connection, time, text);
  }

  @Override
  public void setCurrentConnections(ArrayList<? extends ServerConnection> connections)
  {
    getGUI().setCurrentConnections(connections);
  }

  @Override
  public void setUserList(String[] users)
  {
    getGUI().setUserList(users);
  }

  @Override
  public void receiveMessage(String msg, String sender, String host)
  {
    getGUI().receiveMessage(msg, sender, host);
  }

  @Override
  public void setTechnicianConnectedStatus(boolean isConnected, String user, String host, long time)
  {
    getGUI().setTechnicianConnectedStatus(isConnected, user, host, time);
  }

  @Override
  public void setLivePortRange(boolean live, Pair range)
  {
    getGUI().setLivePortRange(live, range);
  }

  @Override
  public void clearLivePorts()
  {
    getGUI().clearLivePorts();
  }
}
