package utils.swing.cui.types.fields;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A form's combo box keeps what it shows when the form's data is stored and restored.
 */
public class ComboBoxFieldTest {

	@Test
	public void typedTextIsKeptWhenTheFormIsStoredAndRestored() {
		String[] logs = { "Application", "System" };
		ComboBoxField typed = new ComboBoxField("Log", null, logs);
		typed.setEditableText("Setup");
		ComboBoxField restored = new ComboBoxField("Log", null, logs);
		restored.getComboBox().setEditable(true);
		restored.setStorableFilledOutData(typed.getStorableFilledOutData());
		assertEquals("Setup", restored.getEditorValue());
	}
}
