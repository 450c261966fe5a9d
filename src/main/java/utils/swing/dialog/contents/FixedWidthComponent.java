package utils.swing.dialog.contents;

import utils.swing.dialog.panels.DelegateHandler;

/**
 * Dialog content that is given a preferred width and works out its own height from it.
 */
public interface FixedWidthComponent extends DelegateHandler
{
    void setPreferredWidth(int width);
}
