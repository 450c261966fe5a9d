package utils.swing.dialog.contents;

/**
 * Asked whether the contents are valid, so the dialog's OK button can be enabled.
 */
public interface IsValidListener
{
    boolean isValid();
}
