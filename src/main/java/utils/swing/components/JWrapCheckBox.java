/*
 * Pairs a check box with a separate wrapping HTML label in one panel, and acts as the label's
 * mouse listener so a press on the text toggles the box. Callers add getRootComponent() to their
 * layouts and use this wrapper's methods, which forward listeners, selection and enabled state to
 * the inner check box.
 */
package utils.swing.components;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import utils.swing.customlaf.SHLF;
import utils.swing.layout.GbPanelWrapper;

public class JWrapCheckBox extends MouseAdapter {

    private final ColorPropagatingPanel rootComponent = new ColorPropagatingPanel();
    private final JCheckBox checkBox = new JCheckBox();
    private final JLabel label;

    /**
     * @return the outer panel, suitable for adding to other containers
     */
    public JPanel getRootComponent() {
        return rootComponent;
    }
    
    public JWrapCheckBox(String textWraps) {
        // Text that does not already start with <html, in any case, is wrapped in html tags,
        // because a JLabel only wraps HTML text.
        if (textWraps.toLowerCase().startsWith("<html")) {
            this.label = new JWrapLabel(textWraps);
        } else {
            this.label = new JWrapLabel("<html>" + textWraps + "</html>");
        }
        GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
        int defaultIconTextGap = UIManager.getInt("CheckBox.iconTextGap");
        // The check box keeps its natural size with no horizontal weight; its right inset, the
        // look-and-feel icon-text gap less a scaled 4 pixels, spaces it from the label.
        wrapper.add(checkBox, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, defaultIconTextGap - SHLF.scale(4)));
        // The label takes all spare width and height, so its text wraps to whatever width the box
        // leaves.
        wrapper.add(label, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        label.addMouseListener(this);
    }

    
    
    public void setBackground(Color c) {
        rootComponent.setBackground(c);
        checkBox.setBackground(c);
    }

    public void addItemListener(ItemListener itemListener) {
        checkBox.addItemListener(itemListener);
    }

    public void addActionListener(ActionListener listener) {
        checkBox.addActionListener(listener);
    }
    
    public void setEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
        label.setEnabled(enabled);
    }

    public void setVisible(boolean visible) {
        rootComponent.setVisible(visible);
    }

    public JCheckBox getCheckBoxComponent() {
        return checkBox;
    }

    public boolean isSelected() {
        return checkBox.isSelected();
    }

    public void setSelected(boolean b) {
        // setSelected notifies item listeners but not action listeners, unlike a press on the
        // label.
        checkBox.setSelected(b);
        checkBox.repaint();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Only the first press of a series toggles, so a double click changes the state once, not
        // twice; doClick fires the box's action and item listeners as a real click would.
        if (e.getClickCount() == 1) {
            checkBox.doClick();
            checkBox.repaint();
        }
    }
}
