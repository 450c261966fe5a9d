package utils.swing.cui.types;

/**
 * A dialog that picks a value for a text field (see TextField.setCUIPopulateDialog).
 */
public interface CUIPopulateDialog {

	/**
	 * Shows the dialog and returns the value picked, or null when none was.
	 */
	String launchDialog();
}
