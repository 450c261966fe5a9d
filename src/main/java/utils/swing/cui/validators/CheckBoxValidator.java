/*
 * Checks that a check box, either a plain JCheckBox or CheckBoxField's configurable box, is in the
 * required ticked state. It serialises that state as the body of a Validator XML element.
 */
package utils.swing.cui.validators;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import utils.swing.cui.types.fields.CheckBoxField;

public class CheckBoxValidator extends Validator
{
    /**
     * The selection the box must have for isValid to pass: true needs it ticked, false needs it
     * unticked.
     */
    private boolean desiredValue;

    public CheckBoxValidator(boolean desiredValue)
    {
	this.desiredValue = desiredValue;
    }

    public String getValidatorID() { return "checkbox"; }

    public String toXML()
    {
	return "<Validator type=\"" + getValidatorID() + "\">" + Boolean.toString(this.desiredValue) + "</Validator>";
    }

    public boolean isValid(JComponent component)
    {
	// Any other component type is logged to standard output and counts as invalid, with no
	// exception thrown.
	if(!(component instanceof JCheckBox) && 
	   !(component instanceof CheckBoxField.ConfigurableCheckBox))
	    {
		System.out.println("[CheckBoxValidator] Unknown component type: " + component.getClass().getName());
		return false;
	    }

	// Check the boolean value
	if(component instanceof JCheckBox)
	    return (((JCheckBox)component).isSelected() == this.desiredValue);
	else return (((CheckBoxField.ConfigurableCheckBox)component).getCheckBox().isSelected() == this.desiredValue);
    }

}
