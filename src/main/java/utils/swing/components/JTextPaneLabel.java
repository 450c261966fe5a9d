package utils.swing.components;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

import utils.swing.customlaf.SHBorderFactory;

/**
 * A read-only text pane that looks like a label, whose text can still be selected and copied.
 * With passThroughMouseEvents, mouse events also go to the component underneath.
 */
public class JTextPaneLabel extends JTextPane {

    public JTextPaneLabel(boolean passThroughMouseEvents) {
        ((DefaultCaret) getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        setOpaque(false);
        setEditable(false);
        setBorder(SHBorderFactory.createEmptyBorder());
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
        if (passThroughMouseEvents) {
            MouseAdapter pass = new MouseAdapter() {
                private void pass(MouseEvent e) {
                    if (getParent() != null) getParent().dispatchEvent(SwingUtilities.convertMouseEvent(JTextPaneLabel.this, e, getParent()));
                }

                public void mouseClicked(MouseEvent e) { pass(e); }
                public void mousePressed(MouseEvent e) { pass(e); }
                public void mouseReleased(MouseEvent e) { pass(e); }
                public void mouseEntered(MouseEvent e) { pass(e); }
                public void mouseExited(MouseEvent e) { pass(e); }
                public void mouseMoved(MouseEvent e) { pass(e); }
            };
            addMouseListener(pass);
            addMouseMotionListener(pass);
        }
    }
}
