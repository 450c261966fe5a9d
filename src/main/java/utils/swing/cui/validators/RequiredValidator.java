package utils.swing.cui.validators;

import javax.swing.JComponent;

/**
 * When required, the field's text must not be empty (blanks do not count).
 */
public class RequiredValidator extends Validator {

	private final boolean required;

	public RequiredValidator(boolean required) {
		this.required = required;
	}

	public String getValidatorID() {
		return "required";
	}

	public String toXML() {
		return "<Validator type=\"" + getValidatorID() + "\">" + required + "</Validator>";
	}

	public boolean isValid(JComponent component) {
		String text = getText(component);
		return !required || (text != null && text.trim().length() > 0);
	}
}
