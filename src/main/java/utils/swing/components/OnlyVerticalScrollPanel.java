package utils.swing.components;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * Holds a component for a scroll pane so that it is as wide as the viewport and only scrolls
 * vertically.
 */
public class OnlyVerticalScrollPanel extends ScrollablePanel {

    public OnlyVerticalScrollPanel(Component view) {
        super(new BorderLayout());
        add(view, BorderLayout.CENTER);
        setBackground(view.getBackground());
    }
}
