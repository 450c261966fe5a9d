/*
 * Renders alert table cells: column 0 shows the alert name with a flag icon chosen by whether the
 * alert is triggered, and column 1 shows a prebuilt button image. The owner sets the hovered row
 * and the row background, which the renderer reads on the next render or paint, and can query the
 * button size and fixed column widths derived from the same images.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.LocatedAlert;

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
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import utils.swing.icons.RetinaImageIcon;
import utils.swing.SwingUtil;
import utils.swing.images.ImageLoader;

public class MachineAlertsRenderer extends DefaultTableCellRenderer{

	
    private Color background;

    /**
     * -1 matches no row, so every button uses the non-hover image.
     */
    private int hoverRow = -1;

    private Image hoverImage;
	private Image nonHoverImage;

    private BufferedImage technicianImage; //composited image.

    private ImageIcon hoverIcon;
    private ImageIcon nonHoverIcon;

    
    public MachineAlertsRenderer() {
        if (hoverImage==null) {
            hoverImage = SwingUtil.getButtonImage(Language.get("MACHINE_DETAILS_VIEW_ALERT"),true);
            nonHoverImage = SwingUtil.getButtonImage(Language.get("MACHINE_DETAILS_VIEW_ALERT"),false);

            technicianImage = new BufferedImage(hoverImage.getWidth(null), hoverImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = technicianImage.createGraphics();

            Icon imageIcon = ImageLoader.getImageIcon("images/svg/technology/screen.svg,16");

            // Right-aligns the icon and centres it vertically; an 80x24 button with a 16x16 icon
            // puts it at x 64, y 4.
            imageIcon.paintIcon(null, g2d, hoverImage.getWidth(null)-imageIcon.getIconWidth(), (hoverImage.getHeight(null)-imageIcon.getIconHeight())/2);
            g2d.dispose();



            hoverIcon = new RetinaImageIcon(hoverImage);
			nonHoverIcon = new RetinaImageIcon(nonHoverImage);



		}
    }

    public Dimension getButtonSize(){
		return new Dimension(nonHoverImage.getWidth(null), nonHoverImage.getHeight(null));

	}
    
    public void setRowBackground(Color c) {
        this.background = c;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The same label is reused for every cell, so the icon is reset first to stop one cell's
        // icon showing in another.
        label.setIcon(null);

        // Every cell value must be a LocatedAlert, or the cast throws ClassCastException.
        LocatedAlert alert = (LocatedAlert) value;

        if(column==0){
            //just show the name of the alert and image
            label.setText(alert.getName().getName());

            if(alert.isTriggered()) {
                label.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/yellow.svg,16"));
            } else {
                label.setIcon(ImageLoader.getImageIcon("images/svg/alert-flags/blue-down.svg,24"));
            }


        } else if(column == 1){
            label.setText("");

            // Only the row matching hoverRow gets the hover image.
            if(hoverRow == row) {
                label.setIcon(hoverIcon);
            } else {
                label.setIcon(nonHoverIcon);
            }

        }
        return label;
    }
    
    public int[] getFixedColumnSizes(){
        // The second column is 2 pixels wider than the button icon; the first entry is -1.
        return new int[]{-1, hoverIcon.getIconWidth() + 2};
    }
    
    @Override
    public void paintComponent(Graphics g) {
        // Applied at paint time so the colour from setRowBackground overrides whatever the default
        // renderer set.
        setBackground(background);
        super.paintComponent(g);
    }

    public void setHoverRow(int row) {
        this.hoverRow = row;
    }

}
