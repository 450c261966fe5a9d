/*
 * Decides whether a choice control holds an allowed selection. For a combo box, the selected index
 * must be in the allowed set; for a GbPanel, some selected radio button must sit at an allowed
 * child position. toXML writes the indices comma-separated, so {0, 2} gives "0,2" as the element
 * body.
 */
package utils.swing.cui.validators;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import utils.swing.layout.GbPanel;

public class RadioButtonsValidator extends Validator
{
    /**
     * Order and duplicates do not change results, because isValidIndex scans linearly for any
     * match.
     */
    private int[] setOfValidIndices = null;

    public RadioButtonsValidator(int[] setOfValidIndices)
    {
	this.setOfValidIndices = setOfValidIndices;
    }

    public String getValidatorID() { return "radiobuttons"; }

    public String toXML()
    {
	StringBuffer buffer = new StringBuffer();
	buffer.append("<Validator type=\"" + getValidatorID() + "\">");
	// A null set writes an empty element body.
	if(this.setOfValidIndices != null)
	    {
		for(int i = 0; i < this.setOfValidIndices.length; i++)
		    {
			if(i > 0) buffer.append(",");
			buffer.append(Integer.toString(this.setOfValidIndices[i]));
		    }
	    }
	buffer.append("</Validator>");
	return buffer.toString();
    }

    private boolean isValidIndex(int index)
    {
	for(int i = 0; i < this.setOfValidIndices.length; i++)
	    {
		if(this.setOfValidIndices[i] == index)
		    return true;
	    }
	return false;
    }

    public boolean isValid(JComponent component)
    {
	// A combo box (ComboBoxField) is valid when its selected index is listed.
	if(component instanceof JComboBox)
	    return this.isValidIndex(((JComboBox)component).getSelectedIndex());
	// A combo box with nothing selected reports index -1, which passes only if -1 is in the set.
	if(!(component instanceof GbPanel))
	    {
		System.out.println("[RadioButtonsValidator] Unknown component type: " + component.getClass().getName());
		return false;
	    }

	// Look for a selected radio button at a valid index
	GbPanel panel = (GbPanel)component;
	int childComponents = panel.getComponentCount();
	for(int i = 0; i < childComponents; i++)
	    {
		Component comp = panel.getComponent(i);
		if(comp instanceof JRadioButton)
		    {
			JRadioButton button = (JRadioButton)comp;
			if(button.isSelected())
			    {
				// The index tested is the button's position among all of the panel's children, so
				// labels or other components placed before a button raise its number.
				if(this.isValidIndex(i))
				    return true;
			    }
		    }
	    }
	return false;
    }

}
