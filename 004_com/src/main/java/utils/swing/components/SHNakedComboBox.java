package utils.swing.components;

import javax.swing.JComboBox;

/** A {@link JComboBox} marked with the "NAKED" client property for the look and feel to draw it plainly
 *
 */
public class SHNakedComboBox extends JComboBox {
	public SHNakedComboBox() {
		// Every constructor sets the same client property, so any new constructor must set it too.
		putClientProperty("NAKED", "YES");
	}

	public SHNakedComboBox(String[] items) {
		super(items);
		putClientProperty("NAKED", "YES");
	}

	public SHNakedComboBox(Object[] items) {
		super(items);
		putClientProperty("NAKED", "YES");
	}
}
