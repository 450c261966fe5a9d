/*
 * A JLabel drawn in the GlyphIcons font, 24 points unless a size is given, that can be used like a
 * button. Every registered action listener is called when a mouse button is released over the
 * label.
 */
package com.syrorio.shelp.util.font;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JLabel;

public class GlyphIconsLabel extends JLabel {

    private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();
    public GlyphIconsLabel() {
        super();
        this.setFont(GlyphIcons.getFont(24f));
    }
    public GlyphIconsLabel(float size) {
        super();
        this.setFont(GlyphIcons.getFont(size));
    }


    public void addActionListener(ActionListener listener) {
        listeners.add(listener);

        // One mouse listener serves the whole list. It is attached only on the first registration,
        // and because it walks the list at release time, listeners added later are reached too.
        if (listeners.size() == 1) {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // The event's source is this label and its command string is empty.
                    ActionEvent event = new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED,"");
                    for (ActionListener listener : listeners ) {
                        listener.actionPerformed(event);
                    }
                }
            });
        }

    }
}
