package utils.swing.components;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label that draws its image scaled to fill the label's size.
 */
public class ScaledImageLabel extends JLabel {

    private final ImageIcon image;

    public ScaledImageLabel(ImageIcon image) {
        this.image = image;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null) return;
        Insets i = getInsets();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(image.getImage(), i.left, i.top, getWidth() - i.left - i.right, getHeight() - i.top - i.bottom, this);
        g2.dispose();
    }
}
