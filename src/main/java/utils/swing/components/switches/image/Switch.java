package utils.swing.components.switches.image;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * An on/off switch drawn with an image for each state, plus one for "undefined" (neither, for
 * example when several items differ). Clicking it toggles it as a toggle button does.
 */
public class Switch extends JToggleButton {

    private final Icon onIcon;
    private final Icon offIcon;
    private final Icon undefinedIcon;
    private boolean undefined = false;

    public Switch(Icon onIcon, Icon offIcon, Icon undefinedIcon) {
        this.onIcon = onIcon;
        this.offIcon = offIcon;
        this.undefinedIcon = undefinedIcon;
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setOpaque(false);
        addActionListener(e -> undefined = false);
    }

    /**
     * Shows the undefined image until the switch is set or clicked.
     */
    public void setUndefined() {
        undefined = true;
        repaint();
    }

    @Override
    public void setSelected(boolean b) {
        undefined = false;
        super.setSelected(b);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        Icon icon = undefined ? undefinedIcon : isSelected() ? onIcon : offIcon;
        if (icon != null) icon.paintIcon(this, g, 0, 0);
    }
}
