package utils.swing.components.checkbox;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A check box that can also be indeterminate (neither ticked nor unticked), shown as a dash. With
 * tristate, clicks go unticked, ticked, indeterminate, and round again; otherwise the user only
 * ticks and unticks, and indeterminate can only be set by the program.
 */
public class TristateCheckBox extends JCheckBox {

    private final boolean tristate;
    private boolean indeterminate = false;
    private boolean programmatic = false;

    public TristateCheckBox(boolean tristate, String text) {
        super(text);
        this.tristate = tristate;
        setModel(new JToggleButton.ToggleButtonModel() {
            @Override
            public void setSelected(boolean b) {
                if (programmatic) {
                    super.setSelected(b);
                } else if (indeterminate) {
                    indeterminate = false;
                    super.setSelected(!TristateCheckBox.this.tristate);
                    repaint();
                } else if (b && TristateCheckBox.this.tristate && isSelected()) {
                    super.setSelected(false);
                } else if (!b && TristateCheckBox.this.tristate) {
                    indeterminate = true;
                    super.setSelected(false);
                    repaint();
                } else {
                    super.setSelected(b);
                }
            }
        });
        final Icon base = UIManager.getIcon("CheckBox.icon");
        if (base != null) setIcon(new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                base.paintIcon(c, g, x, y);
                if (indeterminate) {
                    int w = base.getIconWidth(), h = base.getIconHeight();
                    g.setColor(isEnabled() ? getForeground() : UIManager.getColor("CheckBox.disabledText"));
                    g.fillRect(x + w / 4, y + h / 2 - 1, w / 2, 2);
                }
            }

            public int getIconWidth() {
                return base.getIconWidth();
            }

            public int getIconHeight() {
                return base.getIconHeight();
            }
        });
    }

    @Override
    public void setSelected(boolean b) {
        programmatic = true;
        try {
            indeterminate = false;
            super.setSelected(b);
        } finally {
            programmatic = false;
        }
        repaint();
    }

    public void setIndeterminate() {
        setSelected(false);
        indeterminate = true;
        repaint();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    /**
     * null while indeterminate.
     */
    public Boolean getBooleanState() {
        return indeterminate ? null : isSelected();
    }
}
