/*
 * Edits a CheckBoxField's valid option through a three-item combo box: index 0 maps to null
 * (either state accepted), 1 to true and 2 to false. loadConfigurationFrom and saveConfigurationTo
 * first let the superclass handle the shared checkboxes, then translate the option. The base
 * constructor calls initUI, which lays the combo out above the shared panel and makes every
 * selection report to the change listener.
 */
package utils.swing.cui.ui;

import java.awt.GridBagConstraints;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.CheckBoxField;

/**
 * CheckBox configuration component.
 *
 */
public class CheckBoxConfigUI extends ConfigUI {
	/**
	 * Has no initializer because the superclass constructor calls initUI before this class's field
	 * initializers run, so an initializer would replace the combo built there.
	 */
	private JComboBox<String> optionsBox;

	public CheckBoxConfigUI(ResourceBundle bundle, AbstractField.ChangeListener listener) {
		super(bundle, listener);
	}

	@Override
	public void loadConfigurationFrom(CUIField uiType) {
		super.loadConfigurationFrom(uiType);
		CheckBoxField cField = (CheckBoxField) uiType;
		// select the correct combo item
		Boolean validOption = cField.getValidOption();
		if (validOption == null)
			optionsBox.setSelectedIndex(0);
		else if (validOption)
			// == Boolean.TRUE
			optionsBox.setSelectedIndex(1);
		else
			optionsBox.setSelectedIndex(2);
	}

	@Override
	public void saveConfigurationTo(CUIField type) {
		super.saveConfigurationTo(type);
		CheckBoxField cField = (CheckBoxField) type;
		// map the selected combo item to the valid option
		if (optionsBox.getSelectedIndex() == 0)
			cField.setValidOption(null);
		else if (optionsBox.getSelectedIndex() == 1)
			cField.setValidOption(true);
		else if (optionsBox.getSelectedIndex() == 2)
			cField.setValidOption(false);
	}

	@Override
	public void initUI() {
		super.initUI();
		JLabel validationLabel = new JLabel(bundle.getString("CUI_COMBO_VALIDATE"));
		optionsBox = new JComboBox<String>(
				new String[] { bundle.getString("CUI_COMBO_VALIDATE_ANY"),
						bundle.getString("CUI_COMBO_VALIDATE_YES"),
						bundle.getString("CUI_COMBO_VALIDATE_NO") });

		rootComponent.add(validationLabel, 0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
		rootComponent.add(optionsBox, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		rootComponent.add(allFieldsConfigPanel, 0, 1, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);

		optionsBox.addActionListener(actionChangeListener);
	}
}
