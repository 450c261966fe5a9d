package utils.swing.cui.types;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.w3c.dom.Element;

import utils.swing.cui.types.fields.AbstractField;
import utils.swing.layout.GbPanel;

/**
 * A line of text in a form. It takes no input, so it gives no results and is always valid. It
 * spans both columns, or with alignWithFields sits in the component column under the fields.
 */
public class LabelField extends AbstractField {

	public static final String LABEL_TYPE = "label";

	private final JLabel backingLabel;
	private final boolean alignWithFields;

	public static LabelField fromXML(Element element, ChangeListener changeListener) {
		return new LabelField(element.getAttribute("label"));
	}

	public LabelField(String text) {
		this(text, false);
	}

	public LabelField(String text, boolean alignWithFields) {
		super(LABEL_TYPE, text, null);
		this.alignWithFields = alignWithFields;
		backingLabel = new JLabel(text);
	}

	public JLabel getBackingJLabel() {
		return backingLabel;
	}

	@Override
	protected boolean renderLabel() {
		return false;
	}

	@Override
	public void setDisplayLabel(String displayLabel) {
		super.setDisplayLabel(displayLabel);
		backingLabel.setText(displayLabel);
	}

	@Override
	public void populate(GbPanel panel, int x, int y) {
		Insets insets = (Insets) panel.getGbPanelInsets().clone();
		insets.left = 0;
		insets.right = 0;
		if (y == 0) {
			insets.top = 0;
		}
		panel.add(backingLabel, alignWithFields ? x + 1 : x, y, alignWithFields ? 1 : 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, insets);
	}

	@Override
	public JComponent getComponent() {
		return backingLabel;
	}

	@Override
	protected void toXML(StringBuffer buffer, int tabs) {
	}

	@Override
	public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
		return null;
	}

	@Override
	public ResultPair getStorableFilledOutData() {
		return null;
	}

	@Override
	public void setStorableFilledOutData(ResultPair data) {
	}

	@Override
	public void clearContents() {
	}
}
