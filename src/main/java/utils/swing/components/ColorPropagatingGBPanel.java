package utils.swing.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import utils.swing.layout.GbPanel;

/**
 * A simple grid bag panel that takes action to set it's contents background colour to the host components background.
 * 
 * 
 */
public class ColorPropagatingGBPanel extends GbPanel {
    public ColorPropagatingGBPanel() {
        super();
    }

    public ColorPropagatingGBPanel(Insets insets) {
        super(insets);
    }

    /**
     * Only direct children of the listed types take the colour. Others, such as labels, keep their
     * own background, and deeper children change only if their parent propagates the colour too.
     */
    public void setBackground( Color c ){
        super.setBackground(c);
        for (Component cc:getComponents()){
            if (cc instanceof JPanel || cc instanceof JCheckBox || cc instanceof ColorPropagatingPanel.Colourable || cc instanceof JComboBox || cc instanceof JRadioButton){
                cc.setBackground(c);
            } 
        }
    }

}
