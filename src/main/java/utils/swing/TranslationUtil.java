package utils.swing;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translated texts with arguments filled in ({0}, {1}, ... as in MessageFormat).
 */
public class TranslationUtil {

	/**
	 * The bundle's text for the key with the arguments filled in; without a bundle or a text for
	 * the key, the key itself is used as the pattern.
	 */
	public static String getString(ResourceBundle bundle, String key, Object[] args) {
		String pattern = key;
		try {
			if (bundle != null) {
				pattern = bundle.getString(key);
			}
		}
		catch (MissingResourceException e) {
		}
		return MessageFormat.format(pattern, args);
	}
}
