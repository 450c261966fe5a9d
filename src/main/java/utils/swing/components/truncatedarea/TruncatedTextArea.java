package utils.swing.components.truncatedarea;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JTextArea;

/**
 * A text area that is never taller than its line limit; text beyond it is cut off.
 */
public class TruncatedTextArea extends JTextArea {

    private int lineLimit;

    public TruncatedTextArea(int lineLimit) {
        this.lineLimit = lineLimit;
    }

    public void setLineLimit(int lineLimit) {
        this.lineLimit = lineLimit;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        Insets i = getInsets();
        d.height = Math.min(d.height, lineLimit * getRowHeight() + i.top + i.bottom);
        return d;
    }
}
