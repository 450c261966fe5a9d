/*
 * Renders a machine row as one wide cell. getTableCellRendererComponent stores the row's Machine,
 * its MachineInfo and the selection flag in fields, and sets up the inherited label (name, colour,
 * optional icon). paint then lets the label draw only in the leftmost strip from getPreferredSize,
 * fills the rest with the background, and calls MachineTableColumns.callPaintMethods. The column
 * callbacks read those fields to draw IP, WAN, hostname, user, graphs, OS tag, status and alert
 * flag. Because state passes through the fields, paint depends on the preceding
 * getTableCellRendererComponent call for the same row.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.MachineUIMetadata;
import com.syrorio.shelp.tech.access.contents.ui.StatusIcon;
import com.syrorio.shelp.tech.alerts.alerts.AlertUIUtil;
import com.syrorio.shelp.tech.osicons.OSIconLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;

import utils.ostools.osx.OSMac;
import utils.swing.SwingUtil;
import utils.swing.components.AlertGradientTableCellRenderer;
import utils.swing.graphs.MiniStatGraph;
import utils.swing.images.ImageLoader;

@SuppressWarnings("serial")
public class MachineTableRenderer extends AlertGradientTableCellRenderer implements MachineTableColumns.MachineColumnPainter {

	/**
	 * Decides in paintGraphs whether live graphs or the locked icon is shown.
	 */
	private final TechGroupPermissions permissions;
    
    private Machine machine;
    private boolean isSelected = false;
    private MachineInfo info;
    private StatusIcon statusIcon;
    /**
     * One graph object per metric is reused for every row and drawn with the row's current value.
     * The last argument is 100.0.
     */
    private MiniStatGraph cpu = new MiniStatGraph(AccessStyle.MINISTAT_BG, MiniStatGraph.GREEN, 100.0);
    private MiniStatGraph mem = new MiniStatGraph(AccessStyle.MINISTAT_BG, MiniStatGraph.BLUE, 100.0);
    private TableGroupPanel tableGroupPanel;
    /**
     * Only while this is true does the label's icon get updated per row.
     */
    private boolean showMachineIcons = true;

    public MachineTableRenderer(TableGroupPanel tableGroupPanel, boolean showMachineIcons, TechGroupPermissions permissions) {
        statusIcon = new StatusIcon(true);
        setShowMachineIcons(showMachineIcons);
        this.tableGroupPanel = tableGroupPanel;
        this.permissions = permissions;
    }

    public void setShowMachineIcons(boolean showMachineIcons) {
        this.showMachineIcons = showMachineIcons;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        AlertGradientTableCellRenderer label = (AlertGradientTableCellRenderer)super.getTableCellRendererComponent(table,
                value, isSelected, hasFocus, row, column);
        // Sets the default foreground by selection state first. Unavailable machines override it
        // further down.
        if (isSelected) {
            label.setForeground(UIManager.getColor("Table.selectionForeground"));
        } else {
            label.setForeground(UIManager.getColor("Table.foreground"));
        }
        label.setWarningBackground(null, true);
        this.isSelected = isSelected;
        // A null value gives blank text, no icon and a null info, so every column painter that
        // checks info or machine draws nothing.
        machine = (Machine)value;
        if (machine == null) {
            info = null;
            label.setText(" ");
            label.setIcon(null);
        } else {
            info = machine.getMachineInfo();
            if (machine.getMachineName() != null) {
                label.setText(machine.getMachineName().getName());
            } else {
                label.setText(" ");
            }
            // Unavailable machines are greyed: gray on normal rows, near-white (240,240,240) on
            // selected rows so the text stays readable.
            if (!machine.isAvailable()) {
                if (!isSelected) {
                    label.setForeground(Color.GRAY);
                } else {
                    label.setForeground(new Color(240,240,240));
                }
            }
            if (showMachineIcons) {
                // The metadata is held as Object and cast here; when absent, the icon is cleared.
                Object uiMetadata = machine.getUIMetadata();
                if (uiMetadata != null) {
                    label.setIcon(((MachineUIMetadata)uiMetadata).getIcon());
                } else {
                    label.setIcon(null);
                }
            }
        }
        return label;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        if (MachineTableColumns.getColumnsWidth() == -1) {
            // columns not loaded
            return dim;
        }
        // The label's width is what remains after the fixed columns. For example, a cell 800 wide
        // with 500 of columns gives the name label 300.
        dim.width = getWidth()-MachineTableColumns.getColumnsWidth();
        return dim;
    }

    @Override
    public void paint(Graphics g) {
        // Order matters. The label paints at the reduced width, the real size is restored, and
        // then the columns paint over the full width.
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int width = super.getWidth();
        int height = super.getHeight();
        Dimension prefSize = getPreferredSize();
        
        // first let the label render itself (mainly for gradient and possible warning background)
        setSize(prefSize.width, height);
        super.paint(g);
        
        // restore size
        setSize(width, height);
        g.setColor(getBackground());
        // The label only covered prefSize.width, so the area to its right is filled with the
        // background before the columns draw on it.
        g.fillRect(prefSize.width, 0, width-prefSize.width, height);
        g.setColor(getForeground());
        g.setFont(AccessStyle.MACHINE_TABLE_FONT);
        // paint each column if the column is visible
        MachineTableColumns.callPaintMethods(g, width, height, this, isSelected);
        // Reports every painted row to the group list, including a null machine.
        tableGroupPanel.getGroupsList().justPainted(machine);
        // Debug trace, printed only when the subscriptions debug flag is on.
        if (CentralDebugging.SHOW_ACCESS_SUBSCRIPTIONS) {
            System.out.println("[Subscriptions][MachineTableRenderer] Painting machine: "+machine);
        }
    }

    @Override
    public void paintIP(Graphics g, int width, int height) {
        if (info != null) {
            // Uses the LAN address picked by getMostRelevantLanIP; nothing is drawn when it is
            // null.
            String ip = info.getMostRelevantLanIP();
            if (ip != null) {
                paintText(g, ip, width, height, MachineTableColumns.ipCenter, MachineTableColumns.IP_WIDTH);
            }
        }
    }

    @Override
    public void paintWANIP(Graphics g, int width, int height) {
        if (info != null) {
            String ip = info.getWanIP();
            if (ip != null) {
                paintText(g, ip, width, height, MachineTableColumns.wanIpCenter, MachineTableColumns.WANIP_WIDTH);
            }
        }
    }

    /**
     * Draws text left-aligned at the column's left edge (width + center - cellWidth/2). The
     * baseline is half the height plus the descent plus one. A null text draws nothing, which lets
     * hostname and username pass values unchecked.
     */
    private void paintText(Graphics g, String text, int width, int height, int center, int cellWidth) {
        if (text == null) {
            return;
        }
        FontMetrics fm = g.getFontMetrics();
        int baseTextLine = height / 2 + fm.getDescent()+1;
        // clip to the column so long strings do not spill into neighbouring columns
        Shape currentClip = g.getClip();
        Rectangle bounds = currentClip.getBounds();
        try {
            int x = width+center-cellWidth/2;
            int y = 0;
            int w = cellWidth;
            int h = height;
            int x2 = x + w;
            int y2 = y + h;
            // The clip is the overlap of the column rectangle with the bounds of the existing
            // clip. For a column 600..700 under a clip 0..650, the text is clipped to 600..650.
            int newx = Math.max(x, bounds.x);
            int newy = Math.max(y, bounds.y);
            int newx2 = Math.min(bounds.x + bounds.width, x2);
            int newy2 = Math.min(bounds.y + bounds.height, y2);
            g.setClip(new Rectangle(newx, newy, newx2 - newx, newy2 - newy));
            g.drawString(text, width+center-cellWidth/2, baseTextLine);
        } finally {
            // Restores the original clip so later columns are not cut to this one.
            g.setClip(currentClip);
        }
    }

    @Override
    public void paintHostname(Graphics g, int width, int height) {
        if (info != null) {
            String hostname = info.getHostname();
            // A null hostname is handled by paintText.
            paintText(g, hostname, width, height, MachineTableColumns.hostnameCenter, MachineTableColumns.HOSTNAME_WIDTH);
        }
    }

    @Override
    public void paintUsername(Graphics g, int width, int height) {
        if (info != null) {
            // Shows the console user. A null value is handled by paintText.
            String user = info.getConsoleUser();
            paintText(g, user, width, height, MachineTableColumns.usernameCenter, MachineTableColumns.USERNAME_WIDTH);
        }
    }

    @Override
    public void paintLastAccessed(Graphics g, int width, int height) {
    }

    @Override
    public void paintEmail(Graphics g, int width, int height, boolean isSelected) {
    }

    @Override
    public void paintGraphs(Graphics g, int width, int height) {
        // Draws nothing for empty rows or unavailable machines.
        if (info != null && machine != null && machine.isAvailable()) {
            // Live graphs need both the machine's allowMonitoring and the viewer's metrics
            // permission, and they appear only if the machine is monitored. Otherwise a machine
            // that supports monitoring shows a lock icon.
            if (machine.allowMonitoring() && permissions.canViewMetrics()) {
                if (machine.isMonitored()) {
                    int padding = 2;
                    // With padding 2 and a row 20 high, each graph is 16 high starting at y 2.
                    int graphHeight = height-2*padding;
                    Graphics2D g2d = (Graphics2D)g;
                    AffineTransform affineTransform = SwingUtil.prepareForRetina(g2d);
                    try {
                        int factor = 1;
                        // On a Retina display every coordinate and size is doubled (y 4, height 32
                        // in the example above). The transform returned by prepareForRetina is put
                        // back in finally.
                        if (OSMac.isOSXRetina()) {
                            factor = 2;
                        }
                        mem.paint(g, info.getMem(), factor*(width+MachineTableColumns.memCenter-MachineTableColumns.GRAPH_WIDTHS/2),
                                factor*padding, factor*MachineTableColumns.GRAPH_WIDTHS, factor*graphHeight, true);
                        cpu.paint(g, info.getCpu(), factor*(width+MachineTableColumns.cpuCenter-MachineTableColumns.GRAPH_WIDTHS/2),
                                factor*padding, factor*MachineTableColumns.GRAPH_WIDTHS, factor*graphHeight, true);
                    } finally {
                        g2d.setTransform(affineTransform);
                    }
                }
            } else if (machine.supportsMonitoring()) {
                Icon deniedIcon = ImageLoader.getImageIcon(TechnicianIcons.ACCESS_MONITORING_LOCKED);
                // The lock icon is centered on the left edge of the memory graph slot and
                // vertically in the row.
                deniedIcon.paintIcon(null, g, width+MachineTableColumns.memCenter-MachineTableColumns.GRAPH_WIDTHS/2-deniedIcon.getIconWidth()/2,
                        (height-deniedIcon.getIconHeight())/2);
            }
        }
    }

    @Override
    public void paintOS(Graphics g, int width, int height, boolean isSelected) {
        Icon osIcon;
        if (machine != null) {
            // The OS tag depends on the selection state passed in. A null machine or a null tag
            // draws nothing.
            osIcon = OSIconLoader.getOSTag(machine, isSelected);
        } else {
            osIcon = null;
        }
        if (osIcon != null) {
            // Centered horizontally on the OS column center and vertically in the row.
            osIcon.paintIcon(null, g, width+MachineTableColumns.osCenter-osIcon.getIconWidth()/2,
                    (height-osIcon.getIconHeight())/2);
        }
    }

    @Override
    public void paintStatus(Graphics g, int width, int height) {
        if (machine != null) {
            // Passes the status column's center x and the row's mid-height to the status icon.
            statusIcon.renderStatus(g, machine, width + MachineTableColumns.statusCenter, height/2);
        }
    }

    @Override
    public void paintMachineName(Graphics g, int width, int height) {
        // already painted
    }

    @Override
    public void paintAlert(Graphics g, int width, int height) {
        // A flag appears only when the machine has at least one triggered alert ID.
        if (machine != null && machine.getMachineInfo() != null && machine.getMachineInfo().getTriggeredAlertIDs().size() > 0) {
            LocatedAlert.AlertSeverity worst = machine.getMachineInfo().getAlertSeverityWorst();
            Icon icon;
            // Available machines get the flag for their worst severity. Unavailable machines get a
            // grey flag whatever the severity.
            if (machine.isAvailable()) {
                icon = AlertUIUtil.getFlagIconFor(worst, true, false);
            } else {
                icon = ImageLoader.getImageIcon(TechnicianIcons.ALERT_TRIGGERED_GREY);
            }
            // The flag is centered on the alerts column and vertically in the row.
            icon.paintIcon(this, g, width + MachineTableColumns.alertsCenter-icon.getIconWidth()/2,
                    (height-icon.getIconHeight())/2);
        }
    }
}
