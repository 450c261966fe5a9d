/*
 * Shows a remote machine's hostname, group and operating system as label/value rows for an access
 * session. initUI builds the grid once. initWith fills it from a Machine and its AccessSession,
 * adds a tunnel note after the hostname for app tunnel sessions, and hides the group row when the
 * machine is in no group.
 */
package com.syrorio.shelp.tech.history.summarypanels;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.tech.utils.MachineGroupLabel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class MachineSummaryPanel
{
    
    private GbPanel machinePanel;
    
    /**
     * Kept from the last initWith call, and read there to decide whether the group row is shown.
     */
    private MachineName machineName;
    
    private JLabel hostname;
    private JLabel osValue;
    private JLabel tunnel;
    
    private JLabel groupLabel;
    
    private MachineGroupLabel machineGroupLabel;
    
    public JComponent getRootComponent() { return machinePanel; }
    
    public MachineSummaryPanel()
    {
        machinePanel = new ColorPropagatingGBPanel(new ScaledInsets(2,2,2,2)){};
        initUI();
    }
    
    /**
     * Puts its left label at the west edge and the right one in the center, so the tunnel note
     * follows the hostname on one line.
     */
    public class CompoundLabel extends JPanel
    {
        public CompoundLabel(JLabel left, JLabel right)
        {
            setLayout(new BorderLayout());
            add(left, BorderLayout.WEST);
            add(right, BorderLayout.CENTER);
        }
    }

    private void initUI()
    {
        machinePanel.setBorder(SHBorderFactory.createEmptyBorder(10,0,10,0));
        
        hostname = new JLabel();
        tunnel = new JLabel();
        
        final JLabel hostnameLabel = new JLabel();
        hostnameLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        hostnameLabel.setText(Language.get("HOSTNAME")+" ");
        
        groupLabel = new JLabel();
        groupLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        groupLabel.setText(Language.get("GROUP")+" ");
        
        final JLabel osLabel = new JLabel();
        osLabel.setText(Language.get("OPERATING_SYSTEM")+" ");
        osLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        
        JPanel compoundLabel = new CompoundLabel(hostname, tunnel);
        
        osValue = new JLabel();
        
        machineGroupLabel = new MachineGroupLabel();
        
        // Rows are set by grid position, not by the order of the add calls: hostname in row 0,
        // group in row 1, operating system in row 2.
        machinePanel.add(groupLabel, 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        machinePanel.add(machineGroupLabel, 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        machinePanel.add(hostnameLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        machinePanel.add(compoundLabel, 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        
        machinePanel.add(osLabel, 0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        machinePanel.add(osValue, 1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
    }
    
    public void initWith(Machine remoteMachine, AccessSession session)
    {
        MachineInfo info = remoteMachine.getMachineInfo();
        machineName = remoteMachine.getMachineName();
        String appTunnelPostfix = "";
        
        // In the other case the tunnel text is cleared, so a reused panel does not keep a note
        // from an earlier session.
        if (session.isAppTunnelSession())
        {
            appTunnelPostfix = session.getAppTunnelSummaryString();
            tunnel.setText(" ("+Language.get("TUNNEL_TO")+" "+appTunnelPostfix+")");
            tunnel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        }
        else
        {
            tunnel.setText("");
        }
        
        // Falls back to "-" when there is no machine info, no hostname, or an empty hostname.
        if (info != null && info.getHostname() != null && info.getHostname().length() > 0)
        {
            hostname.setText(info.getHostname());
        }
        else
        {
            hostname.setText("-");
        }
        
        osValue.setText(remoteMachine.getOsSummary());
        
        // The group label and value are hidden together. Groups are only set when the row is
        // shown, so for a machine with no group the previous group value stays in place but
        // hidden.
        boolean isInGroup = machineName.isInGroup();
        
        machineGroupLabel.setVisible(isInGroup);
        groupLabel.setVisible(isInGroup);
        
        if (isInGroup)
        {
            machineGroupLabel.setGroups(machineName.getGroup());
        }
    }
    
}
