/*
 * Renders every cell of the RDP session table and draws a Connect split button as a prebuilt image
 * in the last column. The constructor paints an offscreen ShPopupMenuButton into two images once
 * and records its drop-down width. RDPSessionTable reads these to size the column and to hit-test
 * clicks. setHoverRow is called by the table's mouse listener and decides which of the two images
 * each row gets.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import dortanix.jwutils.JWWindowsOS;

import utils.swing.SwingUtil;
import utils.swing.components.ShPopupMenuButton;
import utils.swing.icons.RetinaImageIcon;
import utils.swing.images.ImageLoader;

public class RDPSessionRenderer extends DefaultTableCellRenderer {
	
	private Color background;
	private int hoverRow=-1;
	private Image hoverImage;
	private Image nonHoverImage;
	private BufferedImage technicianImage;
	private ImageIcon hoverIcon;
	private ImageIcon nonHoverIcon;
	private int dropDownButtonWidth=0;
    
	public RDPSessionRenderer() {
		
		if(hoverImage==null) {
			// The button only serves as a picture to snapshot, so its popup menu is null.
			ShPopupMenuButton connect=new ShPopupMenuButton(Language.get("CONNECT"),null) {

				@Override
				public JPopupMenu getPopupMenu() {
					return null;
				}
				
			};
			dropDownButtonWidth=connect.getDropDownButtonWidth();
			hoverImage=SwingUtil.getComponentImage(connect, 0, true);
			nonHoverImage=SwingUtil.getComponentImage(connect, 0, false);
			technicianImage=new BufferedImage(hoverImage.getWidth(null), hoverImage.getHeight(null),BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d=technicianImage.createGraphics();
			Icon imageIcon=ImageLoader.getImageIcon(TechnicianIcons.ACCESS_DETAILS_RDP);
			// The RDP icon is drawn flush right and centred vertically; with a 24-pixel-high image
			// and a 16-pixel icon it lands at y 4.
			imageIcon.paintIcon(null, g2d, hoverImage.getWidth(null)-imageIcon.getIconWidth(), (hoverImage.getHeight(null)-imageIcon.getIconHeight())/2);
			g2d.dispose();
			
			this.hoverIcon=new RetinaImageIcon(hoverImage);
			this.nonHoverIcon=new RetinaImageIcon(nonHoverImage);
		}
	}
	
	public Dimension getButtonSize() {
		return new Dimension(nonHoverImage.getWidth(null), nonHoverImage.getHeight(null)); 
	}
	public int getDropDownButtonWidth() {
		return dropDownButtonWidth;
	}

	@Override
    public Component getTableCellRendererComponent(JTable table,
                   Object value, boolean isSelected, boolean hasFocus,
                   int row, int column) {

		// Passing false for isSelected means rows are never drawn in the selection colours.
		JLabel label = (JLabel) super.getTableCellRendererComponent(
                table, value, false, hasFocus, row, column);

		// The same label is reused for every cell, so the icon from the previous cell is cleared
		// first.
		label.setIcon(null);
		
		if(column==0) {
			label.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_DETAILS_TECHNICIAN));
		} else if(column==1) {
			label.setIcon(ImageLoader.getImageIcon(TechnicianIcons.ACCESS_DETAILS_RDP));
		} else if(column==2) {
			//Not required, handled at data layer
		} else if(column==3) {
			// The button column shows no text, only the icon, and only for sessions in state 1,
			// which matches the click check in RDPSessionTable.
			label.setText("");
			JWWindowsOS.RDPSessionInfo info=(JWWindowsOS.RDPSessionInfo)value;
			if(info.state==1) {
				if(hoverRow==row) {
					label.setIcon(hoverIcon);
				} else {
					label.setIcon(nonHoverIcon);
				}
			} else {
				label.setIcon(null);
			}
		}
        
        return label;
	}
	
    public int[] getFixedColumnSizes() {
        // Relies on the constructor having built hoverIcon; only the button column gets a fixed
        // size, the icon width plus 2 pixels.
        return new int[]{-1,-1,-1, hoverIcon.getIconWidth()+2};
    }

	@Override
	public void paintComponent(Graphics g) {
		setBackground(background);
		super.paintComponent(g);
	}
	
	public void setHoverRow(int row) {
		this.hoverRow=row;
	}
}
