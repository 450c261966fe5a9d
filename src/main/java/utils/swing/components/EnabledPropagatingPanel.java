package utils.swing.components;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel whose enabled state is passed on to its children.
 */
public class EnabledPropagatingPanel extends JPanel {

    public EnabledPropagatingPanel(LayoutManager layout) {
        super(layout);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (Component c : getComponents()) c.setEnabled(enabled);
    }
}
