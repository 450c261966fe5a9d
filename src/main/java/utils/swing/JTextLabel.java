package utils.swing;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * A read-only, wrapping text area that looks like a label.
 */
public class JTextLabel extends JTextArea {

    private int fixedWidth = 0;

    public JTextLabel(String text) {
        super(text);
        setEditable(false);
        setOpaque(false);
        setLineWrap(true);
        setFocusable(false);
        setBorder(null);
        JLabel label = new JLabel();
        setFont(label.getFont());
        setForeground(label.getForeground());
    }

    /**
     * Fixes the width; the preferred height is then that of the wrapped text at this width.
     */
    public void fixSizeByWidth(int width) {
        fixedWidth = width;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        if (fixedWidth <= 0) return super.getPreferredSize();
        if (getWidth() != fixedWidth) setSize(fixedWidth, Short.MAX_VALUE);
        return new Dimension(fixedWidth, super.getPreferredSize().height);
    }
}
