package utils.swing.cui.ui;

import java.awt.GridBagConstraints;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import utils.swing.SwingStyleInterface;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.CheckBoxField;

/**
 * Initialize and control the UI for configuring CUI check box.
 */
public class CheckBoxConfigUI extends ConfigUI
{
	/**
	 * The combo box.
	 */
	private JComboBox box;

	/**
	 * Initialize the UI.
	 * 
	 * @param bundle
	 * @param style
	 */
	public CheckBoxConfigUI(ResourceBundle bundle, SwingStyleInterface style, AbstractField.ChangeListener listener)
	{
		super(bundle, style, listener);
	}

	/**
	 * Load configuration from the UI type.
	 * 
	 * @param uiType
	 *            The UI type
	 */
	public void loadConfigurationFrom(final CUIField uiType)
	{
		CheckBoxField cField = (CheckBoxField) uiType;
		final Boolean validOption = cField.getValidOption();

		// Combo positions map to the valid option: 0 is null (any value), 1 is true, 2 is false.
		// They must match the item order built in initUI.
		if (validOption == null)
		{
			box.setSelectedIndex(0);
		}
		else if (validOption)
		{
			box.setSelectedIndex(1);
		}
		else
		{
			box.setSelectedIndex(2);
		}
	}

	/**
	 * Save configuration to the CUIType.
	 * 
	 * @param type
	 *            The CUIType to save to.
	 */
	public void saveConfigurationTo(final CUIField type)
	{
		CheckBoxField cField = (CheckBoxField) type;

		// Any other index, including -1 for no selection, leaves the field unchanged.
		if (box.getSelectedIndex() == 0)
		{
			cField.setValidOption(null);
		}
		else if (box.getSelectedIndex() == 1)
		{
			cField.setValidOption(new Boolean(true));
		}
		else if (box.getSelectedIndex() == 2)
		{
			cField.setValidOption(new Boolean(false));
		}
	}

	/**
	 * Initialize the UI.
	 */
	public void initUI()
	{
		final JLabel validationLabel = new JLabel(bundle.getString("CUI_COMBO_VALIDATE"));

		// box has no field initializer because initUI runs inside the ConfigUI constructor; an
		// initializer would reset it afterwards.
		box = new JComboBox<String>(new String[] { bundle.getString("CUI_COMBO_VALIDATE_ANY"), bundle.getString("CUI_COMBO_VALIDATE_YES"), bundle.getString("CUI_COMBO_VALIDATE_NO") });

		rootComponent.add(validationLabel, 0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
		rootComponent.add(box, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);

		// The listener is added after the items so building the combo sends no change.
		box.addActionListener(actionChangeListener);
	}
}
