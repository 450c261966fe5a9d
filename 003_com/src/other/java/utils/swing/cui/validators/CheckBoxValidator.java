/*
 * Passes when a checkbox's selection matches the expected boolean, either on a plain JCheckBox or
 * on the checkbox inside a ConfigurableCheckBox. Its XML form is a Validator element of type
 * "checkbox" whose text is "true" or "false".
 */
package utils.swing.cui.validators;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import utils.swing.cui.types.fields.CheckBoxField;

public class CheckBoxValidator extends Validator
{
	private boolean desiredValue;

	public CheckBoxValidator(boolean desiredValue)
	{
		this.desiredValue = desiredValue;
	}

	public String getValidatorID() 
	{
		return "checkbox";
	}

	public String toXML()
	{
		return "<Validator type=\"" + getValidatorID() + "\">" + Boolean.toString(desiredValue) + "</Validator>";
	}
	
	public boolean isValid(JComponent component) 							 						 
	{
		if (component instanceof JCheckBox || component instanceof CheckBoxField.ConfigurableCheckBox)
		{
			if (component instanceof JCheckBox)
				return (((JCheckBox) component).isSelected() == desiredValue);
			else
				return (((CheckBoxField.ConfigurableCheckBox)component).getCheckBox().isSelected() == desiredValue);			
		}

		// Any other component type is logged to standard output and always fails.
		System.out.println("[CheckBoxValidator] Unknown component type: " + component.getClass().getName());

		return false;
	}	
}
