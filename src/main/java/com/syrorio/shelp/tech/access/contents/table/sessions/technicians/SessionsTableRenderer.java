package com.syrorio.shelp.tech.access.contents.table.sessions.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.TransientTechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.contents.table.IndexedAbstractSession;
import com.syrorio.shelp.tech.access.contents.table.TableGroupPanel;
import com.syrorio.shelp.tech.access.contents.ui.StatusIcon;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.JTable;
import javax.swing.UIManager;

import utils.swing.icons.RetinaImageIcon;
import utils.swing.SwingUtil;
import utils.swing.components.AlertGradientTableCellRenderer;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.simplelist.SimpleList;

/**
 * Renderer of the technicians' sessions table. One renderer instance serves every row. getTableCellRendererComponent stores the row's session,
 * machine and selection in fields, and paint and the column painters read them, so paint must
 * follow the matching call.
 */
public class SessionsTableRenderer extends AlertGradientTableCellRenderer implements SessionTableColumns.SessionColumnPainter {

	private final SimpleList<IndexedAbstractSession> sessionsList;
	private final TechClient client;
	private IndexedAbstractSession session;
	private boolean isSelected = false;
	private TableGroupPanel tableGroupPanel;
	private boolean showMachineIcons = true;
	private Machine machine;
	private boolean paintName;
	
	/**
	 * Built once at class load from localized text and shared by all instances. The hover and
	 * non-hover images carry the same label.
	 */
	private static BufferedImage hoverImage = SwingUtil.getButtonImage(Language.get("KILL_SESSION"), true);
	private static BufferedImage nonHoverImage = SwingUtil.getButtonImage(Language.get("KILL_SESSION"), false);
	private static RetinaImageIcon hoverIcon = new RetinaImageIcon(hoverImage);
	private static RetinaImageIcon nonHoverIcon = new RetinaImageIcon(nonHoverImage);
	private ElapsedTimeFormatter durationFormatter = new ElapsedTimeFormatter();
	
	public SessionsTableRenderer(TableGroupPanel tableGroupPanel, boolean showMachineIcons, SimpleList<IndexedAbstractSession> sessionsList, TechClient client) {
		this.client = client;
		this.sessionsList = sessionsList;
		setShowMachineIcons(showMachineIcons);
		this.tableGroupPanel = tableGroupPanel;
	}

	/**
	 * Taken from the non-hover image. Callers use it to size or hit-test the terminate button.
	 */
	public static int getTerminateButtonWidth() {
		return nonHoverIcon.getIconWidth();
	}

	public void setShowMachineIcons(boolean showMachineIcons) {
		this.showMachineIcons = showMachineIcons;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		AlertGradientTableCellRenderer label = (AlertGradientTableCellRenderer) super.getTableCellRendererComponent(table, 
				value, isSelected, hasFocus, row, column);
		if (isSelected) {
			label.setForeground(UIManager.getColor("Table.selectionForeground"));
		} else {
			label.setForeground(UIManager.getColor("Table.foreground"));
		}
		
		this.isSelected = isSelected;
		// A non-null value must be an IndexedAbstractSession, or this cast throws.
		this.session = (IndexedAbstractSession)value;

		// An empty row gets blank text and no icon.
		if (session == null) {
			label.setText(" ");
			label.setIcon(null);
		} else {
			machine = session.remoteMachine;
			paintName = true;

			if (paintName) {
				if (machine.getMachineName() != null) {
					label.setText(" " + machine.getMachineName().getName());
				} else {
					label.setText(" ");
				}
			} else {
				label.setText(" ");
			}
			if (!isSelected) {
				// Rows alternate colour by the parity of machineIndex rather than the table row,
				// so rows with the same machineIndex share a colour.
				if ((session.machineIndex % 2) == 0) {
					label.setBackground(UIManager.getColor("Table.background"));
				} else {
					label.setBackground(UIManager.getColor("Table.alternateRowColor"));
				}
			}
		}
		return label;
	}
	
	@Override
	public Dimension getPreferredSize() {
		// The narrowed width is the cell width minus the fixed columns, so the name gets the
		// leftover space. With a cell 800 wide and 500 of columns, the name gets 300.
		Dimension dim = super.getPreferredSize();
		//If the columns width is not calculated yet, keep the default size
		if (SessionTableColumns.getColumnsWidth() == -1) { 
			return dim;
		}
		dim.width = getWidth() - SessionTableColumns.getColumnsWidth(); 
		return dim;  
	}

	@Override
	public void paint(Graphics g) {
		//Paint Logic
    Graphics2D g2d = (Graphics2D)g;
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
    int width=super.getWidth();
    int height=super.getHeight();
		Dimension prefSize = getPreferredSize();
		
		//Set the width to preferred width, paint the name, then reset the size back to full width
		//This means that the Machine Name fills up the space left over by the columns, and everything
		//else gets painted as normal.
		setSize(prefSize.width, height); 
		//render the name in the proper position and size
		super.paint(g);
		//restore the size
		setSize(width, height); 
		//Fill the empty region
		g.setColor(getBackground());
		// super.paint only covered the narrowed width, so the area under the columns is cleared
		// here before they are drawn.
		g.fillRect(prefSize.width, 0, width-prefSize.width, height);
		//Paint the remaining columns
		g.setColor(getForeground());
		g.setFont(AccessStyle.MACHINE_TABLE_FONT);
	
		// Painters get the full width. Column centres are offsets added to it, so columns are
		// placed relative to the right edge.
		if (session != null) {
			SessionTableColumns.callPaintMethods(g, width, height, this, isSelected, paintName);
			// Tells the group list that this machine's row was drawn.
			tableGroupPanel.getGroupsList().justPainted(session.remoteMachine);
		}
	}

	@Override
	public void paintIP(Graphics g, int width, int height) {
		MachineInfo info = machine.getMachineInfo();
		if (info != null) {
			String[] ipMacs = info.getLocalIpMacs();
			// Only the first local entry is shown.
			if (ipMacs != null && ipMacs.length > 0 && ipMacs[0] != null) {
				String ip = ipMacs[0];
				int index = ip.indexOf('/');  //drop anything appended after the IP
				if (index != -1) {
					ip = ip.substring(0, index);
				}
				paintText(g, ip, width, height, SessionTableColumns.ipCenter, SessionTableColumns.IP_WIDTH);
			}
		}
	}
	
	@Override
	public void paintWANIP(Graphics g,int width,int height) {
		MachineInfo info = machine.getMachineInfo();
		if (info != null) {
			String ip = info.getWanIP();
			if (ip != null) {
				paintText(g, ip, width, height, SessionTableColumns.wanIpCenter, SessionTableColumns.WANIP_WIDTH);
			}
		}
	}

	private void paintText(Graphics g,String text,int width,int height, int centerX, int columnWidth) {
		if(text==null){return;}
		Graphics2D g2d=(Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		FontMetrics fm=g.getFontMetrics();
		// The baseline is half the height plus the descent plus 1. With height 20 and descent 4 it
		// is 15.
		int baseTextLine=(height/2)+fm.getDescent()+1;
		Shape currentClip = g.getClip();
		Rectangle bounds=currentClip.getBounds();
		try{
			//clip to the intersection of the column and the current clip
			Rectangle nclip=new Rectangle(width+centerX-columnWidth/2,0,columnWidth,height);
			int x=Math.max(nclip.x, bounds.x);
			int y=Math.max(nclip.y, bounds.y);
			// Clipping to the overlap keeps long text from spilling into neighbouring columns
			// without enlarging the caller's clip.
			int w=Math.min(bounds.x+bounds.width, nclip.x+nclip.width)-x;
			int h=Math.min(bounds.y+bounds.height, nclip.y+nclip.height)-y;
			g.setClip(new Rectangle(x,y,w,h));
			// The text starts at the column's left edge; it is not centred.
			g.drawString(text, width+centerX-columnWidth/2,baseTextLine);
		}finally{g.setClip(currentClip);}
	}

	@Override
	public void paintHostname(Graphics g,int width,int height) {
		MachineInfo info = machine.getMachineInfo();
		if (info != null) {
			String hostname = info.getHostname();
			paintText(g, hostname, width, height, SessionTableColumns.hostnameCenter, SessionTableColumns.HOSTNAME_WIDTH);
		}
	}

	@Override
	public void paintDuration(Graphics g, int width, int height) {
		AbstractSession as = session.session;
		long duration = as.getIncrementedElapsedTime();
		String abbreviatedFormattedTime = durationFormatter.getFormattedTime(duration);
		paintText(g, abbreviatedFormattedTime, width, height, SessionTableColumns.durationCenter, SessionTableColumns.DURATION_WIDTH);
	}

	@Override
	public void paintStatus(Graphics g, int width, int height) {
		if (machine != null) {
			StatusIcon.renderStatus(g, machine, width + SessionTableColumns.statusCenter, height / 2);
		}
	}

  @Override
  public void paintMachineName(Graphics g, int width, int height) {
  	//already painting at base class level

  }

	@Override
	public void paintTechnician(Graphics g, int width, int height) {
		String technician = "" + session.session.getTechnicianDisplayName();
		paintText(g, technician, width, height, SessionTableColumns.technicianCenter, SessionTableColumns.TECHNICIAN_WIDTH);
	}

	@Override
	public void paintTerminate(Graphics g, int width, int height, boolean isSelected) {
		TransientTechUser techUser = client.getTechUser();
		// The button appears only when the current tech user may terminate this session. Selected
		// rows use the hover image.
		if (techUser.canTerminateSession(session.session)) {
	    Graphics2D g2d = (Graphics2D)g;
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Shape currentClip = g.getClip();
			Rectangle bounds = currentClip.getBounds();
			try {
				// The button is right-aligned with a scaled 2-pixel margin.
				int x = width - hoverIcon.getIconWidth() - QuaneVikLookAndFeel.scale(2);
				int y = (height - hoverIcon.getIconHeight()) / 2;
				if (isSelected) {
					hoverIcon.paintIcon(null, g, x, y);
				} else {
					nonHoverIcon.paintIcon(null, g, x, y);
				}
			} finally {
				g.setClip(currentClip);
			}
		}
	}
}
