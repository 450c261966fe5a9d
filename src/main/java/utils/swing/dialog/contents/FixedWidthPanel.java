package utils.swing.dialog.contents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.dialog.panels.DialogHandler;

/**
 * A panel used as dialog content: it is as wide as the width given to it, passes that width (less
 * its insets) on to the fixed width components inside it, and as tall as its layout needs.
 */
public class FixedWidthPanel extends JPanel implements FixedWidthComponent
{
    private int preferredWidth = 0;
    private boolean propagateColours = false;
    protected DialogHandler dialogHandler;

    public FixedWidthPanel()
    {
    }

    public FixedWidthPanel(LayoutManager layout)
    {
        super(layout);
    }

    /**
     * Wraps the component, which fills the panel.
     */
    public FixedWidthPanel(JComponent content)
    {
        super(new BorderLayout());
        add(content, BorderLayout.CENTER);
    }

    public void setPropagateColours(boolean propagateColours)
    {
        this.propagateColours = propagateColours;
    }

    @Override
    public void setBackground(Color c)
    {
        super.setBackground(c);
        if (propagateColours) propagateBackground(this, c);
    }

    @Override
    public void setPreferredWidth(int width)
    {
        preferredWidth = width;
        propagateWidth(this, width);
        revalidate();
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        if (preferredWidth > 0 && !isPreferredSizeSet()) d.width = preferredWidth;
        return d;
    }

    @Override
    public void setDialogHandler(DialogHandler handler)
    {
        dialogHandler = handler;
        for (Component c : getComponents())
            if (c instanceof FixedWidthComponent) ((FixedWidthComponent) c).setDialogHandler(handler);
    }

    /** Gives each fixed width child the width inside the container's insets. */
    static void propagateWidth(Container parent, int width)
    {
        Insets i = parent.getInsets();
        for (Component c : parent.getComponents())
            if (c instanceof FixedWidthComponent) ((FixedWidthComponent) c).setPreferredWidth(width - i.left - i.right);
    }

    /** Passes the background to the children that show it, as ColorPropagatingPanel does. */
    static void propagateBackground(Container parent, Color c)
    {
        for (Component component : parent.getComponents())
            if (component instanceof JPanel || component instanceof JCheckBox || component instanceof JRadioButton
                    || component instanceof JComboBox || component instanceof ColorPropagatingPanel.Colourable)
                component.setBackground(c);
    }
}
