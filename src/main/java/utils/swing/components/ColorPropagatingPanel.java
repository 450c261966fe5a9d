/*
 * A JPanel whose setBackground also recolours its direct children that are radio buttons, check
 * boxes, combo boxes or JPanels, or that implement the Colourable marker. A child that is itself a
 * ColorPropagatingPanel passes the colour on down.
 */
package utils.swing.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ColorPropagatingPanel  extends JPanel {
    public ColorPropagatingPanel() {
    }

    public ColorPropagatingPanel(LayoutManager layout) {
        super(layout);
    }

    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        for (Component component : getComponents()) {
            if (component instanceof JRadioButton || component instanceof JPanel ||
                component instanceof JCheckBox ||component instanceof  Colourable
                    || component instanceof JComboBox) {
                component.setBackground(c);
            }
        }


    }

    /**
     * An empty marker: a component that implements it gets its background set along with its
     * parent's.
     */
    public static interface Colourable {
    }
}
