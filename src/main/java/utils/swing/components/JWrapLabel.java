package utils.swing.components;

import javax.swing.Icon;
import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * A label that reports a very small preferred and minimum width so that its text
 * can wrap to the available space rather than forcing the layout wider
 */
public class JWrapLabel extends JLabel {

    private int minWidth = 1;

    public JWrapLabel() {
    }

    public JWrapLabel(String t) {
        super(t);
    }

    public JWrapLabel(String t, Icon icon) {
        super(t, icon, LEADING);
    }

    public JWrapLabel(Icon icon, String t) {
        this(t, icon);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension supPS = super.getPreferredSize();
        // The width is capped at minWidth (1), so the layout's weights, not the text, decide the
        // width. The height comes from super.
        return new Dimension(Math.min(minWidth, supPS.width), supPS.height);
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension supPS = super.getMinimumSize();
        return new Dimension(Math.min(minWidth, supPS.width), supPS.height);
    }    

    
    
}
