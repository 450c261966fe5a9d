package utils.swing.dialog.contents;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import utils.swing.dialog.panels.DialogHandler;

/**
 * A label whose HTML text wraps at the preferred width; the preferred height is the height of the
 * wrapped text at that width.
 */
public class FixedWidthLabel extends JLabel implements FixedWidthComponent
{
    private int preferredWidth = 0;

    public FixedWidthLabel()
    {
    }

    public FixedWidthLabel(String text)
    {
        super(text);
    }

    public FixedWidthLabel(String text, Icon icon)
    {
        super(text, icon, LEADING);
    }

    @Override
    public void setPreferredWidth(int width)
    {
        preferredWidth = width;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        if (preferredWidth <= 0 || isPreferredSizeSet()) return d;
        View view = (View) getClientProperty(BasicHTML.propertyKey);
        if (view != null)
        {
            Insets i = getInsets();
            int iconWidth = getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap();
            view.setSize(Math.max(1, preferredWidth - i.left - i.right - iconWidth), 0);
            int h = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + i.top + i.bottom;
            if (getIcon() != null) h = Math.max(h, getIcon().getIconHeight() + i.top + i.bottom);
            d.height = h;
        }
        d.width = preferredWidth;
        return d;
    }

    @Override
    public void setDialogHandler(DialogHandler handler)
    {
    }
}
