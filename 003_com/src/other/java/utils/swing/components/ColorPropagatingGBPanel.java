/*
 * Extends GbPanel so that setting its background also sets the background of its direct child
 * panels, check boxes, combo boxes, radio buttons and Colourable components. Deeper descendants
 * change only if such a child passes the colour on itself.
 */
package utils.swing.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class ColorPropagatingGBPanel extends GbPanel 
{

    public ColorPropagatingGBPanel() 
    {
    }

    public ColorPropagatingGBPanel(ScaledInsets is) 
    {
        super(is);
    }
    
    @Override
    public void setBackground(java.awt.Color c)
    {
        super.setBackground(c);
        for (Component cc : getComponents())
        {
            if (cc instanceof JPanel || cc instanceof JCheckBox || cc instanceof ColorPropagatingPanel.Colourable|| cc instanceof JComboBox || cc instanceof JRadioButton)
            {
                cc.setBackground(c);
            }
        }
    }
}
