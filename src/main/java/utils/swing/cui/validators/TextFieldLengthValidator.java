package utils.swing.cui.validators;

import javax.swing.JComponent;

/**
 * The field's text must have from min to max characters; -1 leaves that bound open.
 */
public class TextFieldLengthValidator extends Validator {

	private final int max, min;

	public TextFieldLengthValidator(int max, int min) {
		this.max = max;
		this.min = min;
	}

	public String getValidatorID() {
		return "length";
	}

	public String toXML() {
		return "<Validator type=\"" + getValidatorID() + "\" max=\"" + max + "\" min=\"" + min + "\" />";
	}

	public boolean isValid(JComponent component) {
		String text = getText(component);
		int length = text == null ? 0 : text.length();
		return (max == -1 || length <= max) && (min == -1 || length >= min);
	}
}
