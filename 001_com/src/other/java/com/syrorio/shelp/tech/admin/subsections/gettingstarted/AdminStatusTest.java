/*
 * Builds an admin panel that runs a four-row server status check and shows each result as a
 * coloured flag with text. initUI lays out a check button above rows for public reachability (with
 * a port-mapping checkbox), public IP, Windows firewall and standard ports, each with its own
 * activity bar; the firewall row starts hidden until setServerOSIsWindows shows it. Clicking the
 * button starts RunTestThread, which queries the tech client one row at a time and re-enables the
 * controls when it ends. Toggling the checkbox starts PortMapperThread, which changes the port
 * mapping and then reruns the test. loadFrom supplies the standard-ports result from the server
 * config rather than from a query.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.WindowsFirewallUtil;

import java.awt.GridBagConstraints;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import utils.swing.components.JWrapLabel;
import utils.swing.components.animated.arrow.ArrowedProgressBar;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanelWrapper;

/**
 * Keeps the widgets as fields because the test threads update them after initUI has built them, so
 * initUI must run before either thread or setServerOSIsWindows is used.
 */
public class AdminStatusTest extends SubSection
{
    /**
     * Holds the most recently constructed instance; each new construction replaces it.
     */
    public static AdminStatusTest INSTANCE;

    private JLabel publiclyAvailableTitle, publiclyAvailableDesc, publiclyAvailableFlag;
    private JCheckBox automaticallyOpenPort;

    private JLabel publicIPAddressTitle, publicIPAddressDesc, publicIPAddressFlag;

    private JLabel firewallTitle, firewallDesc, firewallFlag;

    private JLabel stdPortsTitle, stdPortsDesc, stdPortsFlag;

    /**
     * bar1 to bar4 belong to the reachability, public IP, firewall and standard-ports rows in that
     * order; bar1 is also switched on by PortMapperThread.
     */
    private ArrowedProgressBar bar1, bar2, bar3, bar4;

    private JButton checkServerStatusButton;

    /**
     * Set only by setServerOSIsWindows; while false the test skips the firewall query entirely.
     */
    private boolean serverIsWindows;

    public AdminStatusTest()
    {
        INSTANCE = this;
    }

    /**
     * Computed by loadFrom and only read by RunTestThread, so the standard-ports row reports red
     * until a config using both ports has been loaded.
     */
    private boolean usingPort80And443 = false;

    @Override
    protected void initUI()
    {
        int Y = 0;
        bar1 = new ArrowedProgressBar();
        bar2 = new ArrowedProgressBar();
        bar3 = new ArrowedProgressBar();
        bar4 = new ArrowedProgressBar();

        GbPanelWrapper availabilityWrapper = new GbPanelWrapper(rootComponent);

        checkServerStatusButton = new JButton(Language.get("ADMIN_OVERVIEW_CHECK_ALL"));
        // The button disables itself here and is enabled again only by the finally block of a
        // RunTestThread.
        checkServerStatusButton.addActionListener(e -> {
                checkServerStatusButton.setEnabled(false);

                RunTestThread r = new RunTestThread();
                r.start();
            });

        publiclyAvailableFlag = new JLabel(ImageLoader.getImageIconDisabled(TechnicianIcons.FLAG_YELLOW));
        publiclyAvailableTitle = new JLabel(Language.get("ADMIN_OVERVIEW_PUBLIC_TITLE"));
        publiclyAvailableDesc = new JWrapLabel(Language.get("ADMIN_OVERVIEW_PUBLIC_DESC"));
        // The checkbox starts disabled and first becomes usable when a test run finishes; by the
        // time its listener runs Swing has already toggled the selection, which PortMapperThread
        // reads to choose between requesting and removing the mapping.
        automaticallyOpenPort = new JCheckBox(Language.get("ADMIN_OVERVIEW_OPEN_PORT"));
        automaticallyOpenPort.setEnabled(false);
        automaticallyOpenPort.addActionListener(e -> {
                automaticallyOpenPort.setEnabled(false);

                PortMapperThread r = new PortMapperThread();
                r.start();
            });

        publicIPAddressFlag = new JLabel(ImageLoader.getImageIconDisabled(TechnicianIcons.FLAG_YELLOW));
        publicIPAddressTitle = new JLabel(Language.get("ADMIN_OVERVIEW_IP_TITLE"));
        publicIPAddressDesc = new JWrapLabel(Language.get("ADMIN_OVERVIEW_IP_DESC"));

        firewallFlag = new JLabel(ImageLoader.getImageIconDisabled(TechnicianIcons.FLAG_YELLOW));
        firewallTitle = new JLabel(Language.get("ADMIN_OVERVIEW_FIREWALL_TITLE"));
        firewallDesc = new JWrapLabel(Language.get("ADMIN_OVERVIEW_FIREWALL_DESC"));
        // The firewall row and its bar start hidden and are shown only by
        // setServerOSIsWindows(true).
        firewallFlag.setVisible(false);
        firewallTitle.setVisible(false);
        firewallDesc.setVisible(false);
        bar3.setVisible(false);

        stdPortsFlag = new JLabel(ImageLoader.getImageIconDisabled(TechnicianIcons.FLAG_YELLOW));
        stdPortsTitle = new JLabel(Language.get("ADMIN_OVERVIEW_PORTS_TITLE"));
        stdPortsDesc = new JWrapLabel(Language.get("ADMIN_OVERVIEW_PORTS_DESC"));

        // Descriptions start in the muted example colour; RunTestThread switches each one to the
        // flag label's foreground once its result is in, and setLabelsGrey mutes them again.
        publiclyAvailableDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        publicIPAddressDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        firewallDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        stdPortsDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

        bar1.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        bar2.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        bar3.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        bar4.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);

        // Y advances only after a title or description, so each bar and flag added at the same Y
        // with a height of 2 spans its title and description rows; the first check also takes a
        // third row for the checkbox.
        Y = 0;
        availabilityWrapper.add(checkServerStatusButton, 2, Y++, 2, 1, 0, 0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE, new ScaledInsets(10, 10, 10, 10));

        availabilityWrapper.add(bar1.getRootComponent(), 0, Y, 1, 2, 0, 0, GridBagConstraints.EAST,
                                GridBagConstraints.NONE, new ScaledInsets(10, 10, 10, 10));
        availabilityWrapper.add(publiclyAvailableFlag, 1, Y, 1, 2, 0, 0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE, new ScaledInsets(10, 10, 3, 10));
        availabilityWrapper.add(publiclyAvailableTitle, 2, Y++, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST,
                                GridBagConstraints.NONE, new ScaledInsets(10, 10, 0, 10));
        availabilityWrapper.add(publiclyAvailableDesc, 2, Y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 10, 0, 10));
        availabilityWrapper.add(automaticallyOpenPort, 2, Y++, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                                GridBagConstraints.NONE, new ScaledInsets(0, 10, 10, 10));

        availabilityWrapper.add(bar2.getRootComponent(), 0, Y, 1, 2, 0, 0, GridBagConstraints.CENTER,
                                GridBagConstraints.NONE, new ScaledInsets(10, 10, 15, 10));
        availabilityWrapper.add(publicIPAddressFlag, 1, Y, 1, 2, 0, 0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE, new ScaledInsets(10, 10, 15, 10));
        availabilityWrapper.add(publicIPAddressTitle, 2, Y++, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST,
                                GridBagConstraints.NONE, new ScaledInsets(10, 10, 0, 10));
        availabilityWrapper.add(publicIPAddressDesc, 2, Y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 10, 10, 10));

        availabilityWrapper.add(bar3.getRootComponent(), 0, Y, 1, 2, 0, 0, GridBagConstraints.CENTER,
                                GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));
        availabilityWrapper.add(firewallFlag, 1, Y, 1, 2, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                new ScaledInsets(0, 0, 0, 0));
        availabilityWrapper.add(firewallTitle, 2, Y++, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
                                new ScaledInsets(0, 0, 0, 0));
        availabilityWrapper.add(firewallDesc, 2, Y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
        // The firewall widgets are added with zero insets and carry their padding as empty borders
        // instead, using the same amounts the other rows use as insets.
        bar3.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(10, 10, 15, 10));
        firewallFlag.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 15, 10));
        firewallTitle.setBorder(SHBorderFactory.createEmptyBorder(10, 10, 0, 10));
        firewallDesc.setBorder(SHBorderFactory.createEmptyBorder(3, 10, 10, 10));

        availabilityWrapper.add(bar4.getRootComponent(), 0, Y, 1, 2, 0, 0, GridBagConstraints.CENTER,
                                GridBagConstraints.NONE, new ScaledInsets(10, 10, 15, 10));
        availabilityWrapper.add(stdPortsFlag, 1, Y, 1, 2, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                new ScaledInsets(10, 10, 15, 10));
        availabilityWrapper.add(stdPortsTitle, 2, Y++, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
                                new ScaledInsets(10, 10, 0, 10));
        availabilityWrapper.add(stdPortsDesc, 2, Y++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 10, 10, 10));
    }

    /**
     * Runs the checks one after another on its own thread, each wrapped so a failure marks only
     * that row as failed or unknown instead of stopping the rest; the outer finally re-enables the
     * checkbox and button however the run ends.
     */
    class RunTestThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                // Any error from starting the activity bar is ignored so the test still runs.
                bar1.on();
            }
            catch (Throwable t)
            {
            }

            try
            {
                // Syncs the checkbox with the server's current mapping state first, so after
                // PortMapperThread it shows what the server reports rather than what was clicked.
                if (techClient.isPortMapped())
                {
                    automaticallyOpenPort.setSelected(true);
                }
                else
                {
                    automaticallyOpenPort.setSelected(false);
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }

            try
            {
                // Starts false, so a failed query reports the server as not publicly available.
                boolean available = false;
                try
                {
                    available = techClient.webserviceIsPublic();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
                finally
                {
                    // bar1 was switched on at the start of run, so it stays on across both the
                    // mapping lookup and this query.
                    bar1.off();
                }

                // Takes the foreground of the flag label, which this class never changes, to
                // replace the muted colour set by initUI or setLabelsGrey.
                publiclyAvailableDesc.setForeground(publiclyAvailableFlag.getForeground());
                if (available == true)
                {
                    publiclyAvailableFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_GREEN));
                    publiclyAvailableDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_PUBLIC_YES") + "</HTML>");
                }
                else
                {
                    publiclyAvailableFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_RED));
                    publiclyAvailableDesc
                            .setText("<HTML>" + Language.get("ADMIN_OVERVIEW_PUBLIC_NO") + "</HTML>");
                }

                String publicIP = null;
                try
                {
                    bar2.on();
                    publicIP = techClient.webserviceGetPublicIP();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
                finally
                {
                    bar2.off();
                }

                publicIPAddressDesc.setForeground(publiclyAvailableFlag.getForeground());
                // A null from a failed call and an empty string both count as no public IP and
                // give a red flag.
                if (publicIP != null && publicIP.length() > 0)
                {
                    publicIPAddressFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_GREEN));
                    publicIPAddressDesc.setText(
                            "<HTML>" + Language.get("ADMIN_OVERVIEW_IP_YES") + ": " + publicIP + "</HTML>");
                }
                else
                {
                    publicIPAddressFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_RED));
                    publicIPAddressDesc
                            .setText("<HTML>" + Language.get("ADMIN_OVERVIEW_IP_NO") + "</HTML>");
                }

                // When the server is not Windows the firewall row keeps whatever icon and text it
                // already had.
                if (serverIsWindows)
                {
                    WindowsFirewallUtil.FirewallStatus status = null;
                    try
                    {
                        bar3.on();
                        status = techClient.getFirewallStatus();
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                    finally
                    {
                        bar3.off();
                    }

                    firewallDesc.setForeground(publiclyAvailableFlag.getForeground());
                    // A null status or one not reporting Windows gives a yellow unknown flag;
                    // otherwise the cases are tried in order: isRunning of 0, then shIsExcepted of
                    // 1, then any open ports, then any unblocked IPs, each giving green, and only
                    // when none apply is the flag red.
                    if (status != null && status.isWindows == true)
                    {
                        if (status.isRunning == 0)
                        {
                            firewallFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_GREEN));
                            firewallDesc
                                    .setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_OK") + "</HTML>");
                        }
                        else
                        {
                            // Both lists have their length read without a null check, so the
                            // status must supply arrays, possibly empty, whenever the firewall is
                            // running.
                            int[] openPortList = status.getOpenPortList();
                            String[] unblockedIPs = status.getUnblockedIPList();
                            if (status.shIsExcepted == 1)
                            {
                                firewallFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_GREEN));
                                firewallDesc.setText("<HTML>"
                                        + Language.get("ADMIN_OVERVIEW_FIREWALL_EXCEPTION")
                                        + "</HTML>");
                            }
                            else if (openPortList.length > 0)
                            {
                                // Joins the ports with a comma and space, so ports 80 and 443 give
                                // the text 80, 443.
                                StringBuilder buffer = new StringBuilder();
                                for (int i = 0; i < openPortList.length; i++)
                                {
                                    if (i > 0)
                                    {
                                        buffer.append(", ");
                                    }

                                    buffer.append(openPortList[i]);
                                }

                                firewallFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_GREEN));
                                firewallDesc.setText("<HTML>"
                                        + Language.get("ADMIN_OVERVIEW_FIREWALL_PORTEXCEPTION") + ": "
                                        + buffer
                                        + "</HTML>");
                            }
                            else if (unblockedIPs.length > 0)
                            {
                                // Joined the same way as the port list.
                                StringBuilder buffer = new StringBuilder();
                                for (int i = 0; i < unblockedIPs.length; i++)
                                {
                                    if (i > 0)
                                    {
                                        buffer.append(", ");
                                    }

                                    buffer.append(unblockedIPs[i]);
                                }

                                firewallFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_GREEN));
                                firewallDesc.setText("<HTML>"
                                        + Language.get("ADMIN_OVERVIEW_FIREWALL_IPEXCEPTION") + ": "
                                        + buffer
                                        + "</HTML>");
                            }
                            else
                            {
                                firewallFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_RED));
                                firewallDesc
                                        .setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_BAD")
                                                + "</HTML>");
                            }
                        }
                    }
                    else
                    {
                        firewallFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_YELLOW));
                        firewallDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_FIREWALL_UNKNOWN")
                                + "</HTML>");
                    }
                }

                // Uses the result computed by loadFrom rather than querying the server.
                stdPortsDesc.setForeground(publiclyAvailableFlag.getForeground());
                if (usingPort80And443 == true)
                {
                    stdPortsFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_GREEN));
                    stdPortsDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_PORTS_YES") + "</HTML>");
                }
                else
                {
                    stdPortsFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_RED));
                    stdPortsDesc.setText("<HTML>" + Language.get("ADMIN_OVERVIEW_PORTS_NO") + "</HTML>");
                }
            }
            finally
            {
                // Runs even after an error and also ends any run started by PortMapperThread,
                // which leaves both controls disabled for this block to restore.
                automaticallyOpenPort.setEnabled(true);
                checkServerStatusButton.setEnabled(true);
            }
        }
    }

    /**
     * Applies the checkbox state to the server's port mapping, then hands off to a fresh
     * RunTestThread so every row is refreshed with the new state.
     */
    class PortMapperThread extends Thread
    {
        public PortMapperThread()
        {
            super("PortMapperThread");
        }

        @Override
        public void run()
        {
            try
            {
                // Disables both controls and greys the flags for the whole change; re-enabling is
                // left to the RunTestThread started below.
                automaticallyOpenPort.setEnabled(false);
                checkServerStatusButton.setEnabled(false);
                setLabelsGrey();

                try
                {
                    bar1.on();
                }
                catch (Throwable t)
                {
                }

                try
                {
                    // Selected means map the port and cleared means remove it; a failure is only
                    // printed and the test still runs, and its isPortMapped check then sets the
                    // checkbox to the real state.
                    if (automaticallyOpenPort.isSelected())
                        techClient.requestPortMapping();
                    else
                        techClient.removePortMapping();
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }

                // bar1 is left on here and is turned off by the new RunTestThread once its
                // reachability query finishes.
                RunTestThread r = new RunTestThread();
                r.start();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Greys the flags of the first three rows and mutes their descriptions, keeping their text;
     * the standard-ports row is left as it is.
     */
    private void setLabelsGrey()
    {
        publiclyAvailableFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_GREY));
        publicIPAddressFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_GREY));
        firewallFlag.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FLAG_GREY));

        publiclyAvailableDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        publicIPAddressDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        firewallDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    }

    @Override
    public String getTitle()
    {
        return Language.get("SERVER_STATUS_TEST_3");
    }

    /**
     * Sets usingPort80And443 only when both 80 and 443 are found. When ipPortPairsList is present
     * only its entries are checked and portList is ignored; entries match by their ending, so
     * host:80 and host:443 give true, while host:8443 does not count as 443. With no pair list,
     * portList is searched for the exact numbers, and a null portList leaves the result false.
     */
    @Override
    public void loadFrom(ServerConfig config)
    {
        int[] portList = config.portList;
        String[] comboList = config.ipPortPairsList;

        boolean using80 = false;
        boolean using443 = false;
        if (comboList == null)
        {
            if (portList != null)
            {
                for (int i : portList)
                {
                    if (i == 80)
                        using80 = true;
                    else if (i == 443) using443 = true;
                }
            }
        }
        else
        {
            for (String s : comboList)
            {
                if (s.endsWith(":80"))
                    using80 = true;
                else if (s.endsWith(":443")) using443 = true;
            }
        }

        usingPort80And443 = using80 && using443;
    }

    /**
     * Leaves the config unchanged.
     */
    @Override
    public void saveTo(ServerConfig config)
    {}

    /**
     * Shows or hides the firewall row and its bar and decides whether later test runs query the
     * firewall; the widgets must already exist, so initUI has to have run.
     */
    public void setServerOSIsWindows(boolean windows)
    {
        this.serverIsWindows = windows;

        firewallTitle.setVisible(serverIsWindows);
        firewallDesc.setVisible(serverIsWindows);
        firewallFlag.setVisible(serverIsWindows);
        bar3.setVisible(serverIsWindows);

        // Repaint after the visibility change
        rootComponent.repaint();
    }

}
