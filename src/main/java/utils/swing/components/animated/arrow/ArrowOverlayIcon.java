package utils.swing.components.animated.arrow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import utils.swing.components.animated.AbstractAnimatedIcon;
import utils.swing.customlaf.QuaneVikFrame;

/**
 * An overlay icon that will paint arrow icons on top of a normal icon.
 */
public class ArrowOverlayIcon extends AbstractAnimatedIcon
{
    Icon                       icon;
    ArrowDrawer                drawer = new ArrowDrawer( false );
    private int                offsetY = 0;
    private int                offsetX = 0;

    public ArrowOverlayIcon( Icon icon )
    {
        this.icon = icon;
    }
    
    /**
     * Use this to offset the drawn arrows from the center of the
     * icon.
     * 
     * @param x the amount to offset in the X
     * @param y the amount to offset in Y.
     */
    public void setArrowOffsets(int x, int y)
    {
        offsetX=x;
        offsetY=y;
    }

    
    /**
     * Sets the color of the drawn arrows.
     */
    public void setDrawerColor(Color foreground)    
    {
    	drawer.setForeground(foreground);
    }
    	


    /**
     * The size comes only from the wrapped icon; the arrows and offsets never change it.
     */
    public int getIconWidth()
    {
        return icon.getIconWidth();
    }


    public int getIconHeight()
    {
        return icon.getIconHeight();
    }

    /**
     * Paints the wrapped icon first so the arrows end up on top of it.
     */
    protected void paintFrame( Component c , Graphics g , int x , int y )
    {
        icon.paintIcon( c, g, x, y );
        // Centres a 16x16 arrow box on the icon, then shifts it by the offsets. For example, a
        // 48x48 icon at (0,0) with no offsets gets its box at (16,16).
        int xx = x + getIconWidth() / 2 - 8 + this.offsetX;
        int yy = y + getIconHeight() / 2 - 8 + this.offsetY;
        drawer.paintForeground( (Graphics2D) g , xx , yy, 16, 16 );
    }


    public static void main( String[] args ) throws IOException
    {
        QuaneVikFrame testFrame = QuaneVikFrame.getTestFrame();
        BufferedImage read = ImageIO.read( new File( "/Users/sampleuser/Desktop/avatar.png" ) );
        JLabel label = new JLabel( new ArrowOverlayIcon(new ImageIcon(read) ) );
        testFrame.getContentPane().add( label );
        testFrame.setVisible( true );
    }

}
