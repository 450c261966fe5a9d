package utils.swing.dialog.panels;

import javax.swing.JComponent;

/**
 * A listener that listens for close events - triggered by panels that will stay open until an indeterminate amount of time has passed
 * or indeterminate actions have occurred.
 *
 */
public interface DialogHandler
{
    void setOkEnabled(boolean okEnabled);
    /**
     * source is the component that caused the close, usually the pressed button.
     */
    void closeDialog(JComponent source);

    void okPressed();
    void cancelPressed();

    void adjustSizeForContents();
}
