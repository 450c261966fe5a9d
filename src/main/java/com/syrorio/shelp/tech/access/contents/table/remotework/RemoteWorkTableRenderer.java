/*
 * Renders one machine row of the remote-work table: a Swing label shows the machine name and icon
 * on the left of the cell, and the other columns are drawn by hand to its right.
 * getTableCellRendererComponent must run before paint for each row, because it stores the row's
 * machine, its info and the selection state in fields that paint and every column callback read.
 * paint narrows the label to the preferred width, fills the rest of the cell, and then passes
 * itself to RemoteWorkColumns.callPaintMethods, which calls back the paint methods here with the
 * full cell width. Each callback places its content at that width plus a column-center offset
 * taken from RemoteWorkColumns.
 */
package com.syrorio.shelp.tech.access.contents.table.remotework;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.MachineUIMetadata;
import com.syrorio.shelp.tech.access.contents.table.TableGroupPanel;
import com.syrorio.shelp.tech.access.contents.ui.StatusIcon;
import com.syrorio.shelp.tech.alerts.alerts.AlertUIUtil;
import com.syrorio.shelp.tech.osicons.OSIconLoader;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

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

import utils.swing.components.AlertGradientTableCellRenderer;
import utils.swing.images.ImageLoader;

public class RemoteWorkTableRenderer extends AlertGradientTableCellRenderer implements RemoteWorkColumns.RemoteWorkColumnPainter {

	private final StatusIcon statusIcon;

	private final TechGroupPermissions permissions;
	
	/**
	 * Row state, set by getTableCellRendererComponent and read during paint; info is null whenever
	 * machine is null, so the info-based columns draw nothing for an empty row.
	 */
	private Machine machine;
	private boolean isSelected = false;
	private MachineInfo info;
	private TableGroupPanel tableGroupPanel;
	/**
	 * When false, getTableCellRendererComponent does not touch the label icon for a non-null
	 * machine, so it neither sets nor clears it.
	 */
	private boolean showMachineIcons = true;

	/**
	 * One formatter is reused for every row's Last Accessed column.
	 */
	private ElapsedTimeFormatter timeFormatter = new ElapsedTimeFormatter();
	
	public RemoteWorkTableRenderer(TableGroupPanel tableGroupPanel, boolean showMachineIcons, TechGroupPermissions permissions) {
		statusIcon = new StatusIcon();
		setShowMachineIcons(showMachineIcons);
		this.tableGroupPanel = tableGroupPanel;
		this.permissions = permissions;
	}

	public void setShowMachineIcons(boolean showMachineIcons){
		this.showMachineIcons = showMachineIcons;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		AlertGradientTableCellRenderer label = (AlertGradientTableCellRenderer) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if(isSelected){
			label.setForeground(UIManager.getColor("Table.selectionForeground"));
		} else {
			label.setForeground(UIManager.getColor("Table.foreground"));
		}
		label.setWarningBackground(null, true);
	
		this.isSelected = isSelected;
		
		// The value must be a Machine or null; any other type throws ClassCastException here.
		this.machine = (Machine) value;
		if(machine == null){
			this.info = null;
			label.setText(" ");
			label.setIcon(null);
		} else {
			info = machine.getMachineInfo();
			if(machine.getMachineName() != null)
				label.setText( machine.getMachineName().getName() );
			else
				label.setText(" ");
			
			// Machines that are unavailable or not set up for remote work are dimmed: gray on a
			// normal row, near-white on the selection background.
			if(!machine.isAvailable() || !machine.isRemoteWorking()){
				if(!isSelected)
					label.setForeground(Color.GRAY);		
				else
					label.setForeground(new Color(240, 240, 240));
			}
			
			// The icon comes from the machine's MachineUIMetadata; a machine with no metadata gets
			// its icon cleared.
			if(showMachineIcons){
				Object uiMetadata = machine.getUIMetadata();
				if(uiMetadata != null){
					label.setIcon(((MachineUIMetadata)uiMetadata).getIcon());
				} else {
					label.setIcon(null);
				}
			}
		}
	
		return label;
	}

	@Override
	public Dimension getPreferredSize(){
		// Leaves room for the drawn columns, so a 900 px cell with 400 px of columns gives the
		// label 500 px; when getColumnsWidth returns -1 the default size is kept.
		Dimension dim = super.getPreferredSize();
		if(RemoteWorkColumns.getColumnsWidth() == -1)
			return dim;
		dim.width = getWidth() - RemoteWorkColumns.getColumnsWidth();
		return dim;
	}

	
	@Override
	public void paint(Graphics g){
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
        int width = super.getWidth();
        int height = super.getHeight();

		Dimension prefSize = getPreferredSize();
		
		// The label is shrunk to the preferred width while it paints so its text and icon stay
		// clear of the drawn columns; the real size is restored afterwards because the column
		// callbacks are given the full width.
		setSize(prefSize.width, height);
		super.paint(g);
		setSize(width, height);
		
		g.setColor(getBackground());
		// The shrunk label painted nothing to the right of its width, so that strip is filled with
		// the row background before the columns are drawn over it.
		g.fillRect(prefSize.width, 0, width - prefSize.width, height);
		
		g.setColor(getForeground());
		g.setFont(AccessStyle.MACHINE_TABLE_FONT);
		
		RemoteWorkColumns.callPaintMethods(g, width, height, this, isSelected);

		// Tells the group list that this row's machine was just drawn; machine may be null for an
		// empty row.
		tableGroupPanel.getGroupsList().justPainted(machine);
		
		if(CentralDebugging.SHOW_ACCESS_SUBSCRIPTIONS)
			System.out.println("[Subscriptions][MachineTableRenderer] Painting machine: "+machine);

	}

	@Override
	public void paintIP(Graphics g, int width, int height) {
		if(info != null){
			String ip = info.getMostRelevantLanIP();
			if(ip != null){
				paintText(g, ip, width, height, RemoteWorkColumns.ipCenter, RemoteWorkColumns.IP_WIDTH);
			}
		}
	}
	
	@Override
	public void paintWANIP(Graphics g, int width, int height) {
		if(info != null){
			String ip = info.getWanIP();
			if(ip != null){
				paintText(g, ip, width, height, RemoteWorkColumns.wanIpCenter, RemoteWorkColumns.WANIP_WIDTH);
			}
		}
	}
	
	private void paintText(Graphics g, String text, int width, int height, int centerX, int columnWidth) {
		if(text == null)
			return;
		FontMetrics fm = g.getFontMetrics();
		// The baseline sits just below the vertical middle: with height 20 and descent 4 it is 10
		// + 4 + 1 = 15.
		int baseTextLine = height / 2 + fm.getDescent() + 1;
		Shape currentClip = g.getClip();
		Rectangle bounds = currentClip.getBounds();
		try {
			// clip the text to the intersection of the column and the current clip
			int x = width + centerX - columnWidth / 2;
			int y = 0;
			int w = columnWidth;
			int h = height;
			int x2 = x+w;
			int y2 = y+h;

			int newx = Math.max(x, bounds.x);
			int newy = Math.max(y, bounds.y);
			int newx2 = Math.min(bounds.x+bounds.width, x2);
			int newy2 = Math.min(bounds.y+bounds.height, y2);
			g.setClip(new Rectangle(newx, newy, newx2 - newx, newy2 - newy));
			g.drawString(text, width + centerX - columnWidth / 2, baseTextLine);
		} finally {
			// Restoring the caller's clip lets the columns painted after this one draw outside
			// this column.
			g.setClip(currentClip);
		}
	}

	@Override
	public void paintHostname(Graphics g, int width, int height) {
		if(info != null){
			String hostname = info.getHostname();
			paintText(g, hostname, width, height, RemoteWorkColumns.hostnameCenter, RemoteWorkColumns.HOSTNAME_WIDTH);
		}
		
	}


	/**
	 * Draws nothing, so the username column stays empty.
	 */
	@Override
	public void paintUsername(Graphics g, int width, int height) {
	}
	
	@Override
	public void paintLastAccessed(Graphics g, int width, int height) {
		if(info != null){
			boolean isRWSetup = info.isRemoteWorking();
			if(isRWSetup){
				long lastAccessed = info.getRemoteWorkLastAccessed();
				// A value of zero or less means no recorded access and leaves the cell blank;
				// otherwise the age in milliseconds is formatted as a short "time ago".
				if(lastAccessed > 0l){
					long diff = System.currentTimeMillis() - lastAccessed;
					String text = timeFormatter.getShortedFormattedTimeAgo(diff);
					paintText(g, text, width, height, RemoteWorkColumns.lastAccessedCenter, RemoteWorkColumns.LAST_ACCESSED_WIDTH);
				}
			}
		}
	}
	
	@Override
	public void paintEmail(Graphics g, int width, int height, boolean isSelected) {
		if(info != null){
			boolean isRWSetup = info.isRemoteWorking();
			if(isRWSetup){
				String email = info.getRemoteWorkEmailAddress();
				// A null or empty address shows the localized no-user text in a dimmed color, and
				// the finally block restores the color so the columns after this one keep the row
				// foreground.
				if(email != null && email.length() != 0){
					paintText(g, email, width, height, RemoteWorkColumns.emailCenter, RemoteWorkColumns.EMAIL_WIDTH);
				}else{
					//paint a gray "no user"
					Color old = g.getColor();
					if(!isSelected)
						g.setColor(Color.GRAY);		
					else
						g.setColor(new Color(240, 240, 240));
					try{
						paintText(g, Language.get("RW_NO_USER"), width, height, RemoteWorkColumns.emailCenter, RemoteWorkColumns.EMAIL_WIDTH);
					}finally{
						g.setColor(old);
					}
				}
			}
		}
	}
	
	@Override
	public void paintOS(Graphics g, int width, int height, boolean isSelected) {
		Icon osIcon;
		if(machine != null){
			// The OS tag depends on selection; it is centered horizontally on osCenter and
			// vertically in the row.
			osIcon = OSIconLoader.getOSTag(machine, isSelected);
		}else{
			osIcon = null;
		}
		if (osIcon != null){
			osIcon.paintIcon(null, g, width+ RemoteWorkColumns.osCenter - osIcon.getIconWidth()/2, (height - osIcon.getIconHeight())/2);
		}
	}

	@Override
	public void paintStatus(Graphics g, int width, int height) {
		if(machine != null){
			// The status is drawn around the column center at mid-height.
			statusIcon.renderStatus(g, machine, width+ RemoteWorkColumns.statusCenter, height/2 );
		}
	}
	
	@Override
	public void paintMachineName(Graphics g, int width, int height) {
	}
	
	@Override
	public void paintAlert(Graphics g, int width, int height){
		// Only machines with at least one triggered alert get a flag. Available machines show the
		// flag for their worst severity, and unavailable ones show a single grey icon whatever the
		// severity.
		if (machine != null && machine.getMachineInfo() != null 
				&& machine.getMachineInfo().getTriggeredAlertIDs().size() > 0) {
			LocatedAlert.AlertSeverity worst = machine.getMachineInfo().getAlertSeverityWorst();
			Icon icon;
			if(machine.isAvailable()) {
				icon = AlertUIUtil.getFlagIconFor(worst, true, false);
			}else{
				icon = ImageLoader.getImageIcon(TechnicianIcons.ALERT_TRIGGERED_GREY);
			}
			icon.paintIcon(this, g, width+ RemoteWorkColumns.alertsCenter - icon.getIconWidth()/2, (height - icon.getIconHeight())/2);
		}
	}
	
}
