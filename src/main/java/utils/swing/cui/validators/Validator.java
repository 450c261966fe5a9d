package utils.swing.cui.validators;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * A rule a field's component must meet for the form to be valid.
 */
public abstract class Validator {

	/**
	 * The name written as the type attribute of the Validator element.
	 */
	public abstract String getValidatorID();

	public abstract String toXML();

	public abstract boolean isValid(JComponent component);

	/**
	 * The text component itself, or the first one inside it (a field may wrap its text component
	 * in a panel or scroll pane); null where there is none.
	 */
	public static JTextComponent findTextComponent(Component component) {
		if (component instanceof JTextComponent) {
			return (JTextComponent) component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				JTextComponent found = findTextComponent(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The text of the component's text component, or null where it has none.
	 */
	protected static String getText(JComponent component) {
		JTextComponent text = findTextComponent(component);
		return text == null ? null : text.getText();
	}
}
