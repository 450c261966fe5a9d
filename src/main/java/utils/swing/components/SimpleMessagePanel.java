package utils.swing.components;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * A panel that shows a message in its middle while it holds no components.
 */
public class SimpleMessagePanel extends JPanel {

    private final String message;
    private final Color messageColour;

    public SimpleMessagePanel(String message, Color messageColour, Color background) {
        this.message = message;
        this.messageColour = messageColour;
        setBackground(background);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getComponentCount() > 0 || message == null) return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(messageColour);
        g2.setFont(getFont());
        FontMetrics fm = g2.getFontMetrics();
        g2.drawString(message, (getWidth() - fm.stringWidth(message)) / 2, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
        g2.dispose();
    }
}
