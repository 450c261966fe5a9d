package utils.swing.components;

import javax.swing.JComboBox;

/** A {@link JComboBox} marked with the "NAKED" client property for the look and feel to draw it plainly
 *
 */
public class SHNakedComboBox<T> extends JComboBox<T> {
	public SHNakedComboBox() {
		// Every constructor sets the same client property, so any new constructor must set it too.
		putClientProperty("NAKED", "YES");
	}

	@SuppressWarnings("unchecked")
	public SHNakedComboBox(String[] items) {
		super((T[]) items);
		putClientProperty("NAKED", "YES");
	}

	@SuppressWarnings("unchecked")
	public SHNakedComboBox(Object[] items) {
		super((T[]) items);
		putClientProperty("NAKED", "YES");
	}
}
