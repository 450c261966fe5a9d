package utils.swing.cui.layouts;

import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.validators.Validator;
import utils.swing.customlaf.SHStyle;

/**
 * On every change, gives the text of each invalid field of the panel a red border, and the others
 * their normal one.
 */
public class MarkRedChangeListener implements AbstractField.ChangeListener {

	private final CUIHorizontalPanel panel;

	public MarkRedChangeListener(CUIHorizontalPanel panel) {
		this.panel = panel;
	}

	public void changed(AbstractField source) {
		for (CUIField field : panel.fields) {
			JTextComponent text = Validator.findTextComponent(field.getComponent());
			if (text != null) {
				text.setBorder(field.isValid() ? UIManager.getBorder("TextField.border") : SHStyle.TEXTFIELDBORDER_RED);
			}
		}
	}
}
