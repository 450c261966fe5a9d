/*
 * Edits a text field's validation kind, required flag, default and example values, and optional
 * minimum and maximum lengths. initUI builds the controls, loadConfigurationFrom fills them from a
 * TextField, and saveConfigurationTo writes them back after clearing the field's validators. Every
 * control reports edits through the shared key and action change listeners. The two limit
 * checkboxes also reach actionPerformed, which refreshes which inputs are enabled. The validation
 * combo mixes choices with "SEPARATOR" entries, so its positions differ from the field's subtype
 * numbers, and two switch statements translate between them; a length of -1 means no limit.
 */
package utils.swing.cui.ui;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * Defines the UI which is shown when the "Text" field type is selected.
 *
 */
@SuppressWarnings("serial")
public class TextFieldConfigUI extends ConfigUI implements ActionListener {
	private JLabel defaultValueLabel, exampleValueLabel, minLabel,
			maxLabel, minCharacters, maxCharacters;

	private JTextField valueField, exampleField,
			minCharField, maxCharField;

	private JCheckBox  minCharBox, maxCharBox;
	private JComboBox  validationBox;
	private JCheckBox requiredBox;

	public TextFieldConfigUI(ResourceBundle bundle, AbstractField.ChangeListener listener) {
		super(bundle, listener);
	}

	/**
	 * Each limit checkbox enables or disables its own row's label, number input and trailing
	 * "characters" label. It runs after the build, after each load and on each checkbox toggle, so
	 * the inputs match the checkboxes.
	 */
	private void updateEnabled()
	{
		boolean enabled = minCharBox.isSelected();
		minLabel.setEnabled(enabled);
		minCharacters.setEnabled(enabled);
		minCharField.setEnabled(enabled);

		enabled = maxCharBox.isSelected();
		maxLabel.setEnabled(enabled);
		maxCharacters.setEnabled(enabled);
		maxCharField.setEnabled(enabled);

	}

	/**
	 * Builds the validation, default/example value and length limit controls
	 * and registers the listeners that report changes.
	 *
	 */
	public void initUI() {
		super.initUI();
		requiredBox = new JCheckBox(bundle.getString("CUI_VALIDATION_REQUIRED"));
		requiredBox.addActionListener(actionChangeListener);
		valueField = new JTextField();
		valueField.addKeyListener(keyChangeListener);
		exampleField = new JTextField();
		exampleField.addKeyListener(keyChangeListener);

		// Position matters: the switch statements in load and save map subtype numbers to indices
		// in this array. Inserting or removing an entry shifts every later index, and both
		// switches would then need the same change.
		String validationOptions[] = {
				bundle.getString("CUI_VALIDATION_ANY"),
				"SEPARATOR",
				bundle.getString("CUI_VALIDATION_NUMBER"),
				bundle.getString("CUI_VALIDATION_CHARACTERS"),
				bundle.getString("CUI_VALIDATION_ALPHANUMERIC"),
				"SEPARATOR",
				bundle.getString("CUI_VALIDATION_EMAIL"),
				bundle.getString("CUI_VALIDATION_WEBADDRESS"),
				"SEPARATOR",
				bundle.getString("CUI_VALIDATION_PASSWORD") };
		
		JLabel validationLabel = new JLabel(bundle.getString("CUI_VALIDATION_TEXT"));
		ComboBoxField comboBoxType = new ComboBoxField("", null, validationOptions);
		// The combo comes from a ComboBoxField built with these options rather than being
		// constructed directly.
		validationBox = (JComboBox) comboBoxType.getComponent();

		defaultValueLabel = new JLabel(bundle.getString("CUI_TEXT_DEFAULT"));
		exampleValueLabel = new JLabel(bundle.getString("CUI_TEXT_EXAMPLE"));

		
		maxCharBox = new JCheckBox();
		minCharBox = new JCheckBox();
		minCharField = new JTextField();
		maxCharField = new JTextField();

		minLabel = new JLabel(bundle.getString("CUI_TEXT_MIN"));
		maxLabel = new JLabel(bundle.getString("CUI_TEXT_MAX"));
		minCharacters = new JLabel(bundle.getString("CUI_TEXT_CHARACTERS")+".");
		maxCharacters = new JLabel(bundle.getString("CUI_TEXT_CHARACTERS")+".");

		validationBox.addActionListener(actionChangeListener);
		minCharBox.addActionListener(actionChangeListener);
		maxCharBox.addActionListener(actionChangeListener);
		minCharField.addKeyListener(keyChangeListener);
		maxCharField.addKeyListener(keyChangeListener);

		SwingUtil.setWidth(valueField, QuaneVikLookAndFeel.scale(150));
		SwingUtil.setWidth(exampleField, QuaneVikLookAndFeel.scale(150));
		SwingUtil.setWidth(validationBox, QuaneVikLookAndFeel.scale(150));
		SwingUtil.setWidth(maxCharField, QuaneVikLookAndFeel.scale(30));
		SwingUtil.setWidth(minCharField, QuaneVikLookAndFeel.scale(30));
		// The checkboxes already report changes through actionChangeListener; this second
		// registration makes each toggle also refresh the enabled state.
		minCharBox.addActionListener(this);
		maxCharBox.addActionListener(this);
		

		int Y = 0;
		
		// The 30-unit left inset sets the checkboxes, and the shared panel below, apart from the
		// value inputs.
		ScaledInsets checkboxInsets = new ScaledInsets(3,30,3,3);
		
		rootComponent.add(validationLabel, 0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, 0);
		rootComponent.add(validationBox, 1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, 0);
		// The required checkbox spans two grid columns on the validation row.
		rootComponent.add(requiredBox, 2, 0, 2, 1, 0, 1, GridBagConstraints.WEST, 0, checkboxInsets );
		
		
		Y++;
		int X = 0;
		rootComponent.add(defaultValueLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST, 0);
		rootComponent.add(valueField, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0);
		
		rootComponent.add(minCharBox, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0, checkboxInsets);
		rootComponent.add(minLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0, new ScaledInsets(3,0,3,3));
		rootComponent.add(minCharField, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0);
		// Only the last column has horizontal weight, so it absorbs any spare width and keeps the
		// inputs packed to the left.
		rootComponent.add(minCharacters, X++, Y, 1, 1, 1, 1, GridBagConstraints.WEST, 0);
		
		
		Y++;
		X = 0;
		rootComponent.add(exampleValueLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST, 0);
		rootComponent.add(exampleField, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0);
		
		rootComponent.add(maxCharBox, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0, checkboxInsets);
		rootComponent.add(maxLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0, new ScaledInsets(3,0,3,3));
		rootComponent.add(maxCharField, X++, Y, 1, 1, 0, 1, GridBagConstraints.WEST, 0);
		rootComponent.add(maxCharacters, X++, Y, 1, 1, 1, 1, GridBagConstraints.WEST, 0);
		

		Y++;
		// The shared panel starts at column 2 and spans four columns, which puts it under the
		// limit controls.
		rootComponent.add(allFieldsConfigPanel, 2, Y, 4, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, checkboxInsets);

		updateEnabled();
	}

	/**
	 * Loads the saved configuration of the given field into the UI controls.
	 * 
	 */
	public void loadConfigurationFrom(CUIField uiType) {
		super.loadConfigurationFrom(uiType);
		TextField textType = (TextField)uiType;
		String defaultValue = textType.getDefaultValue();
		String exampleValue = textType.getExampleValue();
		boolean required = textType.isRequired();

		if (defaultValue == null) defaultValue = "";
		if (exampleValue == null) exampleValue = "";


		valueField.setText(defaultValue);
		exampleField.setText(exampleValue);
		requiredBox.setSelected(required);
		
		
		// Box indices 1, 5 and 8 are separators
		switch (textType.getSubType()) {
		// Subtype 2, and any value not listed, leaves the combo's current selection as it is. For
		// example, subtype 5 selects index 6, and subtype 7 selects index 9.
		case 0:
			validationBox.setSelectedIndex(0);
			break;
		case 1:
			validationBox.setSelectedIndex(2);
			break;
		case 3:
			validationBox.setSelectedIndex(3);
			break;
		case 4:
			validationBox.setSelectedIndex(4);
			break;
		case 5:
			validationBox.setSelectedIndex(6);
			break;
		case 6:
			validationBox.setSelectedIndex(7);
			break;
		case 7:
			validationBox.setSelectedIndex(9);
			break;
		default:
			break;

		}

		// A limit of -1 unchecks the box; the number input keeps whatever text it already had.
		if (textType.getMin() != -1)
		{
			minCharBox.setSelected(true);
			minCharField.setText(""+textType.getMin());
		}
		else minCharBox.setSelected(false);

		if (textType.getMax() != -1)
		{
			maxCharBox.setSelected(true);
			maxCharField.setText(""+textType.getMax());
		}
		else maxCharBox.setSelected(false);

		
		updateEnabled();

	}

	/**
	 * Stores the current settings of the UI controls in the given field.
	 * 
	 */
	public void saveConfigurationTo(CUIField type) {
		super.saveConfigurationTo(type);
		TextField textType = (TextField)type;

		// Validators are cleared first, so only the limits and subtype set below apply afterwards.
		textType.clearValidators();
		
		if (valueField.getText().length() > 0)
			textType.setDefaultValue(valueField.getText());
		if (exampleField.getText().length()> 0)
			textType.setExampleValue(exampleField.getText());

		// -1 stands for no limit. A selected limit whose field is empty or not numeric is
		// treated as no limit.
		int min = -1;
		// For example, a checked box with text "12" gives 12, while "abc" or an empty input gives
		// -1.
		if (minCharBox.isSelected())
			min = parseLimit(minCharField.getText());
		
		int max = -1;
		if (maxCharBox.isSelected())
			max = parseLimit(maxCharField.getText());

		// The arguments go maximum first. A minimum of 3 with no maximum calls
		// setLengthConstraints(-1, 3); when neither limit is set, no call is made.
		if (max != -1 || min != -1)
			textType.setLengthConstraints(max, min);

		// An unchecked box makes no call at all, so setRequired is only ever passed true here.
		if (requiredBox.isSelected())
			textType.setRequired(requiredBox.isSelected());

		switch (validationBox.getSelectedIndex()) { //TODO add enum - position is meaningfull here.
		case 0:
			// This is the inverse of the mapping in loadConfigurationFrom. The separator positions
			// 1, 5 and 8 fall to the default case and leave the subtype as it was.
			textType.setSubType(0);
			break;
		case 2:
			textType.setSubType(1);
			break;
		case 3:
			textType.setSubType(3);
			break;
		case 4:
			textType.setSubType(4);
			break;
		case 6:
			textType.setSubType(5);
			break;
		case 7:
			textType.setSubType(6);
			break;
		case 9:
			textType.setSubType(7);
			break;
		default:
			break;
		}


	}

	/**
	 * Returns the parsed value, which may be negative, or -1 when the text does not parse as an
	 * int.
	 */
	private static int parseLimit(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** ActionListener **/
	public void actionPerformed(ActionEvent e) {
		// Only the two limit checkboxes affect the enabled state; other events registered here are
		// ignored.
		if (e.getSource()== maxCharBox || e.getSource() == minCharBox)
			updateEnabled();

	}
}
