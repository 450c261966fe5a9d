/*
 * Draws an alert's state as a fixed-size Swing icon: a status image at the left and a
 * right-aligned number at the right. When the alert is active, renderStatus shows the
 * triggered-machine count, and renderMachines shows a caller-supplied count beside a screen image.
 * Inactive alerts draw nothing. paintIcon turns the icon's top-left corner into a centre point and
 * hands it to renderStatus, so setAlert must be called before painting.
 */
package com.syrorio.shelp.tech.alerts.alerts.utils;

import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.tech.access.AccessStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;

public class StatusIcon implements Icon
{
    /**
     * stdWidth is static, so it is set when the class loads, before any instance field, even
     * though it is declared lower down.
     */
    private int width = stdWidth;
    /**
     * The height is taken from a 16-pixel status image, so rows of these icons line up with that
     * image.
     */
    private int height = ImageLoader.getImageIcon("images/svg/machine-state/inuse.svg,16").getIconHeight();
    private LocatedAlert alert;
    private static int stdWidth = QuaneVikLookAndFeel.scale( 52 );

    public static int getStdWidth()
    {
        return stdWidth;
    }

    public static final boolean PAINT_BORDERS = false;
    static Color bgokborder = new Color( 222, 228, 235 );
    static Color bg = new Color( 255, 220, 79 );
    static Color bgok = bg;
    static Color border = new Color( 232, 192, 32 ); // deep yellow    
    static Color text = new Color( 30, 30, 30 );

    /**
     * The point given is the centre of the cell. With scale(52)=52 and xCenter=100, the image
     * starts at x=77 and the number's right edge sits at x=123. The text colour is reset to the
     * colour g had on entry.
     */
    public static void renderStatus( Graphics g, LocatedAlert alert, int xCenter, int yCenter )
    {
        Color orig = g.getColor();
        Graphics2D g2 = ( Graphics2D )g;
        Icon statusIcon = null;
        int paddedHeight = yCenter * 2 - QuaneVikLookAndFeel.scale( 2 );
        int num = alert.getTriggeredMachines().size();
        boolean draw = false;

        if ( !alert.isActive() )
        {
            draw = false;
        }
        else
        {
            // Any triggered machine selects the bad image; zero selects a light-grey image, and
            // the count "0" is still drawn.
            if ( num > 0 )
            {
                // bad
                draw = true;
                statusIcon = ImageLoader.getImageIcon( Icons.ALERT_STATUS_TAB_BAD );
            }
            else
            {
                // ok
                draw = true;
                statusIcon = ImageLoader.getImageIconLightGrey( "images/svg/alert-flags/blue-down.svg,24" );
            }
        }
        if ( draw )
        {
            String numstr = "" + num;
            int lhs = xCenter - stdWidth / 2 + 3;
            // the icon is left out when the number is too long to fit beside it
            if( numstr.length()<5 && statusIcon != null )
            {
                // A null Component is passed, so the image cannot depend on a host component.
                statusIcon.paintIcon( null, g, lhs, yCenter - statusIcon.getIconHeight() / 2 );
            }
            Font font = AccessStyle.MACHINE_TABLE_FONT;
            g.setFont( font );
            lhs += 18;
            int rhs = xCenter + stdWidth / 2 - 3;

            Rectangle2D r2 = font.getStringBounds( numstr, 0, numstr.length(), g2.getFontRenderContext() );

            g.setColor( orig );
            int yAdjust = -2;
            // Subtracting the measured width right-aligns the number against rhs. The baseline is
            // half the string height below the centre, raised by 2 pixels.
            g.drawString( numstr, rhs - ( int )r2.getWidth(), yCenter + ( int )( r2.getHeight() / 2.0 ) + yAdjust );
        }
    }
    /**
     * Follows renderStatus but draws the count passed in, not the triggered-machine count. Only
     * whether any machine is triggered changes the drawing.
     */
    public static void renderMachines( Graphics g, LocatedAlert alert, int xCenter, int yCenter, int num )
    {
        Color orig = g.getColor();
        Graphics2D g2 = ( Graphics2D )g;
        Icon statusIcon = null;
        int paddedHeight = yCenter * 2 - QuaneVikLookAndFeel.scale( 2 );
        boolean triggered = alert.getTriggeredMachines().size() > 0;
        
        boolean draw = false;

        if ( !alert.isActive() )
        {
            draw = false;
        }
        else
        {
            if ( triggered )
            {
                // yellow
                draw = true;
                // bg and bgok are the same colour, so this gradient fills evenly. The paint and
                // antialiasing hint stay set on g after the method returns.
                GradientPaint gp = new GradientPaint( xCenter - stdWidth / 2, 0, bg, xCenter + stdWidth / 2, paddedHeight, bgok );
                 g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                 g2.setPaint( gp );
                
                statusIcon = ImageLoader.getImageIcon( "images/svg/technology/screen.svg,16" );
            }
            else
            {
                draw = true;
                statusIcon = ImageLoader.getImageIcon( "images/svg/technology/screen.svg,16" );
            }
        }
        if ( draw )
        {
            String numstr = "" + num;
            int lhs = xCenter - stdWidth / 2 + 3;
            // the icon is left out when the number is too long to fit beside it
            if( numstr.length()<5 && statusIcon != null )
            {
                statusIcon.paintIcon( null, g, lhs, yCenter - statusIcon.getIconHeight() / 2 );
            }
            Font font = AccessStyle.MACHINE_TABLE_FONT;
            g.setFont( font );
            lhs += 18;
            int rhs = xCenter + stdWidth / 2 - 3;

            Rectangle2D r2 = font.getStringBounds( numstr, 0, numstr.length(), g2.getFontRenderContext() );

            g.setColor( orig );
            int yAdjust = -2;
            g.drawString( numstr, rhs - ( int )r2.getWidth(), yCenter + ( int )( r2.getHeight() / 2.0 ) + yAdjust );
        }
    }

    public void setAlert( LocatedAlert alert )
    {
        this.alert = alert;
    }

    /**
     * Draws nothing until setAlert has supplied an alert.
     */
    @Override
    public void paintIcon( Component c, Graphics g, int x, int y )
    {
        if ( alert == null )
        {
            return;
        }
        renderStatus( g, alert, x + width / 2, y + height / 2 );
    }

    @Override
    public int getIconWidth()
    {
        return width;
    }

    @Override
    public int getIconHeight()
    {
        return height;
    }
}
