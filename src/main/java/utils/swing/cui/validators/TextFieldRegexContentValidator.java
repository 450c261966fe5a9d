package utils.swing.cui.validators;

import java.util.regex.Pattern;

import javax.swing.JComponent;

/**
 * The field's text must match the regular expression. An empty field is left to
 * RequiredValidator.
 */
public class TextFieldRegexContentValidator extends Validator {

	private final Pattern pattern;

	public TextFieldRegexContentValidator(String regex) {
		pattern = Pattern.compile(regex);
	}

	public String getValidatorID() {
		return "regex";
	}

	public String toXML() {
		return "<Validator type=\"" + getValidatorID() + "\">" + pattern.pattern().replace("&", "&amp;").replace("<", "&lt;") + "</Validator>";
	}

	public boolean isValid(JComponent component) {
		String text = getText(component);
		return text == null || text.isEmpty() || pattern.matcher(text).matches();
	}
}
