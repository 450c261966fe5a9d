/*
 * Builds an admin panel section that runs a series of server reachability checks and shows each
 * result as a coloured flag with a text description. initUI lays out one row group per check: a
 * progress bar, a flag, a title and a description. The check button starts RunTestThread, which
 * asks techClient about the port mapping, public reachability and public IP. Only when the server
 * is marked as Windows does it also ask about the firewall, and the standard-ports result comes
 * from the config read in loadFrom. Ticking the port checkbox starts PortMapperThread, which
 * requests or removes a port mapping and then reruns the checks. Both controls stay disabled while
 * a run is in progress and are re-enabled when RunTestThread finishes.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.WindowsFirewallUtil;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import utils.swing.components.JWrapLabel;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

public class AdminStatusTest
    extends SubSection {

  // /////////////////////////////////////////////////////////////
  // INSTANCE
  // /////////////////////////////////////////////////////////////
  public static AdminStatusTest INSTANCE;

  private JLabel publiclyAvailableTitle;
  private JLabel publiclyAvailableDesc;
  private JLabel publiclyAvailableFlag;
  /**
   * Starts disabled and is first enabled when a test run finishes. Its tick is synced from
   * techClient.isPortMapped on every run, and PortMapperThread reads it to choose between
   * requesting and removing the mapping.
   */
  private JCheckBox automaticallyOpenPort;

  private JLabel publicIPAddressTitle;
  private JLabel publicIPAddressDesc;
  private JLabel publicIPAddressFlag;

  private JLabel firewallTitle;
  private JLabel firewallDesc;
  private JLabel firewallFlag;

  private JLabel stdPortsTitle;
  private JLabel stdPortsDesc;
  private JLabel stdPortsFlag;

  /**
   * One bar per check row, in display order. bar3 belongs to the firewall row and is hidden unless
   * the server is marked as Windows. PortMapperThread turns bar1 on, and it is turned off only by
   * the RunTestThread that thread starts.
   */
  private ArrowedProgressBar bar1;
  private ArrowedProgressBar bar2;
  private ArrowedProgressBar bar3;
  private ArrowedProgressBar bar4;

  private JButton checkServerStatusButton;

  /**
   * Set only through setServerOSIsWindows, and decides whether RunTestThread runs the firewall
   * check at all.
   */
  private boolean serverIsWindows;
  /**
   * Written by loadFrom from the config; test 4 only reads this flag and makes no network call.
   */
  private boolean usingPort80And443 = false;

  // ///////////////////////////////////////////////
  // CONSTRUCT
  // ///////////////////////////////////////////////
  public AdminStatusTest() {
    // Each construction overwrites the static INSTANCE, so it always points at the most recently
    // created section.
    INSTANCE = this;
  }

  @Override
  protected void initUI() {
    // Grid row counter, advanced with Y++ as each row is placed.
    int Y = 0;

    bar1 = new ArrowedProgressBar();
    bar2 = new ArrowedProgressBar();
    bar3 = new ArrowedProgressBar();
    bar4 = new ArrowedProgressBar();

    GbPanelWrapper availabilityWrapper = new GbPanelWrapper(this.rootComponent);

    this.checkServerStatusButton = new JButton(Language.get("ADMIN_OVERVIEW_CHECK_ALL"));
    this.checkServerStatusButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The button is disabled before the thread starts so repeated clicks cannot launch
        // overlapping runs; RunTestThread's finally block enables it again.
        checkServerStatusButton.setEnabled(false);
        new RunTestThread().start();
      }
    });

    this.publiclyAvailableFlag =
        new JLabel(ImageLoader.getImageIconDisabled("images/svg/alert-flags/yellow.svg,32"));
    this.publiclyAvailableTitle = new JLabel(Language.get("ADMIN_OVERVIEW_PUBLIC_TITLE"));
    this.publiclyAvailableDesc = new JWrapLabel(Language.get("ADMIN_OVERVIEW_PUBLIC_DESC"));
    this.automaticallyOpenPort = new JCheckBox(Language.get("ADMIN_OVERVIEW_OPEN_PORT"));
    // Kept disabled until a test run has shown the real mapping state.
    this.automaticallyOpenPort.setEnabled(false);
    this.automaticallyOpenPort.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // By the time this listener runs, Swing has already toggled the tick, so PortMapperThread
        // sees the state the user asked for.
        automaticallyOpenPort.setEnabled(false);
        new PortMapperThread().start();
      }
    });

    this.publicIPAddressFlag =
        new JLabel(ImageLoader.getImageIconDisabled("images/svg/alert-flags/yellow.svg,32"));
    this.publicIPAddressTitle = new JLabel(Language.get("ADMIN_OVERVIEW_IP_TITLE"));
    this.publicIPAddressDesc = new JWrapLabel(Language.get("ADMIN_OVERVIEW_IP_DESC"));

    this.firewallFlag =
        new JLabel(ImageLoader.getImageIconDisabled("images/svg/alert-flags/yellow.svg,32"));
    this.firewallTitle = new JLabel(Language.get("ADMIN_OVERVIEW_FIREWALL_TITLE"));
    this.firewallDesc = new JWrapLabel(Language.get("ADMIN_OVERVIEW_FIREWALL_DESC"));
    // The firewall row is hidden by default, and setServerOSIsWindows shows it.
    this.firewallFlag.setVisible(false);
    this.firewallTitle.setVisible(false);
    this.firewallDesc.setVisible(false);
    this.bar3.setVisible(false);

    this.stdPortsFlag =
        new JLabel(ImageLoader.getImageIconDisabled("images/svg/alert-flags/yellow.svg,32"));
    this.stdPortsTitle = new JLabel(Language.get("ADMIN_OVERVIEW_PORTS_TITLE"));
    this.stdPortsDesc = new JWrapLabel(Language.get("ADMIN_OVERVIEW_PORTS_DESC"));

    // STYLE
    this.publiclyAvailableDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    this.publicIPAddressDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    this.firewallDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    this.stdPortsDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    this.bar1.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
    this.bar2.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
    this.bar3.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
    this.bar4.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

    // CHECK BUTTON
    Y = 0;
    // Columns are 0 for the bar, 1 for the flag and 2 for the title and text; the button spans
    // columns 2 to 3. Trace of Y: the button takes row 0. Check 1 uses rows 1 to 3, with the
    // checkbox on row 3. Check 2 uses rows 4 to 5, check 3 rows 6 to 7 and check 4 rows 8 to 9.
    // Each bar and flag spans the two rows of its title and description.
    availabilityWrapper
        .add(this.checkServerStatusButton, 2, Y++, 2, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(10, 10, 10, 10));

    // flag 1
    availabilityWrapper
        .add(this.bar1.getRootComponent(), 0, Y, 1, 2, 0, 0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(10, 10, 10, 10));
    availabilityWrapper
        .add(this.publiclyAvailableFlag, 1, Y, 1, 2, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(10, 10, 3, 10));
    availabilityWrapper
        .add(this.publiclyAvailableTitle, 2, Y++, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST,
            GridBagConstraints.NONE, new Insets(10, 10, 0, 10));
    // weightx 1 with HORIZONTAL fill lets the description column take up the spare width, which
    // gives the wrap label a width to wrap at.
    availabilityWrapper
        .add(this.publiclyAvailableDesc, 2, Y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(3, 10, 0, 10));
    availabilityWrapper
        .add(this.automaticallyOpenPort, 2, Y++, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(0, 10, 10, 10));

    // flag 2
    availabilityWrapper
        .add(this.bar2.getRootComponent(), 0, Y, 1, 2, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(10, 10, 15, 10));
    availabilityWrapper
        .add(this.publicIPAddressFlag, 1, Y, 1, 2, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(10, 10, 15, 10));
    availabilityWrapper
        .add(this.publicIPAddressTitle, 2, Y++, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST,
            GridBagConstraints.NONE, new Insets(10, 10, 0, 10));
    availabilityWrapper
        .add(this.publicIPAddressDesc, 2, Y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(3, 10, 10, 10));

    // flag 3
    availabilityWrapper
        .add(this.bar3.getRootComponent(), 0, Y, 1, 2, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0));
    availabilityWrapper
        .add(this.firewallFlag, 1, Y, 1, 2, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0));
    availabilityWrapper
        .add(this.firewallTitle, 2, Y++, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0));
    availabilityWrapper
        .add(this.firewallDesc, 2, Y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0));
    // The firewall row gets zero grid insets, and its spacing comes from empty borders instead.
    // These use the same values as the insets on the neighbouring rows, such as 10, 10, 15, 10
    // around the bar and flag.
    this.bar3.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(10, 10, 15, 10));
    this.firewallFlag.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 15, 10));
    this.firewallTitle.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 0, 10));
    this.firewallDesc.setBorder(SHBorderFactory.createEmptyBorder(3, 10, 10, 10));

    // flag 4
    availabilityWrapper
        .add(this.bar4.getRootComponent(), 0, Y, 1, 2, 0, 0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(10, 10, 15, 10));
    availabilityWrapper
        .add(this.stdPortsFlag, 1, Y, 1, 2, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(10, 10, 15, 10));
    availabilityWrapper
        .add(this.stdPortsTitle, 2, Y++, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST,
            GridBagConstraints.NONE, new Insets(10, 10, 0, 10));
    availabilityWrapper
        .add(this.stdPortsDesc, 2, Y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(3, 10, 10, 10));

  }

  // /////////////////////////////////////////////////////////////
  // TASK
  // /////////////////////////////////////////////////////////////
  class RunTestThread
      extends Thread {
    /**
     * Runs the checks in order: mapping sync, then test 1, then test 2, then test 3 only on
     * Windows, then test 4. Each network call sits in its own try, so one failure still lets the
     * later checks update their rows.
     */
    @Override
    public void run() {
      // test 1
      try {
        // A failure to start the animation is ignored so the checks still run.
        bar1.on();
      } catch (Throwable t) {
      }
      try {
        if (techClient.isPortMapped()) {
          automaticallyOpenPort.setSelected(true);
        } else {
          automaticallyOpenPort.setSelected(false);
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }

      try {
        boolean available = false;

        try {
          available = techClient.webserviceIsPublic();
        } catch (Throwable t) {
          t.printStackTrace();
        } finally {
          // The bar is turned off even when the call throws. In that case available stays false,
          // so a failed check shows red.
          bar1.off();
        }

        // Every description on this run takes the first flag label's foreground, which replaces
        // the grey EXAMPLE_TEXT_COLOR set in initUI and setLabelsGrey.
        publiclyAvailableDesc.setForeground(publiclyAvailableFlag.getForeground());
        if (available) {
          publiclyAvailableFlag
              .setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
          publiclyAvailableDesc
              .setText("<HTML>" + Language.get("ADMIN_OVERVIEW_PUBLIC_YES") + "</HTML>");
        } else {
          publiclyAvailableFlag
              .setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
          publiclyAvailableDesc
              .setText("<HTML>" + Language.get("ADMIN_OVERVIEW_PUBLIC_NO") + "</HTML>");
        }

        // test 2
        String publicIP = null;
        try {
          bar2.on();
          publicIP = techClient.webserviceGetPublicIP();
        } catch (Throwable t) {
          t.printStackTrace();
        } finally {
          bar2.off();
        }

        publicIPAddressDesc.setForeground(publiclyAvailableFlag.getForeground());
        // An exception leaves publicIP null, and null or "" both show red. Any non-empty string is
        // shown after the label.
        if (publicIP != null && publicIP.length() > 0) {
          publicIPAddressFlag
              .setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
          publicIPAddressDesc.setText(
              "<HTML>" + Language.get("ADMIN_OVERVIEW_IP_YES") + ": " + publicIP + "</HTML>");
        } else {
          publicIPAddressFlag
              .setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
          publicIPAddressDesc
              .setText("<HTML>" + Language.get("ADMIN_OVERVIEW_IP_NO") + "</HTML>");
        }

        // test 3
        if (serverIsWindows) {
          // Stays null if getFirewallStatus throws, which leads to the yellow "unknown" result
          // below.
          WindowsFirewallUtil.FirewallStatus status = null;
          try {
            bar3.on();
            status = techClient.getFirewallStatus();
          } catch (Throwable t) {
            t.printStackTrace();
          } finally {
            bar3.off();
          }

          firewallDesc.setForeground(publiclyAvailableFlag.getForeground());
          // A null status or a status whose isWindows is false both give the yellow unknown flag
          // rather than red.
          if (status != null && status.isWindows) {
            // An isRunning of 0 is treated as OK straight away. Any other value falls through to
            // the exception checks in order: program exception (shIsExcepted == 1), then open
            // ports, then unblocked IPs. Only when all three are absent is the result red.
            if (status.isRunning == 0) {
              firewallFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
              firewallDesc
                  .setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_OK") + "</HTML>");
            } else {
              // Both lists are fetched up front; the length of each is read, for the IP list only
              // when the earlier branches did not match.
              int[] openPortList = status.getOpenPortList();
              String[] unblockedIPs = status.getUnblockedIPList();

              if (status.shIsExcepted == 1) {
                firewallFlag
                    .setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
                firewallDesc.setText(
                    "<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_EXCEPTION") + "</HTML>");
              } else if (openPortList.length > 0) {
                // Joins the ports with ", ". For example, {80, 443} produces "80, 443" after the
                // label text.
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < openPortList.length; i++) {
                  if (i > 0) {
                    buffer.append(", ");
                  }
                  buffer.append(openPortList[i]);
                }
                firewallFlag
                    .setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
                firewallDesc
                    .setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_PORTEXCEPTION")
                        + ": " + buffer + "</HTML>");
              } else if (unblockedIPs.length > 0) {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < unblockedIPs.length; i++) {
                  if (i > 0) {
                    buffer.append(", ");
                  }
                  buffer.append(unblockedIPs[i]);
                }
                firewallFlag
                    .setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
                firewallDesc
                    .setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_IPEXCEPTION")
                        + ": " + buffer + "</HTML>");
              } else {
                firewallFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
                firewallDesc
                    .setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_BAD") + "</HTML>");
              }
            }
          } else {
            firewallFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/yellow.svg,32"));
            firewallDesc
                .setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_UNKNOWN") + "</HTML>");
          }
        }

        // test 4
        stdPortsDesc.setForeground(publiclyAvailableFlag.getForeground());
        // Reflects only the last config passed to loadFrom; this is false if loadFrom was never
        // called.
        if (usingPort80And443) {
          stdPortsFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/green.svg,32"));
          stdPortsDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_PORTS_YES") + "</HTML>");
        } else {
          stdPortsFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/red.svg,32"));
          stdPortsDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_PORTS_NO") + "</HTML>");
        }

      } finally {
        // Also enables the checkbox for the first time after the initial run.
        automaticallyOpenPort.setEnabled(true);
        checkServerStatusButton.setEnabled(true);
      }

    }
  }

  class PortMapperThread
      extends Thread {
    public PortMapperThread() {
      // Naming the thread makes it identifiable in thread dumps and in the stack traces printed
      // below.
      super("PortMapperThread");
    }

    @Override
    public void run() {
      try {
        // Disables the check button as well, so a manual run cannot start while the mapping is
        // being changed.
        automaticallyOpenPort.setEnabled(false);
        checkServerStatusButton.setEnabled(false);

        // Greys the first three flags while the mapping changes; the standard-ports flag is left
        // alone because its result does not depend on the mapping.
        setLabelsGrey();

        try {
          bar1.on();
        } catch (Throwable t) {
        }
        // A failed mapping request is only printed, and the tests still run and report the actual
        // state.
        try {
          if (automaticallyOpenPort.isSelected()) {
            techClient.requestPortMapping();
          } else {
            techClient.removePortMapping();
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }

        // The new run turns bar1 off, resyncs the checkbox from isPortMapped and re-enables both
        // controls. This thread does not wait for it and ends here.
        new RunTestThread().start();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Resets the three network-dependent flags to grey and their descriptions to the example text
   * colour; RunTestThread then recolours them from the first flag's foreground.
   */
  private void setLabelsGrey() {
    publiclyAvailableFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/grey.svg,32"));
    publicIPAddressFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/grey.svg,32"));
    firewallFlag.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/grey.svg,32"));

    publiclyAvailableDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    publicIPAddressDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    firewallDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
  }

  // /////////////////////////////////////////////////////////////
  // ACTIONS
  // /////////////////////////////////////////////////////////////
  @Override
  public String getTitle() {
    return Language.get("SERVER_STATUS_TEST");
  }

  /**
   * Called when the config is loaded.
   */
  @Override
  public void loadFrom(ServerConfig config) {

    // When ipPortPairsList is non-null it is used and portList is ignored; otherwise the plain
    // port list is scanned. A null portList with a null ipPortPairsList leaves both flags false.
    int[] portList = config.portList;
    String[] comboList = config.ipPortPairsList;

    boolean using80 = false;
    boolean using443 = false;
    if (comboList == null) {
      if (portList != null) {
        for (int i : portList) {
          if (i == 80) {
            using80 = true;
          } else if (i == 443) {
            using443 = true;
          }
        }
      }
    } else {
      for (String s : comboList) {
        // Matches by suffix, so "host:80" counts but "host:8080" does not, because that ends in
        // "080" rather than ":80".
        if (s.endsWith(":80")) {
          using80 = true;
        } else if (s.endsWith(":443")) {
          using443 = true;
        }
      }
    }
    // Both ports are needed. For example, port list {80, 8443} sets only using80, so the result is
    // false and test 4 shows red.
    this.usingPort80And443 = (using80 && using443);
  }

  /**
   * Called when the config should be saved.
   */
  @Override
  public void saveTo(ServerConfig config) {
  }

  public void setServerOSIsWindows(boolean serverIsWindows) {
    // Shows or hides the whole firewall row, bar included, and repaints the section. This reads
    // fields built in initUI, so it needs initUI to have run first.
    this.serverIsWindows = serverIsWindows;
    this.firewallTitle.setVisible(serverIsWindows);
    this.firewallDesc.setVisible(serverIsWindows);
    this.firewallFlag.setVisible(serverIsWindows);
    this.bar3.setVisible(serverIsWindows);
    this.rootComponent.repaint();
  }

}
