package utils.swing.components.iconnedfields;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextPane;

import utils.swing.customlaf.SHStyle;

/**
 * A text pane that shows a grey message while it is empty.
 */
public class JSearchTextPane extends JTextPane {

    private final String message;

    public JSearchTextPane(String message) {
        this.message = message;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (message == null || message.length() == 0 || getDocument().getLength() > 0) return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
        g2.setFont(getFont());
        Insets i = getInsets();
        FontMetrics fm = g2.getFontMetrics();
        g2.drawString(message, i.left, i.top + fm.getAscent());
        g2.dispose();
    }
}
