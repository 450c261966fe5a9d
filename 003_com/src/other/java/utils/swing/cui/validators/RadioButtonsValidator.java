/*
 * Passes when the selected radio button inside a GbPanel sits at one of the allowed child
 * positions. Its XML form is a Validator element of type "radiobuttons" whose text lists those
 * positions.
 */
package utils.swing.cui.validators;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

import utils.swing.layout.GbPanel;

public class RadioButtonsValidator extends Validator
{
	private int[] setOfValidIndices = null;

	public RadioButtonsValidator(int[] setOfValidIndices)
	{
		this.setOfValidIndices = setOfValidIndices;
	}

	public String getValidatorID() 
	{
		return "radiobuttons";
	}	
	
	public String toXML()
	{
		// For example, {0, 2} produces "0,2" as the element text, and a null array produces an
		// empty element.
		StringBuffer buffer = new StringBuffer();

		buffer.append("<Validator type=\"" + getValidatorID() + "\">");
		
		if (setOfValidIndices != null)
		{
			for (int i = 0; i < setOfValidIndices.length; i++)
			{
				if (i > 0)
					buffer.append(",");
				
				buffer.append(Integer.toString(setOfValidIndices[i]));
			}
		}
		
		buffer.append("</Validator>");		
		
		return buffer.toString();
	}

	private boolean isValidIndex(int index)
	{
		// This is a linear search; duplicate entries in the array are harmless.
		for (int i = 0; i < setOfValidIndices.length; i++)
		{
			if (setOfValidIndices[i] == index)
				return true;
		}
		
		return false;
	}

	public boolean isValid(JComponent component) 
	{
		if (!(component instanceof GbPanel))
		{
			System.out.println("[RadioButtonsValidator] Unknown component type: " + component.getClass().getName());

			return false;
		}
				
		GbPanel panel = (GbPanel) component;
				
		int childComponents = panel.getComponentCount();
		
		// The index i counts every child of the panel, not only radio buttons. If a label sits at
		// position 0 and buttons at 1 and 2, the first button matches index 1.
		for (int i = 0; i < childComponents; i++)
		{			
			Component comp = panel.getComponent(i);
			
			if (comp instanceof JRadioButton)
			{
				JRadioButton button = (JRadioButton) comp;
				
				if (button.isSelected() && isValidIndex(i))
					return true;
			}	
		}
				
		// This result covers a panel with no selected button, or whose selected button is at a
		// position not in the allowed set.
		return false;
	}
}
