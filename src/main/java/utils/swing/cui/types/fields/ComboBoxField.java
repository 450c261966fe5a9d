package utils.swing.cui.types.fields;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RadioButtonsValidator;
import utils.xml.XML14Util;

/**
 * A field choosing one of a list of options in a combo box. It may be made editable, so other text
 * can be typed in.
 */
public class ComboBoxField extends AbstractField {

	public static final String COMBOBOX_TYPE = "combobox";

	private JComboBox<String> comboBox;
	private String[] choices;
	private int[] validIndices;

	public static ComboBoxField fromXML(Element element, ChangeListener changeListener) {
		NodeList options = element.getElementsByTagName("Option");
		String[] choices = new String[options.getLength()];
		ArrayList<Integer> valid = new ArrayList<>();
		for (int i = 0; i < choices.length; i++) {
			Element option = (Element) options.item(i);
			choices[i] = XML14Util.getTextContent(option);
			if (Boolean.parseBoolean(option.getAttribute("valid"))) {
				valid.add(i);
			}
		}
		ComboBoxField field = new ComboBoxField(element.getAttribute("label"), changeListener, choices);
		field.setValidIndices(valid.stream().mapToInt(Integer::intValue).toArray());
		return field;
	}

	public ComboBoxField(String label, ChangeListener changeListener) {
		this(label, changeListener, new String[0]);
	}

	public ComboBoxField(String label, ChangeListener changeListener, String[] choices) {
		super(COMBOBOX_TYPE, label, changeListener);
		setChoices(choices);
	}

	@Override
	protected void initComponent() {
		comboBox = new JComboBox<>();
		comboBox.addActionListener(proxyChangeListener);
	}

	public JComboBox<String> getComboBox() {
		return comboBox;
	}

	@Override
	public JComponent getComponent() {
		return comboBox;
	}

	public String[] getChoices() {
		return choices;
	}

	/**
	 * Replaces the options; a null array gives none.
	 */
	public void setChoices(String[] choices) {
		this.choices = choices == null ? new String[0] : choices;
		comboBox.setModel(new DefaultComboBoxModel<>(this.choices));
	}

	public int[] getValidIndicesArray() {
		return validIndices;
	}

	/**
	 * Only the options at these indices make the field valid; null allows any.
	 */
	public void setValidIndices(int[] validIndices) {
		this.validIndices = validIndices;
		clearValidators();
		if (validIndices != null) {
			addValidator(new RadioButtonsValidator(validIndices));
		}
	}

	public int getSelectedIndex() {
		return comboBox.getSelectedIndex();
	}

	public void setSelectedIndex(int index) {
		comboBox.setSelectedIndex(index);
	}

	/**
	 * Makes the box editable and shows the given text in it.
	 */
	public void setEditableText(String text) {
		comboBox.setEditable(true);
		comboBox.setSelectedItem(text);
	}

	/**
	 * The text in the editor of an editable box, otherwise the option chosen.
	 */
	public String getEditorValue() {
		Object value = comboBox.isEditable() ? comboBox.getEditor().getItem() : comboBox.getSelectedItem();
		return value == null ? null : value.toString();
	}

	@Override
	protected void toXML(StringBuffer buffer, int tabs) {
		for (int i = 0; i < choices.length; i++) {
			buffer.append(XML14Util.getIndent(tabs)).append("<Option valid=\"" + isValidIndex(validIndices, i) + "\">")
					.append(XML14Util.escape(choices[i])).append("</Option>\n");
		}
	}

	@Override
	public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
		return new ResultPair(label, getEditorValue());
	}

	/**
	 * The option's index, or the text of an editable box, which may have been typed in.
	 */
	@Override
	public ResultPair getStorableFilledOutData() {
		return new ResultPair(label, comboBox.isEditable() ? getEditorValue() : Integer.toString(comboBox.getSelectedIndex()));
	}

	@Override
	public void setStorableFilledOutData(ResultPair data) {
		if (comboBox.isEditable()) {
			comboBox.setSelectedItem(data.getValue());
		} else {
			comboBox.setSelectedIndex(Integer.parseInt(data.getValue()));
		}
	}

	@Override
	public void clearContents() {
		if (choices.length > 0) {
			comboBox.setSelectedIndex(0);
		}
	}
}
