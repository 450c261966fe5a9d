/*
 * Renders one alert row as a label holding the name and icon, followed by right-aligned status and
 * machine columns drawn by hand. getTableCellRendererComponent stores the alert and the selection
 * state in fields that paint and the column painters read later, so each paint reflects the most
 * recent call. paint narrows the label to the width that AlertTableColumns leaves free, paints the
 * label, then clears the strip to its right. It then lets AlertTableColumns call back into
 * paintMachines and paintStatus, depending on how many columns fit.
 */
package com.syrorio.shelp.tech.alerts.alerts.contents.table;

import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.access.MachineUIMetadata;
import com.syrorio.shelp.tech.alerts.AlertIcons;
import com.syrorio.shelp.tech.alerts.alerts.utils.StatusIcon;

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
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.EmptyIcon;

public class AlertTableRenderer extends DefaultTableCellRenderer implements AlertTableColumns.AlertColumnPainter{

	private static final Icon EMPTY_ICON=new EmptyIcon(QuaneVikLookAndFeel.scale(14));
	/**
	 * Row value from the last renderer call; when it is null the row is blank and both column
	 * painters draw nothing.
	 */
	private LocatedAlert alert;
	private AlertGroupPanel tableGroupPanel;
	private AlertLiveInfoProvider alertInfo;
	/**
	 * Selection flag from the last renderer call; selected rows use the selection foreground in
	 * every column.
	 */
	private boolean paintSelected=false;
	
	public AlertTableRenderer(AlertGroupPanel tableGroupPanel,AlertLiveInfoProvider client){
		this.tableGroupPanel=tableGroupPanel;
		this.alertInfo=client;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table,Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// DefaultTableCellRenderer returns itself, so this label is the component whose paint
		// later draws the extra columns.
		JLabel label=(JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		paintSelected=isSelected;
		if (isSelected) label.setForeground(UIManager.getColor("Table.selectionForeground"));
		else label.setForeground(UIManager.getColor("Table.foreground"));
		this.alert=(LocatedAlert) value;
		if (alert==null){
			label.setText(" ");
			label.setIcon(null);
		} else {
			// Inactive alerts turn gray only when not selected, so selected rows keep the
			// selection foreground.
			if (!alert.isActive() && !isSelected){
				label.setForeground(Color.GRAY);
			}
			if (alert.getName()!=null){
				// The leading space keeps the name slightly apart from the icon.
				label.setText(" "+alert.getName().getName());
			} else label.setText(" ");
			Object uiMetadata=alert.getUIMetadata();
			if (uiMetadata!=null){
				// Metadata, when present, is assumed to be MachineUIMetadata and its icon takes
				// precedence over the alert's own icon.
				label.setIcon(((MachineUIMetadata)uiMetadata).getIcon());
			} else {
				//Alert Icon
				Icon icon=AlertIcons.getIcon(alert, 14);
				if (icon!=null){
					label.setIcon(icon);
				} else {
					// When no alert icon exists, a blank icon fills the icon slot instead.
					label.setIcon(EMPTY_ICON);
				}
			}
		}
		return label;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension dim=super.getPreferredSize();
		// A result of -1 means no column layout, so the label keeps its normal size.
		if (AlertTableColumns.getColumnsWidth()==-1) return dim;
		// The label gets what remains after the trailing columns; for example, a 400-pixel row
		// with 48 pixels of columns leaves 352.
		dim.width=getWidth()-AlertTableColumns.getColumnsWidth();
		return dim;
	}
	
	@Override
	public void paint(Graphics g) {
		Graphics2D g2d=(Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		int width=super.getWidth();
		int height=super.getHeight();
		// getPreferredSize reads getWidth before the resize below, so it measures against the full
		// row width.
		Dimension prefSize=getPreferredSize();
		// Temporarily shrinking the component makes the label lay out its icon and text only in
		// the left part.
		setSize(prefSize.width, height);
		super.paint(g);
		// The full size must be restored before the columns are drawn, because the column centers
		// are negative offsets from the full width.
		setSize(width,height);
		g.setColor(getBackground());
		// The label painted only its narrowed area, so the strip to its right is filled with the
		// background before the columns go on top.
		g.fillRect(prefSize.width, 0,width-prefSize.width, height);
		g.setColor(getForeground());
		g.setFont(AccessStyle.MACHINE_TABLE_FONT);
		AlertTableColumns.callPaintMethods(g, width, height, this);
		// Reports the painted alert to the owning groups list after each paint.
		tableGroupPanel.getGroupsList().justPainted(alert);
	}
	
	private void paintText(Graphics g, String text,int width,int height,int centerX,int columnWidth){
		if (text==null) return;
		FontMetrics fm = g.getFontMetrics();
		int baseTextLine=height/2+fm.getDescent()+1;
		Shape currentClip=g.getClip();
		Rectangle bounds=currentClip.getBounds();
		try {
			int x=width+centerX-columnWidth/2;int y=0;int w=columnWidth;int h=height;
		    int x2 = x + w;
		    int y2 = y + h;
		    x = Math.max(x, bounds.x);
		    y = Math.max(y, bounds.y);
		    x2 = Math.min(bounds.x + bounds.width, x2);
		    y2 = Math.min(bounds.y + bounds.height, y2);
		    x2 = x2 - x;
		    y2 = y2 - y;
		    g.setClip(new Rectangle(x, y, x2, y2));
			g.drawString(text, width+centerX-columnWidth/2, baseTextLine);
		} finally {
			g.setClip(currentClip);
		}
	}

	@Override
	public void paintMachines(Graphics g,int width,int height) {
		if (alert==null) return;
		if (paintSelected){
			g.setColor(UIManager.getColor("Table.selectionForeground"));
		} else if (alert.isTriggered()){
			g.setColor(UIManager.getColor("Table.foreground"));
		} else {
			g.setColor(Color.GRAY);
		}
		// Without a provider the target count passed in is 0.
		StatusIcon.renderMachines(g,alert,width+AlertTableColumns.machinesCenter,height/2,alertInfo==null?0:alertInfo.getTargetCountForAlert(alert.getID()));
	}

	@Override
	public void paintStatus(Graphics g,int width,int height) {
		if (alert==null) return;
		if (paintSelected){
			g.setColor(UIManager.getColor("Table.selectionForeground"));
		} else if (alert.isTriggered()){
			g.setColor(UIManager.getColor("Table.foreground"));
		} else {
			g.setColor(Color.GRAY);
		}
		StatusIcon.renderStatus(g,alert, width+AlertTableColumns.statusCenter, height/2);
	}

	/**
	 * The alert name is already drawn by the label in paint, so this column needs no extra drawing
	 * here.
	 */
	@Override
	public void paintAlertName(Graphics g,int col_width,int row_height) {
		
	}
}
