package utils.swing.seaglass;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.plaf.InputMapUIResource;

/**
 * Text editing key bindings as on macOS: the command key takes the place of control.
 */
public class MacKeybindings {

	public static void installKeybindings(UIDefaults table) {
		for (String component : new String[] { "TextField", "PasswordField", "FormattedTextField", "TextArea", "TextPane", "EditorPane" }) {
			Object value = table.get(component + ".focusInputMap");
			if (value instanceof InputMap && ((InputMap) value).allKeys() != null) {
				InputMap from = (InputMap) value;
				InputMap to = new InputMapUIResource();
				for (KeyStroke ks : from.allKeys()) {
					int modifiers = ks.getModifiers();
					KeyStroke mac = ks;
					if (ks.getKeyEventType() == KeyEvent.KEY_PRESSED && (modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
						mac = KeyStroke.getKeyStroke(ks.getKeyCode(), (modifiers & ~(InputEvent.CTRL_DOWN_MASK | InputEvent.CTRL_MASK)) | InputEvent.META_DOWN_MASK);
					}
					to.put(mac, from.get(ks));
				}
				table.put(component + ".focusInputMap", to);
			}
		}
	}
}
