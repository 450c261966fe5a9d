/*
 * Draws one whole machine row as a single cell. getTableCellRendererComponent stores the row's
 * Machine, its MachineInfo and the selection flag in fields, sets the label's text, colours,
 * warning background and icon, and returns this component. paint then draws the label only across
 * the width left of the right-hand columns, fills the rest with the background, and passes the
 * full width to MachineTableColumns.callPaintMethods with this renderer as the column painter.
 * Each paint* method reads the fields set by the last getTableCellRendererComponent call, so that
 * call must come before paint.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.MachineUIMetadata;
import com.syrorio.shelp.tech.access.contents.ui.StatusIcon;
import com.syrorio.shelp.tech.customer.OSIconLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;

import utils.swing.MiniStatGraph;
import utils.swing.components.AlertGradientTableCellRenderer;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;

/**
 * Controls the rendering of a table element, will actually render the entire
 * row of the table as one element.
 */
public class MachineTableRenderer extends  AlertGradientTableCellRenderer implements MachineTableColumns.MachineColumnPainter {
	/**
	 * Row value from the last getTableCellRendererComponent call, read by paint and every paint*
	 * method; null for an empty row.
	 */
	private Machine machine;
	/**
	 * Selection state of the row being rendered, handed to the column painting in paint.
	 */
	private boolean isSelected=false;
	/**
	 * Cached MachineInfo of the current machine; set to null when the row has no machine, which
	 * makes the text columns draw nothing.
	 */
	private MachineInfo info;
	/**
	 * One graph object per renderer, reused to draw the CPU value of every row; mem below does the
	 * same for memory.
	 */
	MiniStatGraph cpu=new MiniStatGraph(AccessStyle.MINISTAT_BG, MiniStatGraph.GREEN, 100.0);
	MiniStatGraph mem=new MiniStatGraph(AccessStyle.MINISTAT_BG, MiniStatGraph.BLUE, 100.0);
	private TableGroupPanel tableGroupPanel;
	/**
	 * Defaults to true, but the constructor always overwrites it.
	 */
	private boolean showMachineIcons=true;
	
	/**
	 * Create a machine table renderer.
	 * @param tableGroupPanel
	 * @param showMachineIcons
	 */
	public MachineTableRenderer(TableGroupPanel tableGroupPanel, boolean showMachineIcons) {
		this.setShowMachineIcons(showMachineIcons);
		this.tableGroupPanel = tableGroupPanel;
	}
	
	public void setShowMachineIcons(boolean showMachineIcons) {
		this.showMachineIcons = showMachineIcons;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		
		// The component from super is cast so that setWarningBackground can be called on it below.
		AlertGradientTableCellRenderer label = (AlertGradientTableCellRenderer) super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);
        // The same component is reused for every row, so the foreground is reset on each call; the
        // grey for unavailable machines below overrides it.
        if (isSelected) {
        	label.setForeground(UIManager.getColor("Table.selectionForeground"));
        } else {
        	label.setForeground(UIManager.getColor("Table.foreground"));
        }
        
        this.isSelected = isSelected;
        // The value must be a Machine or null; any other type throws ClassCastException.
        machine = (Machine) value;
        
        if (machine == null) {
        	info = null;
        	// Text and icon are cleared so the values of a previously rendered row do not carry
        	// over.
        	label.setText(" ");
        	label.setIcon(null);
		} else {
			this.info = machine.getMachineInfo();
			if (machine.getMachineName() != null) {
				label.setText(" " + machine.getMachineName().getName());
			} else {
				label.setText(" ");
			}
			// Unavailable machines are shown in gray when unselected and near-white (240,240,240)
			// when selected.
			if (!machine.isAvailable()) {
				if (!isSelected) {
					label.setForeground(Color.GRAY);
				} else {
					label.setForeground(new Color(240, 240, 240));
				}
			}
			
			// The warning gradient appears only on unselected rows with a hash mismatch; in every
			// other case it is cleared, so it does not leak to the next row.
			if (!isSelected && machine.isProblemHashMismatch()) {
				label.setWarningBackground(SHStyle.WARNING_GRADIENT_COLOR, true);
			} else {
				label.setWarningBackground(null, true);
			}
			
			// When machine icons are off, the icon is left as it is.
			if (this.showMachineIcons) {
				// Set the icon
				Object uiMetadata = machine.getUIMetadata();
				if (uiMetadata != null) {
					// UI metadata is expected to be a MachineUIMetadata, and its icon becomes the
					// label icon.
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
		// A columns width of -1 leaves the label at its natural preferred size.
		if (MachineTableColumns.getColumnsWidth() == -1){
			return dim;
		}
		// Leave room for the columns on the right
		dim.width = getWidth()-MachineTableColumns.getColumnsWidth();
		return dim;
	}

	/**
	 * We handle the rendering ourself, for now.
	 */
	@Override
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int width = super.getWidth();
		int height = super.getHeight();
		
		// Paint the label only up to where the columns start
		Dimension prefSize = getPreferredSize();
		// The size is shrunk while super.paint runs, so the label lays out its icon and text only
		// in the left part. It is then restored so the columns get the full width.
		setSize(prefSize.width, height);
		super.paint(g);
		setSize(width, height);
		
		// Paint the leftover space
		g.setColor(getBackground());
		g.fillRect(prefSize.width, 0, width-prefSize.width, height);
		
		// Reset the color.
		g.setColor(getForeground());
		
		g.setFont(AccessStyle.MACHINE_TABLE_FONT);
		
		// The column painters get the full row width and compute their x positions from it.
		MachineTableColumns.callPaintMethods(g, width, height,this, isSelected);
		
		// The groups list is told that this machine has just been painted.
		tableGroupPanel.getGroupsList().justPainted(machine);
	}

	@Override
	public void paintIP(Graphics g, int width, int height) {
		if (info != null){
			String[] ipMacs = info.getLocalIpMacs();
			if (ipMacs != null){
				if (ipMacs.length > 0 && ipMacs[0] != null){
					String ip = ipMacs[0];
					int index = ip.indexOf('/');
					if (index != -1){
						ip = ip.substring(0, index);
					}
					paintText(g, ip, width, height, MachineTableColumns.ipCenter, MachineTableColumns.IP_WIDTH);
				}
			}
		}
	}

	@Override
	public void paintWANIP(Graphics g, int width, int height) {
		if (info != null){
			String ip = info.getWanIP();
			if (ip != null) {
				paintText(g, ip, width, height, MachineTableColumns.wanIpCenter, MachineTableColumns.WANIP_WIDTH);
			}
		}
	}
	
	private void paintText(Graphics g, String text, int width, int height, int centerX, int columnWidth) {
		if (text == null){
			return;
		}
		FontMetrics fm = g.getFontMetrics();
		// Baseline is half the height plus the font descent plus 1; with height 20 and descent 4
		// it is 10 + 4 + 1 = 15.
		int baseTextLine = (height/2)+fm.getDescent()+1;

		Shape currentClip = g.getClip();
		Rectangle bounds = currentClip.getBounds();
		
		try {
			// Restrict to the cell's bounds
			int x = width+centerX-columnWidth/2;
			int y = 0;
			int w = columnWidth;
			int h = height;
			int x2 = x+w;
			int y2 = y+h;
			
			// The column rectangle is intersected with the current clip bounds, so long text is
			// cut at the column edge and never paints outside the existing clip.
			int newx = Math.max(x, bounds.x);
			int newy = Math.max(y, bounds.y);
	        int newx2 = Math.min(bounds.x + bounds.width, x2);
	        int newy2 = Math.min(bounds.y + bounds.height, y2);
	        
			// Paint it in the region given, just in case it throws us over
			g.setClip(new Rectangle(newx, newy, newx2 - newx, newy2 - newy));
			g.drawString(text, width+centerX-columnWidth/2, baseTextLine);
		} finally {
			// The original clip is restored in finally, so the later columns are not limited to
			// this column even if drawString throws.
			g.setClip(currentClip);
		}
	}
	
	// The name is painted by the label itself.
	@Override
	public void paintMachineName(Graphics g, int width, int height){
	}
	
	@Override
	public void paintHostname(Graphics g, int width, int height) {
		if (info != null) {
			String hostname = info.getHostname();
			paintText(g, hostname, width, height, MachineTableColumns.hostnameCenter, MachineTableColumns.HOSTNAME_WIDTH);
		}
	}
	
	/**
	 * Paint the logged on user
	 * @param g
	 * @param width
	 * @param height
	 */
	@Override
	public void paintUsername(Graphics g, int width, int height) {
		if (info != null) {
			String user = info.getConsoleUser();
			paintText(g, user, width, height, MachineTableColumns.usernameCenter, MachineTableColumns.USERNAME_WIDTH);
		}
	}
	@Override
	public void paintGraphs(Graphics g, int width, int height) {
		// Graphs and the denied icon are drawn only for available machines that have info.
		if (info != null && machine != null && machine.isAvailable()) {
			if (machine.allowMonitoring()) {
				// Paint the graphs
				if (machine.isMonitored()){
					// With 2 pixels of padding above and below, a 20-pixel row gives graphs 16
					// pixels high.
					int padding = 2;
					int graphHeight = height - (padding * 2);
					mem.paint(g,info.getMem(), width+MachineTableColumns.memCenter-MachineTableColumns.GRAPH_WIDTHS/2,
							padding,MachineTableColumns.GRAPH_WIDTHS, graphHeight, true);
					cpu.paint(g,info.getCpu(), width+MachineTableColumns.cpuCenter-MachineTableColumns.GRAPH_WIDTHS/2,
							padding,MachineTableColumns.GRAPH_WIDTHS, graphHeight, true);
				}
			} else {
				// If monitoring is not allowed but the machine supports it, an access-denied icon
				// is drawn. It is centered on the left edge of the memory graph slot and
				// vertically in the row.
				if (machine.supportsMonitoring()) {
					// Paint access denied, since this machine can be monitored but the user doesn't have
					// graphs assigned
					Icon deniedIcon = ImageLoader.getImageIcon("images/svg/general/accessdenied.svg,16");
					deniedIcon.paintIcon(null, g, width+MachineTableColumns.memCenter-MachineTableColumns.GRAPH_WIDTHS/2-deniedIcon.getIconWidth()/2,(height-deniedIcon.getIconHeight())/2);
				}
			}
		}
	}
	@Override
	public void paintOS(Graphics g, int width, int height, boolean isSelected) {
		Icon osIcon;
		if (machine != null) {
			// The selection flag is passed so OSIconLoader can return a tag suited to selected
			// rows.
			osIcon = OSIconLoader.getOSTag(machine, isSelected);
		} else {
			osIcon = null;
		}
		if (osIcon != null){
			osIcon.paintIcon(null, g, width+MachineTableColumns.osCenter-osIcon.getIconWidth()/2, (height-osIcon.getIconHeight())/2);
		}
	}

	@Override
	public void paintStatus(Graphics g, int width, int height) {
		if (machine != null) {
			// The status is rendered around the status column's center at half the row height.
			StatusIcon.renderStatus(g, machine, width+MachineTableColumns.statusCenter, (height/2));
		}
	}
	
	@Override
	public void paintAlert(Graphics g, int width, int height) {
		// A flag appears only when at least one alert is triggered: yellow for available machines,
		// grey otherwise, centered on the alerts column.
		if (machine != null && machine.getMachineInfo() != null && machine.getMachineInfo().getTriggeredAlertIDs().size() > 0) {
			Icon icon;
			if (machine.isAvailable()) {
				icon = ImageLoader.getImageIcon("images/svg/alert-flags/yellow.svg,16");	
			} else {
				icon = ImageLoader.getImageIcon("images/svg/alert-flags/grey.svg,16");
			}
			
			icon.paintIcon(this, g, width+MachineTableColumns.alertsCenter-icon.getIconWidth()/2, 
					(height-icon.getIconHeight())/2);
		}
	}
	
}
