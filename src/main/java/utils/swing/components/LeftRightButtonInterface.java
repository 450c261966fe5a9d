package utils.swing.components;

import java.awt.Color;

/**
 * A button showing one text at its left and another at its right, as painted by
 * LeftRightButtonUI.
 */
public interface LeftRightButtonInterface {
    String getLeftText();

    String getRightText();

    Color getRightColour();

    void setRightColour(Color colour);

    void setLeftRightText(String leftText, String rightText);
}
