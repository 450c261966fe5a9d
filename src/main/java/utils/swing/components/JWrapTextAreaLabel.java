package utils.swing.components;

import java.awt.Dimension;

import javax.swing.JTextArea;
import javax.swing.UIManager;

import utils.swing.customlaf.SHBorderFactory;

/**
 * A read-only text area that looks like a label and wraps its words to the width the layout gives
 * it.
 */
public class JWrapTextAreaLabel extends JTextArea {

    public JWrapTextAreaLabel() {
        this("");
    }

    public JWrapTextAreaLabel(String text) {
        super(text);
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setBorder(SHBorderFactory.createEmptyBorder());
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
    }

    /**
     * Reports at most 1 pixel of width so the layout sets the width and the text wraps to it.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return new Dimension(Math.min(1, d.width), d.height);
    }
}
