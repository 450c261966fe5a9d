package utils.swing.dialog.panels;

/**
 * Something that is told which dialog hosts it, so it can enable OK or close the dialog.
 */
public interface DelegateHandler
{
    void setDialogHandler(DialogHandler handler);
}
