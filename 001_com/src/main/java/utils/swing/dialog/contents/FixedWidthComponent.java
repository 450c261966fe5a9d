package utils.swing.dialog.contents;

import javax.swing.JComponent;

import utils.swing.dialog.panels.DelegateHandler;

/**
 * Dialog content that is given a preferred width and works out its own height from it.
 */
public interface FixedWidthComponent extends DelegateHandler
{
    void setPreferredWidth(int width);

    /**
     * The component shown in the dialog: the content itself when it is one.
     */
    default JComponent getContentComponent()
    {
        return this instanceof JComponent ? (JComponent) this : null;
    }
}
