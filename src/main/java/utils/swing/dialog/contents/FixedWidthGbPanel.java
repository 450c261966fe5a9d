package utils.swing.dialog.contents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.panels.DialogHandler;
import utils.swing.layout.GbPanel;

/**
 * A grid bag panel used as dialog content, sized like FixedWidthPanel.
 */
public class FixedWidthGbPanel extends GbPanel implements FixedWidthComponent
{
    private int preferredWidth = 0;
    private boolean propagateColours = false;
    protected DialogHandler dialogHandler;

    public FixedWidthGbPanel()
    {
    }

    public FixedWidthGbPanel(ScaledInsets insets)
    {
        super(insets);
    }

    public void setPropagateColours(boolean propagateColours)
    {
        this.propagateColours = propagateColours;
    }

    @Override
    public void setBackground(Color c)
    {
        super.setBackground(c);
        if (propagateColours) FixedWidthPanel.propagateBackground(this, c);
    }

    @Override
    public void setPreferredWidth(int width)
    {
        preferredWidth = width;
        FixedWidthPanel.propagateWidth(this, width);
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
}
