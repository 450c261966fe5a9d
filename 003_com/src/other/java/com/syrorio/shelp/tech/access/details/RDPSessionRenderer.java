/*
 * Renders the cells of an RDP session table. The first two columns get icons. Column 3 gets a
 * prerendered Connect drop-down button image, but only for sessions whose state is 1, and the row
 * set by setHoverRow gets the hover variant. The constructor snapshots one ShPopupMenuButton into
 * a hover image and a non-hover image. getButtonSize, getDropDownButtonWidth and
 * getFixedColumnSizes expose those dimensions to callers that size the table. setRowBackground
 * stores a colour that paintComponent applies on every paint.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.swing.ShPopupMenuButton;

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

import utils.swing.RetinaImageIcon;
import utils.swing.SwingUtil;
import utils.swing.images.ImageLoader;

public class RDPSessionRenderer extends DefaultTableCellRenderer {
	private Color background;
	/**
	 * Holds -1 until setHoverRow is called, and no row has index -1, so no cell starts in hover
	 * state.
	 */
	private int hoverRow = -1;
	private Image hoverImage;
	private Image nonHoverImage;
	private BufferedImage technicianImage;
	private ImageIcon hoverIcon;
	private ImageIcon nonHoverIcon;
	private int dropDownButtonWidth = 0;
	
	public RDPSessionRenderer() {
		if (hoverImage == null) {
			// The button is only drawn into images, so it never needs a popup menu.
			ShPopupMenuButton connect = new ShPopupMenuButton(Language.get("CONNECT"), null) {
				public JPopupMenu getPopupMenu() {
					return null;
				}
				
			};
			dropDownButtonWidth = connect.getDropDownButtonWidth();
			// The two snapshots are taken from the same button and differ only in the boolean flag
			// passed.
			hoverImage = SwingUtil.getComponentImage(connect, 0, true);
			nonHoverImage = SwingUtil.getComponentImage(connect, 0, false);
			
			// Paint the screen icon into a buffered image the size of the button
			technicianImage = new BufferedImage(hoverImage.getWidth(null), hoverImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = technicianImage.createGraphics();
			Icon imageIcon = ImageLoader.getImageIcon("images/svg/technology/screen.svg,16");
			// The icon is placed at the right edge and centred vertically. For an 80x24 button and
			// a 16x16 icon, it is drawn at (64, 4).
			imageIcon.paintIcon(null, g2d, hoverImage.getWidth(null) - imageIcon.getIconWidth(), (hoverImage.getHeight(null) - imageIcon.getIconHeight()) / 2);
			g2d.dispose();
			
			hoverIcon = new RetinaImageIcon(hoverImage);
			nonHoverIcon = new RetinaImageIcon(nonHoverImage);
			
		}
	}
	
	public Dimension getButtonSize() {
		return new Dimension(nonHoverImage.getWidth(null), nonHoverImage.getHeight(null));
	}
	
	public int getDropDownButtonWidth() {
		return dropDownButtonWidth;
	}
	
	public void setRowBackground(Color c) {
		background = c;
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// The superclass fills in the value text and the selection colours on the same label
		// object for every cell.
		JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// The icon is cleared first because the label is reused for every cell. Without this,
		// column 2 and unknown columns would keep the icon of the previously rendered cell.
		label.setIcon(null);
				
		if (column == 0) {
			label.setIcon(ImageLoader.getImageIcon("images/svg/users/technician.svg,16"));
		} else if (column == 1) {
			label.setIcon(ImageLoader.getImageIcon("images/svg/technology/screen.svg,16"));
		} else if (column == 2) {
			
		} else if (column == 3) {
			// Value is the JWWindowsOS.RDPSessionInfo
			label.setText("");
			// Column 3 values must be RDPSessionInfo, or the cast fails. The text is blanked so
			// only the button image shows.
			JWWindowsOS.RDPSessionInfo info = (JWWindowsOS.RDPSessionInfo) value;
			// Only sessions in state 1 get the button image. Every other state leaves the cell
			// empty.
			if (info.state == 1) {
				if (hoverRow == row) {
					// hovering over the button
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
		// The first three columns get -1. Column 3 gets the button width plus 2.
		return new int[] { -1, -1, -1, hoverIcon.getIconWidth() + 2 };
	}
	
	/**
	 * The background stored by setRowBackground is reapplied at paint time, after
	 * getTableCellRendererComponent has set its own selection colour.
	 */
	public void paintComponent(Graphics g) {
		setBackground(background);
		super.paintComponent(g);
	}
	
	public void setHoverRow(int row) {
		hoverRow = row;
	}
	
}
