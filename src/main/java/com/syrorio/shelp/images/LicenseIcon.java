/*
 * Draws a square license badge into an ARGB image and returns it as an ImageIcon: a white face
 * with a light gray border, the session count centered, and for trials a red caption along the
 * bottom. Every size goes through QuaneVikLookAndFeel.scale. Text shrinks step by step until it
 * fits, first the caption, then the count within the height the caption leaves free.
 */
package com.syrorio.shelp.images;

import com.syrorio.shelp.common.Language;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import utils.swing.customlaf.QuaneVikLookAndFeel;

public class LicenseIcon {

    /**
     * A session of exactly 10000 shows the localized UNLIMITED text and gets a wider fit box; any
     * other value is printed as digits.
     */
    public static ImageIcon getLicenseIcon(int session, boolean isTrial) {

        BufferedImage image = new BufferedImage(QuaneVikLookAndFeel.scale(48), QuaneVikLookAndFeel.scale(48), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, image.getWidth(), image.getHeight());

        g2d.setColor(Color.LIGHT_GRAY);
        g2d.drawRect(0, 0, image.getWidth()-1, image.getHeight()-1);

        String stringSessions = Integer.toString(session);

        if (session == 10000)
            stringSessions = Language.get("UNLIMITED");

        int trialYHeight = 0;

        if (isTrial) {


            g2d.setColor(Color.decode("#E84849"));
            String trialText = Language.get("TRIAL");

            float size = QuaneVikLookAndFeel.scale(14f);
            Font font = g2d.getFont().deriveFont(Font.BOLD, size);
            g2d.setFont(font);
            FontMetrics fontMetrics = g2d.getFontMetrics();


            // Lowers the caption 2 points per pass until it is no wider than the image; BOLD is
            // kept because deriveFont(float) changes only the size.
            while (fontMetrics.stringWidth(trialText) > image.getWidth()) {
                size -= 2f;
                font = font.deriveFont(size);
                g2d.setFont(font);
                fontMetrics = g2d.getFontMetrics();
            }

            int width = fontMetrics.stringWidth(trialText);
            int x = (image.getWidth() - width) / 2;
            // The image is square, so its width serves as the height, putting the baseline one
            // descent above the bottom edge.
            int y = image.getWidth()  - fontMetrics.getDescent();

            // Caption height plus 4 pixels, later taken off heightBound and off the space used to
            // center the count.
            trialYHeight = fontMetrics.getHeight() + 4;

            g2d.drawString(trialText, x, y);

        }

        float size = QuaneVikLookAndFeel.scale(40f);
        // When isTrial, g2d still holds the bold caption font, so the count derived from it is
        // drawn bold too.
        Font font = g2d.getFont().deriveFont(size);
        g2d.setColor(Color.DARK_GRAY);
        TextLayout tl = new TextLayout(stringSessions, font, g2d.getFontRenderContext());
        Rectangle2D bounds = tl.getBounds();

        int widthBound = QuaneVikLookAndFeel.scale(38);

        // the unlimited label gets more width
        if (session == 10000) {
            widthBound = QuaneVikLookAndFeel.scale(46);
        }

        int heightBound = QuaneVikLookAndFeel.scale(44);

        if (isTrial) {
            heightBound -= trialYHeight;
        }

        // Fits by TextLayout glyph bounds, while placement below uses FontMetrics, so centering
        // follows ascent and line height rather than the inked shape.
        while (bounds.getWidth() > widthBound || bounds.getHeight() > heightBound){

            size -= QuaneVikLookAndFeel.scale(1f);
            font = font.deriveFont(size);
            tl = new TextLayout(stringSessions, font, g2d.getFontRenderContext());
            bounds = tl.getBounds();
        }


        g2d.setFont(font);
        FontMetrics fontMetrics = g2d.getFontMetrics();

        int width = fontMetrics.stringWidth(stringSessions);
        int x = (image.getWidth() - width)/2;
        int y;

        if (isTrial)
            y=  (image.getWidth() - fontMetrics.getHeight() - trialYHeight)/2 + fontMetrics.getAscent();
        else
            y=  (image.getWidth() - fontMetrics.getHeight())/2 + fontMetrics.getAscent();


        g2d.drawString(stringSessions, x, y);

        g2d.dispose();

        return new ImageIcon(image);
    }



}
