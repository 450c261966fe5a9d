package utils.swing.cui.validators;

import javax.swing.JComponent;

/**
 * The field's text must be a whole number from min to max (both included). An empty field is left
 * to RequiredValidator.
 */
public class TextFieldIntegerRangeValidator extends Validator {

	private final long min, max;

	public TextFieldIntegerRangeValidator(long min, long max) {
		this.min = min;
		this.max = max;
	}

	public String getValidatorID() {
		return "integerrange";
	}

	public String toXML() {
		return "<Validator type=\"" + getValidatorID() + "\" min=\"" + min + "\" max=\"" + max + "\" />";
	}

	public boolean isValid(JComponent component) {
		String text = getText(component);
		if (text == null || text.trim().isEmpty()) {
			return true;
		}
		try {
			long value = Long.parseLong(text.trim());
			return value >= min && value <= max;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}
}
