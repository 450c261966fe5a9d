/*
 * Edits a text-area field's row count, default value and example value, alongside the shared
 * ConfigUI controls. initUI builds the inputs. loadConfigurationFrom copies the field's values
 * into them, and saveConfigurationTo clears the field's validators, then writes back only the
 * inputs that are not empty. The class listens for focus on the rows input: focusGained records
 * its text, and focusLost puts that text back if the input was left empty.
 */
package utils.swing.cui.ui;

import java.awt.GridBagConstraints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JTextField;

import utils.swing.SwingUtil;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class TextAreaConfigUI extends ConfigUI implements FocusListener {

	private JLabel defaultValueLabel, exampleValueLabel, rowsLabel;

	private JTextField rowsField, valueField,
					   exampleField;

	/**
	 * Holds the rows text captured by focusGained, for focusLost to restore.
	 */
	private String originalRowsValue = null;


	public TextAreaConfigUI(ResourceBundle bundle, AbstractField.ChangeListener listener) {
		super(bundle, listener);

	}

	private void updateEnabled()
	{
	}

	public void initUI() {
		super.initUI();

		valueField = new JTextField();
		valueField.addKeyListener(keyChangeListener);
		exampleField = new JTextField();
		exampleField.addKeyListener(keyChangeListener);

		// The rows input is a validated text field limited to two characters
		TextField textType = new TextField("", null, 1);
		// The arguments are maximum then minimum, matching the call order in
		// TextFieldConfigUI.saveConfigurationTo. The starting text 5 is shown until a
		// configuration is loaded.
		textType.setLengthConstraints(2, 0);
		rowsField = (JTextField) textType.getComponent();
		rowsField.setText("5");
		rowsField.addFocusListener(this);
		rowsField.addKeyListener(keyChangeListener);


		defaultValueLabel = new JLabel(bundle.getString("CUI_TEXT_DEFAULT"));
		exampleValueLabel = new JLabel(bundle.getString("CUI_TEXT_EXAMPLE"));

		rowsLabel = new JLabel(bundle.getString("CUI_TEXTAREA_ROWS"));

		SwingUtil.setWidth(valueField, QuaneVikLookAndFeel.scale(350));
		SwingUtil.setWidth(exampleField, QuaneVikLookAndFeel.scale(350));
		SwingUtil.setWidth(rowsField, QuaneVikLookAndFeel.scale(30));

		// Y is incremented before the first row is added, so the rows, default and example lines
		// land in grid rows 1, 2 and 3.
		int Y = 0;
		int X = 0;

		Y++; X = 0;
		rootComponent.add(rowsLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST, 0);
		rootComponent.add(rowsField, X++, Y, 1, 1, 1, 1, GridBagConstraints.WEST, 0);

		Y++; X = 0;
		rootComponent.add(defaultValueLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST, 0);
		rootComponent.add(valueField, X++, Y, 1, 1, 1, 1, GridBagConstraints.WEST, 0);


		Y++;X = 0;
		rootComponent.add(exampleValueLabel, X++, Y, 1, 1, 0, 1, GridBagConstraints.EAST, 0);
		// The post-increment here and the Y++ below place the shared panel at row 5, column 1,
		// which leaves row 4 empty.
		rootComponent.add(exampleField, X++, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, 0);
		Y++;
		rootComponent.add(allFieldsConfigPanel, 1, Y, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		updateEnabled();
	}

	public void loadConfigurationFrom(CUIField uiType) {
		super.loadConfigurationFrom(uiType);
		TextAreaField textType = (TextAreaField)uiType;
		String defaultValue = textType.getDefaultValue();
		String exampleValue = textType.getExampleValue();
		int rowCount= textType.getRowCount(); 
		textType.isRequired();

		// Null values are shown as empty inputs.
		if (defaultValue == null) defaultValue = "";
		if (exampleValue == null) exampleValue = "";


		valueField.setText(defaultValue);
		exampleField.setText(exampleValue);
		// The row count is shown as plain decimal text.
		rowsField.setText(rowCount+"");
	}

	public void saveConfigurationTo(CUIField type) {
		super.saveConfigurationTo(type);
		TextAreaField textType = (TextAreaField)type;		
		// Validators are cleared before anything is written. An empty input makes no setter call,
		// so the field keeps its earlier default or example value.
		textType.clearValidators();
		if (valueField.getText().length() > 0)
			textType.setDefaultValue(valueField.getText());
		if (exampleField.getText().length()> 0)
			textType.setExampleValue(exampleField.getText());
		
		if (rowsField.getText().length()>0)
			textType.setRowCount(Integer.parseInt(rowsField.getText()));
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Records the text present when focus arrives, so an emptied input can be restored.
		originalRowsValue = rowsField.getText();
	}
	@Override
	public void focusLost(FocusEvent e) {
		// Restore the previous row count if the field was left empty
		if (rowsField.getText().length() == 0)
		  {
			  rowsField.setText(""+originalRowsValue);
			  rowsField.repaint();
		  }
	}



}
